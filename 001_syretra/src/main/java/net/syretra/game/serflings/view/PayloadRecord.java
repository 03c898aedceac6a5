/*
 * Record carrying a kind, an int value and a payload object; value is -1 unless the constructor
 * supplies one.
 */
package net.syretra.game.serflings.view;

import net.syretra.game.serflings.BinaryRecord;

public final class PayloadRecord extends BaseRecord {
    public int value;
    public Object payload;

    public PayloadRecord() {
        this.value = -1;
    }

    public PayloadRecord(final int kind) {
        super(kind);
        this.value = -1;
    }

    public PayloadRecord(final int kind, final int value, final BinaryRecord payload) {
        super(kind);
        this.value = -1;
        this.value = value;
        this.payload = payload;
    }
}
