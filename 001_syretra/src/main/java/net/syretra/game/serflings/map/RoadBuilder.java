package net.syretra.game.serflings.map;

import net.syretra.game.serflings.BuildType;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.building.WorldUpdater;
import net.syretra.game.serflings.pathfinding.RoadPlanner;

/**
 * Territory and build spots: which player owns the land around the military buildings, what a
 * player may build or remove at the cursor, and the clean-up when land changes hands.
 */
public final class RoadBuilder {

	/** Largest map size of the setup (FreeGameMenu, HostMenu). */
	public static int maxMapSize = 8;

	/** Low nibble: the most a savegame's map size (maxPlayers) may be, and the bound of its tiles. */
	public static int playerLimit = 8;

	/** Deposit kind (tile low byte bits 5..7) a mine mines, by building type value - 5. */
	public static final int[] directions = { 4, 3, 2, 1 };

	/** Land a finished, occupied military building claims, as map distance. */
	private static int claimRadius(final BuildingType type) {
		switch (type) {
			case GUARD_ROOM:
				return 6;
			case WATCH_TOWER:
				return 8;
			case GARRISON:
			case CASTLE:
				return 9;
			default:
				return -1;
		}
	}

	/**
	 * Works out the player's cursor tile: its tile type (flag, building, path, or an empty place
	 * with a free, flagged or pathed flag spot down-right) and what may be built there. A player
	 * without a castle may only place one on free land.
	 */
	public static void apply(final GameContext ctx, final CityState city) {
		final GameState state = ctx.state;
		final TileGrid map = state.map;
		final int pos = map.indexFromCoords(city.getX(), city.getY());
		final Tile2 tile = map.getTileAt(pos);
		final int player = city.getIndex();
		final boolean castle = city.hasCastle();
		final boolean owned = ownerOf(tile) == player;
		final MapObjectType object = tile.getObjectType();
		TileType type = TileType.NONE;
		BuildType build = BuildType.NONE;
		if (object == MapObjectType.FLAG) {
			if (owned) {
				final boolean linked = (state.cities[tile.getAmount()].level & 0x40) != 0;
				type = linked ? TileType.FLAG_NO_DEMOLISH : TileType.FLAG_DEMOLISH;
			}
		} else if (object != null && object.getCategory() == ObjectCategory.BUILDING) {
			if (owned) {
				type = TileType.BUILDING;
			}
		} else if ((tile.getFlags() & 0x3f) != 0) {
			if (owned) {
				type = TileType.PATH;
				build = canPlaceFlag(state, pos, player) ? BuildType.FLAG : BuildType.NONE;
			}
		} else if (owned || !castle && ownerOf(tile) < 0) {
			final Tile2 flagTile = map.getTileAt((pos + map.getDirectionOffsetDownRight()) & map.getCounterA());
			type = flagTile.getObjectType() == MapObjectType.FLAG ? TileType.EMPTY_WITH_FLAG
					: (flagTile.getFlags() & 0x3f) != 0 ? TileType.EMPTY_WITH_PATH : TileType.EMPTY;
			build = buildTypeAt(state, pos, player, castle);
		}
		city.setTileType(type);
		city.setBuildType(build);
	}

	/** Same as apply. */
	public static void reset(final GameContext ctx, final CityState city) { apply(ctx, city); }

	/** The owner of a tile (bit 7 owned, bits 5..6 player), or -1. */
	public static int ownerOf(final Tile2 tile) {
		final int data = tile.getPathData();
		return (data & 0x80) != 0 ? (data & 0x60) >>> 5 : -1;
	}

	/** A free spot on own land with no flag on it or next to it takes a flag. */
	public static boolean canPlaceFlag(final GameState state, final int pos, final int player) {
		final TileGrid map = state.map;
		final Tile2 tile = map.getTileAt(pos);
		if (ownerOf(tile) != player || !freeGround(tile, true)) {
			return false;
		}
		for (final Direction direction : Direction.DIRECTIONS_SUBSET) {
			if (map.getTileAt((pos + map.counterFor(direction)) & map.getCounterA()).getObjectType() == MapObjectType.FLAG) {
				return false;
			}
		}
		return true;
	}

