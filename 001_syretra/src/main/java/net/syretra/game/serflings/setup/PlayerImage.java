/*
 * Portrait choices with codes 0 to 13, each with a resource key and the PlayerKind it belongs to.
 * fromCode decodes a code, and getSprite, with its aliases getIcon and getImage, picks the
 * matching sprite.
 */
package net.syretra.game.serflings.setup;

import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.Sprites;

public enum PlayerImage {

	NONE(0, "player.image.none", PlayerKind.NONE),
	AMALIE(1, "player.image.amalie", PlayerKind.COMPUTER),
	KUMPY(2, "player.image.kumpy", PlayerKind.COMPUTER),
	BALDUIN(3, "player.image.balduin", PlayerKind.COMPUTER),
	FROLLIN(4, "player.image.frollin", PlayerKind.COMPUTER),
	KALLINA(5, "player.image.kallina", PlayerKind.COMPUTER),
	RASPARUK(6, "player.image.rasparuk", PlayerKind.COMPUTER),
	ALDABA(7, "player.image.aldaba", PlayerKind.COMPUTER),
	RALPH(8, "player.image.ralph", PlayerKind.COMPUTER),
	HOMEN(9, "player.image.homen", PlayerKind.COMPUTER),
	SOLLOK(10, "player.image.sollok", PlayerKind.COMPUTER),
	NAMELESS(11, "player.image.nameless", PlayerKind.NONE),
	PLAYER_A(12, "player.image.playerA", PlayerKind.HUMAN),
	PLAYER_B(13, "player.image.playerB", PlayerKind.HUMAN);

	private int code;
	private String resourceKey;
	private PlayerKind kind;
	private PlayerImage(int code, String resourceKey, PlayerKind kind) {
		this.code = code;
		this.resourceKey = resourceKey;
		this.kind = kind;
	}

	/**
	 * Any code above 13 returns null.
	 */
	public static PlayerImage fromCode(int id) {
		for (PlayerImage value : values()) {
			if (value.code == id) {
				return value;
			}
		}
		return null;
	}

	public final Sprite getSprite() {
		// Code 0 gets dustImage; other codes index sparkFrames one lower, so AMALIE (1) reads
		// element 0 and PLAYER_B (13) reads element 12.
		if (code == 0) {
			return Sprites.dustImage;
		} else {
			return Sprites.sparkFrames[code - 1];
		}
	}

	/** Same as getSprite. */
	public final Sprite getIcon() { return getSprite(); }

	/** Same as getSprite. */
	public final Sprite getImage() { return getSprite(); }

	public final int getCode() {
		return code;
	}

	/**
	 * HUMAN for PLAYER_A and PLAYER_B, COMPUTER for codes 1 to 10, and NONE for NONE and NAMELESS.
	 */
	public final PlayerKind getKind() {
		return kind;
	}
}
