/*
 * Packet that bundles one player's commands for one turn. It is written as player id, turn and
 * command count, then each command as a full packet with its id in front, through
 * Packet.writePacket. Nested commands are therefore decoded by the same registry as top-level
 * packets. A null command list is written as a count of 0 and reads back as null, not as an empty
 * list.
 */
package net.syretra.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TurnPacket extends Packet {
    private int playerId;
    private int turn;
    private ArrayList commands;

    public TurnPacket() {}

    public TurnPacket(int playerId, int turn, List commands) {
        this.playerId = playerId;
        this.turn = turn;

        // Copies the list, so later changes to the caller's list do not reach the packet.
        if (commands != null)
            this.commands = new ArrayList(commands);
    }

    public final int getPlayerId() {
        return playerId;
    }

    public final int getTurn() {
        return turn;
    }

    public final List getCommands() {
        return commands;
    }

    @Override
    public final void read(DataInputStream in) throws IOException {
        playerId = in.readInt();
        turn = in.readInt();

        int len = in.readInt();

        // A count of 0 or below leaves commands null.
        if (len > 0) {
            commands = new ArrayList();

            for (int i = 0; i < len; ++i) {
                // Each nested packet must be a Command; a packet of any other registered class
                // fails this cast with ClassCastException.
                Command command = (Command) Packet.readPacket(in);

                // Null here comes from the stream ending, or from an id of -1, partway through the
                // list.
                if (command == null) {
                    throw new IOException("Error reading command from player " + playerId + " at turn " + turn);
                }

                commands.add(command);
            }
        }

    }

    @Override
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(playerId);
        out.writeInt(turn);

        if (commands != null) {
            out.writeInt(commands.size());
            for (Iterator iter = commands.iterator(); iter.hasNext(); Packet.writePacket((Command) iter.next(), out));
        } else {
            out.writeInt(0);
        }

    }

    @Override
    public final void accept(PacketVisitor visitor) {
        visitor.visit(this);
    }
}
