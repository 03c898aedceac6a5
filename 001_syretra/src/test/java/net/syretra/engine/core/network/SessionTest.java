/*
 * Runs Session end to end, both as a host and a client over a loopback port and as a single player
 * with no connection. Each side logs what reaches the game as a Session.Listener and advances a
 * turn whenever its tick processes pending input, so each log shows the turn in which a command
 * arrived. Both sides must log the same command in the same turn.
 */
package net.syretra.engine.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.syretra.game.serflings.message.BuildFlagMessage;
import net.syretra.network.packet.CommandPacket;
import net.syretra.network.packet.Packet;

class SessionTest {

    /** One side of a game: its session and what reached the game, as "turn:player:position". */
    static class Side implements Session.Listener {
        final Session session = new Session(this);
        final List<String> log = new ArrayList<>();
        boolean joined;
        int turn;

        @Override
        public void onGameStart(int gameHash, int versionHash, int stageCode, byte[] data) {
            log.add("start " + gameHash + " " + versionHash + " " + stageCode + " " + data[0]);
        }

        @Override
        public void onMessage(int playerId, CommandPacket packet) {
            // Every command in these tests is a BuildFlagMessage, so the cast holds.
            log.add(turn + ":" + playerId + ":" + ((BuildFlagMessage) packet).getPosition());
        }

        @Override
        public void updateMenu() {
            joined = true;
        }

        /** One engine tick, as GameEngine and SerflingsGame.update run it. */
        boolean tick() {
            session.beginTick();
            Connection connection = session.connection;
            // Only a tick that finds pending input on a connection counts as a turn.
            if (connection != null && connection.hasPending()) {
                connection.processPending();
                turn++;
            }
            return true;
        }
    }

    @BeforeAll
    static void register() {
        try {
            // Id 102 may already be registered by an earlier test in the same JVM, in which case
            // register throws IllegalArgumentException.
            Packet.register(102, BuildFlagMessage.class);
        }
        catch (IllegalArgumentException e) {
            // already registered in this JVM
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(1);
        }
    }

    @Test
    void hostAndClientRunTheSameCommandInTheSameTurn() throws Exception {
        int port;
        // Binds port 0 to get a free port from the system, then closes it so the host can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Side client = new Side();
        Side host = new Side(); // made last, so NetworkManager sends through the host
        try {
            host.session.host(port);
            client.session.join("127.0.0.1", port);
            await(() -> host.tick() && host.joined);
            // The log line drops the version string, so these arguments give "start 1 2 3 7".
            host.session.startGame(1, 2, "v", 3, new byte[] {7});
            await(() -> client.tick() && !client.log.isEmpty());
            NetworkManager.send(new BuildFlagMessage(42));
            await(() -> host.tick() && client.tick() && host.log.size() > 1 && client.log.size() > 1);
            // "2:0:42" is turn 2, player 0, position 42.
            assertEquals(List.of("start 1 2 3 7", "2:0:42"), host.log);
            assertEquals(host.log, client.log);
        }
        finally {
            host.session.close();
            client.session.close();
        }
    }

    @Test
    void onePlayerCommandLoopsBack() {
        Side local = new Side();
        // markStarted alone gives a one-player session; the command loops back and lands in turn 2
        // of the three ticks.
        local.session.markStarted();
        NetworkManager.send(new BuildFlagMessage(5));
        for (int i = 0; i < 3; i++) {
            local.tick();
        }
        assertEquals(List.of("2:0:5"), local.log);
    }
}
