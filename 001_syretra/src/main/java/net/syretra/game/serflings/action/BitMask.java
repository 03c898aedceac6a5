package net.syretra.game.serflings.action;

import net.syretra.game.serflings.BuildType;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.building.WorldUpdater;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.ObjectCategory;
import net.syretra.game.serflings.map.PathTools;
import net.syretra.game.serflings.map.PlacementType;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.map.TileType;
import net.syretra.game.serflings.pathfinding.RoadPlanner;

/**
 * The players' map commands (place and remove buildings, flags and roads) as the game applies
 * them, lookups on the map by position, small bit helpers, and the views of the game's records
 * that the interface reads ({@link #cellData}).
 */
public final class BitMask {

	/** Lets the toolbar's message and timer columns act on one click per game tick. */
	public static final ClickLimiter clickLimiter = new ClickLimiter();

	public static final class ClickLimiter {
		private net.syretra.game.serflings.GameState game;
		private int tick;

		/** True for the first click of a game tick; false for more clicks within it. A paused game keeps its tick, so there every click counts. */
		public boolean allow() {
			final net.syretra.game.serflings.GameState state = game().state;
			if (state == game && state.tick == tick && game().activeSpeed != 0) {
				return false;
			}
			game = state;
			tick = state.tick;
			return true;
		}
	}

	/** Views of the running game's records, built when a game starts. */
	public static CellData cellData;

	/**
	 * Building sprite by building type value, as an offset into the TREE sprites: SpriteId's
	 * BUILDING_* id less TREE's first id (0x04e2); -1 for NONE and RESERVED.
	 */
	public static final int[] spriteIds = {
			-1, 167, 168, 174, 169, 163, 164, 165, 166, 170, 192, 171, 154, 156, 155, 188, 162, 160, 161, 153, 157, 158,
			152, 159, 178, -1 };

	/** Size class of a building type, by type value: 0 mine, 1 small, 2 large, 3 castle. */
	public static final int[] SIZE_CLASS = {
			-1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 2, 1, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, -1 };

	private static GameContext game() {
		return SerflingsGame.getInstance().game;
	}

	private static TileGrid map() {
		return game().state.map;
	}

	/** Puts the player's cursor on the map position and works out what it allows there. */
	private static CityState cursorAt(final int position, final GameStateFacade view) {
		final CityState city = view.state;
		final int[] coords = map().getCoords(position);
		city.setX(coords[0]);
		city.setY(coords[1]);
		RoadBuilder.apply(game(), city);
		return city;
	}

	/**
	 * Places a construction site of the type (or the first castle) at the position when the
	 * place allows its size. Returns 1 when placed, 0 when not.
	 */
	public static int placeBuilding(final int position, final BuildingType type, final GameStateFacade view) {
		final CityState city = cursorAt(position, view);
		final int size = type == null ? -1 : SIZE_CLASS[type.getValue()];
		final BuildType build = city.getBuildType();
		if (size == 3) {
			if (build != BuildType.CASTLE) {
				return 0;
			}
			city.pathBits = map().getTileAt(position).getPathData() & 0x1f;
			GameContext.placeCastle(game(), city);
			return city.hasCastle() ? 1 : 0;
		}
		final boolean fits = size == 0 ? build == BuildType.MINE
				: size == 1 ? build == BuildType.SMALL || build == BuildType.LARGE
				: size == 2 && build == BuildType.LARGE;
		if (!fits) {
			return 0;
		}
		city.pathBits = map().getTileAt(position).getPathData() & 0x1f;
		WorldUpdater.constructBuilding(game(), city,
				size == 2 ? MapObjectType.BUILDING_LARGE : MapObjectType.BUILDING_SMALL, type);
		final MapObjectType placed = getObjectType(position);
		return placed == MapObjectType.BUILDING_SMALL || placed == MapObjectType.BUILDING_LARGE ? 1 : 0;
	}

