/*
 * Plain mutable holder shared by reference between the controller, its views and the pointer
 * device. Getters return the live Point, Dimension and map objects, so in-place edits such as
 * those in PointerDevice.setScale reach every holder without a setter call. Nothing here is copied
 * or validated.
 */
package net.syretra.cursor;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import net.syretra.engine.core.input.Button;

public final class CursorState {
    
    /**
     * Null until setSlots is called; CursorController.update and CursorView read it without a null
     * check.
     */
    private Button[] slots;
    
    /**
     * Map from label to an inner map of identifier to binding; CursorController.addMapping and
     * addMultiKeyMapping create the inner maps.
     */
    private HashMap mappings = new HashMap();
    private HashMap multiKeyMappings = new HashMap();
    
    private boolean blocked;
    private boolean pinned;
    /**
     * Start and end begin at (0,0) rather than null, while lastPoint begins null and is set only
     * while a lock is active.
     */
    private Point startPoint = new Point();
    private Point endPoint = new Point();
    private Dimension delta = new Dimension();
    private boolean moved;
    private boolean active;
    private Point lastPoint;

    public final Button[] getSlots() {
        return slots;
    }

    public final void setSlots(Button[] slots) {
        this.slots = slots;
    }

    public final Map getMappings() {
        return mappings;
    }

    public final Map getMultiKeyMappings() {
        return multiKeyMappings;
    }

    public final boolean isBlocked() {
        return blocked;
    }

    public final void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public final boolean isPinned() {
        return pinned;
    }

    public final void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public final Point getStartPoint() {
        return startPoint;
    }

    public final void setStartPoint(Point startPoint) {
        this.startPoint = startPoint;
    }

    public final Point getEndPoint() {
        return endPoint;
    }

    public final void setEndPoint(Point endPoint) {
        this.endPoint = endPoint;
    }

    public final Dimension getDelta() {
        return delta;
    }

    public final void setDelta(Dimension delta) {
        this.delta = delta;
    }

    public final boolean isMoved() {
        return moved;
    }

    public final void setMoved(boolean moved) {
        this.moved = moved;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final Point getLastPoint() {
        return lastPoint;
    }

    public final void setLastPoint(Point lastPoint) {
        this.lastPoint = lastPoint;
    }
    
}
