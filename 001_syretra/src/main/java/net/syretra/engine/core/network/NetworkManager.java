package net.syretra.engine.core.network;

import net.syretra.network.packet.CommandPacket;

/**
 * The one way a command is sent: into the next turn of the engine's session.
 */
public final class NetworkManager {
    static Session session;

    private NetworkManager() {
    }

    public static void send(final CommandPacket packet) {
        session.connection.outgoing.add(packet);
    }

    /** The running game's turns; null before a game has started. */
    public static Connection getConnection() {
        return session.connection;
    }

    public static boolean isConnected() {
        return session.isConnected();
    }

    public static boolean isHosting() {
        return session.isHost();
    }
}
