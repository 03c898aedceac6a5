package net.syretra.ui.widget.window;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.Iterator;

import net.syretra.engine.core.input.InputController;
import net.syretra.cursor.CursorView;
import net.syretra.image.OffsetBitmap;
import net.syretra.ui.widget.EventAdapter;
import net.syretra.ui.widget.Widget;

/**
 * A class that dispatches events to the currently focused window and closes windows that returned true
 * in their {@link Window#isClosing()} method.
 * Can be registered as a {@link EventAdapter} to handle events
 */
public final class WidgetStack extends EventAdapter {

	/** Color used to darken the background behind a focusable window */
	private static int dimColor = Integer.MIN_VALUE;

	/** A list of every open window */
	private ArrayDeque windows=new ArrayDeque<>();
	/** A list of all windows waiting to be opened */
	private ArrayDeque pending=new ArrayDeque<>();

	/** The currently hovered element */
	private Window focused;
	/** Whether a window was closed during the last pointer dispatch */
	private boolean changed;

	public WidgetStack(InputController controller) {
		super(controller);
	}

	@Override
	public final void onPointer(CursorView view) {
		// changed reports only the closures from this dispatch.
		changed=false;
		//Dispose all windows that aren't used anymore
		for (Iterator<Window> iterator=windows.iterator(); iterator.hasNext();) {
			Window w=iterator.next();
			if (w.isClosing()) {
				// Closing windows are removed before focus is chosen, so they never receive this
				// dispatch's input.
				iterator.remove();
				w.onDeactivate();
				w.onDestroy();
				changed=true;
			}
		}

		//Locate active focused window
		focused=null;
		if (view!=null) {
			//If a cursor is being used
			final Point p=view.getStartPoint();
			// Iteration runs from the top of the stack. The first window that is focusable or
			// contains the cursor wins, so a focusable window takes focus even when the cursor is
			// elsewhere.
			for (Iterator<Window> iterator=windows.iterator(); iterator.hasNext();) {
				Window w=iterator.next();
				if (w.isFocusable()) {
					focused=w;
					break;
				} else if (p.x>=w.getOffsetX() && p.x<(w.getOffsetX()+w.getWidth()) &&
						p.y>=w.getOffsetY() && p.y<(w.getOffsetY()+w.getHeight())) {
					focused=w;
					break;
				}
			}
		}

		//Distribute events
		for (Iterator<Window> iterator=windows.iterator(); iterator.hasNext();) {
			Window w=iterator.next();
			// Every other window gets null so it drops its hover state.
			if (focused!=null && w==focused)
				w.handlePointer(view);
			else w.handlePointer(null);				
		}

		//Add all pending windows
		while (!pending.isEmpty())
			windows.push((Window)pending.pollLast());

		//Set all windows as active
		for (Iterator<Window> iterator=windows.iterator(); iterator.hasNext();)
			iterator.next().setActive(true);
	}

	/**
	 * Returns the currently hovered element or null if there aren't any
	 * @return The hovered window or null if none is available
	 */
	public final Window getFocused() {
		return focused;
	}

	@Override
	public final void onRender(OffsetBitmap bmp) {
		boolean skipping=false;
		// The descending iterator draws from the bottom window up, so the top window is painted
		// last.
		for (Iterator<Window> iterator=windows.descendingIterator(); iterator.hasNext();)
		{
			Window w=iterator.next();
			// A window closed since the last pointer dispatch (by the game's turn too) is not painted.
			if (w.isClosing())
				continue;
			// The offset is reset for each window because each render sets its own offset.
			bmp.setOffset(0,0);
			//Darken background if required
			if (!skipping && w.isFocusable() && w.isAlive()) {
				bmp.blendRect(0, 0, bmp.width, bmp.height, dimColor);
				skipping=true;
			}
			w.render(bmp);
		}
	}

	/**
	 * @return true if there are open windows
	 */
	public final boolean hasWindows() {
		if (!windows.isEmpty())
			return true;
		else
			return false;
	}

	/**
	 * Closes all windows
	 */
	public final void invalidateAll() {
		// This only flags the windows; they are removed at the next pointer dispatch, and pending
		// windows are not affected.
		for (Iterator<Window> iterator=windows.iterator(); iterator.hasNext();)
			iterator.next().requestClose();
	}

	/**
	 * @return The top window or null if none is open
	 */
	public final Window getTop() {
		if (windows.isEmpty())
			return null;
		return (Window) windows.peek();
	}

	/**
	 * Queues the given window to be opened at the next pointer dispatch
	 * @param screen The window to open
	 */
	public final void openWindow(Window screen) {
		// push here combined with pollLast in onPointer keeps call order, so opening A then B
		// leaves B on top. New windows join after input is distributed, so they get no input until
		// the following dispatch.
		pending.push(screen);
	}

	/**
	 * Closes the top window
	 */
	public final void refocus() {
		closeWindow(this.getTop());
	}

	/**
	 * Invalidates the given window
	 * @param win The window to invalidate
	 */
	public final void closeWindow(Window win) {
		if (win==null)
			return;

		// Windows still pending are ignored here.
		if (this.windows.contains(win)==false)
			return;
		win.requestClose();
	}

	/**
	 * @return true if a window was closed during the last pointer dispatch
	 */
	public final boolean isChanged() {
		return changed;
	}

	/** Same as hasWindows: an open window captures the input. */
	public final boolean isCapturing() { return hasWindows(); }

	/** Same as isChanged. */
	public final boolean isDragging() { return isChanged(); }

	/**
	 * Closes every single opened window
	 */
	public final void closeAll() {
		//Dispose all windows
		for (Iterator<Window> iterator=windows.iterator(); iterator.hasNext();) {
			// Unlike onPointer, this removes windows immediately and does not set changed; pending
			// windows stay queued.
			Window w=iterator.next();
			iterator.remove();
			w.onDeactivate();
			w.onDestroy();
		}
	}

	/** Same as closeAll. */
	public final void reset() { closeAll(); }

	@Override
	public final void onTyped(char ch) {
		Widget win;
		// Keyboard input goes to the top window, not the focused one.
		if ((win=this.getTop())!=null)
			win.onTyped(ch);
	}

	@Override
	public final void onPressed(int code) {
		Widget win;
		// Key presses reach the top window as onScroll, which Window checks for Escape.
		if ((win=this.getTop())!=null)
			win.onScroll(code);
	}

	@Override
	public final void onReleased(int code) {
		Widget win;
		if ((win=this.getTop())!=null)
			win.onButtonDown(code);
	}

	@Override
	public final void onScroll(int rotation) {
		Widget win;
		if ((win=this.getTop())!=null)
			win.onDragged(rotation);
	}

	@Override
	public final void onButtonUp(int e) {
		Widget win;
		if ((win=this.getTop())!=null)
			win.onReleased(e);
	}
}
