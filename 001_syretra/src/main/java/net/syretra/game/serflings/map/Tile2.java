/*
 * Holds one map tile's state in plain int fields, with accessors that decode the packed bits.
 * flags carries path directions and walkability, pathData carries level, quality and highlight,
 * terrainCodes carries two terrain nibbles, and objectData carries a seven-bit object code plus
 * one extra bit. There is also an amount split over lowByte and highByte, and a stone count. Once
 * an int array is attached with setBuffer, each setter also writes its value into that array: the
 * first four fields go at index to index+3, and the resource fields go at baseOffset to
 * baseOffset+3. The trailing one-line methods expose the same fields under the names callers use.
 */
package net.syretra.game.serflings.map;

import java.io.Serializable;

import net.syretra.game.serflings.debug.Assert;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;
import net.syretra.util.IntOps;

public final class Tile2 implements Serializable {
    /**
     * Bits 0 to 5 mark a path leaving in each of six directions, and a set bit 6 means the tile is
     * not walkable.
     */
    private int flags;
    /**
     * Bits 0 to 4 hold the level, also read as height. Bits 5 and 6 hold the quality, also read as
     * owner. Bit 7 holds the highlight.
     */
    private int pathData;
    /**
     * The upper nibble holds the base terrain code and the lower nibble the overlay code; for
     * example, 0x4B decodes to GRASS_1 and MOUNTAIN_1.
     */
    private int terrainCodes;
    /**
     * The low seven bits hold a MapObjectType code, and setObjectType leaves bit 7 as it is.
     */
    private int objectData;
    private int lowByte;
    private int highByte;
    /**
     * This field is also read and written as the serfling or serf index, and it is mirrored into
     * the buffer as two values.
     */
    private int stoneCount;
    /**
     * While this is null, setters update only the fields.
     */
    private int[] buffer;
    /**
     * Position of flags, pathData, terrainCodes and objectData in buffer, in that order.
     */
    private int index;
    /**
     * Position of lowByte, highByte and the two stone count values in buffer, kept apart from
     * index.
     */
    private int baseOffset;
    /**
     * setCounter does not mirror this field into buffer.
     */
    private int counter;


    /* ===== Getteri i setteri ===== */

    public final int getFlags() {
        return this.flags;
    }

    public final void setFlags(final int flags) {
        this.flags = flags;
        // Keeps the array in step with the field. The write assumes buffer reaches index,
        // otherwise Java throws ArrayIndexOutOfBoundsException.
        if (buffer != null) {
            buffer[index] = flags;
        }
        return;
    }

    /* ===== Hodljivost / staze (flags) ===== */

    /** Je li tile hodljiv za serflinga (bit 6 nije postavljen) */
    public final boolean isWalkable() {
        return !BitOps.isBitSet(flags, 6);
    }

    /** Dodaje stazu u zadanom smjeru */
    public final void addPath(final Direction dir) {
        String msg;

        // Only indices 0 to 5 map to path bits, and this check keeps a seventh index from touching
        // bit 6, the walkability flag.
        if (dir.getIndex() < 0 || dir.getIndex() > 5) {
            throw new IllegalArgumentException("Invalid direction for path: " + dir);
        }

        // A duplicate path is reported through Assert.fail. If that call returns, setting the bit
        // again leaves flags unchanged.
        if (BitOps.isBitSet(this.flags, dir.getIndex())) {
            msg = "Path does already exist for direction: " + dir;
            Assert.fail(msg, false);
        }

        // Goes through setFlags rather than assigning the field, so the buffer copy is updated
        // too.
        this.setFlags(BitOps.setBit(flags, dir.getIndex()));
        return;
    }

