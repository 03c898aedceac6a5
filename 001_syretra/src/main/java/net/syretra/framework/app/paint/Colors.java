package net.syretra.framework.app.paint;

import java.awt.Color;

/**
 * The colours of the generated marker images (circles): three drawing colours and a background.
 */
public final class Colors {

	public static Color primaryColor = Color.WHITE;
	public static Color secondaryColor = Color.YELLOW;
	public static Color tertiaryColor = Color.RED;
	public static Color backgroundColor = Color.BLACK;

	private Colors() {
	}
}