	/** Walkable, buildable ground: no water, no snow, no blocking object; a path only if allowed. */
	private static boolean freeGround(final Tile2 tile, final boolean pathAllowed) {
		final MapObjectType object = tile.getObjectType();
		final ObjectCategory category = object == null ? ObjectCategory.UNKNOWN : object.getCategory();
		final int terrain = tile.getOverlayTerrain().getCode();
		return (category == ObjectCategory.NONE || category == ObjectCategory.REMOVABLE_OBJECT || category == ObjectCategory.SIGN)
				&& terrain >= TerrainType.GRASS_1.getCode() && terrain <= TerrainType.MOUNTAIN_3.getCode()
				&& (pathAllowed || (tile.getFlags() & 0x3f) == 0) && (tile.getFlags() & 0x40) == 0;
	}

	/**
	 * MINE on mountains; LARGE where the three tiles up-left, up and left are free and the ground
	 * is even; SMALL on less even ground; FLAG where only a flag fits; CASTLE for a LARGE spot while
	 * the player has no castle. The flag spot down-right must be free, an own flag or an own path.
	 */
	private static BuildType buildTypeAt(final GameState state, final int pos, final int player, final boolean castle) {
		final TileGrid map = state.map;
		final Tile2 tile = map.getTileAt(pos);
		if (!freeGround(tile, false)) {
			return BuildType.NONE;
		}
		final int flagPos = (pos + map.getDirectionOffsetDownRight()) & map.getCounterA();
		final Tile2 flagTile = map.getTileAt(flagPos);
		final boolean flagSpot = flagTile.getObjectType() == MapObjectType.FLAG ? ownerOf(flagTile) == player
				: freeGround(flagTile, true) && (castle ? canPlaceFlag(state, flagPos, player) : ownerOf(flagTile) < 0);
		final BuildType flagOnly = castle && canPlaceFlag(state, pos, player) ? BuildType.FLAG : BuildType.NONE;
		if (!flagSpot) {
			return flagOnly;
		}
		final int level = tile.getPathData() & 0x1f;
		int spread = Math.abs((flagTile.getPathData() & 0x1f) - level);
		for (final Direction direction : Direction.DIRECTIONS_SUBSET) {
			final Tile2 next = map.getTileAt((pos + map.counterFor(direction)) & map.getCounterA());
			final MapObjectType object = next.getObjectType();
			if (direction != Direction.DOWN_RIGHT && object != null
					&& (object == MapObjectType.FLAG || object.getCategory() == ObjectCategory.BUILDING)) {
				return BuildType.NONE;
			}
			spread = Math.max(spread, Math.abs((next.getPathData() & 0x1f) - level));
		}
		if (!castle) {
			return spread <= 2 && largeFootprint(map, pos) && evenAround(map, pos, level) ? BuildType.CASTLE : BuildType.NONE;
		}
		if (tile.getOverlayTerrain().getCode() >= TerrainType.MOUNTAIN_1.getCode()) {
			return BuildType.MINE;
		}
		if (spread <= 2 && largeFootprint(map, pos) && evenAround(map, pos, level)) {
			return BuildType.LARGE;
		}
		return spread <= 4 ? BuildType.SMALL : flagOnly;
	}

