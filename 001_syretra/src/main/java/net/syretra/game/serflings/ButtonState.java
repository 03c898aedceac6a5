/*
 * Names the 25 button states and gives each a unique integer code from 0 to 24, so that a stored
 * code can be turned back into its constant with fromCode.
 */
package net.syretra.game.serflings;

public enum ButtonState {
    BUTTON1_BUILD_NONE(0),
    BUTTON1_BUILD_FLAG(1),
    BUTTON1_BUILD_MINE(2),
    BUTTON1_BUILD_SMALL(3),
    BUTTON1_BUILD_LARGE(4),
    BUTTON1_BUILD_CASTLE(5),
    BUTTON2_DEMOLISH(6),
    BUTTON2_DEMOLISH_NONE(7),
    BUTTON1_BUILD_PATH(8),
    BUTTON3_MAP_DISABLED(9),
    BUTTON3_MAP(10),
    BUTTON4_STATISTICS_DISABLED(11),
    BUTTON4_STATISTICS(12),
    BUTTON5_SETTINGS_DISABLED(13),
    BUTTON5_SETTINGS(14),
    BUTTON2_DEMOLISH_PATH(15),
    BUTTON2_GROUND_ANALYSIS(16),
    BUTTON1_BUILD_SMALL_ACTIVE(17),
    BUTTON1_BUILD_LARGE_ACTIVE(18),
    BUTTON3_MAP_ACTIVE(19),
    BUTTON4_STATISTICS_ACTIVE(20),
    BUTTON5_SETTINGS_ACTIVE(21),
    BUTTON2_GROUND_ANALYSIS_ACTIVE(22),
    BUTTON1_BUILD_MINE_ACTIVE(23),
    BUTTON1_BUILD_PATH_ACTIVE(24);

    /**
     * The codes match declaration order, but lookup compares this field and not ordinal(), so
     * reordering the constants does not change any code.
     */
    private int code;

    private ButtonState(final int code) {
        this.code = code;
    }

    /** @brief Ищет состояние кнопки по коду. \return null, если код не найден. */
    public static ButtonState fromCode(final int code) {
        ButtonState result = null;

        // Linear scan over values(): code 17 stops at BUTTON1_BUILD_SMALL_ACTIVE, while -1 or 25
        // run through the whole loop and leave result null.
        for(final ButtonState action: ButtonState.values()) {
            if(action.code == code) {
                result = action;
                break;
            }
        }

        return result;
    }

    public final int getCode() {
        return this.code;
    }
}
