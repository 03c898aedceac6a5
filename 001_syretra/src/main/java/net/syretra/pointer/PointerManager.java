package net.syretra.pointer;

import java.awt.Point;

import net.syretra.engine.core.input.InputController;
import net.syretra.cursor.CursorView;
import net.syretra.image.OffsetBitmap;
import net.syretra.ui.widget.EventAdapter;
import net.syretra.ui.widget.LayoutBox;
import net.syretra.ui.widget.window.WindowManager;

/**
 * Routes input events to the current pointer handler and tracks the
 * layout box under the cursor.
 * 
 */
public final class PointerManager extends EventAdapter {
	
	/**
	 * Toolbar that currently handles pointer events
	 */
	private PointerHandler handler;

	/**
	 * Widget currently overlapping the pointer
	 */
	private LayoutBox hovered;
	
	public PointerManager(InputController input) {
		super(input);
	}
	
	@Override
	public final void onPointer(CursorView cursor) {
		// Check if there's an active pointer handler
		if (handler == null) {
			return;
		}
		
		// Determine the widget that is currently exposed to the cursor
		hovered = null;
		
		// hovered is cleared first, so a null cursor leaves no target. It is computed before the
		// window check, so getTarget stays current while a window is open.
		if (cursor != null) {
			Point point = cursor.getStartPoint();
			hovered = handler.findTarget(point);
		}
		
		// An open window takes priority over the handler
		if (WindowManager.getCurrent() != null) {
			// The handler is still called, but with a null cursor, so it sees no pointer while the
			// window is open.
			handler.handlePointer(null);
			return;
		}
		
		// Send pointer events to target
		handler.handlePointer(cursor);
	}
	
	@Override
	public final void onRender(OffsetBitmap bitmap) {
		if (handler != null) {
			handler.render(bitmap);
		}
	}
	
	/**
	 * Get the layoutbox currently under the cursor
	 * @return Get the layoutbox under the cursor
	 */
	public final LayoutBox getTarget() {
		return hovered;
	}
	
	/**
	 * Set the current pointer handling toolbar
	 * @param handler Toolbar to handle pointer events
	 */
	public final void setHandler(PointerHandler handler) {
		// Replaces any previous handler; a null handler stops all forwarding, rendering and hover
		// tracking.
		this.handler = handler;
	}
	
	/**
	 * Clear the pointer event handler
	 */
	public final void clearHandler() {
		setHandler(null);
	}

	/** Same as setHandler. */
	public final void push(PointerHandler handler) { setHandler(handler); }

	/** Same as clearHandler. */
	public final void clear() { clearHandler(); }
	
	/**
	 * Pass typed characters along to the handler.
	 * @param event 
	 */
	@Override
	public final void onTyped(char event) {
		if (handler != null) {
			handler.onTyped(event);
		}
	}
	
	@Override
	public final void onScroll(int event) {
		if (handler != null) {
			handler.onScroll(event);
		}
	}
	
	@Override
	public final void onPressed(int event) {
		if (handler != null) {
			handler.onPressed(event);
		}
	}
	
	@Override
	public final void onReleased(int event) {
		if (handler != null) {
			handler.onReleased(event);
		}
	}
	
	@Override
	public final void onButtonUp(int button) {
		if (handler != null) {
			handler.onButtonUp(button);
		}
	}
}
