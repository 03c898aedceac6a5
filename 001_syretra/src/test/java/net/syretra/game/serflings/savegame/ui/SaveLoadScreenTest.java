/*
 * Runs a save-and-load round trip through the real game UI and then checks the files it leaves
 * behind. The JUnit test writes game data into a temp dir and runs this class's main through
 * GameProcess. That main drives the window with a java.awt.Robot and reads private widget fields
 * by reflection. It prints marker lines and ends with System.exit, 0 on success and 1 from check,
 * until or await. The child resolves save/ against its working directory, and the parent looks for
 * the same files under dir. So the parent sees the outcome through r.exit(), r.output() and the
 * files in dir.
 */
package net.syretra.game.serflings.savegame.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.GameProcess;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.action.BoxType;
import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.game.serflings.menu.MainMenuScreen;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.gui.widget.Button;
import net.syretra.screens.ScreenSystem;
import net.syretra.ui.widget.window.Window;
import net.syretra.ui.widget.window.WindowManager;

/**
 * Save and load as a player does it (needs an X server): a running free game is saved from the
 * settings box into a named slot, the slot is renamed by saving again, the game is quit, loaded
 * from the main menu's load screen, confirmed and plays on; a slot file that cannot be written
 * shows the error page.
 */
class SaveLoadScreenTest {
    @TempDir
    Path dir;

    @Test
    void savedGameLoadsBackFromTheMainMenuAndPlaysOn() throws Exception {
        GameProcess.writeData(dir);
        // r.exit() is the child's exit code, and r.output() is passed as the assert message so
        // that a failure shows the child's "timed out waiting for ..." or "failed: ..." line.
        GameProcess.Result r = GameProcess.runMain(dir, 120, SaveLoadScreenTest.class);
        assertEquals(0, r.exit(), r.output());
        // Both markers are needed: the first is printed after the load round trip and the second
        // after the failed save.
        assertTrue(r.output().contains("loaded game runs") && r.output().contains("error page shown"), r.output());
        byte[] archive = Files.readAllBytes(dir.resolve("save/ARCHIV.DS"));
        // 160 bytes is ten 16-byte records, and record n starts at 16 * n, so slot 3 is bytes 48
        // to 63.
        assertEquals(160, archive.length);
        byte[] record = new byte[16];
        // The name is stored upper-cased and space-padded to 14 bytes, and the second save
        // replaced "alpha" with "BETA".
        System.arraycopy("BETA          ".getBytes(), 0, record, 0, 14);
        record[14] = (byte) 0xff;
        record[15] = 1;
        assertArrayEquals(record, Arrays.copyOfRange(archive, 48, 64));
        // Byte 95 is the last byte of slot 5's record; slot 3 has 1 there after its save, but the
        // failed save to slot 5 must leave it at 0.
        assertEquals(0, archive[16 * 5 + 15]);
        assertTrue(Files.isRegularFile(dir.resolve("save/SAVE3.DS")));
        // The archive must be written only under save/, not at the top of the working directory.
        assertFalse(Files.exists(dir.resolve("ARCHIV.DS")));
    }

    /**
     * Set once the intro shows; press and clickAt use it, so they must not run before that.
     */
    private static Robot robot;

