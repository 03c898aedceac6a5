/*
 * Base for command packets; dispatching one to a packet handler always throws instead of calling
 * the handler.
 */
package net.syretra.network.packet;

public abstract class CommandPacket extends Packet
{
    @Override
    public final void accept(PacketHandler handler)
    {
        throw new RuntimeException("Commands should be handled by the turn synchronizer");
    }
}
