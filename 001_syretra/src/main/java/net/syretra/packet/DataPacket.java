/*
 * Packet carrying source and target ids, optional text, a timestamp, integer flags and an optional
 * byte payload. write emits the fields as int, int, string, long, int, bytes, and read consumes
 * them in exactly that order, so a change to one needs the same change to the other. Packet calls
 * the no-argument constructor by reflection before read fills the fields.
 */
package net.syretra.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DataPacket extends Packet {
    private int sourceId;
    private int targetId;
    private String text;
    private long timestamp;
    private int flags;
    private byte[] payload;

    public DataPacket() {}

    /**
     * Leaves timestamp at 0.
     */
    public DataPacket(int sourceId, int targetId, String text, int flags, byte[] payload) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.text = text;
        this.flags = flags;
        this.payload = payload;
    }

    public DataPacket(int sourceId, int targetId, String text, long timestamp, int flags, byte[] payload) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.text = text;
        this.timestamp = timestamp;
        this.flags = flags;
        this.payload = payload;
    }

    @Override
    public final void read(DataInputStream in) throws IOException {
        sourceId = in.readInt();
        targetId = in.readInt();
        text = readString(in);
        timestamp = in.readLong();
        flags = in.readInt();
        payload = readBytes(in);
    }

    @Override
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(sourceId);
        out.writeInt(targetId);
        writeString(out, text);
        out.writeLong(timestamp);
        out.writeInt(flags);
        writeBytes(out, payload);
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final int getSourceId() {
        return sourceId;
    }

    public final int getTargetId() {
        return targetId;
    }

    public final String getText() {
        return text;
    }

    public final int getFlags() {
        return flags;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it also change this packet.
     */
    public final byte[] getPayload() {
        return payload;
    }
}
