package net.syretra.ui.widget;

/**
 * Element whose rectangles a parent lays out relative to its own position.
 */
public interface Layoutable {

	void layout(int px, int py, boolean force);
}
