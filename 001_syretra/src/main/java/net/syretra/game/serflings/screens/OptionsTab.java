package net.syretra.game.serflings.screens;

/**
 * Keys for the options panels: MAIN selects the category panel, the others select settings panels.
 */
public enum OptionsTab {
	MAIN,
	GAME,
	GRAPHICS,
	AUDIO,
	CONTROLS
}
