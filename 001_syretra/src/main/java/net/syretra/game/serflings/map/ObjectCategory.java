package net.syretra.game.serflings.map;

/**
 * Each constant takes walkable first, then buildable. NONE, REMOVABLE_OBJECT and SIGN are the only
 * categories with both set.
 */
public enum ObjectCategory {

    NONE(true, true),
    FLAG(true, false),
    BUILDING(false, false),
    TREE(true, false),
    OBSTACLE(false, false),
    STONES(false, false),
    REMOVABLE_OBJECT(true, true),
    SIGN(true, true),
    CORN(true, false),
    UNKNOWN(false, false);

    private final boolean walkable;
    private final boolean buildable;


    ObjectCategory(final boolean walkable, final boolean buildable) {
        this.walkable = walkable;
        this.buildable = buildable;
    }

    /**
     * Code of action.Accessibility: 0 empty, 1 walkable and open to roads (a flag ends them), 2
     * walkable only, 3 blocked.
     */
    public int getAccessibility() {
        return this == NONE ? 0 : walkable && (buildable || this == FLAG) ? 1 : walkable ? 2 : 3;
    }

}
