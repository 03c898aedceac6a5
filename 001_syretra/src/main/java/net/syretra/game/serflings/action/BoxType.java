/*
 * Maps each UI box kind to a fixed integer code and back. The codes are not contiguous: 15, 22 to
 * 26, 36, 37 and 54 belong to no constant.
 */
package net.syretra.game.serflings.action;

public enum BoxType {

    BOX_MINE_BUILDING(3),
    BOX_BASIC_BLD(4),
    BOX_BASIC_BLD_FLIP(5),
    BOX_ADV_1_BLD(6),
    BOX_ADV_2_BLD(7),
	
    BOX_STAT_SELECT(8),
    BOX_STAT_4(9),
    BOX_STAT_BLD_1(10),
    BOX_STAT_BLD_2(11),
    BOX_STAT_BLD_3(12),
    BOX_STAT_BLD_4(13),
    BOX_STAT_8(14),
    BOX_STAT_1(16),
    BOX_STAT_2(17),
    BOX_STAT_6(18),
    BOX_STAT_3(19),
	
    BOX_START_ATTACK(20),
    BOX_START_ATTACK_REDRAW(21),
	
    BOX_SETT_SELECT(27),
    BOX_SETT_1(28),
    BOX_SETT_2(29),
    BOX_SETT_3(30),
    BOX_KNIGHT_LEVEL(31),
    BOX_SETT_4(32),
    BOX_SETT_5(33),
	
    BOX_QUIT_CONFIRM(34),
    BOX_NO_SAVE_QUIT_CONFIRM(35),
	
    BOX_CASTLE_RES(38),
    BOX_MINE_OUTPUT(39),
    BOX_ORDERED_BLD(40),
    BOX_DEFENDERS(41),
    BOX_TRANSPORT_INFO(42),
    BOX_CASTLE_SERF(43),
    BOX_RESDIR(44),
    BOX_SETT_8(45),
    BOX_SETT_6(46),
    BOX_BLD_1(47),
    BOX_BLD_2(48),
    BOX_BLD_3(49),
    BOX_BLD_4(50),
	
    BOX_MESSAGE(51),
    BOX_BLD_STOCK(52),
    BOX_PLAYER_FACES(53),
    BOX_DEMOLISH(55);

    private int code;

    BoxType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Scans values() in declaration order and returns the first constant with a matching code.
     * Each call copies the values array. Any unlisted code, for example 15 or 54, yields null, so
     * callers must check the result.
     */
    public static BoxType fromCode(int code) {
        for (BoxType box : values()) {
            if (box.code == code) {
                return box;
            }
        }
        return null;
    }
}
