/*
 * Record that pairs a kind with a count.
 */
package net.syretra.game.serflings.view;

public final class CountRecord extends BaseRecord {
    public int count;

    public CountRecord() {
    }

    /**
     * The kind argument is not stored, so kind becomes -1.
     */
    public CountRecord(final int kind) {
        super(-1);
    }

    public CountRecord(final int kind, final int count) {
        super(-1);
        this.kind = kind;
        this.count = count;
    }
}
