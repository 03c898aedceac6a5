/*
 * Callbacks for pointer button presses, releases, drags, zoom scale and scroll amounts.
 */
package net.syretra.cursor;

public interface CursorListener {

    void onButtonDown(int button);
    void onButtonUp(int button);
    void onDragged(int button);
    void onZoom(double scale);
    void onScroll(int amount);
    
}
