/*
 * Turns AWT key events from a component into binding states and listener callbacks. Presses and
 * releases first go through handleKey, which updates the bindings held in the inherited state, and
 * then reach each registered KeyInputListener as a key code. Typed events skip the bindings and
 * pass only the character to listeners. Every listener loop runs while holding the lock on
 * listeners.
 */
package net.syretra.engine.platform.display.backend.awt;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.Map;

import net.syretra.engine.core.input.Binding;
import net.syretra.keys.ChordKey;
import net.syretra.keys.KeyDispatcher;
import net.syretra.keys.KeyInputListener;
import net.syretra.keys.KeyScope;
import net.syretra.keys.KeyStroke;

/**
 * Used to process key events.
 */
public final class KeyboardInput extends KeyDispatcher implements KeyListener {

    /**
     * Called when a key is pressed.
     */
    @Override
    public final void keyPressed(KeyEvent e) {
        // Bindings are updated before listeners are called, so a listener already sees the new
        // binding state for this key.
        handleKey(e, true);
        synchronized (listeners) {
            for (KeyInputListener l : listeners) {
                l.onPressed(e.getKeyCode());
            }
        }
    }

    /**
     * Called when a key is released.
     */
    @Override
    public final void keyReleased(KeyEvent e) {
        handleKey(e, false);
        synchronized (listeners) {
            for (KeyInputListener l : listeners) {
                l.onReleased(e.getKeyCode());
            }
        }
    }

    /**
     * Called when a key is typed.
     */
    @Override
    public final void keyTyped(KeyEvent e) {
        // Typed events carry a character rather than a key code, so they never touch bindings.
        synchronized (listeners) {
            for (KeyInputListener l : listeners) {
                l.onTyped(e.getKeyChar());
            }
        }
    }

    /**
     * Called to handle key events.
     */
    private void handleKey(KeyEvent event, boolean down) {
        // With scope NONE no binding changes at all, not even the any-key binding.
        if (state.getScope() == KeyScope.NONE)
            return;

        // The any-key binding follows every press and release, whichever key caused it.
        Binding anyKey = state.getAnyKey();
        if (anyKey != null)
            anyKey.setActive(down);

        // The lookup name joins the key code and modifiers, and AltGraph counts as Alt, so AltGr+A
        // looks up the same name as Alt+A.
        String name = KeyStroke.formatName(event.getKeyCode(),
            event.isShiftDown(), event.isControlDown(), event.isMetaDown(),
            event.isAltDown() || event.isAltGraphDown());
        // Every mapping group is searched, so one stroke can drive a binding in each group at
        // once.
        for (Map<String, KeyStroke> bindings : state.getMappings().values()) {
            Binding binding = bindings.get(name);
            if (binding != null) {
                // In LOCAL_ONLY scope only bindings marked global change; the others keep their
                // previous state.
                if ((state.getScope() == KeyScope.LOCAL_ONLY)
                    && !binding.isGlobal())
                    continue;

                binding.setActive(down);
                // After a release the binding is left inverted, and a press clears that flag
                // again.
                if (!down)
                    binding.setInverted(true);
                else
                    binding.setInverted(false);
            }
        }

        for (Map<String, ChordKey> chords : state.getMultiKeyMappings().values()) {
            Iterator<ChordKey> it = chords.values().iterator();
            if (it.hasNext()) {
                ChordKey instance = it.next();
                // Any registered chord ends here with a NullPointerException.
                throw null;
            }
        }
    }
}
