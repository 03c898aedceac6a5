/*
 * Enumerates the kinds of map object a tile can hold. Each constant pairs a numeric code with an
 * ObjectCategory and carries an animated flag. Codes run from 0 to 127 with gaps: 5 to 7 and 32 to
 * 71 are unassigned. Every code therefore fits in the seven bits that Tile2 masks out of its
 * object byte. fromCode and its alias fromId turn a stored code back into a constant by scanning a
 * cached values array, and getCode and getId go the other way.
 */
package net.syretra.game.serflings.map;

public enum MapObjectType {

    /**
     * Code 0 is the empty tile. Its category NONE is the only one for which
     * ObjectCategory.getAccessibility returns 0.
     */
    NONE(0, ObjectCategory.NONE),

    FLAG(1, ObjectCategory.FLAG),
    BUILDING_SMALL(2, ObjectCategory.BUILDING),
    BUILDING_LARGE(3, ObjectCategory.BUILDING),
    BUILDING_CASTLE(4, ObjectCategory.BUILDING),

    /**
     * Constants given a third argument go through the three-argument constructor, which sets
     * animated to true; the others get false.
     */
    TREE_ANIMATION_1(8, ObjectCategory.TREE, true),
    TREE_ANIMATION_2(9, ObjectCategory.TREE, true),
    TREE_ANIMATION_3(10, ObjectCategory.TREE, true),
    TREE_ANIMATION_4(11, ObjectCategory.TREE, true),
    TREE_ANIMATION_5(12, ObjectCategory.TREE, true),
    TREE_ANIMATION_6(13, ObjectCategory.TREE, true),
    TREE_ANIMATION_7(14, ObjectCategory.TREE, true),
    TREE_ANIMATION_8(15, ObjectCategory.TREE, true),

    FIR_ANIMATION_1(16, ObjectCategory.TREE, true),
    FIR_ANIMATION_2(17, ObjectCategory.TREE, true),
    FIR_ANIMATION_3(18, ObjectCategory.TREE, true),
    FIR_ANIMATION_4(19, ObjectCategory.TREE, true),
    FIR_ANIMATION_5(20, ObjectCategory.TREE, true),
    FIR_ANIMATION_6(21, ObjectCategory.TREE, true),
    FIR_ANIMATION_7(22, ObjectCategory.TREE, true),
    FIR_ANIMATION_8(23, ObjectCategory.TREE, true),

    PALM_ANIMATION_1(24, ObjectCategory.OBSTACLE),
    PALM_ANIMATION_2(25, ObjectCategory.OBSTACLE),
    PALM_ANIMATION_3(26, ObjectCategory.OBSTACLE),
    PALM_ANIMATION_4(27, ObjectCategory.OBSTACLE),

    TREE_WATER_ANIMATION_1(28, ObjectCategory.OBSTACLE),
    TREE_WATER_ANIMATION_2(29, ObjectCategory.OBSTACLE),
    TREE_WATER_ANIMATION_3(30, ObjectCategory.OBSTACLE),
    TREE_WATER_ANIMATION_4(31, ObjectCategory.OBSTACLE),

    /**
     * These run from STONES_REMAINING_8 at 72 down to STONES_REMAINING_1 at 79, so the code rises
     * by one as the suffix falls.
     */
    STONES_REMAINING_8(72, ObjectCategory.STONES, true),
    STONES_REMAINING_7(73, ObjectCategory.STONES, true),
    STONES_REMAINING_6(74, ObjectCategory.STONES, true),
    STONES_REMAINING_5(75, ObjectCategory.STONES, true),
    STONES_REMAINING_4(76, ObjectCategory.STONES, true),
    STONES_REMAINING_3(77, ObjectCategory.STONES, true),
    STONES_REMAINING_2(78, ObjectCategory.STONES, true),
    STONES_REMAINING_1(79, ObjectCategory.STONES, true),

    SANDSTONE_BIG(80, ObjectCategory.OBSTACLE),
    SANDSTONE_SMALL(81, ObjectCategory.OBSTACLE),
    SUMMIT_CROSS(82, ObjectCategory.OBSTACLE),

    STUMP(83, ObjectCategory.REMOVABLE_OBJECT),
    STONE_TINY(84, ObjectCategory.REMOVABLE_OBJECT),
    SANDSTONE_TINY(85, ObjectCategory.REMOVABLE_OBJECT),
    SKELETON(86, ObjectCategory.REMOVABLE_OBJECT),
    SKELETON_SKULL(87, ObjectCategory.REMOVABLE_OBJECT),

    STONE_TINY_WATER_1(88, ObjectCategory.OBSTACLE),
    STONE_TINY_WATER_2(89, ObjectCategory.OBSTACLE),

    CACTUS_1(90, ObjectCategory.OBSTACLE),
    CACTUS_2(91, ObjectCategory.OBSTACLE),

