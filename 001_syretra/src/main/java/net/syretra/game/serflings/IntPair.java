/*
 * Pair of ints kept as an 8-byte record, with first at offset 0 and second at offset 4, four bytes
 * each.
 */
package net.syretra.game.serflings;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.syretra.game.serflings.archive.BufferCodec;

/** @brief Пара целых чисел. */
public final class IntPair extends BinaryRecord implements Serializable, Cloneable {
    public int first;
    public int second;

    public IntPair() {
    }
    public IntPair(final int first, final int second) {
        this.first = first;
        this.second = second;
    }

    /** @brief Возвращает копию пары. */
    public final IntPair copy() {
        // A shallow Object.clone is a full copy here because both fields are primitives; the class
        // is Cloneable, so the catch does not run.
        try {
            return (IntPair)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final int getSize() {
        return 8;
    }
    @Override
    public final void read(final ByteBuffer buffer, final int pos) {
        this.first  = BufferCodec.getValue(buffer, pos + 0, 4);
        this.second = BufferCodec.getValue(buffer, pos + 4, 4);
    }
    @Override
    public final void write(final ByteBuffer buffer, final int pos) {
        BufferCodec.putValue(buffer, pos + 0, 4, this.first);
        BufferCodec.putValue(buffer, pos + 4, 4, this.second);
    }

    /**
     * clone delegates to copy, so both give the same independent pair.
     */
    @Override
    public final Object clone() {
        return copy();
    }
}
