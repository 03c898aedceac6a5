/*
 * Scope levels as int constants; values() returns a fresh copy so callers cannot change the shared
 * array.
 */
package net.syretra.keys;

public final class KeyScope {
    
    public final static int NONE = 1;
    public final static int LOCAL_ONLY = 2;
    public final static int FULL = 3;
    
    private final static int[] VALUES = {NONE, LOCAL_ONLY, FULL};
    
    public static int[] values() {
        return VALUES.clone();
    }
    
}