    /** Uklanja stazu u zadanom smjeru */
    public final void removePath(final Direction dir) {
        String msg;

        if (dir.getIndex() < 0 || dir.getIndex() > 5) {
            throw new IllegalArgumentException("Invalid direction for path: " + dir);
        }

        // Mirrors the addPath check: removing a missing path is reported, and clearing a bit that
        // is already clear changes nothing.
        if (!BitOps.isBitSet(this.flags, dir.getIndex())) {
            msg = "Path does not exist for direction: " + dir;
            Assert.fail(msg, false);
        }

        this.setFlags(BitOps.clearBit(this.flags, dir.getIndex()));
        return;
    }


    /* ===== Path data ===== */

    /** Bitovi 5-6 podataka staze. */
    public final int getPathQuality() {
        // For example, pathData 0xB3 gives quality (0xB3 & 0x60) >>> 5 = 1, level 0xB3 & 0x1f =
        // 19, and highlighted true.
        return (pathData & 0x60) >>> 5;
    }

    public final void setPathQuality(int quality) {
        // Masking with 0x9f clears bits 5 and 6 before the new quality is ORed in. Quality is cut
        // to two bits, so 5 is stored as 1, and quality 3 on pathData 0x05 gives 0x65.
        setPathData(pathData & 0x9f | quality << 5 & 0x60);
    }

    public final boolean isHighlighted() {
        return BitOps.isBitSet(pathData, 7);
    }

    public final void setHighlighted(boolean flag) {
        setPathData(flag ? BitOps.setBit(pathData, 7) : BitOps.clearBit(pathData, 7));
    }

    public final int getPathLevel() {
        return pathData & 0x1f;
    }

    public final int getPathData() {
        return pathData;
    }

    public final void setPathData(final int pathData) {
        this.pathData = pathData;

        if (buffer != null) {
            buffer[index + 1] = pathData;
        }

        return;
    }


    /* ===== Terrain (podloga/povrh) ===== */

    public final int getTerrainCodes() {
        return terrainCodes;
    }

    public final void setTerrainCodes(int codes) {
        this.terrainCodes = codes;

        if (buffer != null) {
            buffer[index + 2] = terrainCodes;
        }

        return;
    }

    /** Gornja 4 bita kodova terena. */
    public final TerrainType getBaseTerrain() {
        // Both nibbles span 0 to 15, and TerrainType defines every code in that range, so neither
        // terrain getter returns null.
        return TerrainType.fromCode((terrainCodes & 0xf0) >>> 4);
    }

    /** Donja 4 bita kodova terena. */
    public final TerrainType getOverlayTerrain() {
        return TerrainType.fromCode(terrainCodes & 0xf);
    }

    /** Same as getBaseTerrain: the type of the down triangle. */
    public final TerrainType getTypeDown() { return getBaseTerrain(); }

    /** Same as getOverlayTerrain: the type of the down-right triangle. */
    public final TerrainType getTypeDownRight() { return getOverlayTerrain(); }


    /* ===== Objekti na tileu ===== */

    /** Vraća tip objekta na tileu */
    public final MapObjectType getObjectType() {
        // Bit 7 is masked off first. A code that falls in a MapObjectType gap, such as 5, makes
        // this return null.
        return MapObjectType.fromCode(objectData & 0x7f);
    }

    public final void setObjectType(MapObjectType type) {
        // Keeps bit 7 of the current byte and replaces the low seven bits; for example, objectData
        // 0x80 with BUILDING_LARGE becomes 0x83. A null type throws NullPointerException.
        setObjectData(objectData & 0x80 | type.getCode() & 0x7f);
    }

    public final int getObjectData() {
        return objectData;
    }

    public final void setObjectData(int data) {
        this.objectData = data;

        if (buffer != null) {
            buffer[index + 3] = objectData;
        }

        return;
    }


    /* ===== Resources ===== */

    /** Vraća donji bajt resursa. */
    public final int getLowByte() {
        return lowByte;
    }

    /** Postavlja donji bajt resursa i ažurira bufer. */
    public final void setLowByte(final int value) {
        this.lowByte = value;
        if (buffer != null) {
            // Resource values are written relative to baseOffset rather than index, so both
            // offsets must be set for a full mirror.
            buffer[baseOffset] = value;
        }
        return;
    }

