/*
 * Abstract platform pointer that CursorController drives. Subclasses supply positioning, showing,
 * hiding and drawing, while this class keeps the shared CursorState, the listeners and a scale.
 * setScale rescales the stored points in place, and updateKeyStates turns a button event into
 * active flags on the mapped bindings. setState must run before updateKeyStates, and the
 * controller's constructor does this.
 */
package net.syretra.cursor;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.engine.core.input.Binding;

public abstract class PointerDevice {

    protected CursorState state;
    protected int scale = 1;
    
    public abstract void attach(OffsetBitmap source);

    public abstract boolean isReady();

    public abstract Point getPosition();

    public abstract boolean moveTo(Point position);

    public abstract void show();
    
    public abstract void hide();

    public abstract boolean isVisible();

    public abstract void setEnabled(boolean enabled);

    protected final HashSet<CursorListener> listeners = new HashSet<>();

    public void setState(CursorState state) {
        this.state = state;
    }

    public final void addListener(CursorListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    
    public abstract void showAt(Bitmap bitmap, Point position);

    /**
     * Converts the stored start, end and delta from the old scale to the new one using integer
     * math. With old 1 and new 2, end (101,40) becomes (50,20) and delta (3,-3) becomes (1,-1),
     * truncating toward zero.
     */
    public final void setScale(int scale) {
        int ratio = this.scale;
        
        this.scale = scale;
        
        CursorState state2 = this.state;
        if (state2 != null) {
            if (state2.getStartPoint() != null) {
                Point sp = state2.getStartPoint();
                sp.x = sp.x * ratio / this.scale;
                sp.y = sp.y * ratio / this.scale;
            }
            if (state2.getEndPoint() != null) {
                Point sp = state2.getEndPoint();
                sp.x = sp.x * ratio / this.scale;
                sp.y = sp.y * ratio / this.scale;
            }
            Dimension d = state2.getDelta();
            d.width = d.width * ratio / this.scale;
            d.height = d.height * ratio / this.scale;
            
        }
    }

    /**
     * The name comes from the button and the doubleClick flag, e.g. "m-1" for button 1 without a
     * double-click. The matching key in each group and the matching member of each chord get
     * pressed as their active flag, so chord "m-1+m-2" turns active only once both buttons are
     * down.
     */
    protected final void updateKeyStates(int button, boolean pressed, boolean doubleClick) {
        String name = MouseButtonKey.formatName(button, doubleClick);
        Iterator keysIt = state.getMappings().values().iterator();
        while(keysIt.hasNext()) {
            Binding key = (MouseButtonKey) ((Map) keysIt.next()).get(name);
            if (key != null) {
                key.setActive(pressed);
            }
        }
        
        keysIt = state.getMultiKeyMappings().values().iterator();
        while(keysIt.hasNext()) {
            Iterator mkeyIt = ((Map) keysIt.next()).values().iterator();
            while(mkeyIt.hasNext()) {
                Binding mkey = (MouseButtonKey) ((MouseChord) mkeyIt.next()).getBindings().get(name);
                if (mkey != null) {
                    mkey.setActive(pressed);
                }
            }
        }
    }
    
}
