/*
 * Carries one signed byte as a CommandPacket. writeTo sends it as a single byte and readFrom reads
 * it back, so any value from -128 to 127 arrives unchanged.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;
import net.syretra.network.packet.CommandPacket;

public class AttackKnightsMessage extends CommandPacket {

    private byte value;

    @Override
    @SneakyThrows
    public final void readFrom(DataInputStream in) {
        value = in.readByte();
    }

    @Override
    @SneakyThrows
    public final void writeTo(DataOutputStream out) {
        out.writeByte(value);
    }

    /**
     * The receiving side builds an empty message and then calls readFrom. Until then getAction
     * returns 0.
     */
    public AttackKnightsMessage() {}

    public AttackKnightsMessage(byte value) {
        this.value = value;
    }

    public final byte getAction() {
        return value;
    }

}