	/** Places a flag at the position, splitting a road there. Returns 1 when placed. */
	public static int placeFlag(final int position, final GameStateFacade view) {
		if (!canPlaceFlag(position, view)) {
			return 0;
		}
		final CityState city = cursorAt(position, view);
		city.placementType = city.getTileType() == TileType.PATH ? PlacementType.PATH : PlacementType.NONE;
		RoadPlanner.placeRoad(game().state, city);
		return 1;
	}

	public static boolean canPlaceFlag(final int position, final GameStateFacade view) {
		return RoadBuilder.canPlaceFlag(game().state, position, view.state.getIndex());
	}

	/** Removes an own flag that has no building, joining the roads on both sides when it has two. */
	public static int removeFlag(final int position, final GameStateFacade view) {
		final CityState city = cursorAt(position, view);
		if (city.getTileType() != TileType.FLAG_DEMOLISH) {
			return 0;
		}
		// roads that cannot be joined (not exactly two) go first, so that the flag goes alone
		final int roads = map().getTileAt(position).getFlags() & 0x3f;
		for (final Direction direction : Direction.DIRECTIONS_SUBSET) {
			if (Integer.bitCount(roads) != 2 && (roads & 1 << direction.getIndex()) != 0) {
				final int[] at = map().getCoords((position + map().counterFor(direction)) & map().getCounterA());
				PathTools.advanceSerf(game(), at[0], at[1]);
			}
		}
		RoadPlanner.connectRoad(game().state, city.getX(), city.getY());
		return 1;
	}

	/** Removes the own road through the position. */
	public static int demolishRoad(final int position, final GameStateFacade view) {
		final CityState city = cursorAt(position, view);
		if (city.getTileType() != TileType.PATH) {
			return 0;
		}
		PathTools.advanceSerf(game(), city.getX(), city.getY());
		return 1;
	}

	/** Tears down the own building at the position. */
	public static int demolishBuilding(final int position, final GameStateFacade view) {
		final CityState city = cursorAt(position, view);
		if (city.getTileType() != TileType.BUILDING) {
			return 0;
		}
		WorldUpdater.placeFlag(game(), city.getX(), city.getY());
		return 1;
	}

	/** Selects the own building at the position; 1 when there is one. */
	public static int selectBuilding(final int position, final GameStateFacade view) {
		final CityState city = cursorAt(position, view);
		if (city.getTileType() != TileType.BUILDING) {
			return 0;
		}
		final int[] selection = game().selection;
		selection[0] = 2;
		selection[1] = getObjectIndex(position);
		return 1;
	}

	/** Whether the player may tear down the road at the position: 1 yes, 0 no. */
	public static int checkDemolishPath(final int position, final GameStateFacade view) {
		return cursorAt(position, view).getTileType() == TileType.PATH ? 1 : 0;
	}

	// ------------------------------------------------------------------------------------------
	// player settings
	// ------------------------------------------------------------------------------------------

	/** Full share. Distribution settings are 16-bit; the buildings ask by their high byte. */
	private static final int FULL = 65500, HALF = 32750;

	public static void resetWheatDistribution(final GameStateFacade view) {
		view.setWheatMill(FULL);
		view.setWheatPigfarm(HALF);
	}

	public static void resetPlanksDistribution(final GameStateFacade view) {
		view.setPlanksConstruction(FULL);
		view.setPlanksBoatbuilder(HALF / 10);
		view.setPlanksToolmaker(HALF);
	}

	public static void resetSteelDistribution(final GameStateFacade view) {
		view.setSteelToolmaker(FULL);
		view.setSteelWeaponsmith(FULL);
	}

	public static void resetCoalDistribution(final GameStateFacade view) {
		view.setCoalSteelsmelter(HALF);
		view.setCoalGoldsmelter(FULL);
		view.setCoalWeaponsmith(FULL);
	}

	public static void resetFoodDistribution(final GameStateFacade view) {
		view.setFoodStoneMine(HALF / 2);
		view.setFoodCoalMine(HALF);
		view.setFoodIronMine(HALF);
		view.setFoodGoldMine(FULL);
	}

