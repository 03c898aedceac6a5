package net.syretra.ui.widget.window;

import java.awt.event.KeyEvent;

import net.syretra.ui.widget.PositionedWidget;

/**
 * A window that can be opened and closed through the window manager
 */
public abstract class Window extends PositionedWidget {

	/** True if this window takes the focus regardless of the cursor position */
	private boolean focusable;
	/** Whether this window is alive; checked before darkening the background */
	private boolean alive = true;

	/** Centers the entry if the screen size changes */
	private boolean needsCenter;
	/** Whether the window is going to discard itself at the next gui dispatch */
	private boolean closing;
	/** Whether the window should close if the escape key is pressed */
	protected boolean closeOnEscape = true;
	/** If true, the window is currently recognized by the window manager */
	private boolean active;

	public Window() {}

	//=== Events ===

	/**
	 * Called when the window has been activated within the window manager
	 */
	protected void onActivate() {}

	/**
	 * Called when the window has been deactivated or removed from the window manager
	 */
	protected void onDeactivate() {}

	/**
	 * Called when the instance has been closed by the window manager.
	 */
	protected void onDestroy() {}



	@Override 
	protected void onSizeChanged(int w, int h) {
		// Centering happens once per center call, at the next render. For example, an 800 by 600
		// screen and a 200 by 100 window give offsets of 300 and 250.
		if (needsCenter) {
			offsetX=(w-width)/2;
			offsetY=(h-height)/2;
			needsCenter=false;
		}
	}

	//=== Parameters ===

	/**
	 * Centers the window at the next render
	 */
	public final void center() {
		this.needsCenter=true;
	}

	/**
	 * Sets whether this window is active
	 * @param active true to activate the window, false to deactivate it
	 */
	public final void setActive(boolean active) {
		// Only transitions fire callbacks; the stack sets every window active on each dispatch, so
		// onActivate runs once per window.
		if (this.active != active) {
			this.active = active;

			if (active)
				onActivate();
			else onDeactivate();
		}
	}

	/**
	 * Requests this window to close at the next pointer dispatch
	 */
	public final void requestClose() {
		// This takes effect only when the stack next processes the pointer, which then deactivates
		// and destroys the window.
		this.closing = true;
	}

	/**
	 * Determines whether this window takes the focus regardless of the cursor position
	 * @return true if this window is focusable
	 */
	public final boolean isFocusable() {
		return this.focusable;
	}

	/**
	 * Sets whether this window takes the focus regardless of the cursor position
	 * @param enabled
	 */
	public final void setFocusable(boolean enabled) {
		this.focusable=enabled;
	}

	/**
	 * @return Whether this window is alive
	 */
	public final boolean isAlive() {
		return alive;
	}

	/**
	 * @return Whether this window is going to close itself during the next input event processing
	 */
	public final boolean isClosing() {
		return this.closing;
	}

	@Override
	public void onScroll(int code) {
		// This receives key press codes forwarded by the stack; Escape sets closing only while
		// closeOnEscape is true.
		if (closeOnEscape) {
			if (code==KeyEvent.VK_ESCAPE)
				this.closing = true;
		}
	}
}
