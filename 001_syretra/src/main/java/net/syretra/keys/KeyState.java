/*
 * Typed holder shared by KeyRegistry and KeyDispatcher: an optional any key, label-to-identifier
 * maps of strokes and chords, and a scope that starts at FULL. The getters return the live maps,
 * so registry changes reach the dispatcher at once.
 */
package net.syretra.keys;

import java.util.HashMap;
import java.util.Map;

public final class KeyState {
    
    private AnyKey anyKey;
    private HashMap<String, Map<String, KeyStroke>> mappings = new HashMap<>();
    private HashMap<String, Map<String, ChordKey>> multiKeyMappings = new HashMap<>();
    private int scope = KeyScope.FULL;

    public final AnyKey getAnyKey() {
        return anyKey;
    }

    public final void setAnyKey(AnyKey anyKey) {
        this.anyKey = anyKey;
    }
    
    public final Map<String, Map<String, KeyStroke>> getMappings() {
        return mappings;
    }
    
    public final Map<String, Map<String, ChordKey>> getMultiKeyMappings() {
        return multiKeyMappings;
    }

    public final int getScope() {
        return scope;
    }

    public final void setScope(int scope) {
        this.scope = scope;
    }

}
