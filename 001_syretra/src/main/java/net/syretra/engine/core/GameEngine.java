package net.syretra.engine.core;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.imageio.ImageIO;

import net.syretra.core.audio.AudioManager;
import net.syretra.core.audio.AudioMixer;
import net.syretra.cursor.CursorView;
import net.syretra.engine.core.crash.CrashHandler;
import net.syretra.engine.core.display.RenderMode;
import net.syretra.engine.core.input.ButtonManager;
import net.syretra.engine.core.input.InputController;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.engine.core.network.Session;
import net.syretra.engine.platform.display.Display;
import net.syretra.engine.platform.display.backend.awt.WindowDisplay;
import net.syretra.image.OffsetBitmap;
import net.syretra.network.packet.CommandPacket;
import net.syretra.pointer.PointerManager;
import net.syretra.pointer.PointerSystem;
import net.syretra.screens.ScreenStack;
import net.syretra.screens.ScreenSystem;
import net.syretra.ui.widget.window.WidgetStack;
import net.syretra.ui.widget.window.WindowManager;

/**
 * Base class for a game. It owns the main loop thread and runs fixed-rate ticks with catch-up. It
 * renders only after a tick or a pointer move, and saves requested screenshots. Subclasses supply
 * init, update, render and canExit.
 */
public abstract class GameEngine implements Runnable, Session.Listener {
    /** Input bindings: keyboard, cursor and the logical buttons. */
    protected final InputController ui;
    protected final AudioMixer audio;
    /** Screens: while one is shown it replaces the game's update and world drawing. */
    protected final ScreenStack screens;
    /** Pointer handler for the in-game toolbar. */
    protected final PointerManager viewStack;
    /** Window stack: modal focus, Escape closes, darkened background. */
    protected final WidgetStack input;
    protected final Display display;
    /** Network session: host, join, and the lockstep turns every in-game command goes through. */
    protected final Session session = new Session(this);
    private boolean running;
    protected int ticksPerSecond;
    private int pollIntervalMs;
    protected int fps;
    private OffsetBitmap sceneBuffer;
    protected long renderMillis, tickMillis;
    private boolean screenshotRequested;
    private Path screenshotDir;
    private String screenshotPrefix;
    private String lastScreenshotName;
    private boolean finished;
    protected boolean skipLoopSleep;
    
    /**
     * Opens nothing yet: the window is built here and shown once init has run. JAVA2D, the only
     * render mode, draws through an AWT window.
     */
    protected GameEngine(final RenderMode renderMode, final ButtonManager controls) {
        ticksPerSecond = 60;
        // -1 turns pointer polling off, so a frame is drawn only after at least one tick has run.
        pollIntervalMs = -1;
        
        display = new WindowDisplay();
        display.init();
        ui = InputSystem.init(display.getKeyboard(), display.getMouse(), controls);
        screens = ScreenSystem.init(ui);
        input = WindowManager.initialize(ui);
        viewStack = PointerSystem.init(ui);
        audio = AudioManager.init();
    }
    
    protected abstract void init();
    
    public final void start() {
        // Priority 10 is Thread.MAX_PRIORITY. running is set before the thread starts, so the loop
        // cannot see false on its first check.
        final Thread thread;
        (thread = new Thread(this, "MainGame")).setPriority(Thread.MAX_PRIORITY);
        this.running = true;
        thread.start();
    }
    
    /**
     * Ends the loop after the current pass; the process then exits.
     */
    public final void exit() {
        this.running = false;
    }
    
    /**
     * Exits like the window's close button: only when canExit agrees.
     */
    public final void requestExit() {
        if (this.canExit()) {
            this.exit();
        }
    }
    
    public String getTitle() {
        return null;
    }
    
