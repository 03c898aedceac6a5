package net.syretra.game.serflings.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.core.audio.AudioManager;
import net.syretra.game.serflings.GameProcess;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.freegame.HostMenu;
import net.syretra.game.serflings.freegame.JoinMenu;
import net.syretra.game.serflings.savegame.ui.LoadScreen;
import net.syretra.game.serflings.savegame.ui.SaveScreen;
import net.syretra.game.serflings.screens.OptionsScreen;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerData;
import net.syretra.screens.ScreenSystem;
import net.syretra.ui.widget.window.Window;
import net.syretra.ui.widget.window.WindowManager;

/**
 * The menus as a player uses them (needs an X server): each case runs the program in its own
 * process (GameProcess), clicks through the intro and the main menu with the mouse at the default
 * window size, and reports what the program did.
 */
class MenusTest {
    @TempDir
    static Path data;
    @TempDir
    Path dir;

    @BeforeAll
    static void writeData() throws Exception {
        GameProcess.writeData(data);
    }

    @BeforeEach
    void copyData() throws Exception {
        Files.copy(data.resolve("spae.pa"), dir.resolve("spae.pa"));
    }

    private String run(String... scenarioAndFlags) throws Exception {
        GameProcess.Result r = GameProcess.runMain(dir, 90, MenusTest.class, scenarioAndFlags);
        assertEquals(0, r.exit(), r.output());
        return r.output();
    }

    /**
     * Job 7 and 14: a won mission unlocks it in serflings.gs; the next start offers one more. A
     * mission saved before the win, loaded and cancelled, keeps its title after a click beside the
     * password field.
     */
    @Test
    void wonMissionIsSavedAndTheNextStartOffersTheNextMission() throws Exception {
        assertTrue(run("win").contains("unlocked 1 true 2 false"));
        assertEquals(8, Files.size(dir.resolve("serflings.gs")));
        // the menu opens on mission 2; back to 1, then three clicks on "next" stop at 2
        String out = run("missions");
        assertTrue(out.contains("started MISSION 2"), out);
        assertTrue(out.contains("title kept true"), out);
    }

    /**
     * Job 13 and 15: the game type cycles mission, tutorial, single, multi (computer-only only with
     * --enable-preview); the tutorial level picked in the menu starts.
     */
    @Test
    void gameTypesCycleAndTheTutorialLevelStarts() throws Exception {
        assertTrue(run("tutorial").contains("started TUTORIAL 3"));
        assertTrue(run("preview", "--enable-preview").contains("started COMPUTER_ONLY"));
        assertTrue(run("local").contains("started MULTIPLAYER"));
    }

    /** Job 16: typed map code, bounded map size, player slot toggle and copy reach the game. */
    @Test
    void freeGameSetupReachesTheGame() throws Exception {
        String out = run("free");
        // the code 1234 5678 1234 5678 stands for these three words; size 3 -5 (stops at 1) +8
        // (stops at 8)
        assertTrue(out.contains("started SINGLEPLAYER size 8 code [14597, 1399, 30521]"), out);
        assertTrue(out.contains("slots HUMAN COMPUTER NONE COMPUTER ALDABA"), out);
        assertTrue(out.contains("copied true"), out);
    }

    /** Job 18: an option clicked on its page is saved to serflings.conf and read at the next start. */
    @Test
    void optionIsSavedAndReadBack() throws Exception {
        assertTrue(run("options").contains("win conditions false"));
        assertTrue(Files.readString(dir.resolve("serflings.conf")).contains("\"displayWinConditions\" : false"));
        assertTrue(run("read").contains("win conditions false"));
    }

    /** Job 27: on the audio page the music slider to 0 pauses the music, then to 80 plays it again. */
    @Test
    void musicPlaysAgainAfterItsSliderWasAtZero() throws Exception {
        assertTrue(run("music").contains("music true 0.8 playing true"));
    }

