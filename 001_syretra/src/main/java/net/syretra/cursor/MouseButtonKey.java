/*
 * Mouse button binding whose identifier encodes the code and a down flag, matching the names
 * PointerDevice.updateKeyStates builds.
 */
package net.syretra.cursor;

import net.syretra.engine.core.input.Binding;

public final class MouseButtonKey extends Binding {
    
    private final int code;

    private final boolean down;

    public MouseButtonKey(int code) {
        this(code, false);
    }

    public MouseButtonKey(int code, boolean down) {
        this.code = code;
        this.down = down;
        
        identifier = formatName(code, down);
    }
    
    /**
     * Code 2 gives "m-2", or "m-d-2" when down; updateKeyStates passes its doubleClick flag as
     * down.
     */
    public static String formatName(int code, boolean down) {
        String name = "m-";
        
        if (down) {
            name += "d-";
        }        
        name += code;

        return name;
    }

}