	/** Every tool equally wanted. */
	public static void resetToolPriorities(final GameStateFacade view) {
		java.util.Arrays.fill(view.state.toolPriorities, HALF);
	}

	/** Goods in Good order (ids 1..26), which is also the rank of each. */
	public static void resetTransportPriorities(final GameStateFacade view) {
		for (int index = 0; index < view.state.flagPriorities.length; index++) {
			view.state.flagPriorities[index] = index + 1;
		}
	}

	public static void resetInventoryPriorities(final GameStateFacade view) {
		for (int index = 0; index < view.state.priorities.length; index++) {
			view.state.priorities[index] = index + 1;
		}
	}

	/**
	 * A new game's knight settings: occupation 1 to 4 from the far to the closest distance group,
	 * three knights in the castle, a low serf-to-knight rate.
	 */
	public static void resetKnightSettings(final GameStateFacade view) {
		for (int group = 0; group < view.state.militarySettings.length; group++) {
			view.state.militarySettings[group] = (group + 1) * 0x11;
		}
		view.setCastleKnights(3);
		view.state.serfToKnightRate = HALF / 10;
	}

	/**
	 * Moves the lower (bound 0) or upper (bound 1) knight occupation of a distance group (0 far ..
	 * 3 closest) by delta, within 0..4, keeping lower at most upper.
	 */
	public static void setKnightOccupation(final GameStateFacade view, final int group, final int bound, final int delta) {
		final int[] settings = view.state.militarySettings;
		if (group < 0 || group >= settings.length) {
			return;
		}
		int low = settings[group] & 0xf;
		int high = (settings[group] & 0xf0) >>> 4;
		if (bound == 0) {
			low = Math.max(0, Math.min(4, low + delta));
			high = Math.max(high, low);
		} else {
			high = Math.max(0, Math.min(4, high + delta));
			low = Math.min(low, high);
		}
		settings[group] = high << 4 | low;
	}

	/** Goods in (0), stop (1) or out (2) of the inventory: bits 0..1 of its mode byte. */
	public static void setInventoryResourceMode(final ZoneInfo view, final int mode) {
		view.inner.trademarks = view.inner.trademarks & ~3 | mode & 3;
	}

	/** Serfs in (0), stop (1) or out (2) of the inventory: bits 2..3 of its mode byte. */
	public static void setInventorySerfMode(final ZoneInfo view, final int mode) {
		view.inner.trademarks = view.inner.trademarks & ~0xc | (mode & 3) << 2;
	}

