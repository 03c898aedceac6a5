package net.syretra.core;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Random;

import javax.imageio.ImageIO;

import net.syretra.core.audio.AudioManager;
import net.syretra.core.audio.AudioMixer;
import net.syretra.engine.core.crash.CrashHandler;
import net.syretra.engine.core.platform.Platform;
import net.syretra.engine.core.platform.Screen;
import net.syretra.engine.core.platform.SoundRequest;
import net.syretra.engine.core.platform.WindowConfig;
import net.syretra.engine.core.platform.graphics.Canvas;
import net.syretra.engine.core.layer.effect.EffectFactory;
import net.syretra.engine.core.layer.effect.EffectPlayer;
import net.syretra.engine.core.layer.scene.SceneRenderer;
import net.syretra.engine.core.layer.scene.SceneRendererFactory;
import net.syretra.engine.core.layer.overlay.OverlayFactory;
import net.syretra.engine.core.layer.overlay.OverlayRenderer;
import net.syretra.engine.core.world.Actor;
import net.syretra.engine.core.world.Drawable;
import net.syretra.engine.core.world.SceneFactory;
import net.syretra.engine.core.world.frame.SceneFrame;
import net.syretra.engine.core.input.InputDispatcher;
import net.syretra.engine.core.input.InputListener;
import net.syretra.engine.core.input.InputRegistry;
import net.syretra.engine.core.input.RandomHolder;
import net.syretra.packet.Command;
import net.syretra.packet.ReadyPacket;
import net.syretra.game.serflings.Entity;

/**
 * Base class for a game. It owns the main loop thread and runs fixed-rate ticks with catch-up. It
 * renders only after a tick or a pointer move, and saves requested screenshots. Subclasses supply
 * init, update, render and isDone.
 */
public abstract class Game implements Runnable, InputListener {
    protected Drawable scene;
    protected AudioMixer audio;
    protected SceneRenderer musicPlayer;
    protected EffectPlayer soundPlayer;
    protected OverlayRenderer renderer;
    protected InputDispatcher input;
    protected Screen screen;
    private SoundRequest display;
    protected Entity entities[];
    private boolean running;
    protected int targetFps;
    private int pollIntervalMs;
    protected int fps;
    private Canvas screenshotCanvas;
    protected long renderTimeAvg, updateTimeAvg;
    private boolean screenshotRequested;
    private Path screenshotDir;
    private String screenshotPrefix;
    private String lastScreenshotName;
    private boolean finished;
    protected boolean vsync;
    
    protected Game(final WindowConfig config, Entity map) {
        targetFps = 60;
        // -1 turns pointer polling off, so a frame is drawn only after at least one tick has run.
        pollIntervalMs = -1;
        
        display = Platform.create(config);
        screen = display.getScreen();
        scene = SceneFactory.create(screen.getWidth(), screen.getHeight(), map);
        musicPlayer = SceneRendererFactory.create(scene);
        renderer = OverlayFactory.create(scene);
        soundPlayer = EffectFactory.create(scene);
        input = InputRegistry.create();
        input.addListener(this);
        audio = AudioManager.init();
    }
    
    protected abstract void init();
    
    public final void start() {
        // Priority 10 is Thread.MAX_PRIORITY. running is set before the thread starts, so the loop
        // cannot see false on its first check.
        final Thread thread;
        (thread = new Thread(this, "MainGame")).setPriority(10);
        this.running = true;
        thread.start();
    }
    
    public final void stop() {
        this.running = false;
    }
    
    public String getCrashInfo() {
        return null;
    }
    
