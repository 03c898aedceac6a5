package net.syretra.engine.core.input;

import java.util.List;

import net.syretra.cursor.CursorController;
import net.syretra.cursor.MouseButtonKey;
import net.syretra.cursor.MouseChord;
import net.syretra.cursor.PointerDevice;
import net.syretra.keys.AnyKey;
import net.syretra.keys.ChordKey;
import net.syretra.keys.KeyDispatcher;
import net.syretra.keys.KeyRegistry;
import net.syretra.keys.KeyScope;
import net.syretra.keys.KeyStroke;
import net.syretra.ui.widget.EventAdapter;

/**
 * Wires the bindings of all buttons into the keyboard and cursor handlers.
 */
public final class InputController {

    private KeyRegistry stateMapper;

    private CursorController bindings;

    private ButtonManager buttonManager;


    /**
     * Creates the key and cursor handlers and registers the bindings of all buttons.
     *
     * @param buttonManager buttons whose bindings are registered, may be null
     */
    public InputController(KeyDispatcher keyDispatcher, PointerDevice pointerDevice, ButtonManager buttonManager) {
        this.stateMapper = new KeyRegistry(keyDispatcher);
        this.bindings = new CursorController(pointerDevice);
        this.buttonManager = buttonManager;
        // This is the only call, so buttons or bindings added after construction are never
        // registered with the handlers.
        reloadBindings();
    }


    /**
     * Registers the adapter as listener for key and cursor events.
     *
     * @param eventAdapter target adapter
     */
    public void registerTarget(EventAdapter eventAdapter) {
        // EventAdapter implements both KeyInputListener and CursorListener, so the same adapter
        // listens to both handlers.
        stateMapper.addListener(eventAdapter);
        bindings.addListener(eventAdapter);
    }


    /**
     * Clears both handlers and registers each binding of every button with the handler
     * matching its type.
     */
    private void reloadBindings() {
        stateMapper.clear();
        bindings.clearMappings();

        if (buttonManager != null) {
            for (Object o : buttonManager.getAllButtons()) {
                Button button = (Button) o;
                for (Binding mapping : button.getMappings()) {
                    if (mapping == null) {
                        continue;
                    }
                    // The type checks run in order, so a binding matching several types goes only
                    // to the first handler. Bindings of any other type are silently ignored.
                    if (mapping instanceof AnyKey) {
                        stateMapper.setAnyKey((AnyKey) mapping);
                    } else if (mapping instanceof KeyStroke) {
                        stateMapper.addMapping((KeyStroke) mapping);
                    } else if (mapping instanceof ChordKey) {
                        stateMapper.addMultiKeyMapping((ChordKey) mapping);
                    } else if (mapping instanceof MouseButtonKey) {
                        bindings.addMapping((MouseButtonKey) mapping);
                    } else if (mapping instanceof MouseChord) {
                        bindings.addMultiKeyMapping((MouseChord) mapping);
                    }
                }
            }
        }
    }


    /**
     * Called once per frame.
     */
    public void refresh() {
        // Cursor state is updated before the buttons poll their bindings.
        this.bindings.update();

        if (buttonManager != null) buttonManager.updateAll();
    }


    /**
     * Switches the key scope to NONE when true, otherwise to LOCAL_ONLY, and resets the
     * input state when the scope changes.
     */
    public void setSuspended(boolean suspended) {
        // true selects NONE and false selects LOCAL_ONLY.
        int scope = KeyScope.LOCAL_ONLY;
        if (suspended) {
            scope = KeyScope.NONE;
        }
        // scope unchanged
        if (stateMapper.getScope() == scope) return;

        stateMapper.setScope(scope);
        reset();
    }


    /**
     * Switches the key scope to FULL.
     */
    public void enableFullInput() {
        // scope unchanged
        if (stateMapper.getScope() == KeyScope.FULL) return;

        // Unlike setSuspended, this does not reset input state.
        stateMapper.setScope(KeyScope.FULL);
    }


    /**
     * Clears pending button state and releases all key and cursor state.
     */
    public void reset() {
        // Pending button flags are cleared before key and cursor state is released.
        if (buttonManager != null) buttonManager.postUpdateAll();
        stateMapper.releaseAll();
        bindings.reset();
    }


    public CursorController getBindings() {
        return this.bindings;
    }


    public ButtonManager getButtonManager() {
        return buttonManager;
    }

    /** Same as getBindings. */
    public CursorController getCursor() { return getBindings(); }

    /** Same as getButtonManager. */
    public ButtonManager getControls() { return getButtonManager(); }

}