	/**
	 * Each of the player's inventories makes a knight of its waiting serf without profession, for
	 * a sword and a shield from its stock.
	 */
	public static void trainKnights(final GameStateFacade view) {
		final net.syretra.game.serflings.GameState state = game().state;
		final CityState city = view.state;
		for (int index = 0; index < state.bridgeCount; index++) {
			final net.syretra.game.serflings.building.BuildingInventory inventory = state.buildings[index];
			final int serf = inventory.getCount(SerflingProfession.NO_PROFESSION);
			if ((state.buildingData[index >>> 3] & 0x80 >>> (index & 7)) != 0 && serf != 0
					&& (state.regions[serf].flags & 3) == city.getIndex()) {
				GameContext.armKnight(state, inventory, city, serf);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// map lookups
	// ------------------------------------------------------------------------------------------

	/** Object category by map object code (MapObjectType.getCode()); codes without a type are UNKNOWN. */
	public static final ObjectCategory[] terrainTypes = new ObjectCategory[128];

	static {
		java.util.Arrays.fill(terrainTypes, ObjectCategory.UNKNOWN);
		for (final MapObjectType type : MapObjectType.values()) {
			terrainTypes[type.getCode()] = type.getCategory();
		}
	}

	/** Road bit of the flag in the direction (Direction index 0..5): 1 when a road leaves there. */
	public static int pathBit(final MapView flag, final int direction) {
		return getBit(flag.state.flags, direction);
	}

	/** Carrier bit of the flag's road in the direction: 1 when the road is served. */
	public static int markedPathBit(final MapView flag, final int direction) {
		return getBit(flag.state.distance, direction);
	}

	/**
	 * Knights (all grades) of the player owning the position, 0 off owned land: without one a
	 * guard room could not be manned, so the build box leaves it out.
	 */
	public static int stockOf(final int position) {
		final int owner = getPlayer(position);
		return owner < 0 ? 0 : knights(game().state.players[owner]);
	}

	/** Knights of the local player in the game: without one the large build box leaves out towers. */
	public static int allowedCount(final GameContext game) {
		return knights(game.state.players[SerflingsGame.getInstance().localPlayer.getIndex()]);
	}

	private static int knights(final CityState city) {
		int count = 0;
		for (final SerflingProfession profession : SerflingProfession.values()) {
			if (profession.hasGrade()) {
				count += city.professionCounts[profession.getTypeId()];
			}
		}
		return count;
	}

	public static boolean isFlag(final int position) {
		return getObjectType(position) == MapObjectType.FLAG;
	}

	/** The index a flag or building tile holds (its record), else the tile's amount. */
	public static int getObjectIndex(final int position) {
		return map().getTileAt(position).getAmount();
	}

	public static MapObjectType getObjectType(final int position) {
		return map().getTileAt(position).getObjectType();
	}

	/** The road bits 0..5 and flag bits of the tile. */
	public static int getFlags(final int position) {
		return map().getTileAt(position).getFlags();
	}

	/** The owner of the tile, or -1. */
	public static int getPlayer(final int position) {
		return RoadBuilder.ownerOf(map().getTileAt(position));
	}

	/** The map position one step in the direction (Direction index 0..5). */
	public static int neighbor(final int position, final int direction) {
		final TileGrid map = map();
		return (position + map.counterFor(Direction.fromIndex(direction))) & map.getCounterA();
	}

	/** 1 when the tile is owned land (roads may be laid there), else 0. */
	public static int getRoadLevel(final int position) {
		return RoadBuilder.ownerOf(map().getTileAt(position)) < 0 ? 0 : 1;
	}

	/** 1 for water, 0 for land: a road changes between them only at a flag. */
	public static int getZoneId(final int position) {
		return getX(position) < 4 && getY(position) < 4 ? 1 : 0;
	}

	public static boolean isJunction(final int position) {
		return isFlag(position);
	}

	/** Terrain code of the tile's first triangle (bits 4..7 of its terrain codes); below 4 is water. */
	public static int getX(final int position) {
		return (map().getTileAt(position).getTerrainCodes() & 0xf0) >>> 4;
	}

	/** Terrain code of the tile's second triangle (bits 0..3). */
	public static int getY(final int position) {
		return map().getTileAt(position).getTerrainCodes() & 0xf;
	}

	/** Same as neighbor. */
	public static int neighbour(final int position, final int direction) {
		return neighbor(position, direction);
	}

	public static int getRightCell(final int position) {
		return neighbor(position, Direction.RIGHT.getIndex());
	}

	public static int getDownCell(final int position) {
		return neighbor(position, Direction.DOWN.getIndex());
	}

	/** The player's own free ground that a carrier may cross. */
	public static boolean isPassable(final int position, final GameStateFacade view) {
		return getPlayer(position) == view.state.getIndex() && RoadBuilder.canPlaceFlag(game().state, position, view.state.getIndex())
				|| isFlag(position) && getPlayer(position) == view.state.getIndex();
	}

	public static int directionBit(final int direction) {
		return 1 << direction;
	}

	public static int bit(final int index) {
		return 1 << index;
	}

	/** 1 when bit index of value is set, else 0. */
	public static int getBit(final int value, final int index) {
		return value >>> index & 1;
	}

	public static int test(final int value, final int index) {
		return getBit(value, index);
	}

	public static int isSet(final int value, final int index) {
		return getBit(value, index);
	}

	public static int bitAt(final int value, final int index) {
		return getBit(value, index);
	}

	public static int testBit(final int value, final int index) {
		return getBit(value, index);
	}

	public static void invalidState() {
		throw new IllegalStateException("Invalid game state");
	}
}
