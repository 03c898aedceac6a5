/*
 * Runs the program in a JVM of its own and checks what its global keys changed. The JUnit test
 * writes the data file into a temporary folder, starts this class's main there and reads back the
 * exit code, the printed lines, the screenshot folder and the saved config. The main waits for the
 * intro screen, presses each key through a Robot and waits until the game shows the change. It
 * then resizes the window and crashes a worker thread, and finally sends the window's closing
 * event, which must end the process with exit code 0.
 */
package net.syretra.game.serflings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.core.audio.AudioManager;
import net.syretra.engine.core.input.Button;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.screens.ScreenSystem;

/**
 * The global keys of a running program (needs an X server), pressed as a player presses them, a
 * resized window, then a crash on another thread and the window's close button.
 */
class GlobalKeysTest {
    @TempDir
    Path dir;

    @Test
    void keysToggleTheirStateAndTheCloseButtonEndsTheProgram() throws Exception {
        // The program needs the data file in its working directory before it starts.
        GameProcess.writeData(dir);
        // On a time-out GameProcess gives exit code -1, so the assertion fails and prints the
        // captured output.
        GameProcess.Result r = GameProcess.runMain(dir, 90, GlobalKeysTest.class);
        assertEquals(0, r.exit(), r.output());
        assertTrue(r.output().contains("all keys done"), r.output());
        // The worker thread's crash must be reported, yet the process must still exit with 0
        // through the close button.
        assertTrue(r.output().contains("Uncaught exception in thread \"worker\" (Serflings "), r.output());
        try (var shots = Files.list(dir.resolve("screenshot"))) {
            // A screenshot name such as serflings-2024_01_31-12-00-00.png passes: only digits,
            // underscores and hyphens may follow the prefix.
            assertTrue(shots.anyMatch(p -> p.getFileName().toString().matches("serflings-[0-9_-]+\\.png")));
        }
        // The config keeps what the keys and the resize set: sound and music off, graphics mode 1,
        // fullscreen and the 900-pixel width.
        String conf = Files.readString(dir.resolve("serflings.conf"));
        for (String saved : new String[] { "\"sound\" : false", "\"music\" : false", "\"videoMode\" : \"1\"",
                "\"fullscreen\" : true",
                "\"screenWidth\" : 900" }) {
            assertTrue(conf.contains(saved), conf);
        }
    }

    /** The program's process: starts it, presses each global key and checks what it toggled. */
    public static void main(String[] args) throws Exception {
        net.syretra.Main.main(args);
        // Waiting for the intro screen means the game, the input system and the frame all exist
        // before they are read.
        await("intro", () -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing()
                && ScreenSystem.getCurrent() instanceof IntroScreen);
        Frame frame = Frame.getFrames()[0];
        SerflingsGame game = SerflingsGame.getInstance();
        // The button manager is the game's ControlBindings, which holds one Button for each global
        // key.
        ControlBindings keys = (ControlBindings) InputSystem.getButtonManager();
        Robot robot = new Robot();
        Rectangle bounds = frame.getBounds();
        robot.mouseMove(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);

        // Each key waits for the state it toggles before the next key is pressed, so a missed
        // press is reported by its own name.
        press(robot, KeyEvent.VK_PRINTSCREEN, keys.screenshot);
        await("screenshot", () -> game.getScreenshotName() != null);
        press(robot, KeyEvent.VK_S, keys.toggleSound);
        await("sound mute", () -> AudioManager.getSound().isPaused() && !ConfigManager.getConfig().sound);
        press(robot, KeyEvent.VK_M, keys.toggleMusic);
        await("music pause", () -> AudioManager.getMusic().isPaused() && !ConfigManager.getConfig().music);
        press(robot, KeyEvent.VK_F3, keys.toggleOverlay);
        await("overlay", () -> game.overlayMode == Visibility.VISIBLE_EXTENDED);
        press(robot, KeyEvent.VK_F4, keys.toggleCursorFreeze);
        await("cursor freeze", () -> InputSystem.getInputMapper().isFrozen());
        press(robot, KeyEvent.VK_V, keys.toggleGraphicsMode);
        await("scale", () -> SerflingsGame.mapScale == 1);
        // The resize runs on the AWT event thread; the saved width must then follow it.
        EventQueue.invokeAndWait(() -> frame.setSize(900, 700));
        await("size saved", () -> ConfigManager.getConfig().screenWidth == 900);
        press(robot, KeyEvent.VK_F11, keys.toggleFullscreen);
        // Fullscreen counts as reached once the frame is as wide as the screen of its own graphics
        // configuration.
        await("fullscreen", () -> frame.isShowing() && frame.getWidth() == frame.getGraphicsConfiguration().getBounds().width);
        // The JUnit test looks for this line, so it must be printed before the crash and the
        // close.
        System.out.println("all keys done");

        // The thread's name must stay "worker", because the JUnit test matches it in the report.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash on another thread");
        }, "worker");
        worker.start();
        worker.join();
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        // If the close button has not ended the JVM within 20 s, the line and exit code 1 make the
        // test fail.
        Thread.sleep(20000);
        System.out.println("still running after the close button");
        System.exit(1);
    }

    /** Holds the key until a tick of the game has seen it down, as a player's press lasts. */
    private static void press(Robot robot, int key, Button button) throws InterruptedException {
        robot.keyPress(key);
        await("key " + KeyEvent.getKeyText(key), button::isDown);
        robot.keyRelease(key);
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The limit is 200 polls 50 ms apart, at most 10 s per step.
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        System.out.println("timed out waiting for " + what);
        System.exit(1);
    }
}
