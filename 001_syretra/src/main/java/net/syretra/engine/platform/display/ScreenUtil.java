package net.syretra.engine.platform.display;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Screen device lookups for the local graphics environment.
 */
public final class ScreenUtil {

    /**
     * Index of the default screen device in the list of all devices, 0 if it is not listed.
     */
    public static int primaryIndex() {
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        return Math.max(0, indexOf(environment.getDefaultScreenDevice()));
    }

    /**
     * Index of the device in the list of all devices, or -1.
     */
    public static int indexOf(GraphicsDevice device) {
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (int i = 0; i < devices.length; i++) {
            if (devices[i].equals(device)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Centers the window on the device; a null device means the one the window is on now. A
     * window already on that device stays where it is.
     */
    public static void moveToDevice(Window window, GraphicsDevice device) {
        GraphicsDevice current = window.getGraphicsConfiguration().getDevice();
        if (device != null && device.equals(current)) {
            return;
        }
        Rectangle bounds = (device != null ? device : current).getDefaultConfiguration().getBounds();
        window.setLocation(bounds.x + (bounds.width - window.getWidth()) / 2,
            bounds.y + (bounds.height - window.getHeight()) / 2);
    }
}
