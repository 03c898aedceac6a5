package net.syretra.game.serflings.building;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.syretra.game.serflings.BinaryRecord;
import net.syretra.game.serflings.archive.BufferCodec;
import net.syretra.util.BitOps;

/**
 * One 18-byte record. read and write use the same offsets, so a field moved in one must move in
 * the other. typeId and pg are not among those bytes.
 */
public final class Building extends BinaryRecord implements Serializable, Cloneable {

    public Building(int typeId) {
        this.typeId = typeId;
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
        v.floors = v.stock = v.links = v.requests = v.slots;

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
        settings = BufferCodec.getValue(data, ptr + 0x05, 1);
        capacity = BufferCodec.getValue(data, ptr + 0x06, 2);
        // slots has two entries, so this reads one byte each at 0x08 and 0x09.
        BufferCodec.getValues(slots, data, ptr + 0x08, 1);
        damage = BufferCodec.getValue(data, ptr + 0x0A, 2);
        counter = BufferCodec.getValue(data, ptr + 0x0C, 2);
        location = BufferCodec.getValue(data, ptr + 0x0E, 2);
        layer = BufferCodec.getValue(data, ptr + 0x10, 1);
        variant = BufferCodec.getValue(data, ptr + 0x11, 1);

        pg = 0x00;
    }

    @Override
    public final void write(ByteBuffer data, int ptr) {
        BufferCodec.putValue(data, ptr, 4, owner);
        BufferCodec.putValue(data, ptr + 0x04, 1, flags);
        BufferCodec.putValue(data, ptr + 0x05, 1, settings);
        BufferCodec.putValue(data, ptr + 0x06, 2, capacity);
        BufferCodec.putValues(data, ptr + 0x08, 1, slots);
        BufferCodec.putValue(data, ptr + 0x0A, 2, damage);
        BufferCodec.putValue(data, ptr + 0x0C, 2, counter);
        BufferCodec.putValue(data, ptr + 0x0E, 2, location);
        BufferCodec.putValue(data, ptr + 0x10, 1, layer);
        BufferCodec.putValue(data, ptr + 0x11, 1, variant);
    }

    public final boolean isLocked() {
        return (BitOps.isBitSet(settings, 0x05));
    }

    public final boolean isBroken() {
        return (BitOps.isBitSet(flags, 0x07));
    }

    /** Same as isBroken: bit 7 marks a construction site. */
    public final boolean isConstructionSite() { return isBroken(); }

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
        int[] pos = BitOps.splitBytes(this.location);
        return BitOps.fromBytesLittleEndian(pos[0x00], pos[0x01], this.layer, this.variant);
    }

    /** Same as encodePosition: the inventory index of a castle or stock. */
    public final int getInventoryIndex() { return encodePosition(); }

    /**
     * Mirrors encodePosition: the first two split bytes become location, the third layer and the fourth
     * variant.
     */
    public final void decodePosition(int data) {
        int[] pos = BitOps.splitBytes(data);
        this.location = BitOps.fromBytesLittleEndian(new int[]{pos[0x00], pos[0x01]});
        this.layer = pos[0x02];
        this.variant = pos[0x03];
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
    /** Bit 2: no worker, bit 3, bit 4, bit 5: locked (being removed), bit 6: has occupants */
    public int settings;
    /** Construction progress (stage) while a site, then military state bits */
    public int capacity;
    /** Stock bytes (materials, garrison floors) */
    public int[] slots;
    /** Flag index while a construction site; moved into the position on completion */
    public int damage;
    /** Serf index of the first occupant or worker, or the removal countdown */
    public int counter;
    /** Position, low two bytes */
    public int location;
    /** Position, third byte */
    public int layer;
    /** Position, fourth byte */
    public int variant;
    /** Index of this record in GameState.roads */
    public int typeId;

    {
        this.slots = new int[2];
        floors = stock = links = requests = slots;
    }

    /** The same array as slots, under the names the callers use. */
    public int[] floors, stock, links, requests;

    public final int slotIndex() { return encodePosition(); }
    public final void setOwner(int owner) { setRotation(owner); }
    public final void setConstructing(boolean constructing) { setBroken(constructing); }
}
