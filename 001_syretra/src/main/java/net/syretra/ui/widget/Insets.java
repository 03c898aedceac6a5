package net.syretra.ui.widget;

/**
 * Space reserved on each side of a layout box. A new instance reserves none.
 */
public final class Insets {

	/** The box these insets belong to */
	private final LayoutBox owner;
	private int left, top, right, bottom;

	public Insets(LayoutBox owner) {
		this.owner = owner;
	}

	public final int getLeft() {
		return left;
	}

	public final int getTop() {
		return top;
	}

	public final int getRight() {
		return right;
	}

	public final int getBottom() {
		return bottom;
	}
}
