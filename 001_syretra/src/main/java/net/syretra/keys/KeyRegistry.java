/*
 * Holds the keyboard bindings. The constructor creates a KeyState and gives it to the dispatcher,
 * so registrations made here are visible to the event source. Bindings are an optional any key
 * plus strokes and chords grouped by label and then by identifier. releaseAll clears their flags,
 * and clear drops them all. Scope is only stored here, with FULL as the default.
 */
package net.syretra.keys;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class KeyRegistry {
    
    private KeyState state = new KeyState();
    private KeyDispatcher source;

    public KeyRegistry(KeyDispatcher source) {
        this.source = source;
        source.setState(state);
    }
    
    /**
     * Only one any key may be set; clear() nulls it so another can be registered.
     */
    public final void setAnyKey(AnyKey anyKey) {
        if (state.getAnyKey() != null) {
            throw new IllegalArgumentException("Key already registered");
        }
        
        state.setAnyKey(anyKey);
    }
    
    /**
     * A null label throws. The same identifier may sit in different groups but not twice in one,
     * e.g. two strokes named "k-65_s---" in one group throw.
     */
    public final void addMapping(KeyStroke stroke) {
        String group = stroke.getLabel();
        if(group == null) {
            throw new IllegalArgumentException("Group is mandatory for mapping");
        }
        
        Map mappings = state.getMappings();
        Map groupMappings = (Map) mappings.get(group);
        if(groupMappings == null) {
            groupMappings = new HashMap();
            mappings.put(group, groupMappings);
        }
        
        String name = stroke.getIdentifier();
        if (groupMappings.containsKey(name)) {
            throw new IllegalArgumentException("Mapping already registered");
        }
        
        groupMappings.put(name, stroke);
    }
    
    /**
     * Same rules as addMapping, keyed by the chord's identifier.
     */
    public final void addMultiKeyMapping(ChordKey multiKey) {
        String group = multiKey.getLabel();
        if(group == null) {
            throw new IllegalArgumentException("Group is mandatory for mapping");
        }
        
        Map mappings = state.getMultiKeyMappings();
        Map groupMappings = (Map) mappings.get(group);
        if(groupMappings == null) {
            groupMappings = new HashMap();
            mappings.put(group, groupMappings);
        }
        
        String name = multiKey.getIdentifier();
        if (groupMappings.containsKey(name)) {
            throw new IllegalArgumentException("Multikey already registered");
        }
        
        groupMappings.put(name, multiKey);
    }
    
    public final void clear() {
        state.setAnyKey(null);
        state.getMappings().clear();
        state.getMultiKeyMappings().clear();
    }
    
    /**
     * The any key only has its active flag cleared, while strokes and chords also lose inverted.
     */
    public final void releaseAll() {
        if (state.getAnyKey() != null) {
            state.getAnyKey().setActive(false);
        }

        Iterator keysIt = state.getMappings().values().iterator();
        while(keysIt.hasNext()) {
            Iterator keyIt = ((Map) keysIt.next()).values().iterator();
            while(keyIt.hasNext()) {
                KeyStroke key = (KeyStroke) keyIt.next();
                key.setActive(false);
                key.setInverted(false);
            }
        }


        
        Iterator mkeysIt = state.getMultiKeyMappings().values().iterator();
        while(mkeysIt.hasNext()) {
            Map mappings = (Map) mkeysIt.next();
            Iterator mkeyIt = mappings.values().iterator();
            while (mkeyIt.hasNext()) {
                ChordKey mkey = (ChordKey) mkeyIt.next();
                mkey.setActive(false);
                mkey.setInverted(false);
            }
        }
    }

    public final void addListener(KeyInputListener listener) {
        source.addListener(listener);
    }

    /**
     * Holds one of the KeyScope constants; setScope stores any int without checking it against
     * them.
     */
    public final int getScope() {
        return state.getScope();
    }

    public final void setScope(int scope) {
        state.setScope(scope);
    }
    
}
