package net.syretra.ui.widget;

/**
 * Mutable rectangle of a layout box; LayoutBox.layout writes its fields in place.
 */
public final class Rect {

	public int x, y, width, height;
}
