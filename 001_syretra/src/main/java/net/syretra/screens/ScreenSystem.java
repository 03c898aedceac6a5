package net.syretra.screens;

import net.syretra.engine.core.input.InputController;

/**
 * Factory and access point of the screen manager. Encapsulates the screen
 * stack and provides access to its main methods.
 * 
 *
 */
public final class ScreenSystem {
	
	/** Actual screen stack manager */
	private static ScreenStack manager;
	
	/**
	 * Create a new screen stack instance. Only one can exist at a time.
	 * @return New screen stack
	 * @throws IllegalStateException If an instance already exists
	 */
	public static ScreenStack init(InputController input) {
		// Check that a stack doesn't exist yet
		if (manager != null) {
			// Only one stack may exist; nothing here resets manager, so a second call always
			// throws.
			throw new IllegalStateException("System already initialized");
		}
		
		// Created a new screen stack
		return manager = new ScreenStack(input);
	}
	
	/**
	 * Determine whether screen manager is active
	 * @return Whether screen manager is active
	 */
	public static boolean isActive() {
		// Every accessor below needs init to have run first; otherwise manager is null and the
		// call throws a NullPointerException.
		return manager.isActive();
	}
	
	/**
	 * Retrieve the current screen on the top of the stack
	 * @return Current screen, or null if stack is empty
	 */
	public static Screen getCurrent() {
		return manager.top();
	}
	
	/**
	 * Push a screen onto the top of the stack
	 * @param screen Screen to add to stack
	 */
	public static void dispatchEvent(Screen screen) {
		manager.push(screen);
	}
	
	/**
	 * Remove the current screen from the top of the stack
	 */
	public static void pop() {
		manager.pop();
	}
	
}
