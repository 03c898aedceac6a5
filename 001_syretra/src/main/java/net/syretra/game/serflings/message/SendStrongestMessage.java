/*
 * Carries one boolean as a CommandPacket in a single byte. writeBoolean writes 1 for true and 0
 * for false.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;
import net.syretra.network.packet.CommandPacket;

public class SendStrongestMessage extends CommandPacket {

    private boolean value;

    /**
     * readBoolean returns true for any nonzero byte, so only a 0 byte reads back as false.
     */
    @Override
    @SneakyThrows
    public final void readFrom(DataInputStream in) {
        value = in.readBoolean();
    }

    @Override
    @SneakyThrows
    public final void writeTo(DataOutputStream out) {
        out.writeBoolean(value);
    }

    public SendStrongestMessage() {}

    public SendStrongestMessage(boolean value) {
        this.value = value;
    }

    public final boolean isEnabled() {
        return value;
    }

}
