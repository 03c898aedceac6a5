/*
 * Keyboard binding for a key code plus shift, ctrl, meta and alt flags, all folded into its
 * identifier.
 */
package net.syretra.keys;

import java.awt.event.KeyEvent;

import net.syretra.engine.core.input.Binding;

public final class KeyStroke extends Binding {
    
    private int keyCode;
    private boolean alt, ctrl, meta, shift;
    
    public KeyStroke(int keyCode, int... modifiers) {
        // bound to the given key code; every modifier is read
        this.keyCode = keyCode;
        
        // Only SHIFT, CONTROL, META, ALT and ALT_GRAPH set a flag, with the last two both setting
        // alt; other codes and repeats change nothing.
        for (int modifier : modifiers) {
            if (modifier == KeyEvent.VK_SHIFT) {
                shift = true;
            } else if (modifier == KeyEvent.VK_CONTROL) {
                ctrl = true;
            } else if (modifier == KeyEvent.VK_META) {
                meta = true;
            } else if (modifier == KeyEvent.VK_ALT || modifier == KeyEvent.VK_ALT_GRAPH) {
                alt = true;
            }
        }
        
        identifier = computeName();
    }

    private String computeName() {
        return formatName(keyCode, shift, ctrl, meta, alt);
    }
    
    public static String formatName(int keyCode, boolean shift, boolean ctrl, boolean meta,
            boolean alt) {
        // Code 65 with shift and ctrl gives "k-65_sc--", and with no modifiers gives "k-65_----".
        return "k-" + keyCode + "_" + (shift ? "s" : "-") + (ctrl ? "c" : "-")
                + (meta ? "m" : "-") + (alt ? "a" : "-");
    }
    
    /**
     * Same as passing no modifiers.
     */
    public KeyStroke(int keyCode) {
        this.keyCode = keyCode;
        identifier = computeName();
    }
    
}
