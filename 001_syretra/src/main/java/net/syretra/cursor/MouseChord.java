/*
 * Binding made of several mouse buttons, stored by their identifiers. The chord keeps no flags of
 * its own: its active and inverted values are read from every member button or pushed to all of
 * them. PointerDevice.updateKeyStates only updates the members, and the chord follows.
 */
package net.syretra.cursor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.syretra.engine.core.input.Binding;

public final class MouseChord extends Binding {
    
    private final HashMap bindings = new HashMap();
    private Map bindingsView;

    public MouseChord(MouseButtonKey... buttons) {
        StringBuilder builder = new StringBuilder();
        // every given button forms part of the chord
        for (int i = 0; i < buttons.length; i++) {
            MouseButtonKey button = buttons[i];
            String name = button.getIdentifier();
            bindings.put(name, button);
            if (!builder.isEmpty()) {
                builder.append('+');
            }
            builder.append(name);
        }
        // The identifier joins the members in argument order with '+', e.g. "m-1+m-d-3". A
        // repeated button keeps one map entry but appears twice in the name.
        identifier = builder.toString();
    }
    
    /**
     * True only if every member is active, so a chord with no buttons counts as active.
     */
    @Override public final boolean isActive() {
        for (Object o : bindings.values()) {
            if (!((MouseButtonKey) o).isActive()) {
                return false;
            }
        }
        return true;
    }
    
    @Override public final void setActive(boolean active) {
        for (Object o : bindings.values()) {
            ((MouseButtonKey) o).setActive(active);
        }
    }
    
    @Override public final boolean isInverted() {
        for (Object o : bindings.values()) {
            if (!((MouseButtonKey) o).isInverted()) {
                return false;
            }
        }
        return true;
    }
    
    @Override public final void setInverted(boolean inverted) {
        for (Object o : bindings.values()) {
            ((MouseButtonKey) o).setInverted(inverted);
        }
    }

    public final Map getBindings() {
        // The unmodifiable view is built once and reflects later changes to the bindings map.
        if(bindingsView == null) {
            bindingsView = Collections.unmodifiableMap(bindings);
        }
        
        return bindingsView;
    }

}
