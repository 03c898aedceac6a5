/*
 * Base record holding a public kind code, which is 0 unless passed in.
 */
package net.syretra.game.serflings.view;

public class BaseRecord {
    public int kind;

    public BaseRecord() {
    }

    public BaseRecord(final int kind) {
        this.kind = kind;
    }
}
