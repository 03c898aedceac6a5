/*
 * Drives a pointer once per update: ticks each input slot, turns the start and end points in the
 * shared CursorState into a movement delta, holds an active pointer lock by moving the device back
 * to the locked point, and shows or hides the device according to the chosen visibility mode. The
 * constructor hands one CursorState to the PointerDevice and to a CursorView, so all three read
 * and write the same points, slots and mappings. Mouse bindings are grouped by label, then by
 * identifier. releaseAllKeys clears their flags on reset, and also when the end point is gone
 * while no lock is active.
 */
package net.syretra.cursor;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.syretra.image.OffsetBitmap;
import net.syretra.engine.core.input.Button;
import net.syretra.game.serflings.assets.Sprite;

public final class CursorController {
    
    private final PointerDevice device;
    private final CursorState state = new CursorState();
    private final CursorView view;

    private CursorVisibility visibility = CursorVisibility.VISIBLE;

    /**
     * Counts updates since the last movement in VISIBLE_ON_MOVE mode and stops at 60.
     */
    private int moveCounter;
    private int missCount;
    
    public CursorController(PointerDevice device) {
        this.device = device;
        device.setState(state);
        view = new CursorView(state);
    }
    
    /**
     * Meant to run once per frame, because the visibility timer counts these calls; setSlots must
     * have run before, since the loop reads the array's length.
     */
    public final void update() {
        Button[] slots = state.getSlots();
        for (Button slot : slots) {
            if (slot != null) {
                slot.update();
            }
        }

        /*
         * update delta
         */
        Point start = state.getStartPoint();
        Point end = state.getEndPoint();
        // The delta is end minus the start read before handleMove, so start (10,10) and end (13,8)
        // give (3,-2) even though handleMove may replace the stored start.
        if (start != null && end != null) {
            if (!end.equals(start)) {
                handleMove(end);
                state.setDelta(new Dimension(end.x - start.x, end.y - start.y));
            } else {
                state.setMoved(false);
                state.setDelta(new Dimension());
            }
        } else {
            if (start != null && end == null) {
                handleMove(end);

                // Bindings are released only when no lock is holding the pointer.
                if (!state.isActive()) {
                    releaseAllKeys();
                }
            } else if (start == null && end != null) {
                handleMove(end);
            } else {
                state.setMoved(false);
            }
            // Every path through this branch leaves a zero delta, so a missing point never
            // produces movement.
            state.setDelta(new Dimension());
        }
        


        // Movement restarts the idle count, and the device is shown again only while pinned.
        if (visibility == CursorVisibility.VISIBLE_ON_MOVE && state.isMoved()) {
            moveCounter = 0;
            if (state.isPinned()) {
                device.show();
            }
        }
        // A move sets the counter to 0 and this line makes it 1; after 59 idle updates it reaches
        // 60 and hide fires once. With no move at all, the cursor hides after 60 updates.
        if (visibility == CursorVisibility.VISIBLE_ON_MOVE && moveCounter < 60 && ++moveCounter == 60) {
            device.hide();
        }

        // VISIBLE and INVISIBLE are reapplied on every update.
        if (visibility == CursorVisibility.VISIBLE) {
            device.show();
        }

        if (visibility == CursorVisibility.INVISIBLE) {
            device.hide();
        }
        
        
    }

    /**
     * Marks movement and picks the next start point. With a lock active, the device is asked to
     * move to lastPoint and start becomes a copy of it. Without a lock, start follows end.
     */
    private void handleMove(Point end) {
        boolean active = state.isActive();
        Point start = state.getLastPoint();
        state.setMoved(true);

        if (active) {
            boolean error = false;
            
            // A failed moveTo is tolerated three times in a row. The fourth failure takes
            // missCount from 3 to 4, drops the lock and lets start follow end. Any success resets
            // the count.
            if (!device.moveTo(start)) {
                if (++missCount > 3) {
                    error = true;
                }
            } else {
                missCount = 0;
            }

            if (!error) {
                // Stored as a copy, so later edits to the start point leave lastPoint untouched.
                state.setStartPoint(new Point(start));
            } else {
                missCount = 0;
                setActive(false);
                state.setStartPoint(end);
            }
            
        } else {
            state.setStartPoint(end);
        }
    }

    public final boolean isBlocked() {
        return state.isBlocked();
    }

    /**
     * Returns -1 when the slot array is empty.
     */
    public final int getMaxSlotIndex() {
        return view.getMaxSlotIndex();
    }

