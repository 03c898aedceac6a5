package net.syretra.pointer;

import net.syretra.engine.core.input.InputController;
import net.syretra.ui.widget.LayoutBox;

/**
 * Factory and access point of the pointer manager. Encapsulates the target
 * manager and provides access to its main methods.
 * 
 *
 */
public final class PointerSystem {
	
	private static PointerManager manager;
	
	/**
	 * Create a new pointer manager
	 * @return Pointer manager
	 */
	public static PointerManager init(InputController input) {
		if (manager != null) {
			// Only one pointer manager may exist; a second init always throws.
			throw new IllegalStateException("System already initialized");
		}
		
		return manager = new PointerManager(input);
	}
	
	/**
	 * Get the layoutbox currently under the cursor
	 * @return Get the layoutbox under the cursor
	 */
	public static LayoutBox getTarget() {
		// Throws a NullPointerException until init has run; ScreenStack.onPointer calls this on
		// every pointer event.
		return manager.getTarget();
	}
}
