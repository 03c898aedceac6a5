package net.syretra.game.serflings.assets;

/**
 * The interface colours, taken from the game palette when the class is first used, so the
 * palettes must be loaded before. SerflingsGame.init sets the base colours again from the same
 * indices; the screens read them under several names.
 */
public final class ColorScheme {

	/** Base colours (palette indices 1, 31, 30, 67, 75, 76, 113, 110, 127, 119). */
	public static int base, transparent, text, textShadow, textDim, accent, accentDark, accentLight, title, warning,
			notice, muted;

	/** Text and its shadow. */
	public static int TEXT, textColor, TEXT_COLOR, foreground, buttonText, shadow, shadowColor, titleColor,
			versionColor, TEXT_DISABLED, TEXT_INVALID, TEXT_ERROR, errorColor;

	/** Filled areas, and the half transparent colour blended over dimmed areas and borders. */
	public static int background, BACKGROUND, fieldColor, HIGHLIGHT, backgroundColor, borderWidth, BORDER_WIDTH,
			buttonBorder;

	/** States of goals and win conditions, also compared to tell them apart. */
	public static int INCOMPLETE, incomplete, INCOMPLETE_COLOR, COMPLETE, complete, WON_COLOR, LOST_COLOR;

	/** Bars and sliders of the player settings. */
	public static int intelligence, stocks, growthRate, levelColor, strengthColor, luckColor;

	static {
		int[] p = Palettes.gamePalette;
		base = p[1];
		transparent = Integer.MIN_VALUE;
		text = p[31];
		textShadow = base;
		textDim = p[30];
		accent = p[67];
		accentDark = p[75];
		accentLight = p[76];
		title = p[113];
		warning = p[110];
		notice = p[127];
		muted = p[119];

		TEXT = textColor = TEXT_COLOR = foreground = buttonText = text;
		shadow = shadowColor = textShadow;
		titleColor = versionColor = title;
		TEXT_DISABLED = textDim;
		TEXT_INVALID = muted;
		TEXT_ERROR = errorColor = warning;

		background = BACKGROUND = fieldColor = base;
		HIGHLIGHT = accent;
		backgroundColor = borderWidth = BORDER_WIDTH = buttonBorder = transparent;

		INCOMPLETE = incomplete = INCOMPLETE_COLOR = text;
		COMPLETE = complete = WON_COLOR = accentLight;
		LOST_COLOR = warning;

		intelligence = levelColor = accent;
		stocks = strengthColor = accentDark;
		growthRate = luckColor = accentLight;
	}

	private ColorScheme() {
	}
}
