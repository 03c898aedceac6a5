package net.syretra.engine.core.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.syretra.network.packet.CommandPacket;
import net.syretra.network.packet.Packet;
import net.syretra.network.packet.SessionInfoPacket;
import net.syretra.network.packet.StatusPacket;

/**
 * The session the engine holds: a host (player 0) and one client (player 1) over TCP, or the
 * local player alone. Once a game has started, every in-game command goes through its Connection,
 * which runs the turns in lockstep; in a one-player game it loops back locally.
 */
public class Session {
    /** Receives the session's events on the game thread, from beginTick and processPending. */
    public interface Listener {
        void onGameStart(int gameHash, int versionHash, int stageCode, byte[] data);

        void onMessage(int playerId, CommandPacket packet);

        /** A client has joined the hosted session. */
        void updateMenu();
    }

    final Listener listener;
    /** Packets read from the link, handed to the game thread in beginTick. */
    private final Queue<Packet> inbox = new ConcurrentLinkedQueue<>();
    private ServerSocket server;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean linked;
    private volatile boolean joined;
    private boolean online;
    private boolean host;
    private int localId;
    Connection connection;

    public Session(final Listener listener) {
        this.listener = listener;
        NetworkManager.session = this;
    }

    /** Waits for one client on the port; throws when the port can't be opened. */
    public void host(final int port) throws IOException {
        close();
        final ServerSocket server = new ServerSocket(port);
        this.server = server;
        online = true;
        host = true;
        localId = 0;
        final Thread thread = new Thread(() -> {
            try (server) {
                open(server.accept());
                joined = true;
            }
            catch (IOException e) {
                // closed before a client came
            }
        }, "SessionHost");
        thread.setDaemon(true);
        thread.start();
    }

    /** Connects to the host at the address the player typed; throws when it can't. */
    public void join(final String address, final int port) throws IOException {
        close();
        open(new Socket(address, port));
        online = true;
        host = false;
        localId = 1;
    }

    private void open(final Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.socket = socket;
        linked = true;
        final Thread thread = new Thread(() -> {
            try {
                Packet packet;
                while ((packet = Packet.readPacket(in)) != null) {
                    inbox.add(packet);
                }
            }
            catch (Exception e) {
                // closed or broken: the link is down
            }
            if (this.socket == socket) {
                linked = false;
            }
        }, "SessionReader");
        thread.setDaemon(true);
        thread.start();
    }

    /** Called at the start of every tick: hands on what arrived since the last one. */
    public void beginTick() {
        if (joined) {
            joined = false;
            listener.updateMenu();
        }
        Packet packet;
        while ((packet = inbox.poll()) != null) {
            if (packet instanceof SessionInfoPacket info) {
                listener.onGameStart(info.getId(), info.getSeed(), info.getMaxPlayers(), info.getData());
                markStarted();
            }
            else if (connection != null) {
                connection.receive(packet);
            }
        }
    }

    /** The host starts the same game on both sides. */
    public void startGame(final int gameHash, final int versionHash, final String name, final int stageCode, final byte[] data) {
        write(new SessionInfoPacket(gameHash, versionHash, name, stageCode, data));
        listener.onGameStart(gameHash, versionHash, stageCode, data);
        markStarted();
    }

    /** The local game runs from turn 0; the peer learns it through the ready flag. */
    public void markStarted() {
        connection = new Connection(this, online ? 2 : 1);
        connection.ready[localId] = true;
        write(new StatusPacket(0, true));
    }

    /** Sends to the peer; without a link (one-player game) nothing leaves. */
    void write(final Packet packet) {
        final DataOutputStream out = this.out;
        if (out == null) {
            return;
        }
        try {
            synchronized (out) {
                Packet.writePacket(packet, out);
                out.flush();
            }
        }
        catch (Exception e) {
            linked = false;
        }
    }

    public void close() {
        online = false;
        host = false;
        localId = 0;
        connection = null;
        linked = false;
        joined = false;
        out = null;
        closeQuietly(server);
        closeQuietly(socket);
        server = null;
        socket = null;
        inbox.clear();
    }

    private static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (IOException e) {
            // already closed
        }
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isHost() {
        return host;
    }

    /**
     * Whether the link to the peer is open, or turns the peer sent before it closed are still to
     * run (a host that quits learns it only from the turn that carries its quit).
     */
    public boolean isConnected() {
        return linked || online && connection != null && connection.hasPending();
    }

    public int getLocalId() {
        return localId;
    }
}
