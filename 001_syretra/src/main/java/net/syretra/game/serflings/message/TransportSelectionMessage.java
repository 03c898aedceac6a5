/*
 * Carries one int as a CommandPacket. writeTo sends it as four big-endian bytes and readFrom reads
 * the same four back.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;
import net.syretra.network.packet.CommandPacket;

public class TransportSelectionMessage extends CommandPacket {

    private int value;

    @Override
    @SneakyThrows
    public final void readFrom(DataInputStream in) {
        value = in.readInt();
    }

    @Override
    @SneakyThrows
    public final void writeTo(DataOutputStream out) {
        out.writeInt(value);
    }

    /**
     * The receiving side builds it empty and fills it through readFrom. Until then, getValue
     * returns 0.
     */
    public TransportSelectionMessage() {}

    public TransportSelectionMessage(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

}
