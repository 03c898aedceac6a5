package net.syretra.screens;

import java.util.ArrayDeque;

import net.syretra.engine.core.input.InputController;
import net.syretra.cursor.CursorView;
import net.syretra.image.OffsetBitmap;
import net.syretra.pointer.PointerSystem;
import net.syretra.ui.widget.EventAdapter;
import net.syretra.ui.widget.Widget;
import net.syretra.ui.widget.window.WindowManager;

/**
 * Manage a stack of screen objects, rendering only the top-most screen.
 * 
 *
 */
public final class ScreenStack extends EventAdapter {
	
	/** General purpose stack of screens */
	private ArrayDeque screens;
	
	/**
	 * Initialize backing stack object
	 * @param input 
	 */
	public ScreenStack(InputController input) {
		super(input);
		
		// Used as a stack: push, peek and poll all work on the head, so the last screen pushed is
		// the one shown and fed input. ArrayDeque rejects null, so push(null) throws.
		screens = new ArrayDeque();
	}
	
	@Override
	public final void onPointer(CursorView cursor) {
		// PointerSystem must be initialized before pointer events arrive, since its target is read
		// here. While a window or pointer target is active, the screen is still called, but with a
		// null cursor.
		if (!screens.isEmpty()) {
			
			// Prevent pointer events if a window or pointer widget is active
			if (PointerSystem.getTarget() != null || WindowManager.getCurrent() != null) {
				((Screen)screens.peek()).handlePointer(null);
				return;
			}
			
			((Screen)screens.peek()).handlePointer(cursor);
		}
	}
	
	@Override
	public final void onRender(OffsetBitmap bitmap) {
		if (!screens.isEmpty()) {
			// Prevent screen-offsets from being rendered along with screens
			bitmap.setOffset(0, 0);
			
			((Screen)screens.peek()).render(bitmap);
		}
	}
	
	/**
	 * Determine whether screen manager is active
	 * @return Whether screen manager is active
	 */
	public final boolean isActive() {
		if (!screens.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Remove all screens
	 */
	public final void clear() {
		screens.clear();
	}
	
	/**
	 * Get top screen
	 * @return Current screen
	 */
	public final Screen top() {
		if (screens.isEmpty()) {
			return null;
		}
		
		return (Screen)screens.peek();
	}
	
	/**
	 * Add a screen to the top of the screen stack
	 * @param screen New screen to add
	 */
	public final void push(Screen screen) {
		screens.push(screen);
	}

	/** Same as push. */
	public final void show(Screen screen) { push(screen); }
	
	/**
	 * Remove the topmost screen
	 */
	public final void pop() {
		if (!screens.isEmpty()) {
			screens.poll();
		}
	}

	@Override
	public final void onTyped(char c) {
		// Typed, key and scroll input reach only the top screen; screens below get nothing until
		// it is popped.
		Widget top;
		
		if ((top = top()) != null) {
			top.onTyped(c);
		}
	}
	
	@Override
	public final void onPressed(int id) {
		Widget top;
		
		if ((top = top()) != null) {
			top.onPressed(id);
		}
	}
	
	@Override
	public final void onReleased(int id) {
		Widget top;
		
		if ((top = top()) != null) {
			top.onReleased(id);
		}
	}

	@Override
	public final void onScroll(int direction) {
		Widget top;
		
		if ((top = top()) != null) {
			top.onScroll(direction);
		}
	}
	
	@Override
	public final void onButtonDown(int buttonId) {
		if (top() != null) top().onButtonDown(buttonId);
	}
	
	@Override
	public final void onDragged(int pinMode) {
		Widget top;
		
		if ((top = top()) != null) {
			top.onDragged(pinMode);
		}
	}
	
	@Override
	public final void onButtonUp(int buttonId) {
		Widget top;
		
		if ((top = top()) != null) {
			top.onButtonUp(buttonId);
		}
	}
}
