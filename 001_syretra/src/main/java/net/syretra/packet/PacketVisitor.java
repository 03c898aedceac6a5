package net.syretra.packet;

/**
 * Receives packets that dispatch themselves through accept (this copy of the packet classes is left
 * out of the build; network.packet.PacketHandler is the one in use).
 */
public interface PacketVisitor {
    void visit(Packet packet);
}
