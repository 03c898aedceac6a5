/*
 * Codes for map contents (ownership, terrain, buildings, trees, resources, paths), where each
 * constant's code equals its position. Three static lookups turn an outside value into a code by a
 * fixed offset or halving. Each then finds the matching constant by linear search, returning null
 * when no constant has that code.
 */
package net.syretra.game.serflings.appeal;

import net.syretra.game.serflings.building.BuildingType;

/**
 * Enum naming all building types + objects which are on a map.
 */
public enum MapObjectType {

	OWN_OWNER(0),
	NO_OWNER(1),
	FOREIGN_OWNER(2),
	MAP_TYPE_GRASS(3),
	MAP_TYPE_MOUNTAIN(4),
	MAP_TYPE_WATER(5),
	BUILDING_FISHERMAN(6),
	BUILDING_WOODCUTTER(7),
	BUILDING_BOAT_YARD(8),
	BUILDING_STONECUTTER(9),
	BUILDING_STONE_MINE(10),
	BUILDING_COAL_MINE(11),
	BUILDING_ORE_MINE(12),
	BUILDING_GOLD_MINE(13),
	BUILDING_FORESTER(14),
	BUILDING_STOCK(15),
	BUILDING_GUARD_ROOM(16),
	BUILDING_FARMER_CORN(17),
	BUILDING_BUTCHER(18),
	BUILDING_FARMER_PIGS(19),
	BUILDING_WINDMILL(20),
	BUILDING_BAKERY(21),
	BUILDING_SAWMILL(22),
	BUILDING_STEEL_WORKER(23),
	BUILDING_TOOLMAKER(24),
	BUILDING_ARMOURER(25),
	BUILDING_WATCH_TOWER(26),
	BUILDING_GARRISON(27),
	BUILDING_GOLDSMITH(28),
	BUILDING_CASTLE(29),
	TREE(30),
	EMPTY_SPACE_WITH_GRASS(31),
	STONES_TO_CUT(32),
	RESOURCE_SIGN_GOLD(33),
	RESOURCE_SIGN_IRON(34),
	RESOURCE_SIGN_COAL(35),
	RESOURCE_SIGN_STONE(36),
	PATH(37),
	MINE_RESOURCE_GOLD(38),
	MINE_RESOURCE_IRON(39),
	MINE_RESOURCE_COAL(40),
	MINE_RESOURCE_STONE(41),
	OBSTACLE(42),
	RESOURCE_SIGN_NONE(43),
	;

	
	private int code;
	
	MapObjectType(int code) {
		this.code = code;
	}

	/**
	 * Shifts the building type's value by 5, so a value of 1 becomes code 6, BUILDING_FISHERMAN;
	 * values outside 1 to 24 return null.
	 */
	public final static MapObjectType fromBuildingType(BuildingType btype) {
		int code = btype.getValue() +5;

		return findByCode(code);
	}

	/**
	 * Finds MapObjectTypes by full index
	 */
	public final static MapObjectType fromIndex(int index) {
		// Index 0 gives code 37, PATH, and index 6 gives code 43, RESOURCE_SIGN_NONE; any index
		// outside 0 to 6 returns null.
		int code = index + 37;

		return findByCode(code);
	}

	private final static MapObjectType findByCode(int code) {
		for(MapObjectType type : values()) {
			if(type.code == code) return type;
		}

		return null;
	}

	/**
	 * Finds the MapObjectType whose code is half the given value
	 */
	public final static MapObjectType fromHalfCode(int code) {
		// Integer division drops the low bit, so 12 and 13 both give code 6, BUILDING_FISHERMAN,
		// and -1 gives 0, OWN_OWNER.
		code = code /2;
		for(MapObjectType type : values()) {
			if(type.code == code) return type;
		}

		return null;
	}

	public final int getCode() {
		return code;
	}

}
