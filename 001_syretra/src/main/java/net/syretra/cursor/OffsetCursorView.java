/*
 * View whose start point is shifted by a fixed offset: start (120,45) with offset (100,40) reads
 * as (20,5).
 */
package net.syretra.cursor;

import java.awt.Point;

public final class OffsetCursorView extends CursorView {

    private final int offsetX;
    private final int offsetY;
    private final Point offset = new Point(0, 0);
    
    public OffsetCursorView(CursorView parent, int offsetX, int offsetY) {
        super(parent);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
    
    @Override
    public final Point getStartPoint() {
        Point start = super.getStartPoint();
        if (start == null || offsetX == 0 && offsetY == 0) {
            return start;
        }

        offset.x = start.x - offsetX;
        offset.y = start.y - offsetY;
        
        // The same Point is returned and overwritten on every call, so callers keep a copy if they
        // need one.
        return offset;
    }

}
