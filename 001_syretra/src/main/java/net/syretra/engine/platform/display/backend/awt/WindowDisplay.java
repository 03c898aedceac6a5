package net.syretra.engine.platform.display.backend.awt;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.syretra.engine.platform.display.Display;
import net.syretra.engine.platform.display.ScreenMode;
import net.syretra.engine.platform.display.ScreenUtil;
import net.syretra.image.OffsetBitmap;
import net.syretra.cursor.PointerDevice;
import net.syretra.keys.KeyDispatcher;
import net.syretra.util.os.OsDetector;

/**
 * Primary AWT display device.
 */
public final class WindowDisplay extends WindowAdapter implements Display {

    /**
     * The buffer strategy we use to implement multi-buffering.
     */
    private volatile BufferStrategy strategy;

    /**
     * The graphics environment. Contains the list of available
     * GraphicsDevices.
     */
    private GraphicsEnvironment environment;

    /**
     * The index of the screen to display the frame on. The frame is moved to
     * that screen when it is shown.
     */
    private int screenIndex = -1;

    /**
     * The screen device. Initially null, set when {@link #init()} is called.
     */
    private volatile GraphicsDevice device;

    /**
     * The preferred size to be used when in windowed mode.
     */
    private final Dimension size = new Dimension();

    /**
     * The next screen mode to apply.
     */
    private volatile ScreenMode pendingMode;

    /**
     * The screen mode that is currently in use.
     */
    private volatile ScreenMode mode = ScreenMode.NONE;

    /**
     * The current scale factor of the display.
     */
    private int scale = 1;

    /**
     * Scale requested by setScale. syncState applies and clears it, so the buffer size and the
     * mouse scale change together. Null means no change.
     */
    private Integer pendingScale;

    /**
     * Null before init and after dispose; init refuses to run while it is set.
     */
    private volatile JFrame frame;

    /**
     * The canvas we'll be drawing to.
     */
    private volatile Canvas canvas;

    /**
     * The active graphics context while a frame is being drawn.
     */
    private Graphics graphics;

    /**
     * Set when close was requested via the 'close button'.
     */
    private volatile boolean closeRequested;

    /**
     * Tracks focus on the frame.
     */
    private volatile boolean focused;

    /**
     * Tracks the iconification state.
     */
    private volatile boolean iconified;

    /**
     * Created on first getKeyboard and registered on the canvas only then.
     */
    private KeyboardInput keyboard;

    /**
     * Created on first getMouse, which registers all three listener kinds once.
     */
    private MouseInput mouse;

    /**
     * The current render target.
     */
    private OffsetBitmap buffer;

    /**
     * A snapshot buffer of the current frame, if any.
     */
    private BufferedImage snapshot;

    /**
     * Graphics context used to copy the current frame.
     */
    private Graphics snapshotGraphics;

    /**
     * Set only by the Linux windowed branch in syncState. The focus handlers then raise the frame
     * on focus and drop always-on-top on focus loss.
     */
    private volatile boolean alwaysOnTop;

    /**
     * Constructs the JFrame and makes it ready for use. The visibility of the
     * frame is left unchanged by this method.
     */
    @Override
    public final void init() {
        if (frame != null)
            throw new IllegalStateException("Display already initialized");

        // Get the environment and such.
        environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = environment.getScreenDevices();
        this.screenIndex = ScreenUtil.primaryIndex();
        // Picked before the EDT work because the JFrame is built from this device's configuration.
        this.device = devices[screenIndex];

        // Create the JFrame on the EDT.
        runOnEdt(() -> {
            // runOnEdt waits, so init returns only after frame and canvas exist.
            frame = new JFrame(device.getDefaultConfiguration());
            // Drawing goes through the buffer strategy, so AWT paint requests are ignored.
            frame.setIgnoreRepaint(true);

            JPanel panel = new JPanel(new BorderLayout());

            // Compose the UI and such.
            canvas = new Canvas();
            canvas.setIgnoreRepaint(true);
            canvas.setBackground(Color.BLACK);
            panel.add(canvas);
            frame.setContentPane(panel);

            // WindowAdapter implements the window, focus and state listener interfaces, so one
            // object takes all three.
            frame.addWindowListener(this);
            frame.addWindowFocusListener(this);
            frame.addWindowStateListener(this);
            // The close button only sets closeRequested; the frame stays until dispose.
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

            // Let the canvas receive the focus traversal keys.
            canvas.setFocusTraversalKeysEnabled(false);

            // Apply the default size.
            setSize(null);
        });
    }

