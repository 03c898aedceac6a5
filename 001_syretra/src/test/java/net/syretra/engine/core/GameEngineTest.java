/*
 * Runs a real GameEngine loop at 50 ticks per second. A test screen draws until tick 5, when the
 * screens are cleared and a screenshot is saved to a temporary directory, and tick 30 ends the
 * loop by throwing from handleInput. The test then checks the loop's timing, the installed crash
 * handler, the counts of screen frames and updates, and the saved image's size and pixels.
 */
package net.syretra.engine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.cursor.CursorView;
import net.syretra.engine.core.crash.CrashHandler;
import net.syretra.engine.core.display.RenderMode;
import net.syretra.game.serflings.ControlBindings;
import net.syretra.image.OffsetBitmap;
import net.syretra.screens.Screen;

/**
 * The main loop as a game runs it (needs an X server). The engine's systems exist once per process,
 * so this is the only test that builds a GameEngine.
 */
class GameEngineTest {
    @TempDir
    Path dir;

    private final class TestGame extends GameEngine {
        volatile Thread loop;
        int ticks, updates, screenFrames;

        TestGame() {
            super(RenderMode.JAVA2D, new ControlBindings());
            ticksPerSecond = 50;
        }

        @Override
        protected void init() {
            // Records the loop thread so the test can wait for it; init runs on that thread.
            loop = Thread.currentThread();
            // ends the test's loop quietly; the crash handler covers every other thread
            loop.setUncaughtExceptionHandler((thread, error) -> { });
            display.setSize(new Dimension(320, 200));
            screens.push(new Screen() {
                @Override
                protected void drawContent(OffsetBitmap image) {
                    screenFrames++;
                }

                @Override
                protected void onPointerInput(CursorView cursor) {
                }
            });
        }

        @Override
        protected void handleInput() {
            // At tick 5 the screen goes and a screenshot is taken of what render and postRender
            // drew. The 25 updates asserted later match ticks 5 to 29: the ticks after the screen
            // is cleared and before tick 30 throws.
            if (++ticks == 5) {
                screens.clear();
                screenshot("test", dir);
            }
            if (ticks == 30) throw new IllegalStateException("end of test");
        }

        @Override
        protected void update() {
            updates++;
        }

        @Override
        protected boolean canExit() {
            return false;
        }

        @Override
        protected void postRender(OffsetBitmap canvas) {
            // The screenshot check expects this blue everywhere except pixel (0, 0), which render
            // paints green.
            canvas.fill(0xff0000ff);
        }

        @Override
        protected void render(OffsetBitmap canvas) {
            canvas.fillRect(0, 0, 1, 1, 0xff00ff00);
        }

        @Override
        public void onGameStart(int gameHash, int versionHash, int stageCode, byte[] data) {
        }

        @Override
        public void updateMenu() {
        }
    }

    @Test
    void loopTicksDrawsFramesAndSavesAScreenshot() throws Exception {
        TestGame game = new TestGame();
        long start = System.nanoTime();
        game.start();
        while (game.loop == null) Thread.sleep(5);
        game.loop.join(10000);

        // 30 ticks at 50 per second take about 0.6 s
        assertTrue(System.nanoTime() - start > 400_000_000L);
        // The engine installs CrashHandler as the process default; on the loop thread, the handler
        // set in init takes precedence.
        assertInstanceOf(CrashHandler.class, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(game.screenFrames > 0);
        // update is skipped while the screen is shown
        assertEquals(25, game.updates);

        String name = game.getScreenshotName();
        assertNotNull(name);
        assertTrue(name.startsWith("test-"));
        var image = ImageIO.read(dir.resolve(name).toFile());
        assertEquals(320, image.getWidth());
        assertEquals(0xff00ff00, image.getRGB(0, 0));
        assertEquals(0xff0000ff, image.getRGB(5, 5));
    }
}
