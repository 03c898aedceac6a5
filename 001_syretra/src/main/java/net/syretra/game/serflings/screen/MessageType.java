/*
 * Numbered message kinds with codes 0 to 19, each equal to its declaration position; fromCode maps
 * a stored code back to a constant.
 */
package net.syretra.game.serflings.screen;

public enum MessageType {

	NONE(0),
	UNDER_ATTACK(1),
	LOST_FIGHT(2),
	VICTORY_FIGHT(3),
	MINE_EMPTY(4),
	CALL_TO_LOCATION(5),
	KNIGHT_OCCUPIED(6),
	NEW_STOCK(7),
	LOST_LAND(8),
	LOST_BUILDINGS(9),
	EMERGENCY_ACTIVE(10),
	EMERGENCY_NEUTRAL(11),
	FOUND_GOLD(12),
	FOUND_IRON(13),
	FOUND_COAL(14),
	FOUND_GRANITE(15),
	CALL_TO_MENU(16),
	SINCE_SAVE_30MIN(17),
	SINCE_SAVE_1H(18),
	CALL_TO_STOCK(19);

	private int code;
	private MessageType(int code) {
		this.code = code;
	}

	/**
	 * Scans values in order; any code outside 0..19 returns null, so callers must handle a missing
	 * type.
	 */
	public static MessageType fromCode(int id) {
		for (MessageType value : values()) {
			if (value.code == id) {
				return value;
			}
		}
		return null;
	}

	public final int getCode() {
		return code;
	}
}
