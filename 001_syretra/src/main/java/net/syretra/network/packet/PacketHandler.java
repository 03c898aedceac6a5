/*
 * Callback that receives a decoded packet when that packet's accept method dispatches it.
 */
package net.syretra.network.packet;

public interface PacketHandler
{
    void handle(Packet packet);
}
