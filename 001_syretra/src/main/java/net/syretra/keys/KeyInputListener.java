/*
 * Callbacks for key presses and releases by code, and for typed characters.
 */
package net.syretra.keys;

public interface KeyInputListener {

    void onPressed(int keyCode);
    void onReleased(int keyCode);
    void onTyped(char keyChar);
    
}
