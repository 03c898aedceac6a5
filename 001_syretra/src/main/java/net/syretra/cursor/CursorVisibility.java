/*
 * Modes for update(): always shown, shown only after movement, always hidden.
 */
package net.syretra.cursor;

public enum CursorVisibility {
    VISIBLE, VISIBLE_ON_MOVE, INVISIBLE;
}
