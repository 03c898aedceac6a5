package net.syretra.game.serflings.building;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.syretra.game.serflings.BinaryRecord;
import net.syretra.game.serflings.archive.BufferCodec;
import net.syretra.util.BitOps;

/**
 * One 18-byte record. read and write use the same offsets, so a field moved in one must move in
 * the other. kind and pg are not among those bytes.
 */
public final class Building extends BinaryRecord implements Serializable, Cloneable {

    public Building(int typeId) {
        kind = typeId;
    }

    private Building copy() {
        Building v;

        try {
            v = (Building) super.clone();
        }
        catch(CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }

        // super.clone copies only the array reference, so without this the copy would share slots
        // with the original.
        v.slots = slots.clone();

        return v;
    }

    @Override
    public final int getSize() {
        // The last field is one byte at 0x11, so the record spans 0x00 through 0x11, which is 18
        // bytes.
        return 18;
    }

    @Override
    public final void read(ByteBuffer data, int ptr) {
        owner = BufferCodec.getValue(data, ptr, 4);
        flags = BufferCodec.getValue(data, ptr + 0x04, 1);
        addr0x05 = BufferCodec.getValue(data, ptr + 0x05, 1);
        health = BufferCodec.getValue(data, ptr + 0x06, 2);
        // slots has two entries, so this reads one byte each at 0x08 and 0x09.
        BufferCodec.getValues(slots, data, ptr + 0x08, 1);
        srvCount = BufferCodec.getValue(data, ptr + 0x0A, 2);
        addr0x0C = BufferCodec.getValue(data, ptr + 0x0C, 2);
        loc = BufferCodec.getValue(data, ptr + 0x0E, 2);
        layer = BufferCodec.getValue(data, ptr + 0x10, 1);
        var = BufferCodec.getValue(data, ptr + 0x11, 1);

        pg = 0x00;
    }

    @Override
    public final void write(ByteBuffer data, int ptr) {
        BufferCodec.putValue(data, ptr, 4, owner);
        BufferCodec.putValue(data, ptr + 0x04, 1, flags);
        BufferCodec.putValue(data, ptr + 0x05, 1, addr0x05);
        BufferCodec.putValue(data, ptr + 0x06, 2, health);
        BufferCodec.putValues(data, ptr + 0x08, 1, slots);
        BufferCodec.putValue(data, ptr + 0x0A, 2, srvCount);
        BufferCodec.putValue(data, ptr + 0x0C, 2, addr0x0C);
        BufferCodec.putValue(data, ptr + 0x0E, 2, loc);
        BufferCodec.putValue(data, ptr + 0x10, 1, layer);
        BufferCodec.putValue(data, ptr + 0x11, 1, var);
    }

    public final boolean isLocked() {
        return (BitOps.isBitSet(addr0x05, 0x05));
    }

    public final boolean isBroken() {
        return (BitOps.isBitSet(flags, 0x07));
    }

    public final void setBroken(boolean broken) {
        this.flags = BitOps.assignBit(this.flags, 0x07, broken);
    }

    /**
     * Bits 2-6 give 0..31, but only 0x00..0x19 have a type, so 0x1A..0x1F yield null. Example:
     * flags 0x9D gives 0x1C >>> 2 = 7 (ORE_MINE), rotation 1, broken set.
     */
    public final BuildingType getType() {
        return BuildingType.fromValue((flags & 0x7C) >>> 2);
    }

    public final int getRotation() {
        return flags & 0x03;
    }

    public final void setRotation(int rotation) {
        // Keeps bits 2-7 and drops anything above bit 7. Rotations over 3 wrap, so 5 stores 1.
        flags = (flags & 0xFC) | (rotation & 0x03);
    }

    public final int encodePosition() {
        int[] pos = BitOps.splitBytes(this.loc);
        return BitOps.fromBytesLittleEndian(pos[0x00], pos[0x01], this.layer, this.var);
    }

    /**
     * Mirrors encodePosition: the first two split bytes become loc, the third layer and the fourth
     * var.
     */
    public final void decodePosition(int data) {
        int[] pos = BitOps.splitBytes(data);
        this.loc = BitOps.fromBytesLittleEndian(new int[]{pos[0x00], pos[0x01]});
        this.layer = pos[0x02];
        this.var = pos[0x03];
    }

    @Override
    public final Object clone() {
        return copy();
    }

    /** Not part of the record; reset to 0 on read */
    public int pg;
    public int owner;
    /** Bit 7: broken, bits 2-6: building type, bits 0-1: rotation */
    public int flags;
    /** Bit 5: locked */
    public int addr0x05;
    public int health;
    public int[] slots;
    public int srvCount;
    public int addr0x0C;
    /** Position, low two bytes */
    public int loc;
    /** Position, third byte */
    public int layer;
    /** Position, fourth byte */
    public int var;
    public int kind;

    {
        this.slots = new int[2];
    }

}
