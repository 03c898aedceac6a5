/*
 * Integer ids for music tracks; 0 is left unused, and MusicController treats it as no track.
 */
package net.syretra.game.serflings.sound;

public final class MusicId {
	public static final int
		MAIN = 1,
		ENDING = 2,
		INTRO = 3;
	
	private static final int[] VALUES = { MAIN, ENDING, INTRO };
	
	public static int[] values() {
		return VALUES.clone();
	}
}