    /** Vraća gornji bajt resursa. */
    public final int getHighByte() {
        return highByte;
    }

    /** Postavlja gornji bajt resursa i ažurira bufer. */
    public final void setHighByte(final int value) {
        this.highByte = value;
        if (buffer != null) {
            buffer[baseOffset + 1] = value;
        }
        return;
    }

    /** Vraća ukupan amount kao 16-bit vrijednost. */
    public final int getAmount() {
        // highByte is shifted left by BitWidth.BYTE's bit count and ORed with lowByte, so the
        // result is right only if lowByte fits in that many bits.
        return (this.highByte << BitWidth.BYTE.getBits()) | this.lowByte;
    }

    /** Postavlja amount (split na low/high bajtove) i ažurira bufer. */
    public final void setAmount(int newAmount) {
        // The low part goes through IntOps.maskByte and the rest is shifted down into highByte;
        // getAmount reverses this.
        setLowByte(IntOps.maskByte(newAmount));
        setHighByte(newAmount >>> BitWidth.BYTE.getBits());
    }


    /* ===== Objekt: stones (kamen) ===== */
    public final int getStoneCount() {
        return stoneCount;
    }

    public final void setStoneCount(int count) {
        this.stoneCount = count;

        if (buffer != null) {
            // Unlike the other setters, the field keeps the whole count, while the buffer receives
            // it split into two values through IntOps.maskByte.
            buffer[baseOffset + 2] = IntOps.maskByte(count);
            buffer[baseOffset + 3] = IntOps.maskByte(count >>> BitWidth.BYTE.getBits());
        }

        return;
    }


    /* ===== Buffer utility ===== */
    public final void setBuffer(int[] arr) {
        // Attaching the array does not copy the current fields into it. Only later setter calls
        // fill it, so set the buffer, index and baseOffset before those setters.
        this.buffer = arr;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getBaseOffset() {
        return baseOffset;
    }

    public final void setBaseOffset(int baseOffset) {
        this.baseOffset = baseOffset;
    }

    public final int getCounter() {
        return counter;
    }

    public final void setCounter(int counter) {
        this.counter = counter;
    }

    // Names the callers use for the members above.
    public final int getSerflingIndex() { return stoneCount; }
    /**
     * The serfling index and the serf index share stoneCount and its two buffer slots with the
     * stone count itself.
     */
    public final int getSerfIndex() { return stoneCount; }
    public final int getOwnerAndHeight() { return pathData; }
    public final int getTerrain() { return terrainCodes; }
    /**
     * The flag index and the object index both decode the same lowByte and highByte amount.
     */
    public final int getFlagIndex() { return getAmount(); }
    public final int getObjectIndex() { return getAmount(); }
    public final int getHeightData() { return getPathData(); }
    /**
     * Reads only the five level bits, while getHeightData returns the whole pathData field.
     */
    public final int getHeight() { return getPathLevel(); }
    public final int getPaths() { return getFlags(); }
    public final MapObjectType getObject() { return getObjectType(); }
    /**
     * Returns only lowByte, not the combined amount.
     */
    public final int getResource() { return lowByte; }
    public final int getObjectByte() { return objectData; }
    /**
     * Returns the two quality bits 5 and 6, so the value ranges from 0 to 3.
     */
    public final int getOwner() { return getPathQuality(); }
    public final void setSerflingIndex(final int value) { setStoneCount(value); }
    public final void setSerfIndex(final int value) { setStoneCount(value); }
    /**
     * Writes the high byte, so it changes what getAmount, getFlagIndex and getObjectIndex report.
     */
    public final void setIdleMarker(final int value) { setHighByte(value); }
    public final void setObjectByte(final int value) { setObjectData(value); }
    public final void setResource(final int value) { setLowByte(value); }
    public final void setObject(final MapObjectType type) { setObjectType(type); }
    public final void setPaths(final int value) { setFlags(value); }
}
