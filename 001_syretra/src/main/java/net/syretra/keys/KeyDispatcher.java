/*
 * Base for a keyboard event source. KeyRegistry's constructor sets the shared KeyState, and
 * listeners are added under a lock on their set.
 */
package net.syretra.keys;

import java.util.HashSet;

public abstract class KeyDispatcher {

    protected KeyState state;
    protected HashSet<KeyInputListener> listeners = new HashSet<>();

    public final void setState(KeyState state) {
        this.state = state;
    }
    
    public final void addListener(KeyInputListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

}
