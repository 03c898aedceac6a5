/*
 * Declares what the engine needs from a game window: the frame steps, snapshots, close requests,
 * scale, title, screen mode, size and screen device, and its keyboard, pointer and back buffer.
 */
package net.syretra.engine.platform.display;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import net.syretra.cursor.PointerDevice;
import net.syretra.image.OffsetBitmap;
import net.syretra.keys.KeyDispatcher;

/**
 * A window the game draws into. Each frame: syncState, beginFrame, draw into getBuffer, drawFrame,
 * endFrame.
 */
public interface Display {

    void init();

    void syncState();

    void show();

    void beginFrame(boolean snapshot);

    void drawFrame();

    void drawBitmap(OffsetBitmap bitmap, int width, int height);

    void endFrame();

    BufferedImage getSnapshot();

    boolean isCloseRequested();

    void dispose();

    void setScale(int scale);

    void setTitle(String title);

    /**
     * Of the modes, only NONE is a normal window; ScreenMode.isFullScreen is true for the other
     * two.
     */
    void setMode(ScreenMode mode);

    ScreenMode getMode();

    void setSize(Dimension size);

    Dimension getSize();

    /**
     * The default setScreen and getScreen below delegate to this pair, so an implementation
     * defines only these two.
     */
    void setScreenIndex(int index);

    int getScreenIndex();

    /** Same as setScreenIndex. */
    default void setScreen(int index) { setScreenIndex(index); }

    /** Same as getScreenIndex. */
    default int getScreen() { return getScreenIndex(); }

    boolean isFocused();

    boolean isIconified();

    KeyDispatcher getKeyboard();

    PointerDevice getMouse();

    OffsetBitmap getBuffer();
}
