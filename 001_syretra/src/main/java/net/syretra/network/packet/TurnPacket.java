/*
 * Groups one player's command packets for a turn. On the wire it holds the player id, the turn, a
 * count and then each command framed with its own packet id through Packet.writePacket and
 * readPacket, so every command's class must be registered in Packet. For example, two commands
 * from player 3 at turn 7 are written as 3, 7, 2, followed by each command's short id and fields.
 */
package net.syretra.network.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TurnPacket extends Packet
{
    private int playerId;
    private int turn;

    private ArrayList commands;

    public TurnPacket() { }

    public TurnPacket(int playerId, int turn, List commands)
    {
        this.playerId = playerId;
        this.turn = turn;
        // The list is copied, so later changes to the caller's list do not alter the packet; a
        // null list stays null.
        if (commands != null) this.commands = new ArrayList(commands);
    }

    public final int getPlayerId()
    {
        return playerId;
    }

    public final  int getTurn()
    {
        return turn;
    }

    public final List getCommands()
    {
        // Returns the internal list, which is null when the packet was built with null or read
        // with a zero count.
        return commands;
    }

    @Override
    public final void readFrom(DataInputStream stream)
    {
        try {
            playerId = stream.readInt();
            turn = stream.readInt();

            int size;
            // A count of zero or less leaves commands null rather than empty, so callers must
            // check for null.
            if ((size = stream.readInt()) > 0)
            {
                commands = new ArrayList();
                for (int i=0; i<size; i++)
                {
                    CommandPacket command;
                    // A command read as null, at end of stream or on an id of -1, aborts the whole
                    // packet; a registered packet that is not a CommandPacket fails the cast with
                    // ClassCastException.
                    if ((command = (CommandPacket) Packet.readPacket(stream)) == null)
                        throw new IOException("Error reading command from player " + playerId + " at turn " + turn);

                    commands.add(command);
                }
            }
        }
        catch (IOException e) { throw sneakyThrow(e); }
    }

    @Override
    public final void writeTo(DataOutputStream stream)
    {
        try {
            stream.writeInt(playerId);
            stream.writeInt(turn);

            // Null and empty lists both write a zero count, and both read back as null.
            if (commands == null) stream.writeInt(0);
            else
            {
                stream.writeInt(commands.size());
                for (Object i : commands)
                {
                    CommandPacket command =  (CommandPacket) i;
                    Packet.writePacket(command, stream);
                }
            }
        }
        catch (IOException e) { throw sneakyThrow(e); }
    }

    @Override
    public final void accept(PacketHandler handler)
    {
        handler.handle(this);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
