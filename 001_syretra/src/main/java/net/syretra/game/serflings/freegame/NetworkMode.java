package net.syretra.game.serflings.freegame;

/**
 * Connection role selected on the online-game screen, as integer constants.
 */
public final class NetworkMode {

    /**
     * The modes are numbered from 1, so 0 is not a valid mode.
     */
    public static final int LOCAL_ONLY = 1;
    public static final int NETWORK_HOST = 2;
    public static final int NETWORK_CLIENT = 3;

    /** Declared network connection modes. */
    private static final int[] modes =
            new int[] { LOCAL_ONLY, NETWORK_HOST, NETWORK_CLIENT };

    /** Returns a copy of all connection modes. */
    public static int[] values() {
        // Returns a clone so callers cannot change the shared array.
        return modes.clone();
    }
}