	/**
	 * A large site is levelled to its level up to two steps away; a serf steps at most 4 heights
	 * (SerflingMovement's step table), so nothing within three steps may differ by more.
	 */
	private static boolean evenAround(final TileGrid map, final int pos, final int level) {
		for (final Direction first : Direction.DIRECTIONS_SUBSET) {
			for (final Direction second : Direction.DIRECTIONS_SUBSET) {
				for (final Direction third : Direction.DIRECTIONS_SUBSET) {
					final int at = (((pos + map.counterFor(first)) & map.getCounterA()) + map.counterFor(second)) & map.getCounterA();
					if (Math.abs((map.getTileAt((at + map.counterFor(third)) & map.getCounterA()).getPathData() & 0x1f) - level) > 4) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private static boolean largeFootprint(final TileGrid map, final int pos) {
		for (final Direction direction : new Direction[] { Direction.LEFT, Direction.UP_LEFT, Direction.UP }) {
			if (!freeGround(map.getTileAt((pos + map.counterFor(direction)) & map.getCounterA()), false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Land changed around the military building at x, y (occupied, taken or gone): every tile
	 * within reach goes to the player whose building claims it, the old owner keeping it while one
	 * of its own still does, else the nearest. What stands on a tile that changes hands is cleared
	 * away (placeRoad).
	 */
	public static void build(final GameContext ctx, final int column, final int row) {
		final GameState state = ctx.state;
		final TileGrid map = state.map;
		final int width = map.getWidth();
		final int height = map.getHeightRows();
		// callers pass 16-bit words whose high bits are left over; the map wraps anyway
		final int x = column & (width - 1);
		final int y = row & (height - 1);
		final int[] claimX = new int[state.cityCount];
		final int[] claimY = new int[state.cityCount];
		final int[] claimOwner = new int[state.cityCount];
		final int[] claimRadius = new int[state.cityCount];
		int claims = 0;
		for (int index = 0; index < state.cityCount; index++) {
			if ((state.roadData[index >>> 3] & (0x80 >>> (index & 7))) == 0) {
				continue;
			}
			final Building building = state.roads[index];
			final BuildingType type = building.getType();
			// a castle claims from the start; the others once finished and occupied (settings bit 4)
			final int radius = type == null || building.isLocked() ? -1 : claimRadius(type);
			if (radius < 0 || type != BuildingType.CASTLE && (building.isBroken() || (building.settings & 0x10) == 0)) {
				continue;
			}
			// every claim is weighed: across the map's edge wrappedDistance is no metric, so a far
			// centre may still reach a tile near this one
			final int[] at = map.getCoords(building.owner);
			claimX[claims] = at[0];
			claimY[claims] = at[1];
			claimOwner[claims] = building.flags & 3;
			claimRadius[claims] = radius;
			claims++;
		}
		for (int entry = 0; 2 * entry + 1 < SpiralTable.offsets.length; entry++) {
			final int tx = (x + SpiralTable.offsets[2 * entry]) & (width - 1);
			final int ty = (y + SpiralTable.offsets[2 * entry + 1]) & (height - 1);
			final int pos = map.indexFromCoords(tx, ty);
			final Tile2 tile = map.getTileAt(pos);
			final int old = ownerOf(tile);
			int owner = -1;
			int nearest = Integer.MAX_VALUE;
			for (int claim = 0; claim < claims; claim++) {
				final int distance = map.wrappedDistance(claimX[claim], claimY[claim], tx, ty);
				if (distance > claimRadius[claim]) {
					continue;
				}
				if (claimOwner[claim] == old) {
					owner = old;
					break;
				}
				if (distance < nearest) {
					nearest = distance;
					owner = claimOwner[claim];
				}
			}
			if (owner != old) {
				tile.setPathData(tile.getPathData() & 0x1f | (owner < 0 ? 0 : 0x80 | owner << 5));
				placeRoad(ctx, pos);
				GameContext.refreshAt(ctx, tx, ty);
			}
		}
		for (final CityState city : state.players) {
			GameContext.updateCityArea(ctx, city);
		}
	}

	/**
	 * The tile at the map position has a new owner: a flag, building or road of another player on
	 * it goes.
	 */
	public static void placeRoad(final GameContext ctx, final int pos) {
		final GameState state = ctx.state;
		final TileGrid map = state.map;
		final Tile2 tile = map.getTileAt(pos);
		final int owner = ownerOf(tile);
		final int x = (pos & map.getFlagsA()) >>> 2;
		final int y = (pos & map.getCounterY()) >>> (map.getShift() + 2);
		final MapObjectType object = tile.getObjectType();
		if (object == MapObjectType.FLAG) {
			if (state.cities[tile.getAmount()].getCargoType() != owner) {
				// the link to a flag's building (path bit up-left) is no road: the building goes
				// first; then its roads, so that the flag goes alone (one or three roads cannot be joined)
				final int site = (pos + map.counterFor(Direction.UP_LEFT)) & map.getCounterA();
				if ((tile.getFlags() & 1 << Direction.UP_LEFT.getIndex()) != 0
						&& (state.roads[map.getTileAt(site).getAmount()].flags & 3) != owner) {
					final int[] at = map.getCoords(site);
					WorldUpdater.placeFlag(ctx, at[0], at[1]);
				}
				for (final Direction direction : Direction.DIRECTIONS_SUBSET) {
					if ((tile.getFlags() & 1 << direction.getIndex()) != 0) {
						final int[] at = map.getCoords((pos + map.counterFor(direction)) & map.getCounterA());
						PathTools.advanceSerf(ctx, at[0], at[1]);
					}
				}
				RoadPlanner.connectRoad(state, x, y);
			}
		} else if (object != null && object.getCategory() == ObjectCategory.BUILDING) {
			if ((state.roads[tile.getAmount()].flags & 3) != owner) {
				WorldUpdater.placeFlag(ctx, x, y);
			}
		} else if ((tile.getFlags() & 0x3f) != 0) {
			PathTools.advanceSerf(ctx, x, y);
		}
	}
}
