/*
 * Carries two ints as a CommandPacket in eight bytes, first then second. readFrom reads them in
 * the order writeTo writes them, so getFirst and getSecond return the pair as it was sent.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;
import net.syretra.network.packet.CommandPacket;

public class TransportSwapMessage extends CommandPacket {

    private int first;
    private int second;

    @Override
    @SneakyThrows
    public final void readFrom(DataInputStream in) {
        first = in.readInt();
        second = in.readInt();
    }

    @Override
    @SneakyThrows
    public final void writeTo(DataOutputStream out) {
        out.writeInt(first);
        out.writeInt(second);
    }

    public TransportSwapMessage() {}

    public TransportSwapMessage(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public final int getFirst() {
        return first;
    }

    public final int getSecond() {
        return second;
    }

}
