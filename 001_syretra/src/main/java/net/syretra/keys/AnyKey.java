/*
 * Binding with a fixed identifier; a registry holds at most one.
 */
package net.syretra.keys;

import net.syretra.engine.core.input.Binding;

public final class AnyKey extends Binding {
    
    public AnyKey() {
        identifier = "k-anykey";
    }
    
}
