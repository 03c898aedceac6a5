/*
 * Holds one InputController in a static field and forwards calls to it. init must run once before
 * any other method: a second init throws IllegalStateException, and the other methods dereference
 * the field without a check, so calling them earlier throws NullPointerException.
 */
package net.syretra.engine.core.input;

import net.syretra.cursor.CursorController;
import net.syretra.cursor.PointerDevice;
import net.syretra.keys.KeyDispatcher;

/**
 * Static access point for the input controller of the application.
 */
public final class InputSystem {

    private static InputController controller;


    public static InputController init(KeyDispatcher keys, PointerDevice pointer, ButtonManager buttons) {
        if (controller != null) throw new IllegalStateException("System already initialized");
        controller = new InputController(keys, pointer, buttons);
        return controller;
    }


    public static void suspend() {
        // Same as setSuspended(true).
        controller.setSuspended(true);
    }


    public static void setSuspended(boolean flag) {
        controller.setSuspended(flag);
    }


    public static void enableFullInput() {
        controller.enableFullInput();
    }


    public static CursorController getInputMapper() {
        return controller.getBindings();
    }


    public static ButtonManager getButtonManager() {
        return controller.getButtonManager();
    }

}
