package net.syretra.game.serflings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.game.serflings.menu.MainMenuScreen;
import net.syretra.screens.ScreenSystem;

/**
 * The program's start as the README runs it (needs an X server): with the stand-in data in its
 * working directory, Main opens the window with the intro, and a key press leads to the main menu.
 */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void windowShowsTheIntroThenTheMainMenu() throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 60, StartTest.class);
        assertEquals(0, result.exit(), result.output());
        assertTrue(result.output().contains("intro shown") && result.output().contains("main menu shown"), result.output());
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
            if (Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing() && screen.isInstance(ScreenSystem.getCurrent())) {
                return;
            }
            Thread.sleep(50);
        }
        System.out.println("timed out waiting for " + screen.getSimpleName());
        System.exit(1);
    }
}