    /**
     * Called when the close-button is pressed.
     */
    @Override
    public final void windowClosing(WindowEvent e) {
        this.closeRequested = true;
    }

    /**
     * Called when the frame gains focus; takes focus for the canvas.
     */
    @Override
    public final void windowGainedFocus(WindowEvent e) {
        this.focused = true;
        // The key listener sits on the canvas, so the canvas needs focus to receive key events.
        this.canvas.requestFocusInWindow();

        // Stay on top while focused.
        if (this.alwaysOnTop)
            this.frame.setAlwaysOnTop(true);
    }

    /**
     * Called when the frame loses focus.
     */
    @Override
    public final void windowLostFocus(WindowEvent e) {
        this.focused = false;

        // Clear the always-on-top state again.
        if (this.alwaysOnTop)
            this.frame.setAlwaysOnTop(false);
    }

    /**
     * Called when the frame is being minimized.
     */
    @Override
    public final void windowIconified(WindowEvent e) {
        iconified = true;
    }

    /**
     * Called when the frame is being restored.
     */
    @Override
    public final void windowDeiconified(WindowEvent e) {
        iconified = false;
    }

    /**
     * Finishes changes to screen, buffers and resolution.
     */
    @Override
    public final void syncState() {
        // Track the device the frame is currently on.
        device = this.frame.getGraphicsConfiguration().getDevice();
        // Re-read on every sync because the user can drag the frame to another screen.
        this.screenIndex = ScreenUtil.indexOf(device);

        if (this.pendingMode != null) {
            // Requesting the current mode again before a sync cancels the pending change.
            if (this.pendingMode == this.mode) {
                // Canceled.
                this.pendingMode = null;
            } else {
                // The old mode is torn down first, then the new one applied. The old value is read
                // before the field is overwritten.
                runOnEdt(() -> {
                    ScreenMode mode = this.mode;
                    this.mode = this.pendingMode;
                    this.pendingMode = null;

                    switch (mode) {
                    case EXCLUSIVE:
                        device.setFullScreenWindow(null);
                        break;
                    case WINDOWED:
                        this.frame.setVisible(false);
                        // Disposing releases the native peer; Frame.setUndecorated throws while
                        // the frame is displayable.
                        this.frame.dispose();
                        if (OsDetector.isLinux()) {
                            this.alwaysOnTop = false;
                            this.frame.setAlwaysOnTop(false);
                        }

                        this.frame.setExtendedState(Frame.NORMAL);
                        this.frame.setResizable(true);
                        this.applyDecorated(true);
                        this.applySize(true);
                        ScreenUtil.moveToDevice(this.frame, null);
                        this.frame.setVisible(true);
                        break;
                    default:
                        break;
                    }

                    switch (this.mode) {
                    case NONE:
                        break;
                    case EXCLUSIVE:
                        // setMode only lets EXCLUSIVE through when the device supports
                        // full-screen.
                        device.setFullScreenWindow(this.frame);
                        break;
                    case WINDOWED:
                        this.frame.setVisible(false);
                        this.frame.dispose();
                        applyDecorated(false);
                        this.frame.setResizable(false);
                        // On Linux, the frame is set to the device bounds and kept on top rather
                        // than maximized.
                        if (OsDetector.isLinux()) {
                            // Cover the screen manually and stay on top.
                            Rectangle bounds = this.device
                                .getDefaultConfiguration().getBounds();
                            this.frame.setBounds(bounds);
                            this.alwaysOnTop = true;
                            this.frame.setAlwaysOnTop(true);
                        } else {
                            this.frame.setExtendedState(Frame.MAXIMIZED_BOTH);
                        }
                        this.frame.setVisible(true);
                        break;
                    default:
                        break;
                    }

                    // The frame may have been disposed above, so the buffers are rebuilt on the
                    // current peer.
                    if (this.canvas.isDisplayable()) {
                        this.canvas.createBufferStrategy(3);
                        this.strategy = this.canvas.getBufferStrategy();
                    }
                });
            }
        }

        // In windowed mode, user resizing is copied into size, so applySize(true) restores it
        // after leaving full screen.
        if (!this.mode.isFullScreen()) {
            if ((this.size.width != this.canvas.getWidth())
                || (this.size.height != this.canvas.getHeight())) {
                this.size.setSize(this.canvas.getWidth(),
                    this.canvas.getHeight());
            }
        }

        if (this.pendingScale != null) {
            this.scale = this.pendingScale;
            this.pendingScale = null;
            if (mouse != null) {
                // The mouse gets the same scale, so its positions match the new buffer.
                mouse.setScale(scale);
            }
        }

        // Update the internal buffer to match the new setup.
        this.updateBuffer();
    }

