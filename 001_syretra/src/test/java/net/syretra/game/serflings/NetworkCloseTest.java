/*
 * Plays a network game between two copies of the program and checks that the host's window close
 * button ends the game on both sides. The test writes the game data into a host directory and
 * copies it into a join directory. It then runs the host on a background thread and the joiner on
 * the test thread. In each process, drive clicks through the intro and menus by reading widgets
 * through reflection, and waits for each click to take effect. The host prints "closing" and
 * closes its window. The joiner must find itself back in the main menu, and both processes must
 * exit with 0.
 */
package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameProcess.*;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.engine.core.network.NetworkManager;
import net.syretra.game.serflings.freegame.FreeGameMenu;
import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.game.serflings.menu.MainMenuScreen;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.gui.widget.Button;
import net.syretra.screens.ScreenSystem;

/**
 * A network game's host presses the window's close button (needs an X server): the host tells the
 * peer through the game's turns and ends, and the peer goes back to the main menu. Each side runs
 * as its own program and is driven through the menus' own buttons.
 */
class NetworkCloseTest {
    @TempDir
    Path dir;

    @Test
    void hostsCloseButtonEndsItAndSendsThePeerBackToTheMenu() throws Exception {
        Path host = Files.createDirectory(dir.resolve("host"));
        Path join = Files.createDirectory(dir.resolve("join"));
        GameProcess.writeData(host);
        // Both sides need the same data file, so the joiner reads a copy of the one written for
        // the host.
        Files.copy(host.resolve("spae.pa"), join.resolve("spae.pa"));
        // The host runs in a FutureTask on its own thread so that both processes run at once;
        // hosting.get() then waits for the host after the joiner has finished.
        FutureTask<GameProcess.Result> hosting = new FutureTask<>(
                () -> GameProcess.runMain(host, 90, NetworkCloseTest.class, "host"));
        new Thread(hosting).start();
        GameProcess.Result peer = GameProcess.runMain(join, 90, NetworkCloseTest.class, "join");
        GameProcess.Result hostResult = hosting.get();
        assertEquals(0, hostResult.exit(), hostResult.output());
        // "closing" is printed only right before the close event, so it shows that the host
        // reached the game.
        assertTrue(hostResult.output().contains("closing"), hostResult.output());
        assertEquals(0, peer.exit(), peer.output());
        assertTrue(peer.output().contains("back in the menu"), peer.output());
    }

    /** One side's process: "host" or "join". */
    public static void main(String[] args) throws Exception {
        net.syretra.Main.main(new String[0]);
        try {
            // Any failure in driving the menus prints its trace and exits with 1, so the test sees
            // a nonzero exit and the output that explains it.
            drive(args[0]);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void drive(String side) throws Exception {
        await("intro", () -> Frame.getFrames().length > 0 && ScreenSystem.getCurrent() instanceof IntroScreen);
        ((IntroScreen) ScreenSystem.getCurrent()).onPressed(KeyEvent.VK_SPACE);
        await("menu", () -> ScreenSystem.getCurrent() instanceof MainMenuScreen);
        MainMenuScreen menu = (MainMenuScreen) ScreenSystem.getCurrent();
        // mission, tutorial, single player, multiplayer
        for (GameType type : new GameType[] { GameType.TUTORIAL, GameType.SINGLEPLAYER, GameType.MULTIPLAYER }) {
            // Each click moves gameType one step along the order above. Waiting for each expected
            // type means three clicks go from mission to multiplayer without overrunning it.
            press(menu, "gameTypeButton", () -> field(menu, "gameType") == type);
        }
        FreeGameMenu free = (FreeGameMenu) field(menu, "activePanel");
        SerflingsGame game = SerflingsGame.getInstance();
        if (side.equals("host")) {
            press(free, "networkHostButton", () -> field(free, "hostMenu") != null);
            Object hostMenu = field(free, "hostMenu");
            // The host has to be waiting for a peer before the joiner's retries can connect.
            press(hostMenu, "hostButton", () -> (Boolean) field(hostMenu, "waiting"));
        } else {
            press(free, "networkClientButton", () -> field(free, "joinMenu") != null);
            Object joinMenu = field(free, "joinMenu");
            Field address = joinMenu.getClass().getDeclaredField("address");
            address.setAccessible(true);
            // The join address is set directly on the private field rather than typed into the
            // menu.
            address.set(joinMenu, "localhost");
            // the host may not listen yet
            for (int i = 0; i < 40 && !NetworkManager.isConnected(); i++) {
                ((Button) field(joinMenu, "joinButton")).click();
                // Up to 40 tries at 250 ms each, so the joiner keeps trying for about ten seconds.
                Thread.sleep(250);
            }
        }
        await("game", () -> game.game != null);
        Thread.sleep(1000);
        if (side.equals("host")) {
            System.out.println("closing");
            Frame frame = Frame.getFrames()[0];
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            // Closing the window has to end the host process. If it is still alive after 30
            // seconds, it exits with 1, which fails the test's exit check.
            Thread.sleep(30000);
            System.out.println("host still running after its close button");
            System.exit(1);
        }
        // The peer learns of the close only through the game's turns, so it passes only once its
        // game is gone and the main menu is showing.
        await("back in the menu", () -> game.game == null && ScreenSystem.getCurrent() instanceof MainMenuScreen);
        System.out.println("back in the menu");
        System.exit(0);
    }

    /** Clicks the button (the game's thread delivers the click) and waits for what it does. */
    private static void press(Object owner, String name, BooleanSupplier done) throws Exception {
        ((Button) field(owner, name)).click();
        await(name, done);
    }

}
