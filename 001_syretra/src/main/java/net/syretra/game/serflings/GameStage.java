package net.syretra.game.serflings;

public enum GameStage {
    NONE(0),
    GAME_SETTINGS(1),
    GAME_LOADED(2);

    private int code;

    private GameStage(final int code) {
        this.code = code;
    }

    /** @brief Ищет этап по коду. \return null, если код не найден. */
    public static GameStage fromCode(final int code) {
        // Linear scan. Codes are unique, so the first match is the only one.
        for(final GameStage action: GameStage.values()) {
            if(action.code == code) {
                return action;
            }
        }

        return null;
    }

    public final int getCode() {
        return this.code;
    }
}