    /** Job 17: a host and a client on this machine connect and start the same game. */
    @Test
    void hostAndJoinStartTheSameGame() throws Exception {
        CompletableFuture<String> host = CompletableFuture.supplyAsync(() -> {
            try {
                return run("host");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String client = run("join");
        String hosted = host.get(90, TimeUnit.SECONDS);
        String game = hosted.substring(hosted.indexOf("started MULTIPLAYER"));
        assertTrue(game.contains("COMPUTER"), hosted);
        assertTrue(client.contains(game.substring(0, game.indexOf('\n'))), hosted + client);
    }

    // ---- the program's side ----

    private static Robot robot;
    private static Point origin;

    public static void main(String[] args) throws Exception {
        robot = new Robot();
        // the client's window opens over the host's once the host has clicked "host"
        if (args[0].equals("join")) await(() -> Files.exists(Path.of("hosting")));
        net.syretra.Main.main(Arrays.copyOfRange(args, 1, args.length));
        await(() -> ScreenSystem.getCurrent() instanceof IntroScreen && canvas() != null);
        Thread.sleep(500);
        origin = canvas().getLocationOnScreen();
        click(250, 250);
        await(() -> ScreenSystem.getCurrent() instanceof MainMenuScreen);
        SerflingsGame game = SerflingsGame.getInstance();
        switch (args[0]) {
            case "win":
                click(104, 164);
                await(() -> game.game != null && game.localPlayer != null);
                key(KeyEvent.VK_5); // settings box, its save button, slot 1, enter
                Window box = WindowManager.getTop();
                click(box.getOffsetX() + 88, box.getOffsetY() + 144);
                dialog(SaveScreen.class);
                click(WindowManager.getTop().getOffsetX() + 66, WindowManager.getTop().getOffsetY() + 33);
                key(KeyEvent.VK_ENTER);
                await(() -> Files.exists(Path.of("save", "ARCHIV.DS")));
                key(KeyEvent.VK_ESCAPE);
                game.game.state.deaths = game.localPlayer.getIndex();
                await(() -> Files.exists(Path.of("serflings.gs")));
                System.out.println("unlocked 1 " + SerflingsGame.isUnlocked(1) + " 2 " + SerflingsGame.isUnlocked(2));
                break;
            case "missions":
                click(392, 164); // load slot 1, close the load screen, cancel, click beside the field
                dialog(LoadScreen.class);
                click(WindowManager.getTop().getOffsetX() + 66, WindowManager.getTop().getOffsetY() + 33);
                key(KeyEvent.VK_ENTER);
                await(() -> GameProcess.field(ScreenSystem.getCurrent(), "session") != null);
                key(KeyEvent.VK_ESCAPE);
                click(392, 164);
                Object mission = GameProcess.field(ScreenSystem.getCurrent(), "activePanel");
                Object title = GameProcess.field(mission, "passwordText");
                click(250, 250);
                System.out.println("title kept " + title.equals(GameProcess.field(mission, "passwordText")));
                click(328, 180);
                clicks(328, 164, 3);
                start();
                break;
            case "tutorial":
                clicks(144, 164, 5); // back to mission after multi, then tutorial
                clicks(312, 164, 2);
                start();
                break;
            case "local":
                clicks(144, 164, 3);
                click(250, 212);
                start();
                break;
            case "preview":
                clicks(144, 164, 4);
                start();
                break;
            case "free":
                clicks(144, 164, 2);
                clicks(261, 161, 5);
                clicks(268, 176, 8);
                click(310, 160);
                for (char c : "1234567812345678\n".toCharArray()) {
                    key(c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_0 + c - '0');
                }
                click(288, 180); // default player settings for this code
                click(316, 212); // slot 3 toggled
                click(190, 212); // slot 2 takes the next computer face
                click(389, 262); // slot 4 stocks slider to 2
                click(218, 212); // slot 2 copies the last active slot
                start();
                GameSetup s = game.game.state.config;
                StringBuilder kinds = new StringBuilder("slots");
                for (Object o : s.players) {
                    kinds.append(' ').append(((PlayerData) o).kind);
                }
                System.out.println(kinds + " " + ((PlayerData) s.players.get(1)).image);
                System.out.println("copied " + (((PlayerData) s.players.get(1)).strength == 2));
                break;
            case "options":
                click(352, 164);
                dialog(OptionsScreen.class);
                click(251, 101);
                click(117, 94);
                click(304, 308);
                System.out.println("win conditions " + ConfigManager.getConfig().displayWinConditions);
                break;
            case "music":
                click(352, 164);
                dialog(OptionsScreen.class);
                click(251, 165);
                Object options = WindowManager.getTop();
                net.syretra.ui.widget.Rect slider = ((net.syretra.gui.widget.Slider) GameProcess.field(GameProcess.field(options, "currentPanel"), "musicVolume")).getMargin();
                int x = ((OptionsScreen) options).getOffsetX() + slider.x, y = ((OptionsScreen) options).getOffsetY() + slider.y;
                click(x, y);
                await(() -> !AudioManager.getMusic().isPlaying());
                click(x + slider.width * 8 / 10, y);
                Thread.sleep(500);
                System.out.println("music " + ConfigManager.getConfig().music + " " + ConfigManager.getConfig().musicVolume
                        + " playing " + AudioManager.getMusic().isPlaying());
                break;
            case "host":
                clicks(144, 164, 3);
                click(250, 236);
                dialog(HostMenu.class);
                click(277, 182); // one computer player
                click(200, 257);
                Files.createFile(Path.of("hosting"));
                start(null);
                break;
            case "join":
                clicks(144, 164, 3);
                click(250, 260);
                dialog(JoinMenu.class);
                for (char c : "127.0.0.1\n".toCharArray()) {
                    key(c == '.' ? KeyEvent.VK_PERIOD : c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_0 + c - '0');
                }
                start(null);
                break;
            case "read":
                System.out.println("win conditions " + ConfigManager.getConfig().displayWinConditions);
                break;
            default:
                throw new IllegalArgumentException(args[0]);
        }
        System.exit(0);
    }

    private static void start() throws Exception {
        start(new Point(104, 164));
    }

    /** Clicks start (if given), waits for the game and prints its setup. */
    private static void start(Point button) throws Exception {
        SerflingsGame game = SerflingsGame.getInstance();
        if (button != null) click(button.x, button.y);
        await(() -> game.game != null);
        GameSetup s = game.game.state.config;
        StringBuilder line = new StringBuilder("started " + s.mode + " ");
        line.append(s.mode == GameType.MISSION || s.mode == GameType.TUTORIAL ? String.valueOf(s.mapId)
                : "size " + s.maxPlayers + " code " + Arrays.toString(s.startPositions));
        if (s.mode == GameType.MULTIPLAYER) {
            for (Object o : s.players) line.append(' ').append(((PlayerData) o).kind);
        }
        System.out.println(line);
    }

    private static Canvas canvas() {
        return Frame.getFrames().length == 0 ? null : find(Frame.getFrames()[0]);
    }

    private static Canvas find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof Canvas && child.isShowing()) return (Canvas) child;
            if (child instanceof Container) {
                Canvas found = find((Container) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A click at a point of the game's screen (logical pixels, scaled by the video mode). */
    static void click(int x, int y) throws InterruptedException {
        robot.mouseMove(origin.x + x * SerflingsGame.mapScale + 1, origin.y + y * SerflingsGame.mapScale + 1);
        Thread.sleep(50);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(100);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(120);
    }

    private static void clicks(int x, int y, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) click(x, y);
    }

    private static void dialog(Class<?> window) throws InterruptedException {
        await(() -> window.isInstance(WindowManager.getTop()));
        Thread.sleep(300);
    }

    static void key(int code) throws InterruptedException {
        robot.keyPress(code);
        robot.keyRelease(code);
        Thread.sleep(120);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        System.out.println("timed out");
        System.exit(1);
    }
}
