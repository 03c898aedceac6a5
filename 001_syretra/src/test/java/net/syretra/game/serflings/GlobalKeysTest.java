package net.syretra.game.serflings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import net.syretra.engine.core.input.InputSystem;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.screens.ScreenSystem;

/**
 * The global keys of a running program (needs an X server), pressed as a player presses them, then
 * a crash on another thread and the window's close button.
 */
class GlobalKeysTest {
    @TempDir
    Path dir;

    @Test
    void keysToggleTheirStateAndTheCloseButtonEndsTheProgram() throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result r = GameProcess.runMain(dir, 90, GlobalKeysTest.class);
        assertEquals(0, r.exit(), r.output());
        assertTrue(r.output().contains("all keys done"), r.output());
        assertTrue(r.output().contains("Uncaught exception in thread \"worker\" (Serflings "), r.output());
        try (var shots = Files.list(dir.resolve("screenshot"))) {
            assertTrue(shots.anyMatch(p -> p.getFileName().toString().matches("serflings-[0-9_-]+\\.png")));
        }
        String conf = Files.readString(dir.resolve("serflings.conf"));
        for (String saved : new String[] { "\"sound\" : false", "\"music\" : false", "\"videoMode\" : \"1\"",
                "\"fullscreen\" : true" }) {
            assertTrue(conf.contains(saved), conf);
        }
    }

    /** The program's process: starts it, presses each global key and checks what it toggled. */
    public static void main(String[] args) throws Exception {
        net.syretra.Main.main(args);
        await("intro", () -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing()
                && ScreenSystem.getCurrent() instanceof IntroScreen);
        Frame frame = Frame.getFrames()[0];
        SerflingsGame game = SerflingsGame.getInstance();
        Robot robot = new Robot();
        Rectangle bounds = frame.getBounds();
        robot.mouseMove(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);

        press(robot, KeyEvent.VK_PRINTSCREEN);
        await("screenshot", () -> game.getScreenshotName() != null);
        press(robot, KeyEvent.VK_S);
        await("sound mute", () -> AudioManager.getSound().isPaused() && !ConfigManager.getConfig().sound);
        press(robot, KeyEvent.VK_M);
        await("music pause", () -> AudioManager.getMusic().isPaused() && !ConfigManager.getConfig().music);
        press(robot, KeyEvent.VK_F3);
        await("overlay", () -> game.overlayMode == Visibility.VISIBLE_EXTENDED);
        press(robot, KeyEvent.VK_F4);
        await("cursor freeze", () -> InputSystem.getInputMapper().isFrozen());
        press(robot, KeyEvent.VK_V);
        await("scale", () -> SerflingsGame.mapScale == 1);
        press(robot, KeyEvent.VK_F11);
        await("fullscreen", () -> frame.isShowing() && frame.getWidth() == frame.getGraphicsConfiguration().getBounds().width);
        System.out.println("all keys done");

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash on another thread");
        }, "worker");
        worker.start();
        worker.join();
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        Thread.sleep(20000);
        System.out.println("still running after the close button");
        System.exit(1);
    }

    private static void press(Robot robot, int key) {
        robot.keyPress(key);
        robot.delay(100);
        robot.keyRelease(key);
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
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
