package net.syretra.engine.platform.display;

/**
 * How the display covers the screen: NONE is a normal window, WINDOWED a borderless window over the
 * whole screen, EXCLUSIVE the device's exclusive full-screen mode.
 */
public enum ScreenMode {
    NONE, WINDOWED, EXCLUSIVE;

    public boolean isFullScreen() {
        return this != NONE;
    }
}
