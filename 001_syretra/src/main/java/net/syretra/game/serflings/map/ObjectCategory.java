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

}
