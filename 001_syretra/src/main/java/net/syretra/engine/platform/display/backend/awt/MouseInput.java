/*
 * Connects the mouse events of an AWT canvas to the engine's pointer state. Positions are divided
 * by the display scale and stored as the state's end point, presses and releases update the
 * per-button slots, and wheel rotation reaches listeners as zoom. setState must run before any
 * button event, because it sizes both the buttonStates array and the slot array that
 * setButtonState indexes. The class can also draw a cursor image into the frame buffer through
 * attach, swapping the system cursor for a blank one while that image is shown. moveTo moves the
 * system pointer with a shared Robot.
 */
package net.syretra.engine.platform.display.backend.awt;

import java.awt.AWTException;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.event.MouseInputListener;

import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.engine.core.input.Button;
import net.syretra.cursor.CursorListener;
import net.syretra.cursor.CursorState;
import net.syretra.cursor.PointerDevice;
import net.syretra.logging.Logger;

public final class MouseInput extends PointerDevice
    implements MouseWheelListener, MouseInputListener {

    /**
     * Our hidden cursor.
     */
    private Cursor blankCursor;

    /**
     * Used by {@link #moveTo(Point)} to position the system pointer.
     */
    private static Robot robot;
    /**
     * Set once the Robot constructor has thrown, so later moveTo calls return false at once
     * instead of trying again; like robot, it is shared by all instances.
     */
    private static boolean robotFailed;

    /**
     * The image drawn at the pointer position, if any.
     */
    private Bitmap source;

    /**
     * The pivot position for the {@linkplain #source} image. It is subtracted
     * from the pointer position when the image is drawn.
     */
    private Point origin;

    /**
     * Changed by setEnabled. While true, updateCursorVisibility restores the default system
     * cursor, whatever the pinned state or image.
     */
    private boolean hidden;

    /**
     * The canvas this device listens to.
     */
    private final Canvas canvas;

    /**
     * Whether the pointer is inside the canvas.
     */
    private boolean pointerInside;

    /**
     * Set while dragging; a null position is then not reported when the
     * pointer exits the canvas.
     */
    private boolean dragging;

    /**
     * Used to keep track of button states for drag detection.
     */
    private boolean[] buttonStates;

    /**
     * Creates the mouse input for the given canvas.
     */
    public MouseInput(Canvas canvas) {
        this.canvas = canvas;

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        try {
            // A new ARGB image starts fully transparent, so a cursor built from it draws nothing.
            BufferedImage bi = new BufferedImage(16, 16,
                BufferedImage.TYPE_INT_ARGB);
            blankCursor = toolkit.createCustomCursor(bi, new Point(0, 0),
                "empty");
        } catch (RuntimeException ex) {
            // On failure blankCursor stays null, and setting it on the canvas later gives the
            // inherited cursor instead of an invisible one.
            Logger.warn("Error creating empty cursor", ex);
        }
    }

    @Override
    public final void setState(CursorState state) {
        super.setState(state);

        // AWT reports -1 here when no mouse is present, which leaves zero button slots.
        int length = MouseInfo.getNumberOfButtons();
        if (length == -1) {
            state.setBlocked(false); // No mouse available
            length = 0;
        } else {
            state.setBlocked(true);
            // For example, a three-button mouse gives length 4, which matches AWT's button numbers
            // 1 to 3 and leaves index 0 unused.
            length++; // Buttons are 1-based
        }

        buttonStates = new boolean[length];
        Button[] data = new Button[length];
        for (int index = 1; index < data.length; ++index) {
            data[index] = new Button(index);
        }
        state.setSlots(data);
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        if ((e.getClickCount() % 2) == 0)
            synchronized (listeners) {
                for (CursorListener l : listeners) {
                    l.onButtonUp(e.getButton());
                }
            }
        else
            synchronized (listeners) {
                for (CursorListener l : listeners) {
                    l.onScroll(e.getButton());
                }
            }
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        // An even click count is passed as the double-click flag; for example, the second press of
        // a double-click has count 2.
        setButtonState(e.getButton(), true, (e.getClickCount() % 2) == 0);

        synchronized (listeners) {
            for (CursorListener l : listeners) {
                l.onButtonDown(e.getButton());
            }
        }
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        setButtonState(e.getButton(), false, false);

        synchronized (listeners) {
            for (CursorListener l : listeners) {
                l.onDragged(e.getButton());
            }
        }
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        pointerInside = true;
        reportPosition(e.getPoint());
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        pointerInside = false;
        // While dragging, the pointer keeps its last reported position after leaving the canvas,
        // until the last button is released.
        if (!dragging)
            reportPosition(null);
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        // dragging is cleared only in setButtonState, once no button is held any more.
        dragging = true;
        reportPosition(e.getPoint());
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        reportPosition(e.getPoint());
    }

    private void reportPosition(Point raw) {
        if (raw == null) {
            state.setEndPoint(null);
        } else {
            // Integer division maps canvas pixels to buffer pixels: at scale 3, raw (100, 50)
            // becomes (33, 16).
            Point scaled = new Point(raw.x / scale, raw.y / scale);

            state.setEndPoint(scaled);
        }

        synchronized (listeners) {
            for (CursorListener l : listeners) {
            }
        }
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {
        synchronized (listeners) {
            for (CursorListener l : listeners) {
                // AWT gives positive rotation when the wheel rolls toward the user, so the sign is
                // flipped before it is passed as zoom.
                l.onZoom(-e.getPreciseWheelRotation());
            }
        }
    }

    private void setButtonState(int button, boolean pressed,
        boolean doubleClick) {
        // Button numbers outside the array are ignored; with no mouse the array is empty, so every
        // event is dropped here.
        if ((button < 0) || (button >= buttonStates.length))
            return;

        buttonStates[button] = pressed;
        if (dragging && !pressed) {
            boolean cancel = true;
            // The drag ends only when no button is held; releasing the left button while the right
            // one is still down keeps dragging.
            for (boolean state : buttonStates)
                if (state) {
                    cancel = false;
                    break;
                }

            if (cancel) {
                dragging = false;
                // Report the exit that was held back while dragging.
                if (!pointerInside)
                    reportPosition(null);
            }
        }

        Button[] slots = state.getSlots();
        // The plain state follows every change. The raw state is set only on a double-click press
        // and cleared on every release, so a single click leaves it untouched.
        slots[button].setPending(pressed);
        updateKeyStates(button, pressed, false);
        if (pressed && doubleClick) {
            slots[button].setPendingRaw(true);
            updateKeyStates(button, true, true);
        } else if (!pressed) {
            slots[button].setPendingRaw(false);
            updateKeyStates(button, false, true);
        }
    }

    /**
     * @see PointerDevice#attach(OffsetBitmap)
     */
    @Override
    public final void attach(OffsetBitmap buffer) {
        // The pivot is subtracted: with the pointer at (40, 30) and origin (4, 4), the image is
        // drawn at (36, 26).
        Point position = this.resolvePointer();
        if (position != null)
            buffer.draw(source, position.x - origin.x, position.y - origin.y);
    }

    /**
     * @see PointerDevice#isReady()
     */
    @Override
    public final boolean isReady() {
        // We have a position when position is not null.
        return this.resolvePointer() != null;
    }

    /**
     * Returns the current position to use for rendering this pointer device.
     */
    private Point resolvePointer() {
        Point position;
        // While the state is active, the stored start point is used instead of the live pointer
        // position.
        if (state.isActive()) {
            position = state.getStartPoint();
        } else {
            // Otherwise we pick up the current mouse position.
            position = getPosition();
        }

        // Returning null means there is nothing to draw: the pointer is pinned, no image is set,
        // or the pointer is outside the canvas.
        if (state.isPinned() || (source == null) || (position == null))
            return null;
        else
            return position;
    }

    @Override
    public final boolean moveTo(Point position) {
        // The Robot is created lazily, and no further attempt is made after a failure.
        if ((robot == null) && !robotFailed)
            try {
                robot = new Robot();
            } catch (AWTException e) {
                e.printStackTrace();
                robotFailed = true;
            }
        if (robot == null)
            return false;
        // The bounds are checked in scaled coordinates and include the far edge, so at width 800
        // and scale 2, x = 400 is accepted.
        if ((position.x < 0) || (position.x > (canvas.getWidth() / scale)))
            return false;
        if ((position.y < 0) || (position.y > (canvas.getHeight() / scale)))
            return false;

        Point windowPosition = canvas.getLocationOnScreen();
        // For example, at scale 2 the position (10, 5) on a canvas whose screen location is (200,
        // 100) becomes the screen point (220, 110).
        int screenX = position.x * scale;
        int screenY = position.y * scale;
        Point screenPosition = new Point(screenX + windowPosition.x,
            screenY + windowPosition.y);

        robot.mouseMove(screenPosition.x, screenPosition.y);
        Point actual = canvas.getMousePosition();
        // The move counts only if the canvas then sees the pointer within 8 pixels of the target
        // on each axis. If getMousePosition finds no pointer over the canvas, it also fails.
        if ((actual == null) || (Math.abs(screenX - actual.x) > 8)
            || (Math.abs(screenY - actual.y) > 8))
            return false;

        synchronized (listeners) {
            for (CursorListener l : listeners) {
            }
        }
        return true;
    }

    @Override
    public final void showAt(Bitmap image, Point origin) {
        this.source = image;
        this.origin = origin;
        // When pinned, the image is only stored; it appears after show unpins the pointer.
        if (!state.isPinned())
            show();
    }

    @Override
    public final void setEnabled(boolean enable) {
        // Repeating the current value does nothing, so the cursor is not set again.
        if (hidden == enable)
            return;
        hidden = enable;
        updateCursorVisibility();
    }

    @Override
    public final boolean isVisible() {
        return hidden;
    }

    @Override
    public final Point getPosition() {
        // Null when the pointer is not over the canvas, which makes resolvePointer return null
        // outside the active state.
        Point raw = canvas.getMousePosition();
        if (raw == null)
            return null;
        return new Point(raw.x / scale, raw.y / scale);
    }

    @Override
    public final void hide() {
        // Pinning also makes resolvePointer return null, so attach stops drawing the image.
        state.setPinned(true);
        updateCursorVisibility();
    }

    @Override
    public final void show() {
        state.setPinned(false);
        updateCursorVisibility();
    }

    private void updateCursorVisibility() {
        // The blank cursor is used only while attach can draw the image, so the image takes the
        // place of the system pointer instead of appearing next to it.
        if (hidden)
            canvas.setCursor(null); // Restore default.
        else if (state.isPinned() || (source == null))
            canvas.setCursor(null);
        else
            canvas.setCursor(blankCursor);
    }

}
