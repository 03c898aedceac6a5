/*
 * Game modes keyed by code, each carrying fixed flags for computer players, saving and human
 * players. fromCode decodes a stored code, and getScenario picks the mode's sprite from
 * Sprites.archerFrames by code.
 */
package net.syretra.game.serflings.setup;

import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.Sprites;

public enum GameType {

	MISSION(0, false, true, true),
	TUTORIAL(1, false, true, true),
	SINGLEPLAYER(2, true, true, true),
	MULTIPLAYER(3, true, false, true),
	/**
	 * MULTIPLAYER is the only mode that forbids saving, and COMPUTER_ONLY is the only one that
	 * forbids humans.
	 */
	COMPUTER_ONLY(4, true, true, false);

	private int code;
	private boolean usesComputerPlayers;
	private boolean saveAllowed;
	private boolean humanAllowed;

	private GameType(int code, boolean usesComputerPlayers, boolean saveAllowed,
			boolean humanAllowed) {
		this.code = code;
		this.usesComputerPlayers = usesComputerPlayers;
		this.saveAllowed = saveAllowed;
		this.humanAllowed = humanAllowed;
	}

	/**
	 * Codes outside 0..4 return null.
	 */
	public static GameType fromCode(int id) {
		for (GameType value : values()) {
			if (value.code == id) {
				return value;
			}
		}
		return null;
	}

	public final Sprite getScenario() {
		return Sprites.archerFrames[code];
	}

	public final int getCode() {
		return code;
	}

	public final boolean isSaveAllowed() {
		return saveAllowed;
	}

	public final boolean isHumanAllowed() {
		return humanAllowed;
	}
}
