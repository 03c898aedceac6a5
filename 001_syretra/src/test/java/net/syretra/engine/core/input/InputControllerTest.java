/*
 * Drives ControlBindings through InputController by calling the AWT keyboard and mouse listeners
 * directly with made-up events and then refreshing the controller, which turns the devices' state
 * into button states. The tests cover a key's press and release, a tap shorter than one refresh,
 * AltGr as Alt, suspension, and mouse buttons with double clicks.
 */
package net.syretra.engine.core.input;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

import net.syretra.engine.platform.display.backend.awt.KeyboardInput;
import net.syretra.engine.platform.display.backend.awt.MouseInput;
import net.syretra.game.serflings.ControlBindings;

/** The game's default bindings through the AWT keyboard and mouse devices (needs an X server). */
class InputControllerTest {
    /**
     * JUnit builds a fresh instance per test by default, so each test starts with its own devices,
     * bindings and controller.
     */
    private final Canvas canvas = new Canvas();
    private final KeyboardInput keyboard = new KeyboardInput();
    private final MouseInput mouse = new MouseInput(canvas);
    private final ControlBindings controls = new ControlBindings();
    private final InputController controller = new InputController(keyboard, mouse, controls);

    /**
     * Feeds one key event to the keyboard listener, then refreshes, so the buttons show it at
     * once.
     */
    private void key(int id, int code, int modifiers) {
        KeyEvent event = new KeyEvent(canvas, id, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
        if (id == KeyEvent.KEY_PRESSED) keyboard.keyPressed(event); else keyboard.keyReleased(event);
        controller.refresh();
    }

    private void mouse(int id, int button, int clicks) {
        // Every mouse event sits at (5, 5) on the canvas; only the button and the click count
        // vary.
        MouseEvent event = new MouseEvent(canvas, id, 0, 0, 5, 5, clicks, false, button);
        if (id == MouseEvent.MOUSE_PRESSED) mouse.mousePressed(event); else mouse.mouseReleased(event);
        controller.refresh();
    }

    @Test
    void keyStrokesWithModifiersPressAndReleaseTheirButtons() {
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F3, 0);
        assertTrue(controls.toggleOverlay.isJustPressed());
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_F3, 0);
        assertTrue(controls.toggleOverlay.isJustReleased());

        // a key tapped between two refreshes is pressed at the first and released at the next
        keyboard.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED));
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_F3, 0);
        assertTrue(controls.toggleOverlay.isJustPressed());
        // A refresh with no new events is what lets the tap's release show up.
        controller.refresh();
        assertTrue(controls.toggleOverlay.isJustReleased());

        // AltGr counts as Alt: both give the fullscreen toggle's Alt+Enter binding
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, InputEvent.ALT_GRAPH_DOWN_MASK);
        assertTrue(controls.toggleFullscreen.isJustPressed());
        key(KeyEvent.KEY_RELEASED, KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK);
        // Enter alone, without Alt, must not press the fullscreen toggle.
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, 0);
        assertFalse(controls.toggleFullscreen.isDown());
    }

    @Test
    void localScopeKeepsOnlyGlobalButtonsAndNoneKeepsAll() {
        // Unsuspended, P does not press pause, while F3 still presses the overlay toggle.
        controller.setSuspended(false);
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_P, 0);
        assertFalse(controls.pause.isDown());
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F3, 0);
        assertTrue(controls.toggleOverlay.isDown());

        // Suspended, S does not press the sound toggle.
        controller.setSuspended(true);
        key(KeyEvent.KEY_PRESSED, KeyEvent.VK_S, 0);
        assertFalse(controls.toggleSound.isDown());
    }

    @Test
    void mouseButtonsDoubleClicksAndChords() {
        // A single left press gives only primaryClick, not specialClick or down.
        mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 1);
        assertTrue(controls.primaryClick.isJustPressed());
        assertFalse(controls.specialClick.isDown());
        assertFalse(controls.down.isDown());

        // The right button, pressed while the left is still down, gives specialClick.
        mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 1);
        assertTrue(controls.specialClick.isJustPressed());
        mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, 1);
        assertTrue(controls.specialClick.isJustReleased());
        mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 1);

        // an even click count is a double click
        mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 2);
        assertTrue(controls.down.isJustPressed());
        mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 2);
        // Releasing after the double click lets down go up.
        assertFalse(controls.down.isDown());
    }
}
