/*
 * Lists the building kinds, each with a value code from 0x00 to 0x19, a title key, storage and
 * military flags, and an optional footprint. The constructor reads width and height from
 * WorldUpdater.flagOffsets at positions 2·value and 2·value + 1, and the limit from
 * WorldUpdater.searchOffsets[value]. Those arrays must therefore be filled before this enum is
 * first used. fromValue turns the five type bits of a Building's flags back into a constant.
 */
package net.syretra.game.serflings.building;

import net.syretra.game.serflings.map.Direction;

public enum BuildingType {
    NONE(0x00, null, false, false, null),
    FISHERMAN(0x01, "building.title.fisherman", false, false, new Footprint(0x01, 0x3F)),
    WOODCUTTER(0x02, "building.title.woodcutter", false, false, new Footprint(0x01, 0x7F)),
    BOAT_YARD(0x03, "building.title.boat_yard", false, false, null),
    STONECUTTER(0x04, "building.title.stonecutter", false, false, new Footprint(Direction.UP_LEFT, 0x01, 0x7F)),
    STONE_MINE(0x05, "building.title.stone_mine", false, false, new Footprint(0x1F)),
    COAL_MINE(0x06, "building.title.coal_mine", false, false, new Footprint(0x1F)),
    ORE_MINE(0x07, "building.title.ore_mine", false, false, new Footprint(0x1F)),
    GOLD_MINE(0x08, "building.title.gold_mine", false, false, new Footprint(0x1F)),
    FORESTER(0x09, "building.title.forester", false, false, new Footprint(0x01, 0x7F)),
    STOCK(0x0A, "building.title.stock", true, false, null),
    GUARD_ROOM(0x0B, "building.title.guard_room", false, true, null),
    FARMER_CORN(0x0C, "building.title.farmer_corn", false, false, new Footprint(0x07, 0x1F)),
    BUTCHER(0x0D, "building.title.butcher", false, false, null),
    FARMER_PIGS(0x0E, "building.title.farmer_pigs", false, false, null),
    WINDMILL(0x0F, "building.title.windmill", false, false, null),
    BAKERY(0x10, "building.title.bakery", false, false, null),
    SAWMILL(0x11, "building.title.sawmill", false, false, null),
    STEEL_WORKER(0x12, "building.title.steel_worker", false, false, null),
    TOOLMAKER(0x13, "building.title.toolmaker", false, false, null),
    ARMOURER(0x14, "building.title.armourer", false, false, null),
    WATCH_TOWER(0x15, "building.title.watch_tower", false, true, null),
    GARRISON(0x16, "building.title.garrison", false, true, null),
    GOLDSMITH(0x17, "building.title.goldsmith", false, false, null),
    CASTLE(0x18, "building.title.castle", true, true, null),
    RESERVED(0x19, null, false, false, null);

    static private BuildingType[] ALL = values();

    /**
     * Get building type from its value code (0x00 .. 0x19)
     *
     * @param value Building value from Building data
     *
     * @return Building type or null for invalid value
     */
    static public BuildingType fromValue(int value) {
        // This is a linear search over the cached values() array. Building.getType can pass any
        // value from 0 to 31, and codes 0x1A to 0x1F match nothing, so they give null. For
        // example, flags 0x60 gives (0x60 & 0x7C) >>> 2 = 0x18, which is CASTLE.
        for (BuildingType type : ALL) {
            if (type.value == value) {
                return type;
            }
        }

        return null;
    }

    /** Same as fromValue. */
    static public BuildingType fromId(int value) { return fromValue(value); }

    private BuildingType(int value, String title, boolean storage, boolean military, Footprint area) {
        // Each type takes two consecutive table entries. For example, STONE_MINE (0x05) reads
        // width from index 10 and height from index 11.
        this(
            value, title, storage, military,
            WorldUpdater.flagOffsets[value << 0x01],
            WorldUpdater.flagOffsets[(value << 0x01) + 0x01],
            area
        );
    }

    private BuildingType(int value, String title, boolean storage, boolean military, int w, int h, Footprint area) {
        this.value = value;
        this.title = title;
        this.storage = storage;
        this.military = military;
        this.width = w;
        this.height = h;
        this.area = area;
        this.limit = WorldUpdater.searchOffsets[value];
    }

    public final int getValue() {
        return value;
    }

    public final int getIndex() {
        // The index is zero-based from FISHERMAN, which gives 0. NONE gives -1, so it must not be
        // used as an array index.
        return value - 1;
    }

    public final int getLimit() {
        return limit;
    }

    public final boolean isStorage() {
        return storage;
    }

    public final boolean isMilitary() {
        return military;
    }

    public final Footprint getArea() {
        return area;
    }

    private int value;
    private String title;
    private boolean storage;
    private boolean military;
    private int width;
    private int height;
    private int limit;
    private Footprint area;

    /** Same as getValue. */
    public final int getId() {
        return value;
    }
}
