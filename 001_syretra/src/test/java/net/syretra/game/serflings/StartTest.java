package net.syretra.game.serflings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.game.serflings.menu.MainMenuScreen;
import net.syretra.screens.ScreenSystem;

/**
 * The program's start as the README runs it (needs an X server): with the stand-in data in its
 * working directory, Main opens the window with the intro, and a key press leads to the main menu.
 * It runs in its own process, since the engine exists once per process.
 */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void windowShowsTheIntroThenTheMainMenu() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String cp = System.getProperty("java.class.path");
        String generator = new File("../stubs/spa-generator/SpaGenerator.java").getAbsolutePath();
        assertEquals(0, run(java, "-cp", cp, generator).waitFor());
        assertTrue(Files.exists(dir.resolve("spae.pa")));

        Process game = run(java, "-cp", cp, StartTest.class.getName());
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        String out = Files.readString(dir.resolve("out.txt"));
        assertEquals(0, game.exitValue(), out);
        assertTrue(out.contains("intro shown") && out.contains("main menu shown"), out);
    }

    private Process run(String... command) throws Exception {
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    /** The game's process: starts the program, presses Space on the intro, waits for the menu. */
    public static void main(String[] args) throws Exception {
        net.syretra.Main.main(args);
        await(IntroScreen.class);
        System.out.println("intro shown");
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_SPACE);
        robot.keyRelease(KeyEvent.VK_SPACE);
        await(MainMenuScreen.class);
        System.out.println("main menu shown");
        System.exit(0);
    }

    private static void await(Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            boolean shown = Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing();
            if (shown && screen.isInstance(ScreenSystem.getCurrent())) {
                return;
            }
            Thread.sleep(50);
        }
        System.out.println("timed out waiting for " + screen.getSimpleName());
        System.exit(1);
    }
}
