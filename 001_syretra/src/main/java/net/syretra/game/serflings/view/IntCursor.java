package net.syretra.game.serflings.view;

/**
 * Cursor über ein int-Array, bei dem jedes Element {@code stride} Positionen umfasst.
 */
public final class IntCursor implements Cloneable {
    /**
     * Position p maps to slot (offset + p) / stride. With stride 4 and offset 6, position 3 reads
     * slot 2.
     */
    private int[] data;
    private int stride;
    private int offset;

    /**
     * Create a cursor at position 0 (front).
     */
    public IntCursor(final int[] data, final int stride) {
        this(data, stride, 0);
    }

    public IntCursor(final int[] data, final int stride, final int offset) {
        this.data = data;
        this.stride = stride;
        this.offset = offset;
    }

    /**
     * The clone shares the data array, so writes through either cursor are visible to both; only
     * the offset is independent.
     */
    public final IntCursor copy() {
        try {
            return (IntCursor)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get raw array index to a given position.
     */
    public final int slotOf(final int pos) {
        return (this.offset + pos) / this.stride;
    }

    public final int read(final int offset) {
        if ((this.offset + offset) % this.stride > 0) {
            System.currentTimeMillis();
        }

        return this.data[this.slotOf(offset)];
    }

    public final void write(final int offset, final int value) {
        if (this.offset % this.stride > 0) {
            System.currentTimeMillis();
        }

        this.data[this.slotOf(offset)] = value;
    }

    public final void add(final int offset, final int value) {
        if (this.offset % this.stride > 0) {
            System.currentTimeMillis();
        }

        // read(offset) addresses the same slot, so this adds value to the slot at the given position.
        this.data[this.slotOf(offset)] = this.read(offset) + value;
    }

    public final void advance(final int delta) {
        this.offset += delta;
    }

    public final void rewind(final int delta) {
        this.offset -= delta;
    }

    @Override
    public final Object clone() {
        return this.copy();
    }
}
