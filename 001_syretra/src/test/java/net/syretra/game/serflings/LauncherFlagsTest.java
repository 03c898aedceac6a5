/*
 * Starts the program with launcher flags in a JVM of its own and checks what they set. Each test
 * writes the data file, runs this class's main with its flags and matches a single printed line.
 * That line holds the title, the three mode flags and the unlocked missions among 1 to 30.
 */
package net.syretra.game.serflings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.screens.ScreenSystem;

/**
 * The start flags as a player passes them to the program (needs an X server): the modes they set,
 * the title's suffixes and the dev-mode mission unlocks.
 */
class LauncherFlagsTest {
    @TempDir
    Path dir;

    @Test
    void devFlagsSetTheModesAndUnlockMissions() throws Exception {
        // The expected [1, 2, 3, 7] comes from --unlock-missions=3, which gives 1 to 3, and
        // --unlock-mission=7, which adds 7; the overlong number adds nothing among 1 to 30.
        String out = start(dir, "-sgdev98rnd", "--enable-amiga-cheat", "--skip-game-loop-sleep",
                "--unlock-missions=3", "--unlock-mission=7", "--unlock-mission=99999999999");
        assertTrue(out.contains("(Preview Mode) (Amiga Cheat Mode)|dev true|random true|skip true|unlocked [1, 2, 3, 7]"), out);
        assertTrue(Files.exists(dir.resolve("serflings.gs")));
    }

    @Test
    void laterDevOffFlagClearsDevModeSoUnlocksAreIgnored() throws Exception {
        // Here -sgdev98x comes after -sgdev98 and leaves dev mode off, so the unlock flag has no
        // effect. Only --enable-preview still shows in the title.
        String out = start(dir, "-sgdev98", "-sgdev98x", "--enable-preview", "--unlock-mission=7");
        assertTrue(out.contains("(Preview Mode)|dev false|random false|skip false|unlocked []"), out);
        assertFalse(Files.exists(dir.resolve("serflings.gs")));
    }

    private static String start(Path dir, String... args) throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result r = GameProcess.runMain(dir, 60, LauncherFlagsTest.class, args);
        assertEquals(0, r.exit(), r.output());
        return r.output();
    }

    /** The program's process: starts it with the flags and prints what they set once it runs. */
    public static void main(String[] args) throws Exception {
        net.syretra.Main.main(args);
        // The loop polls at most 400 times, 50 ms apart; the line is printed even if the intro
        // screen never appeared.
        for (int i = 0; i < 400 && !(Frame.getFrames().length > 0 && ScreenSystem.getCurrent() instanceof IntroScreen); i++) {
            Thread.sleep(50);
        }
        List<Integer> unlocked = new ArrayList<>();
        for (int mission = 1; mission <= 30; mission++) {
            if (SerflingsGame.isUnlocked(mission)) unlocked.add(mission);
        }
        System.out.println(Launcher.title + "|dev " + Launcher.devMode + "|random " + Launcher.randomMode + "|skip "
                + Settings.skipSleep + "|unlocked " + unlocked);
        // The process ends at once with 0 instead of leaving the game running until the 60 s
        // limit.
        System.exit(0);
    }
}