    /** The program's process: plays the save and load screens with keys and mouse clicks. */
    public static void main(String[] args) throws Exception {
        net.syretra.Main.main(args);
        // await polls every 50 ms for up to 400 tries, about 20 seconds, before giving up with
        // exit code 1.
        await("intro", () -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing()
                && ScreenSystem.getCurrent() instanceof IntroScreen);
        robot = new Robot();
        until("main menu", () -> press(KeyEvent.VK_SPACE), () -> ScreenSystem.getCurrent() instanceof MainMenuScreen);
        MainMenuScreen menu = (MainMenuScreen) ScreenSystem.getCurrent();
        SerflingsGame game = SerflingsGame.getInstance();
        // Per the awaits, the first click on the game type button gives TUTORIAL and the second
        // gives SINGLEPLAYER, so two clicks are needed to reach a free game.
        button(menu, "gameTypeButton").click();
        await("tutorial", () -> get(menu, "gameType") == GameType.TUTORIAL);
        button(menu, "gameTypeButton").click();
        await("free game", () -> get(menu, "gameType") == GameType.SINGLEPLAYER);
        button(menu, "startButton").click();
        // A tick above 10 shows the game is actually running before the settings box is opened.
        await("free game", () -> game.game != null && game.game.state.tick > 10);

        SaveLoadScreen save = openSave(game);
        name(save, "alpha");
        button(save, "saveButton").click();
        await("first save", () -> get(save, "result") == SaveResult.SAVE_SUCCESS);
        button(save, "closeButton").click();
        // name() always clicks slot 3, so this second save goes into the same slot and only
        // changes its name.
        SaveLoadScreen rename = openSave(game);
        name(rename, "beta");
        button(rename, "saveButton").click();
        await("renamed save", () -> get(rename, "result") == SaveResult.SAVE_SUCCESS);
        // These are read before the close button, while the save screen is still open; the later
        // check requires the loaded state to match them exactly, so the goods array is cloned to
        // keep this moment's counts.
        GameState saved = game.game.state;
        int tick = saved.tick;
        UUID uuid = saved.uuid;
        int[] tiles = saved.map.getTileData();
        int[] goods = saved.players[0].goodCounts.clone();
        button(rename, "closeButton").click();

        Window box = settings(game);
        // getCurrentMission() reports the open box type. The first click at (24, 144) leaves the
        // settings selection, and the next clicks hit y 63 once the quit confirmation shows, or y
        // 143 otherwise. The clicks repeat until the menu is back and no game runs.
        until("quit box", () -> clickIn(box, 24, 144), () -> game.getSoundManager().getCurrentMission() != BoxType.BOX_SETT_SELECT);
        until("quit", () -> clickIn(box, 28, game.getSoundManager().getCurrentMission() == BoxType.BOX_QUIT_CONFIRM ? 63 : 143),
                () -> ScreenSystem.getCurrent() instanceof MainMenuScreen && game.game == null);

        MainMenuScreen again = (MainMenuScreen) ScreenSystem.getCurrent();
        button(again, "loadButton").click();
        // The load screen reads its slot list after it opens, so the test waits for a non-null
        // archive before clicking a slot.
        await("load screen", () -> WindowManager.getTop() instanceof LoadScreen && get(WindowManager.getTop(), "archive") != null);
        SaveLoadScreen load = (SaveLoadScreen) WindowManager.getTop();
        // Slot rows are 10 pixels apart at x 66: slot 3 is at y 63 and slot 5 at y 83.
        until("slot 3", () -> clickIn(load, 66, 63), () -> (int) get(load, "selectedSlot") == 3);
        button(load, "loadButton").click();
        await("load", () -> get(load, "result") == SaveResult.LOAD_SUCCESS);
        // After loading, the state sits in the menu's private session field and is not yet in
        // game.game.
        GameState loaded = (GameState) get(again, "session");
        // loaded != saved makes sure a new state was read from the file rather than the old object
        // being kept.
        check(loaded != saved && loaded.tick == tick && uuid.equals(loaded.uuid)
                && Arrays.equals(tiles, loaded.map.getTileData()) && Arrays.equals(goods, loaded.players[0].goodCounts),
                "loaded state equals the saved one");
        button(load, "closeButton").click(); // close the result page, then confirm
        await("confirm", () -> !WindowManager.hasWindows());
        button(again, "startButton").click();
        // The same state object must become the running one and advance more than 20 ticks, which
        // shows the loaded game plays on.
        await("loaded game runs on", () -> game.game != null && game.game.state == loaded && loaded.tick > tick + 20);
        System.out.println("loaded game runs");

        Files.createDirectory(Path.of("save", "SAVE5.DS")); // a slot file that cannot be written
        SaveLoadScreen broken = openSave(game);
        until("slot 5", () -> clickIn(broken, 66, 83), () -> (int) get(broken, "selectedSlot") == 5);
        button(broken, "saveButton").click();
        // The directory at the slot file's path makes the write fail, and the screen must report
        // SAVE_ERROR_DISC.
        await("error page", () -> get(broken, "result") == SaveResult.SAVE_ERROR_DISC);
        System.out.println("error page shown");
        // The parent asserts exit code 0, so the child ends here explicitly.
        System.exit(0);
    }

