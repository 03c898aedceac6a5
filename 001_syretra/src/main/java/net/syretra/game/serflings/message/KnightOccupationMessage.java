/*
 * Carries three ints as a CommandPacket in twelve bytes, in the order first, second, third.
 * readFrom reads them in exactly the order writeTo writes them, so the getters return what the
 * sender passed.
 */
package net.syretra.game.serflings.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;
import net.syretra.network.packet.CommandPacket;

public class KnightOccupationMessage extends CommandPacket {

    private int first;
    private int second;
    private int third;

    @Override
    @SneakyThrows
    public final void readFrom(DataInputStream in) {
        first = in.readInt();
        second = in.readInt();
        third = in.readInt();
    }

    @Override
    @SneakyThrows
    public final void writeTo(DataOutputStream out) {
        out.writeInt(first);
        out.writeInt(second);
        out.writeInt(third);
    }

    /**
     * The receiving side creates it empty and fills it with readFrom. Until then, all three
     * getters return 0.
     */
    public KnightOccupationMessage() {}

    public KnightOccupationMessage(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final int getFirst() {
        return first;
    }

    public final int getSecond() {
        return second;
    }

    public final int getThird() {
        return third;
    }

}
