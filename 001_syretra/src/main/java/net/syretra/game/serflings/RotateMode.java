/*
 * Gives each rotate mode a fixed 16-bit value, read through getValue.
 */
package net.syretra.game.serflings;

public enum RotateMode {
    NO_ACTION(0x0000),
    ROTATE_INITIAL(0xFFFF),
    ROTATE_REGULAR(0x000F);

    private int value;

    private RotateMode(final int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
