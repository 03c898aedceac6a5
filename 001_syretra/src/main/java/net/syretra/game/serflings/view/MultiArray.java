package net.syretra.game.serflings.view;

import java.util.Arrays;

import net.syretra.game.serflings.debug.Assert;
import net.syretra.util.BitOps;

/**
 * Virtual linear view over a two-dimensional array. A position selects the
 * row by {@code (offset + n) / total}; within a row, column {@code i} occupies
 * {@code rowLengths[i]} positions, of which only the first is addressable.
 */
public final class MultiArray implements Cloneable {
    private int[][] rows;
    private int[] rowLengths;
    private int total;
    private int[] rowIndices;
    private boolean[] valid;
    private int[] mask;
    private int offset;

    public MultiArray(final int[][] rows, final int[] rowsLength) {
        this(rows, rowsLength, 0);
    }

    public MultiArray(final int[][] rows, final int[] rowsLength, final int offset) {
        this.rows = rows;
        this.rowLengths = rowsLength;
        this.offset = offset;
        // With empty rowLengths, total is 0 and every read or write throws ArithmeticException
        // from the modulo.
        this.total = Arrays.stream(this.rowLengths).sum();
        this.rowIndices = new int[this.total];
        this.valid = new boolean[this.total];
        this.mask = new int[this.total];
        int idx = 0;

        // Example: rowLengths {1, 2} gives total 3, rowIndices {0, 1, 1} and valid {true, true,
        // false}.
        for (int row = 0; row < rowsLength.length; ++row) {
            int length = rowsLength[row];
            boolean isFirst = true;

            for (int col = 0; col < length; ++col) {
                this.rowIndices[idx] = row;
                this.valid[idx] = isFirst;
                // Wertebereich: length Bytes
                this.mask[idx] = BitOps.widthMask(length << 3);
                ++idx;
                isFirst = false;
            }
        }

    }

    /**
     * Copies share rows and the lookup tables; only the offset belongs to each copy.
     */
    public final MultiArray copy() {
        try {
            return (MultiArray)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the row of the multi-array for the given index.
     */
    private int rowOf(final int n) {
        // With total 3 and offset 0, n = 7 selects row 2, position 1 within it.
        return (this.offset + n) / this.total;
    }

    /**
     * Read an entry from the multi-array with the given index.
     */
    public final int read(final int n) {
        int idx = (this.offset + n) % this.total;
        if (!this.valid[idx]) {
            Assert.fail("Invalid index in multi array", false);
        }

        return this.rows[this.rowOf(n)][this.rowIndices[idx]];
    }

    public final void write(final int n, final int value) {
        int idx = (this.offset + n) % this.total;
        if (!this.valid[idx]) {
            Assert.fail("Invalid index in multi array", false);
        }

        int mask = this.mask[idx];
        Assert.checkBitMask(value, mask);
        // Only the bits inside the column's mask are stored.
        this.rows[this.rowOf(n)][this.rowIndices[idx]] = value & mask;
    }

    public final int getOffset() {
        return this.offset;
    }

    /**
     * Offset counts positions, not rows; advancing by total moves one row.
     */
    public final void setOffset(final int offset) {
        this.offset = offset;
    }

    public final void advance(final int delta) {
        this.offset += delta;
    }

    @Override
    public final Object clone() {
        return this.copy();
    }
}