    /**
     * Maintains the internal buffer; always matching the current canvas. Does
     * not take pending resolution changes into account.
     */
    private void updateBuffer() {
        // Makes sure we have a valid buffer to render to.
        if ((this.buffer == null)
            || (this.buffer.width != (this.canvas.getWidth() / this.scale))
            || (this.buffer.height != (this.canvas.getHeight() / this.scale))) {
            // Truncated size: a 1281x721 canvas at scale 2 gives 640x360. The buffer is replaced
            // only on a size change, so its contents otherwise persist.
            this.buffer = new OffsetBitmap(this.canvas.getWidth() / this.scale,
                this.canvas.getHeight() / this.scale);
        }
    }

    /**
     * Makes sure that the frame is visible, and moves it to the device that is
     * represented by the internal <code>device</code> property.
     */
    @Override
    public final void show() {
        if (this.frame == null)
            throw new IllegalStateException("Frame not initialized");

        // Show the frame on the selected device and create the buffers.
        runOnEdt(() -> {
            this.frame.setVisible(true);
            ScreenUtil.moveToDevice(this.frame, this.device);

            if (this.strategy == null) {
                // Triple buffering, created once per canvas. It comes after setVisible because a
                // buffer strategy needs a displayable canvas.
                this.canvas.createBufferStrategy(3);
                this.strategy = this.canvas.getBufferStrategy();
            }
        });
    }