    @Override
    public void run() {
        // Covers uncaught exceptions on every thread. getCrashInfo can add text to the report and
        // returns null here.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this::getCrashInfo));
        try {
            this.init();
            this.screen.show();
            long lastTime = System.nanoTime();
            double delta = 0.0;
            int frames = 0;
            long currentTimeMillis = System.currentTimeMillis();
            int pendingTicks = 0;
            System.nanoTime();
            long lastPoll = System.nanoTime();
            Point point = this.scene.getView().getStartPosition();
            while (this.running) {
                if (!this.screen.isPaused()) {
                    this.scene.pollEvents();
                }
                // A close request is handled only once. If isDone returns false the game keeps
                // running, and later close requests are ignored because finished stays true.
                if (this.screen.isCloseRequested() && !this.finished) {
                    this.finished = true;
                    if (this.isDone()) {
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
                    final Point mouse = this.scene.getView().getMousePosition();
                    if (this.scene.getView().isMouseInside() && !Objects.equals(point, mouse)) {
                        moved = true;
                    }
                    point = mouse;
                }
                // Recomputed every pass so a change to targetFps takes effect at once. At 60 this
                // is about 16,666,667 ns.
                double nanosPerTick = 1.0E9 / this.targetFps;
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
                    // Input handling is bracketed around the whole tick so events are tied to this
                    // update.
                    this.input.beginTick();
                    this.screen.tick();
                    this.scene.update();
                    SceneFrame sceneFrame = this.scene.getView().getFrame();
                    this.postUpdate();
                    this.soundPlayer.update(sceneFrame);
                    // While musicPlayer is active it takes the place of the overlay update and the
                    // subclass update. soundPlayer is updated in every tick.
                    if (this.musicPlayer.isActive()) {
                        this.musicPlayer.update(sceneFrame);
                    }
                    else {
                        this.renderer.update(sceneFrame);
                        this.update();
                    }
                    this.input.endTick();
                    long elapsed = System.currentTimeMillis() - tickStart;
                    // Zero means no sample yet. Each new sample halves the weight of the old
                    // average, so 10 then 20 gives 15.
                    if (this.updateTimeAvg == 0L) {
                        this.updateTimeAvg = elapsed;
                    }
                    else {
                        this.updateTimeAvg = (this.updateTimeAvg + elapsed) / 2L;
                    }
                    updated = true;
                }
                // A hidden screen keeps ticking but draws nothing.
                if (this.screen.isHidden()) {
                    updated = false;
                    moved = false;
                }
                if (updated || moved) {
                    ++frames;
                    this.screen.beginFrame(this.screenshotRequested);
                    // Rendering runs with RandomHolder.random set to null, so draw code cannot
                    // take values from it. It is restored before present.
                    final Random random = RandomHolder.random;
                    RandomHolder.random = null;
                    final long renderStart = System.currentTimeMillis();
                    boolean redraw = updated;
                    final Canvas canvas = this.screen.getCanvas();
                    // with pointer polling, the scene is kept in an off-screen buffer so pointer-only frames reuse it
                    final boolean buffered = this.pollIntervalMs != -1;
                    Canvas target = canvas;
                    if (buffered) {
                        // A new or resized buffer starts empty, so the whole scene must be redrawn
                        // into it.
                        if (this.screenshotCanvas == null || this.screenshotCanvas.width != canvas.width || this.screenshotCanvas.height != canvas.height) {
                            this.screenshotCanvas = new Canvas(canvas.width, canvas.height);
                            redraw = true;
                        }
                        target = this.screenshotCanvas;
                    }
                    // A pointer-only frame skips scene drawing and reuses the buffer contents.
                    if (redraw) {
                        target.setOrigin(0, 0);
                        if (this.musicPlayer.isActive()) {
                            this.musicPlayer.render(target);
                        }
                        else {
                            this.render(target);
                            this.renderer.render(target);
                        }
                        this.soundPlayer.render(target);
                        // Reset again because the renderers above may move the origin; postRender
                        // always starts at 0,0.
                        target.setOrigin(0, 0);
                        this.postRender(target);
                    }
                    if (buffered) {
                        canvas.drawCanvas(this.screenshotCanvas, 0, 0);
                    }
                    // The view is drawn straight onto the screen canvas after the buffer copy, so
                    // it is never kept in the buffer.
                    this.scene.getView().draw(canvas);
                    final long renderTime = System.currentTimeMillis() - renderStart;
                    if (this.renderTimeAvg == 0L) {
                        this.renderTimeAvg = renderTime;
                    }
                    else {
                        this.renderTimeAvg = (this.renderTimeAvg + renderTime) / 2L;
                    }
                    RandomHolder.random = random;
                    this.screen.present();
                    this.screen.endFrame();
                    System.nanoTime();
                    // The image is taken after present. beginFrame was told of the request at the
                    // start of this frame.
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
                        String s;
                        if (this.screenshotPrefix != null && !this.screenshotPrefix.isEmpty()) {
                            s = this.screenshotPrefix + "-";
                        }
                        else {
                            s = "";
                        }
                        final String string2;
                        // The name is "<prefix>-yyyy-MM-dd_HH-mm-ss.png". Two shots in the same
                        // second get the same name and the second overwrites the first.
                        final String s2 = (string2 = s + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))) + ".png";
                        try {
                            ImageIO.write(this.screen.getImage(), "png", this.screenshotDir.resolve(s2).toFile());
                        }
                        catch (IOException ex) {
                            // The exception ends the loop. The finally block still releases
                            // resources, but System.exit below is skipped.
                            throw new RuntimeException("Error saving image", ex);
                        }
                        this.lastScreenshotName = s2;
                    }
                }
                final long nanoTime = System.nanoTime();
                // Elapsed time is added in units of ticks. About 33 ms at 60 fps adds roughly 2.
                delta += (nanoTime - lastTime) / nanosPerTick;
                lastTime = nanoTime;
                // Without vsync a 1 ms sleep keeps the loop from spinning at full speed.
                if (!this.vsync) {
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
                this.soundPlayer.dispose();
                this.screen.dispose();
                this.audio.release();
            }
            catch (Exception ignored) {}
        }
        // Reached only after a normal loop exit, and ends the whole process.
        System.exit(0);
    }
    
    protected abstract void update();
    
    protected void postUpdate() {
    }
    
    /**
     * Converts seconds to ticks: 3 at 60 fps gives 180.
     */
    public final int scaleByFps(final int count) {
        return count * this.targetFps;
    }
    
    protected abstract boolean isDone();
    
    protected abstract void render(final Canvas canvas);
    
    protected void postRender(final Canvas canvas) {
    }
    
    @Override
    public void handleEvent(final int index, final Command command) {
        // Only ReadyPacket is handled. index must fall within entities, and the ready state is
        // applied only to non-local actors.
        if (command instanceof ReadyPacket && this.entities != null && this.entities.length > index) {
            Actor actor;
            if ((actor = this.entities[index].getActor(((ReadyPacket)command).getTurn())) != null && !actor.isLocal()) {
                actor.setReady(((ReadyPacket)command).getReady());
            }
        }
    }
    
    /**
     * A null folder falls back to "screenshot" on save. The name is cleared until the new file is
     * written.
     */
    public final void requestScreenshot(final String screenshotPrefix, final Path screenshotDir) {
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
