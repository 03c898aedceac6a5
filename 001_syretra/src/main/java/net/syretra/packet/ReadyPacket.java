/*
 * Command holding a turn number and a ready flag, written as a four-byte int followed by a
 * one-byte boolean. It has no explicit constructor, so Packet creates it by reflection and read
 * sets both fields.
 */
package net.syretra.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReadyPacket extends Command {
    private int turn;
    private boolean ready;

    @Override
    public final void read(DataInputStream in) throws IOException {
        turn = in.readInt();
        ready = in.readBoolean();
    }

    @Override
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(turn);
        out.writeBoolean(ready);
    }

    public final int getTurn() {
        return turn;
    }

    public final boolean getReady() {
        return ready;
    }
}
