package net.syretra.ui.widget.window;

import net.syretra.engine.core.input.InputController;

/**
 * A helper class for picking a {@link WidgetStack} instance
 */
public final class WindowManager {

	/**
	 * There is a single shared stack; every other method here fails with a NullPointerException
	 * until initialize has run.
	 */
	private static WidgetStack manager;


	/**
	 * Sets up the window manager by creating its instance
	 * @param controller The controller the stack registers with
	 * @return The created stack
	 */
	public static WidgetStack initialize(InputController controller) {
		// Initialization is one-shot; a second call throws instead of replacing the stack.
		if (manager != null)
			throw new IllegalStateException("System already initialized");

		return manager = new WidgetStack(controller);
	}

	/**
	 * @return The currently hovered instance
	 */
	public static Window getCurrent() {
		return manager.getFocused();
	}

	/**
	 * @return true if there are open windows
	 */
	public static boolean hasWindows() {
		return manager.hasWindows();
	}

	/**
	 * Closes all windows
	 */
	public static void invalidateAll() {
		manager.invalidateAll();
	}

	/**
	 * @return The top window or null if none is open
	 */
	public static Window getTop() {
		return manager.getTop();
	}

	/**
	 * Queues the given screen to be opened as a window
	 * @param screen The screen to open
	 */
	public static void dispatchEvent(Window screen) {
		// The window is only queued and appears at the next pointer dispatch.
		manager.openWindow(screen);
	}

	/** Same as dispatchEvent (the menus open their dialogs under this name). */
	public static void initialize(Window window) { dispatchEvent(window); }

	/**
	 * Closes the given panel if it is currently open
	 * @param window The panel to close
	 */
	public static void postMessage(Window window) {
		// This only requests closing; the panel is removed at the next pointer dispatch, and
		// nothing happens if it is not open.
		manager.closeWindow(window);
	}
}
