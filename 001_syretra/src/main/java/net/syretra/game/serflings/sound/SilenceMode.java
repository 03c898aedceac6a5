package net.syretra.game.serflings.sound;

/**
 * How the samples after a preset's end are handled: TRIM cuts them off,
 * SILENCE replaces them with silence.
 */
public final class SilenceMode {

	final public static int TRIM = 1;
	final public static int SILENCE = 2;

	private final static int[] modes = { TRIM, SILENCE };

	/**
	 * Returns a copy, so callers cannot alter the shared mode array.
	 */
	public static int[] values() {
		return modes.clone();
	}

}