    TREE_DEAD(92, ObjectCategory.OBSTACLE),

    FIR_CUT_STEP_1(93, ObjectCategory.TREE),
    FIR_CUT_STEP_2(94, ObjectCategory.TREE),
    FIR_CUT_STEP_3(95, ObjectCategory.TREE),
    FIR_CUT_STEP_4(96, ObjectCategory.TREE),
    FIR_CUT_STEP_5(97, ObjectCategory.TREE),

    TREE_CUT_STEP_1(98, ObjectCategory.TREE),
    TREE_CUT_STEP_2(99, ObjectCategory.TREE),
    TREE_CUT_STEP_3(100, ObjectCategory.TREE),
    TREE_CUT_STEP_4(101, ObjectCategory.TREE),
    TREE_CUT_STEP_5(102, ObjectCategory.TREE),

    FIR_SMALL(103, ObjectCategory.TREE),
    TREE_SMALL(104, ObjectCategory.TREE),

    /**
     * Growth stages use the consecutive codes 105 to 110, and only the sixth is marked animated.
     * CORN_HARVESTED changes category to REMOVABLE_OBJECT, which ObjectCategory treats as both
     * walkable and buildable.
     */
    CORN_GROW_STEP_1(105, ObjectCategory.CORN),
    CORN_GROW_STEP_2(106, ObjectCategory.CORN),
    CORN_GROW_STEP_3(107, ObjectCategory.CORN),
    CORN_GROW_STEP_4(108, ObjectCategory.CORN),
    CORN_GROW_STEP_5(109, ObjectCategory.CORN),
    CORN_GROW_STEP_6_HARVESTABLE(110, ObjectCategory.CORN, true),
    CORN_HARVESTED(111, ObjectCategory.REMOVABLE_OBJECT),

    RESOURCE_SIGN_GOLD_BIG(112, ObjectCategory.SIGN),
    RESOURCE_SIGN_GOLD_SMALL(113, ObjectCategory.SIGN),
    RESOURCE_SIGN_IRON_BIG(114, ObjectCategory.SIGN),
    RESOURCE_SIGN_IRON_SMALL(115, ObjectCategory.SIGN),
    RESOURCE_SIGN_COAL_BIG(116, ObjectCategory.SIGN),
    RESOURCE_SIGN_COAL_SMALL(117, ObjectCategory.SIGN),
    RESOURCE_SIGN_STONE_BIG(118, ObjectCategory.SIGN),
    RESOURCE_SIGN_STONE_SMALL(119, ObjectCategory.SIGN),
    RESOURCE_SIGN_NONE(120, ObjectCategory.SIGN),

    CORN_HARVESTABLE_1(121, ObjectCategory.CORN, true),
    CORN_HARVESTABLE_2(122, ObjectCategory.CORN, true),
    CORN_HARVESTABLE_3(123, ObjectCategory.CORN, true),
    CORN_HARVESTABLE_4(124, ObjectCategory.CORN, true),
    CORN_HARVESTABLE_5(125, ObjectCategory.CORN, true),
    CORN_HARVESTABLE_6(126, ObjectCategory.CORN, true),

    /**
     * 127 is the largest value a seven-bit field can hold, which is the same 0x7f mask
     * Tile2.getObjectType applies.
     */
    UNKNOWN(127, ObjectCategory.UNKNOWN);


    /**
     * Filled once at class load, so fromCode scans this one array instead of getting a fresh copy
     * from values() on every call.
     */
    private static MapObjectType[] valuesCache = values();

    /**
     * Every constant has its own code, so the scan in fromCode can stop at the first match.
     */
    private final int code;
    private final ObjectCategory category;
    private final boolean animated;

    MapObjectType(final int code, final ObjectCategory category) {
        this.code = code;
        this.category = category;
        this.animated = false;
    }

    MapObjectType(final int code, final ObjectCategory category, final boolean animated) {
        this.code = code;
        this.category = category;
        this.animated = true;
    }

    /** dohvaćamo pomoću koda */
    public static MapObjectType fromCode(final int code) {
        // This stays null when no constant carries the code, so fromCode(5) or fromCode(50)
        // returns null rather than UNKNOWN. Callers must check for null.
        MapObjectType findit = null;

        // Scans the 85 constants in declaration order, and break ends the loop at the first match.
        for (MapObjectType type : valuesCache) {
            if (type.code == code) {
                findit = type;
                break;
            }
        }

        return findit;
    }

    public final int getCode() {
        return code;
    }

    /**
     * The category decides walkability and buildability. For example, TREE_SMALL maps to TREE,
     * which is walkable but not buildable, so its accessibility is 2.
     */
    public final ObjectCategory getCategory() {
        return category;
    }

    /** Same as getCode. */
    public final int getId() {
        return code;
    }

    /** Same as fromCode. */
    public static MapObjectType fromId(final int code) {
        return fromCode(code);
    }
}
