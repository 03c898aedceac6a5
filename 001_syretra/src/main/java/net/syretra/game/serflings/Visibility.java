/*
 * Visibility modes, each with a flag; DISABLED is the only mode that is not visible, and isVisible
 * returns the same flag as getVisible.
 */
package net.syretra.game.serflings;

public enum Visibility {
    DISABLED(false),
    VISIBLE_EXTENDED(true),
    VISIBLE_BASE(true);

    private boolean visible;

    private Visibility(final boolean visible) {
        this.visible = visible;
    }

    public final boolean getVisible() {
        return this.visible;
    }

    /** Same as getVisible. */
    public final boolean isVisible() { return getVisible(); }
}
