/*
 * Player kinds keyed by codes 0, 1 and 5; fromCode returns null for any other value, such as 2.
 */
package net.syretra.game.serflings.setup;

public enum PlayerKind {

	NONE(0),
	HUMAN(1),
	COMPUTER(5);

	private int code;
	private PlayerKind(int code) {
		this.code = code;
	}

	public static PlayerKind fromCode(int id) {
		for (PlayerKind value : values()) {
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