    /**
     * Called whenever a new frame is about to be drawn. Updates the internal
     * buffer-graphics by requesting a new graphics object. Draws the
     * background.
     */
    @Override
    public final void beginFrame(boolean snapshot) {
        // Needs show() to have created the strategy.
        this.graphics = this.strategy.getDrawGraphics();

        // Draw the background.
        this.graphics.setColor(Color.BLACK);
        // The whole canvas is cleared because the scaled buffer may not cover it: 1281 wide at
        // scale 2 draws only 1280 columns.
        this.graphics.fillRect(0, 0, this.canvas.getWidth(),
            this.canvas.getHeight());

        this.graphics.translate(0, 0);
        this.graphics.clipRect(0, 0, this.canvas.getWidth(),
            this.canvas.getHeight());

        // Prepare for a new snapshot, if any.
        this.snapshot = null;
        if (this.snapshotGraphics != null) {
            // The previous snapshot and its graphics are dropped at every frame start.
            this.snapshotGraphics.dispose();
            this.snapshotGraphics = null;
        }
        if (snapshot) {
            this.snapshot = new BufferedImage(this.canvas.getWidth(),
                this.canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
            this.snapshotGraphics = this.snapshot.getGraphics();
        }
    }

    /**
     * Called when the buffer should be drawn on the screen buffer.
     */
    @Override
    public final void drawFrame() {
        BufferedImage active = this.buffer.toBufferedImage();
        // The buffer is stretched by the integer scale back to canvas pixels.
        this.graphics.drawImage(active, 0, 0,
            active.getWidth() * this.scale, active.getHeight() * this.scale,
            null);
        if (snapshot != null) {
            this.snapshotGraphics.drawImage(active, 0, 0,
                active.getWidth() * scale, active.getHeight() * scale, null);
        }
    }

    /**
     * Draws the given <code>bitmap</code> onto the canvas of this frame.
     */
    @Override
    public final void drawBitmap(OffsetBitmap bitmap, int width, int height) {
        BufferedImage image = bitmap.toBufferedImage();
        this.graphics.drawImage(image, 0, 0, width, height, null);
        if (snapshot != null) {
            this.snapshotGraphics.drawImage(image, 0, 0, width, height, null);
        }
    }

    /**
     * Called whenever the current frame has been fully drawn. Flips the new
     * buffer onto the screen.
     */
    @Override
    public final void endFrame() {
        // Draw graphics are released before show(), as BufferStrategy expects.
        this.graphics.dispose();
        this.graphics = null;

        this.strategy.show();

        // Only the graphics are released; the image stays readable through getSnapshot until the
        // next beginFrame.
        if (this.snapshot != null) {
            this.snapshotGraphics.dispose();
            this.snapshotGraphics = null;
        }
    }

    /**
     * Gives access to the contents of the latest frame. May be <code>null</code>
     * when no snapshot was requested.
     */
    @Override
    public final BufferedImage getSnapshot() {
        return snapshot;
    }

    /**
     * Returns <code>true</code> when the frame has been requested for closing.
     */
    @Override
    public final boolean isCloseRequested() {
        return this.closeRequested;
    }

    /**
     * Destroys the frame resources.
     */
    @Override
    public final void dispose() {
        runOnEdt(() -> {
            this.frame.dispose();
            this.frame = null;
            this.strategy = null;
        });
    }

    /**
     * Sets the scale factor to use for the display.
     *
     * @param newScale
     *            The new scale factor. Valid scales are larger than 0; other
     *            values select the default of 1.
     */
    @Override
    public final void setScale(int newScale) {
        // Zero and negative scales become 1.
        if (newScale <= 0)
            newScale = 1;
        if (scale == newScale) {
            pendingScale = null;
            return;
        }
        pendingScale = newScale;
    }

    /**
     * Sets the title of the frame; likely visible in the taskbar.
     */
    @Override
    public final void setTitle(String title) {
        runOnEdt(() -> this.frame.setTitle(title));
    }

    /**
     * Sets the screen mode that the game should run in.
     *
     * @param mode
     *            The mode to activate or null to set no active mode.
     */
    @Override
    public final void setMode(ScreenMode mode) {
        if (mode == null)
            mode = ScreenMode.NONE;
        if (this.mode == mode) {
            this.pendingMode = null;
            return;
        }
        // If the device cannot do exclusive full-screen, the request is ignored and the mode stays
        // unchanged.
        if ((mode == ScreenMode.EXCLUSIVE) && !this.device.isFullScreenSupported())
            return;

        // Applied by syncState().
        this.pendingMode = mode;
    }

    /**
     * Returns the screen mode that the game is currently running in.
     */
    @Override
    public final ScreenMode getMode() {
        return this.mode;
    }

    /**
     * Toggles the frame-decorations.
     */
    private void applyDecorated(boolean decorated) {
        boolean wasDecorated = !this.frame.isUndecorated();
        if (wasDecorated != decorated) {
            boolean wasShowing = this.frame.isVisible();

            if (wasShowing) {
                this.frame.setVisible(false);
                this.frame.dispose();
            }

            // Allowed only because the frame was disposed above when it was showing.
            this.frame.setUndecorated(!decorated);

            if (wasShowing)
                this.frame.setVisible(true);
        }
    }

    /**
     * Sets the size to use for the canvas; used in windowed mode.
     *
     * @param newSize
     *            The new size to use or null for a default size.
     */
    @Override
    public final void setSize(Dimension newSize) {
        int width = 0;
        int height = 0;
        if (newSize != null) {
            width = newSize.width;
            height = newSize.height;
        }

        // Pick a default that fits the screen.
        int screenWidth = this.device.getDisplayMode().getWidth();
        int screenHeight = this.device.getDisplayMode().getHeight();
        // Widths below 100, including 0 from a null size, get a default. A 1366-wide screen gives
        // 1024, and a 640-wide screen gives 540.
        if (width < 100) {
            if (screenWidth > 1380) {
                width = 1280;
            } else if (screenWidth > 1124) {
                width = 1024;
            } else if (screenWidth > 900) {
                width = 800;
            } else {
                width = screenWidth - 100;
            }
        }

        // A 768-high screen gives 600, and a 1200-high screen gives 1024.
        if (height < 100) {
            if (screenHeight > 1124) {
                height = 1024;
            } else if (screenHeight > 868) {
                height = 768;
            } else if (screenHeight > 700) {
                height = 600;
            } else {
                height = screenHeight - 100;
            }
        }

        // Stored even in full-screen mode, and applied once windowed.
        this.size.setSize(width, height);

        applySize(false);
    }

    /**
     * force is used when leaving full-screen, where mode is still the full-screen value.
     */
    private void applySize(boolean force) {
        // Don't actually update the size when in fullscreen mode.
        if (!force && this.mode.isFullScreen())
            return;
        runOnEdt(() -> {
            this.canvas.setPreferredSize(this.size);
            // pack sizes the frame around the canvas's preferred size.
            this.frame.pack();
            this.updateBuffer();
        });
    }

    /**
     * Retrieves the size reflecting the frame size when in windowed mode.
     */
    @Override
    public final Dimension getSize() {
        return this.size;
    }

    /**
     * Assigns the GraphicsDevice the JFrame should be active on. Can be set
     * both before and after {@link #show()}.
     *
     * @param index
     *            The index of the screen that should be used next, or an
     *            invalid index to use the primary screen.
     */
    @Override
    public final void setScreenIndex(int index) {
        GraphicsDevice[] devices = this.environment.getScreenDevices();
        // An out-of-range index selects the primary screen.
        if ((index < 0) || (index >= devices.length)) {
            index = ScreenUtil.primaryIndex();
        }
        if (this.screenIndex == index)
            return;

        this.screenIndex = index;
        this.device = devices[this.screenIndex];

        // When already on display, move now.
        if (this.frame.isVisible()) {
            // If the frame is not visible, show() moves it later.
            ScreenUtil.moveToDevice(this.frame, this.device);
        }
    }

    /**
     * Retrieves the index of the active screen.
     */
    @Override
    public final int getScreenIndex() {
        return this.screenIndex;
    }

    /**
     * Returns whether the frame has focus.
     */
    @Override
    public final boolean isFocused() {
        return this.focused;
    }

    /**
     * Returns whether the window is iconified.
     */
    @Override
    public final boolean isIconified() {
        return this.iconified;
    }

    /**
     * Used to retrieve the primary keyboard of the frame.
     */
    @Override
    public final KeyDispatcher getKeyboard() {
        // Lazy creation.
        if (this.keyboard == null) {
            this.keyboard = new KeyboardInput();
            this.canvas.addKeyListener(this.keyboard);
        }
        return this.keyboard;
    }

    /**
     * Returns the primary mouse device of the frame.
     */
    @Override
    public final PointerDevice getMouse() {
        if (this.mouse == null) {
            this.mouse = new MouseInput(this.canvas);
            this.canvas.addMouseListener(this.mouse);
            this.canvas.addMouseMotionListener(this.mouse);
            this.canvas.addMouseWheelListener(this.mouse);
            // The mouse starts with the current scale; later changes arrive through syncState.
            this.mouse.setScale(this.scale);
        }
        return this.mouse;
    }

    /**
     * Retrieves the current render buffer.
     */
    @Override
    public final OffsetBitmap getBuffer() {
        return this.buffer;
    }

    /**
     * Runs the specified runnable on the EDT if needed.
     */
    private static void runOnEdt(Runnable runnable) {
        // invokeAndWait throws an Error when called on the EDT, so the runnable runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the call returns without waiting. The
                // runnable stays queued and may still run later.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                // The cause is unwrapped so callers see the original runtime exception; checked
                // causes are wrapped.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else {
                    throw new RuntimeException(cause);
                }
            }
        }
    }
}
