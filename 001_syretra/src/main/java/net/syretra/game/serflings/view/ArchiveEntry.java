/*
 * Describes one archive entry: its index, its byte offset and size within the archive data, and
 * the bytes copied out. ArchiveLoader sets size and offset from the index table, then attaches the
 * data.
 */
package net.syretra.game.serflings.view;

public final class ArchiveEntry {
    private int index;
    private int offset;
    private int size;
    private byte[] data;

    /**
     * The index stays 0; validate builds its header pseudo-entry this way.
     */
    public ArchiveEntry() {
    }

    public ArchiveEntry(final int index) {
        this.index = index;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final void setOffset(final int offset) {
        this.offset = offset;
    }

    public final int getSize() {
        return this.size;
    }

    public final void setSize(final int size) {
        this.size = size;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void setData(final byte[] data) {
        this.data = data;
    }
}