    /**
     * Activating needs a start point, which is recorded as lastPoint, the place handleMove pulls
     * the pointer back to. Without a start point, a request to activate leaves the lock off.
     */
    public final void setActive(boolean active) {
        if (state.isActive() == active) {
            return;
        }
        if(!active || state.getStartPoint() == null) {
            state.setLastPoint(null);
            state.setActive(false);
        } else {
            state.setLastPoint(state.getStartPoint());
            state.setActive(true);
        }
    }

    public final boolean isActive() {
        return state.isActive();
    }

    /** Same as setActive: a frozen cursor is an active pointer lock. */
    public final void setFrozen(boolean frozen) { setActive(frozen); }

    public final boolean isFrozen() { return isActive(); }

    /** Same as setActive: the minimap locks the pointer while it scrolls. */
    public final void setSuspended(boolean suspended) { setActive(suspended); }

    /** This controller, under the name the minimap reads the delta through. */
    public final CursorController getCursor() { return this; }

    public final void attach(OffsetBitmap source) {
        device.attach(source);
    }

    public final void reset() {
        releaseAllKeys();
        setActive(false);
    }

    public final boolean isReady() {
        return device.isReady();
    }

    public final void showAt(Sprite sprite, Point position) {
        device.showAt(sprite, position);
    }

    /** Same as showAt. */
    public final void setImage(Sprite sprite, Point position) { showAt(sprite, position); }

    public final void setEnabled(boolean enabled) {
        device.setEnabled(enabled);
    }

    public final boolean isVisible() {
        return device.isVisible();
    }

    public final Dimension getDelta() {
        return state.getDelta();
    }

    public final void addListener(CursorListener listener) {
        device.addListener(listener);
    }
    
    public final void setVisibility(CursorVisibility visibility) {
        this.visibility = visibility;
    }

    public final CursorView getSlotView() {
        return view;
    }
    
    public final Button getSlot(int n) {
        return view.getSlot(n);
    }

    public final Point getPosition() {
        return device.getPosition();
    }
    
    public final Point getStartPoint() {
        return state.getStartPoint();
    }
    
    public final void clearMappings() {
        state.getMappings().clear();
        state.getMultiKeyMappings().clear();
    }
    
    /**
     * A null label throws. The same identifier may appear in different groups, but a second one in
     * the same group throws.
     */
    public final void addMapping(MouseButtonKey stroke) {
        String group = stroke.getLabel();
        if(group == null) {
            throw new IllegalArgumentException("Group is mandatory for mapping");
        }
        
        Map mappings = state.getMappings();
        Map groupMappings = (Map) mappings.computeIfAbsent(group, (s) -> new HashMap());
        
        String name = stroke.getIdentifier();
        if (groupMappings.containsKey(name)) {
            throw new IllegalArgumentException("Mapping already registered");
        }
        
        groupMappings.put(name, stroke);
    }
    
    /**
     * Same rules as addMapping, keyed by the chord's joined identifier.
     */
    public final void addMultiKeyMapping(MouseChord multiKey) {
        String group = multiKey.getLabel();
        if(group == null) {
            throw new IllegalArgumentException("Group is mandatory for mapping");
        }
        
        Map mappings = state.getMultiKeyMappings();
        Map groupMappings = (Map) mappings.computeIfAbsent(group, (s) -> new HashMap());
        
        String name = multiKey.getIdentifier();
        if (groupMappings.containsKey(name)) {
            throw new IllegalArgumentException("Multikey already registered");
        }
        
        groupMappings.put(name, multiKey);
    }
    
    /**
     * Clears the active and inverted flags on every mapped key and chord; a chord's setters pass
     * on to each of its buttons.
     */
    private void releaseAllKeys() {
        Iterator keysIt = state.getMappings().values().iterator();
        while(keysIt.hasNext()) {
            Iterator keyIt = ((Map) keysIt.next()).values().iterator();
            while(keyIt.hasNext()) {
                MouseButtonKey key = (MouseButtonKey) keyIt.next();
                key.setActive(false);
                key.setInverted(false);
            }
        }
        
        keysIt = state.getMultiKeyMappings().values().iterator();
        while(keysIt.hasNext()) {
            Iterator keyIt = ((Map) keysIt.next()).values().iterator();
            while(keyIt.hasNext()) {
                MouseChord key = (MouseChord) keyIt.next();
                key.setActive(false);
                key.setInverted(false);
            }
        }
    }

}
