/*
 * Wraps a WidgetStack to open ActionBoxPainter views and BaseScreen windows on top of one another
 * and to go back again. The many one-line methods forward to openView, push or pop, and
 * getCurrentMission reports the box type of the top window.
 */
package net.syretra.game.serflings.screen;

import net.syretra.game.serflings.action.ActionBoxPainter;
import net.syretra.game.serflings.action.BoxType;
import net.syretra.ui.widget.window.Window;
import net.syretra.ui.widget.window.WidgetStack;

public final class ViewStack {

	private WidgetStack stack;

	public ViewStack(WidgetStack stack) {
		this.stack = stack;
	}

	/**
	 * Opens page 0 of the box.
	 */
	public final ActionBoxPainter openView(BoxType view) {
		return openView(view, 0);
	}

	public final ActionBoxPainter openView(BoxType view, int page) {
		ActionBoxPainter painter = new ActionBoxPainter(view, page);
		push(painter);
		return painter;
	}

	/** Same as openView. */
	public final ActionBoxPainter open(BoxType view, int page) { return openView(view, page); }
	public final ActionBoxPainter openBox(BoxType view, int page) { return openView(view, page); }
	public final ActionBoxPainter show(BoxType view) { return openView(view); }
	public final ActionBoxPainter playSound(BoxType view) { return openView(view); }

	/** Same as push. */
	public final void show(BaseScreen next) { push(next); }

	/** Same as pop. */
	public final void close() { pop(); }
	public final void reset() { pop(); }
	public final void playError() { pop(); }

	public final void push(BaseScreen next) {
		// Invalidation is skipped when the stack is empty, so the first window opens without
		// touching any others.
		if (stack.hasWindows()) {
			stack.invalidateAll();
		}
		stack.openWindow(next);
	}

	public final void pop() {
		stack.refocus();
	}

	/**
	 * Returns null when the stack is empty or when the top window is not an ActionBoxPainter, such
	 * as a plain BaseScreen pushed with show.
	 */
	public final BoxType getCurrentMission() {
		if (!stack.hasWindows()) {
			return null;
		}

		Window top = stack.getTop();
		if (top instanceof ActionBoxPainter) {
			ActionBoxPainter painter = (ActionBoxPainter) top;
			return painter.getBoxType();
		}

		return null;
	}
}
