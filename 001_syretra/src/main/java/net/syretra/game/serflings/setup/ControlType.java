/*
 * Control modes stored by numeric code, with fromCode for decoding. getScenario, and its aliases
 * getIcon and getImage, pick a sprite from Sprites.explosionFrames by that code.
 */
package net.syretra.game.serflings.setup;

import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.Sprites;

public enum ControlType {

	MOUSE_LEFT(0),
	MOUSE_RIGHT(1),
	MOUSE_BOTH(2),
	NETWORK(10);

	private int code;
	private ControlType(int code) {
		this.code = code;
	}

	public static ControlType fromCode(int id) {
		for (ControlType value : values()) {
			if (value.code == id) {
				return value;
			}
		}
		return null;
	}

	/**
	 * The code is used directly as the array index, so NETWORK reads element 10; no constant has
	 * code -1.
	 */
	public final Sprite getScenario() {
		if (code == -1) {
			return null;
		}
		return Sprites.explosionFrames[code];
	}

	/** Same as getScenario. */
	public final Sprite getIcon() { return getScenario(); }

	/** Same as getScenario. */
	public final Sprite getImage() { return getScenario(); }

	public final int getCode() {
		return code;
	}
}
