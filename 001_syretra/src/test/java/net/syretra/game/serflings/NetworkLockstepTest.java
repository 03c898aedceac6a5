/*
 * Runs two programs, one hosting and one joining, through the same network game and checks that
 * they end in identical states. Each process clicks through the menus into the game and waits
 * until it has passed tick 20. The host then sends speed 8 and, 1.5 seconds later, requests a
 * pause. Both sides wait until their game's active speed is 0. Each then prints one "state" line
 * holding the speed, the tick, the random generator's state and hashes of the map tiles, roads,
 * buildings and one statistics row. The test requires the two lines to be equal.
 */
package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameProcess.*;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.engine.core.network.NetworkManager;
import net.syretra.game.serflings.freegame.FreeGameMenu;
import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.game.serflings.menu.MainMenuScreen;
import net.syretra.game.serflings.message.SpeedMessage;
import net.syretra.screens.ScreenSystem;

/**
 * Two programs on this machine play one network game (needs an X server): the host's speed and
 * pause commands reach both sides through the turns, and both stop at the same turn with the same
 * state.
 */
class NetworkLockstepTest {
    @TempDir
    Path dir;

    @Test
    void bothSidesRunTheSameCommandsToTheSameState() throws Exception {
        Path host = Files.createDirectory(dir.resolve("host"));
        Path join = Files.createDirectory(dir.resolve("join"));
        GameProcess.writeData(host);
        Files.copy(host.resolve("spae.pa"), join.resolve("spae.pa"));
        FutureTask<GameProcess.Result> hosting = new FutureTask<>(
                () -> GameProcess.runMain(host, 90, NetworkLockstepTest.class, "host"));
        new Thread(hosting).start();
        GameProcess.Result peer = GameProcess.runMain(join, 90, NetworkLockstepTest.class, "join");
        GameProcess.Result hostResult = hosting.get();
        // state returns null when a process never printed its line, and the failure message then
        // shows both outputs.
        String hostState = state(hostResult);
        assertNotNull(hostState, hostResult.output() + "\n--- peer:\n" + peer.output());
        assertEquals(hostState, state(peer), peer.output());
    }

    private static String state(GameProcess.Result result) {
        // "." does not match line ends, so the group is the rest of the "state" line after its
        // first space.
        Matcher m = Pattern.compile("state (.*)").matcher(result.output());
        return m.find() ? m.group(1) : null;
    }

    /** One side's process: "host" or "join". */
    public static void main(String[] args) throws Exception {
        net.syretra.Main.main(new String[0]);
        try {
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
        for (int i = 0; i < 3; i++) {
            // Three clicks take the game type from mission to multiplayer. Unlike the close test,
            // no click waits for its effect, so the fixed 500 ms pause has to cover all three
            // before activePanel is read.
            press(menu, "gameTypeButton");
        }
        Thread.sleep(500);
        FreeGameMenu free = (FreeGameMenu) field(menu, "activePanel");
        SerflingsGame game = SerflingsGame.getInstance();
        if (side.equals("host")) {
            press(free, "networkHostButton");
            press(field(free, "hostMenu"), "hostButton");
        } else {
            press(free, "networkClientButton");
            Object joinMenu = field(free, "joinMenu");
            Field address = joinMenu.getClass().getDeclaredField("address");
            address.setAccessible(true);
            address.set(joinMenu, "localhost");
            // Up to 120 tries at 250 ms each, about thirty seconds, while the host may not be
            // listening yet.
            for (int i = 0; i < 120 && !NetworkManager.isConnected(); i++) {
                press(joinMenu, "joinButton");
                Thread.sleep(250);
            }
        }
        // Both games have to be running turns before the host sends its commands.
        await("game", () -> game.game != null && game.game.state.tick > 20);
        GameContext context = game.game;
        if (side.equals("host")) {
            // Only the host sends commands. The joiner's wait for the pause below succeeds only if
            // the speed and pause reach it through the turns.
            NetworkManager.send(new SpeedMessage(8));
            Thread.sleep(1500);
            SerflingsGame.requestPause(false);
        }
        await("pause", () -> context.activeSpeed == 0);
        Thread.sleep(1000);
        GameState s = context.state;
        // Equal lines mean equal speed, tick, random state and hashed data, so neither side
        // drifted.
        System.out.println("state " + context.speed + " " + s.tick + " " + Arrays.toString(s.rngState) + " "
                + Arrays.hashCode(s.map.getTileData()) + " " + Arrays.hashCode(s.roadData) + " "
                + Arrays.hashCode(s.buildingData) + " " + Arrays.hashCode(s.players[0].statistics[4]));
        System.out.flush();
        // Flushes the line and then stays up three more seconds before exiting with 0.
        Thread.sleep(3000);
        System.exit(0);
    }

}