    @Override
    public void run() {
        // Covers uncaught exceptions on every thread. getTitle can add text to the report and
        // returns null here.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this::getTitle));
        try {
            this.init();
            this.display.show();
            long lastTime = System.nanoTime();
            double delta = 0.0;
            int frames = 0;
            long currentTimeMillis = System.currentTimeMillis();
            int pendingTicks = 0;
            System.nanoTime();
            long lastPoll = System.nanoTime();
            Point point = this.ui.getBindings().getStartPoint();
            while (this.running) {
                // Applies pending window mode, size and scale changes before the next frame.
                if (!this.display.isIconified()) {
                    this.display.syncState();
                }
                // A close request is handled only once. If canExit returns false the game keeps
                // running, and later close requests are ignored because finished stays true.
                if (this.display.isCloseRequested() && !this.finished) {
                    this.finished = true;
                    if (this.canExit()) {
                        this.running = false;
                    }
                }
                boolean updated = false;
                boolean moved = false;
                long now;
                // The interval is in milliseconds and compared in nanoseconds. A move counts only
                // when the pointer is inside the view and its position changed.
                if (this.pollIntervalMs != -1 && (now = System.nanoTime()) - lastPoll > this.pollIntervalMs * 1000000L) {
                    lastPoll = now;
                    final Point mouse = this.ui.getBindings().getPosition();
                    if (mouse != null && !Objects.equals(point, mouse)) {
                        moved = true;
                    }
                    point = mouse;
                }
                // Recomputed every pass so a change to ticksPerSecond takes effect at once. At 60
                // this is about 16,666,667 ns.
                double nanosPerTick = 1.0E9 / this.ticksPerSecond;
                // Whole ticks move into the backlog and the fraction stays in delta for the next
                // pass.
                while (delta >= 1.0) {
                    ++pendingTicks;
                    --delta;
                }
                if (pendingTicks < 0) {
                    pendingTicks = 0;
                }
                // The cap keeps a long stall from turning into a long burst of updates.
                if (pendingTicks > 20) {
                    pendingTicks = 20;
                }
                // a small backlog is absorbed by a single tick
                int ticks = pendingTicks;
                if (pendingTicks > 0 && pendingTicks < 3) {
                    ticks = 1;
                }
                // With 2 pending, one tick runs now and one is carried to the next pass.
                for (int i = 0; i < ticks; ++i) {
                    --pendingTicks;
                    long tickStart = System.currentTimeMillis();
                    // What arrived from the peer is handed on first, so commands are tied to this
                    // update.
                    this.session.beginTick();
                    this.ui.refresh();
                    CursorView sceneFrame = this.ui.getBindings().getSlotView();
                    this.handleInput();
                    // Windows go first, so the toolbar and the screen see this tick's focus.
                    this.input.dispatchPointer(sceneFrame);
                    this.viewStack.dispatchPointer(sceneFrame);
                    // While a screen is shown it takes the place of the subclass update. Windows
                    // and the toolbar are updated in every tick.
                    if (this.screens.isActive()) {
                        this.screens.dispatchPointer(sceneFrame);
                    }
                    else {
                        this.update();
                    }
                    long elapsed = System.currentTimeMillis() - tickStart;
                    // Zero means no sample yet. Each new sample halves the weight of the old
                    // average, so 10 then 20 gives 15.
                    if (this.tickMillis == 0L) {
                        this.tickMillis = elapsed;
                    }
                    else {
                        this.tickMillis = (this.tickMillis + elapsed) / 2L;
                    }
                    updated = true;
                }
                // A minimized window keeps ticking but draws nothing.
                if (this.display.isIconified()) {
                    updated = false;
                    moved = false;
                }
                if (updated || moved) {
                    ++frames;
                    this.display.beginFrame(this.screenshotRequested);
                    final long renderStart = System.currentTimeMillis();
                    boolean redraw = updated;
                    final OffsetBitmap canvas = this.display.getBuffer();
                    // with pointer polling, the scene is kept in an off-screen buffer so pointer-only frames reuse it
                    final boolean buffered = this.pollIntervalMs != -1;
                    OffsetBitmap target = canvas;
                    if (buffered) {
                        // A new or resized buffer starts empty, so the whole scene must be redrawn
                        // into it.
                        if (this.sceneBuffer == null || this.sceneBuffer.width != canvas.width || this.sceneBuffer.height != canvas.height) {
                            this.sceneBuffer = new OffsetBitmap(canvas.width, canvas.height);
                            redraw = true;
                        }
                        target = this.sceneBuffer;
                    }
                    // A pointer-only frame skips scene drawing and reuses the buffer contents.
                    if (redraw) {
                        target.setOffset(0, 0);
                        // The game world is drawn only while no screen is shown; the toolbar and
                        // the windows are drawn over it.
                        if (this.screens.isActive()) {
                            this.screens.dispatchRender(target);
                        }
                        else {
                            this.postRender(target);
                        }
                        this.viewStack.dispatchRender(target);
                        this.input.dispatchRender(target);
                        // Reset again because the renderers above may move the origin; render
                        // always starts at 0,0 and draws over everything.
                        target.setOffset(0, 0);
                        this.render(target);
                    }
                    if (buffered) {
                        canvas.draw(this.sceneBuffer, 0, 0);
                    }
                    // The cursor is drawn straight onto the screen canvas after the buffer copy,
                    // so it is never kept in the buffer.
                    this.ui.getBindings().attach(canvas);
                    final long renderTime = System.currentTimeMillis() - renderStart;
                    if (this.renderMillis == 0L) {
                        this.renderMillis = renderTime;
                    }
                    else {
                        this.renderMillis = (this.renderMillis + renderTime) / 2L;
                    }
                    this.display.drawFrame();
                    this.display.endFrame();
                    System.nanoTime();
                    // The image is taken after drawFrame. beginFrame was told of the request at
                    // the start of this frame.
                    if (this.screenshotRequested) {
                        this.screenshotRequested = false;
                        if (this.screenshotDir == null) {
                            // The default folder is relative to the working directory.
                            this.screenshotDir = Paths.get("screenshot", new String[0]);
                        }
                        try {
                            // A failure here is only logged; the write below then fails and
                            // throws.
                            Files.createDirectories(this.screenshotDir);
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        String prefix;
                        if (this.screenshotPrefix != null && !this.screenshotPrefix.isEmpty()) {
                            prefix = this.screenshotPrefix + "-";
                        }
                        else {
                            prefix = "";
                        }
                        // The name is "<prefix>-yyyy-MM-dd_HH-mm-ss.png". Two shots in the same
                        // second get the same name and the second overwrites the first.
                        final String fileName = prefix + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".png";
                        try {
                            ImageIO.write(this.display.getSnapshot(), "png", this.screenshotDir.resolve(fileName).toFile());
                        }
                        catch (IOException ex) {
                            // The exception ends the loop. The finally block still releases
                            // resources, but System.exit below is skipped.
                            throw new RuntimeException("Error saving image", ex);
                        }
                        this.lastScreenshotName = fileName;
                    }
                }
                final long nanoTime = System.nanoTime();
                // Elapsed time is added in units of ticks. About 33 ms at 60 fps adds roughly 2.
                delta += (nanoTime - lastTime) / nanosPerTick;
                lastTime = nanoTime;
                // Unless skipped, a 1 ms sleep keeps the loop from spinning at full speed.
                if (!this.skipLoopSleep) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException ignored) {}
                }
                // The window advances by exactly 1000 ms so the count stays aligned even when a
                // pass runs late.
                if (System.currentTimeMillis() - currentTimeMillis > 1000L) {
                    currentTimeMillis += 1000L;
                    this.fps = frames;
                    frames = 0;
                }
            }
        }
        finally {
            // Releases run in order. The first exception skips the rest and is swallowed.
            try {
                this.display.dispose();
                this.audio.release();
            }
            catch (Exception ignored) {}
        }
        // Reached only after a normal loop exit, and ends the whole process.
        System.exit(0);
    }
    
    /**
     * The game's tick; skipped while a screen is shown.
     */
    protected abstract void update();
    
    /**
     * Runs every tick, even while a screen is shown: global keys.
     */
    protected void handleInput() {
    }
    
    /**
     * Converts seconds to ticks: 3 at 60 ticks per second gives 180.
     */
    public final int toTicks(final int count) {
        return count * this.ticksPerSecond;
    }
    
    /**
     * Asked when the window's close button was pressed; false keeps the game running.
     */
    protected abstract boolean canExit();
    
    /**
     * Drawn last in every frame, over screens, toolbar and windows.
     */
    protected abstract void render(final OffsetBitmap canvas);
    
    /**
     * Draws the game world, only while no screen is shown; toolbar and windows come over it.
     */
    protected void postRender(final OffsetBitmap canvas) {
    }
    
    /**
     * Receives each player's commands in turn order from the network session; subclasses call
     * super first.
     */
    public void onMessage(final int playerId, final CommandPacket packet) {
    }
    
    /**
     * A null folder falls back to "screenshot" on save. The name is cleared until the new file is
     * written.
     */
    public final void screenshot(final String screenshotPrefix, final Path screenshotDir) {
        this.screenshotPrefix = screenshotPrefix;
        this.screenshotDir = screenshotDir;
        this.lastScreenshotName = null;
        this.screenshotRequested = true;
    }
    
    /**
     * Null until the requested screenshot has been saved.
     */
    public final String getScreenshotName() {
        return this.lastScreenshotName;
    }
}
