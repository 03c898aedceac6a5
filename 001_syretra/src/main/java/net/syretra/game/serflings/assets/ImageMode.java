/*
 * Integer image mode constants 1 to 5. values() returns a copy, so callers cannot alter the
 * internal array.
 */
package net.syretra.game.serflings.assets;

public final class ImageMode {
	public static final int
		SOLID = 1,
		TRANSPARENT = 2,
		COLORMODEL = 3,
		OVERLAY = 4,
		MASK = 5;
	
	private static final int[] MODES = { SOLID, TRANSPARENT, COLORMODEL, OVERLAY, MASK };
	
	public static int[] values() {
		return MODES.clone();
	}
}
