/*
 * Player colours with codes 1 to 8, each tied to a palette array from Palettes and a resource key
 * string; fromCode and forPlayer turn a number back into a colour.
 */
package net.syretra.game.serflings.setup;

import net.syretra.game.serflings.assets.Palettes;

public enum PlayerColor {

	BLUE(1, Palettes.bluePalette, "player.blue"),
	RED(2, Palettes.redPalette, "player.red"),
	VIOLET(3, Palettes.violetPalette, "player.violet"),
	YELLOW(4, Palettes.yellowPalette, "player.yellow"),
	GREEN(5, Palettes.greenPalette, "player.green"),
	PINK(6, Palettes.pinkPalette, "player.pink"),
	TURQUOISE(7, Palettes.turquoisePalette, "player.turquoise"),
	ORANGE(8, Palettes.orangePalette, "player.orange");

	private int code;
	private int[] palette;
	private String resourceKey;

	private PlayerColor(int code, int[] palette, String resourceKey) {
		this.code = code;
		this.palette = palette;
		this.resourceKey = resourceKey;
	}

	/**
	 * No colour has code 0, so fromCode(0) and any value above 8 return null.
	 */
	public static PlayerColor fromCode(int id) {
		for (PlayerColor value : values()) {
			if (value.code == id) {
				return value;
			}
		}
		return null;
	}

	/** Same as fromCode: player numbers start at 1 like the codes. */
	public static PlayerColor forPlayer(int number) { return fromCode(number); }

	public final int getCode() {
		return code;
	}

	/**
	 * Returns the array itself, so writing into it changes the palette for every user of that
	 * constant.
	 */
	public final int[] getPalette() {
		return palette;
	}

	public final String getResourceKey() {
		return resourceKey;
	}
}
