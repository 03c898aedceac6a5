package net.syretra.engine.core.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.syretra.network.packet.CommandPacket;
import net.syretra.network.packet.Packet;
import net.syretra.network.packet.StatusPacket;
import net.syretra.network.packet.TurnPacket;

/**
 * The lockstep turns of a started game. Commands sent during a turn are carried in a TurnPacket
 * and run DELAY turns later, on every side in player order, once every player is ready and has
 * sent that turn.
 */
public class Connection {
    static final int DELAY = 2;

    private final Session session;
    final boolean[] ready;
    /** Per player: turn -> its commands (null for none). */
    private final List<HashMap<Integer, List>> turns = new ArrayList<>();
    List<CommandPacket> outgoing = new ArrayList<>();
    private int turn;

    Connection(final Session session, final int players) {
        this.session = session;
        ready = new boolean[players];
        for (int i = 0; i < players; i++) {
            turns.add(new HashMap<>());
        }
    }

    void receive(final Packet packet) {
        if (packet instanceof TurnPacket turnPacket) {
            turns.get(turnPacket.getPlayerId()).put(turnPacket.getTurn(), turnPacket.getCommands());
        }
        else if (packet instanceof StatusPacket status) {
            ready[1 - session.getLocalId()] = status.getReady();
        }
    }

    /** Whether the next turn can run. */
    public boolean hasPending() {
        for (int i = 0; i < ready.length; i++) {
            // The first DELAY turns carry no commands.
            if (!ready[i] || turn >= DELAY && !turns.get(i).containsKey(turn)) {
                return false;
            }
        }
        return true;
    }

    /** Runs the next turn's commands, then sends this side's commands for a later turn. */
    public void processPending() {
        for (int i = 0; i < ready.length; i++) {
            final List commands = turns.get(i).remove(turn);
            if (commands != null) {
                for (Object command : commands) {
                    session.listener.onMessage(i, (CommandPacket) command);
                }
            }
        }
        final TurnPacket own = new TurnPacket(session.getLocalId(), turn + DELAY, outgoing);
        outgoing = new ArrayList<>();
        receive(own);
        session.write(own);
        turn++;
    }
}
