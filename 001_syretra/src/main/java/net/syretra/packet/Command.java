package net.syretra.packet;

/**
 * A player's command, carried inside a TurnPacket (this copy of the packet classes is left out of
 * the build; network.packet.CommandPacket is the one in use).
 */
public abstract class Command extends Packet {
    @Override
    public final void accept(PacketVisitor visitor) {
        throw new RuntimeException("Commands should be handled by the turn synchronizer");
    }
}
