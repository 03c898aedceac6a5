/*
 * Read-only window onto a CursorState. The copy constructor shares the parent's state, which lets
 * OffsetCursorView change only the start point.
 */
package net.syretra.cursor;

import java.awt.Dimension;
import java.awt.Point;

import net.syretra.engine.core.input.Button;

public class CursorView {
    
    private final CursorState state;

    public CursorView(CursorState state) {
        this.state = state;
    }

    public CursorView(CursorView parent) {
        this.state = parent.state;
    }

    public final Button getSlot(int n) {
        // Returns null when n is at or past the end, e.g. n 3 with a slot array of length 3.
        return state.getSlots().length < n + 1 ? null : state.getSlots()[n];
    }

    public final int getMaxSlotIndex() {
        return state.getSlots().length - 1;
    }

    public final boolean isBlocked() {
        return state.isBlocked();
    }
    
    public Point getStartPoint() {
        return state.getStartPoint();
    }
    
    public final Dimension getDelta() {
        return state.getDelta();
    }

}