    /** Opens the settings box with key 5. */
    private static Window settings(SerflingsGame game) throws Exception {
        // Key 5 is pressed again every 10 polls until the settings selection box is current.
        until("settings box", () -> press(KeyEvent.VK_5), () -> game.getSoundManager().getCurrentMission() == BoxType.BOX_SETT_SELECT);
        return WindowManager.getTop();
    }

    /** Settings box, then its save button; waits for the slot list. */
    private static SaveLoadScreen openSave(SerflingsGame game) throws Exception {
        Window box = settings(game);
        // (88, 144) in the settings box opens the save screen; clicks repeat until a SaveScreen is
        // the top window.
        until("save screen", () -> clickIn(box, 88, 144), () -> WindowManager.getTop() instanceof SaveScreen);
        await("slots", () -> get(WindowManager.getTop(), "archive") != null);
        return (SaveLoadScreen) WindowManager.getTop();
    }

    /** Clicks slot 3 (which starts naming it), clears the name with the rename button and types one. */
    private static void name(SaveLoadScreen screen, String name) throws Exception {
        // Clicking a slot on the save screen sets renaming, which is the sign that the click
        // arrived.
        until("slot 3", () -> clickIn(screen, 66, 63), () -> (boolean) get(screen, "renaming"));
        until("name " + name, () -> {
            // The rename button empties the name, so a retried round starts from nothing instead
            // of appending to a half-typed name.
            button(screen, "renameButton").click();
            robot.delay(300);
            for (char c : name.toCharArray()) {
                press(KeyEvent.getExtendedKeyCodeForChar(c));
            }
        }, () -> name.equals(get(screen, "nameBuffer")));
    }

    private static Button button(Object screen, String name) {
        return (Button) get(screen, name);
    }

    private static void clickIn(Window w, int x, int y) {
        // Window coordinates become picture coordinates by adding the window's offset.
        clickAt(w.getOffsetX() + x, w.getOffsetY() + y);
    }

    /** Clicks a point of the game's picture, which the window shows at mapScale. */
    private static void clickAt(int x, int y) {
        Point p = Frame.getFrames()[0].getComponent(0).getLocationOnScreen();
        int scale = SerflingsGame.mapScale;
        // Aims at the centre of the scaled pixel: with scale 3, x 66 becomes 198 + 1 = 199 pixels
        // right of the canvas origin.
        robot.mouseMove(p.x + x * scale + scale / 2, p.y + y * scale + scale / 2);
        // The pauses let the game see press and release as separate inputs before the next action.
        robot.delay(100);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.delay(100);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.delay(400);
    }

    private static void press(int key) {
        robot.keyPress(key);
        robot.delay(100);
        robot.keyRelease(key);
        robot.delay(100);
    }

    private static Object get(Object o, String name) {
        // Walks up the superclasses because getDeclaredField sees only fields declared in that
        // exact class, such as those SaveScreen and LoadScreen take from SaveLoadScreen.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new IllegalArgumentException(name);
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            System.out.println("failed: " + what);
            System.exit(1);
        }
    }

    /** Repeats an input until done holds: on a busy machine an input can be lost. */
    private static void until(String what, Runnable input, BooleanSupplier done) throws InterruptedException {
        // The input is sent at tries 0, 10, 20 and 30, so at most four times, with the condition
        // polled every 250 ms for about 10 seconds.
        for (int i = 0; i < 40; i++) {
            if (i % 10 == 0) {
                input.run();
            }
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(250);
        }
        System.out.println("timed out waiting for " + what);
        System.exit(1);
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        System.out.println("timed out waiting for " + what);
        System.exit(1);
    }
}
