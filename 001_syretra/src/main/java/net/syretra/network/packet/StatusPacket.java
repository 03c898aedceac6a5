/*
 * Reports a player's ready flag for a turn, written as an int turn followed by a boolean. As a
 * CommandPacket it is carried inside TurnPacket command lists and throws if dispatched through
 * accept. It is also registered under id 99, which lets writePacket frame it with an id.
 */
package net.syretra.network.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StatusPacket extends CommandPacket
{
    private boolean ready;

    private int turn;

    public StatusPacket() { }

    /**
     * The argument order is turn then ready, the same order as on the wire, although the fields
     * are declared the other way round.
     */
    public StatusPacket(int turn, boolean ready)
    {
        this.turn = turn;
        this.ready = ready;
    }

    @Override
    public final void readFrom(DataInputStream stream)
    {
        try {
            turn = stream.readInt();
            ready = stream.readBoolean();
        }
        catch (IOException e) { throw sneakyThrow(e); }
    }

    @Override
    public final void writeTo(DataOutputStream stream)
    {
        try {
            stream.writeInt(turn);
            stream.writeBoolean(ready);
        }
        catch (IOException e) { throw sneakyThrow(e); }
    }

    public final int getTurn()
    {
        return turn;
    }
    public final boolean getReady()
    {
        return ready;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
