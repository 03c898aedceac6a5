package net.syretra.keys;

import net.syretra.engine.core.input.Binding;

// keyboard chords carry no state of their own; every accessor throws
public final class ChordKey extends Binding {
    
    /**
     * Throwing null raises a NullPointerException in the caller.
     */
    @Override public final boolean isActive() {
        throw null;
    }
    
    @Override public final void setActive(boolean active) {
        throw null;
    }
    
    @Override public final boolean isInverted() {
        throw null;
    }
    
    @Override public final void setInverted(boolean inverted) {
        throw null;
    }
    
}
