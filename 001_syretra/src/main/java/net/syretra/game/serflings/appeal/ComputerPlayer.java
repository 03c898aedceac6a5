package net.syretra.game.serflings.appeal;

import java.util.ArrayDeque;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.action.BitMask;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.ObjectCategory;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.message.AttackTargetMessage;
import net.syretra.game.serflings.message.BuildBuildingMessage;
import net.syretra.game.serflings.message.CastleKnightsMessage;
import net.syretra.game.serflings.message.ItemListMessage;
import net.syretra.game.serflings.message.KnightOccupationMessage;
import net.syretra.game.serflings.message.StartAttackMessage;
import net.syretra.network.packet.CommandPacket;

/**
 * A computer player (PlayerKind.COMPUTER, CityState flags bit 7). Once per statistics cycle it takes the next building
 * its economy lacks, scores every free spot of its land for that type with {@link Desirability},
 * and gives the commands a human gives for the best one: the building, and a road from its flag
 * to the nearest own flag. Its spare knights attack the enemy as the attack box sends them, and a
 * building they take is joined by road. It runs inside the game step, so it decides alike on every
 * side, and its commands go through the game's command handler under its own player number.
 */
public final class ComputerPlayer {

	/** The buildings to have, in order: type value and count. */
	private static final int[] WANTED = {
			2, 1, 4, 1, 9, 1, 17, 1, 11, 1, 2, 2, 1, 1, 12, 1, 11, 2, 15, 1, 16, 1, 14, 1, 13, 1, 11, 3,
			6, 1, 7, 1, 18, 1, 19, 1, 11, 4, 5, 1, 8, 1, 23, 1, 20, 1, 21, 1, 10, 1, 22, 1 };

	/** Spiral entries of the three ring groups (rings 0-3, 4-6, 7-9), as GameContext.probeOffsets. */
	private static final int[] GROUP_ENDS = { 37, 127, 271 };

	/** The longest road it lays. */
	private static final int MAX_ROAD = 12;

	/** Sites it lets wait for their builders before it places another. */
	private static final int OPEN_SITES = 3;

	private ComputerPlayer() {
	}

	/** One decision: places the next wanted building at its best spot and connects it. */
	public static void update(final GameContext ctx, final CityState city) {
		final GameState state = ctx.state;
		// its knights go out to its military buildings: one stays in the castle, one a building,
		// more once every building has its knight; the spare ones attack
		if (city.castleKnights > 1) {
			send(city, new CastleKnightsMessage((byte) -1));
		}
		final boolean manned = manned(state, city);
		for (int group = 0; group < city.militarySettings.length; group++) {
			final int high = (city.militarySettings[group] & 0xf0) >>> 4;
			if (manned ? high < 4 : high > 0) {
				send(city, new KnightOccupationMessage(group, 1, manned ? 1 : -4));
			}
		}
		attack(state, city);
		join(state, city);
		if (countOwn(state, city, null) >= OPEN_SITES) {
			return;
		}
		for (int entry = 0; entry < WANTED.length; entry += 2) {
			final BuildingType type = BuildingType.fromValue(WANTED[entry]);
			if (countOwn(state, city, type) >= WANTED[entry + 1]) {
				continue;
			}
			if (build(ctx, city, type)) {
				return;
			}
		}
	}

	/** Sends the building and its road for the best-scoring spot; false when there is none. */
	static boolean build(final GameContext ctx, final CityState city, final BuildingType type) {
		final GameState state = ctx.state;
		final TileGrid map = state.map;
		int best = -1;
		int bestScore = 0;
		Direction[] bestRoad = null;
		for (int y = 0; y < map.getHeightRows(); y++) {
			for (int x = 0; x < map.getWidth(); x++) {
				final int pos = map.indexFromCoords(x, y);
				if (RoadBuilder.ownerOf(map.getTileAt(pos)) != city.getIndex() || !fits(ctx, city, x, y, type)) {
					continue;
				}
				final int score = score(state, city, pos, type);
				if (score <= bestScore) {
					continue;
				}
				final int flag = BitMask.neighbor(pos, Direction.DOWN_RIGHT.getIndex());
				final Direction[] road = (map.getTileAt(flag).getFlags() & 0x3f) != 0 ? new Direction[0]
						: findRoad(state, city.getIndex(), flag, pos);
				if (road != null) {
					best = pos;
					bestScore = score;
					bestRoad = road;
				}
			}
		}
		if (best < 0) {
			return false;
		}
		// the chosen spot's scores are filed as the player's factor scores
		countAround(state, city, best);
		Desirability.applyFactors(state, city, 1 << type.getValue());
		send(city, new BuildBuildingMessage(best, type.getValue()));
		if (bestRoad.length > 0) {
			final int flag = BitMask.neighbor(best, Direction.DOWN_RIGHT.getIndex());
			send(city, new ItemListMessage(flag, bestRoad.length, 0, bestRoad, bestRoad.length, false));
		}
		return true;
	}

	/**
	 * Sends its spare knights, as the attack box does, against the enemy military building the
	 * most of them can reach (GameContext.prepareAttack counts them).
	 */
	static void attack(final GameState state, final CityState city) {
		int target = -1;
		int most = 0;
		for (int index = 1; index < state.cityCount; index++) {
			final Building building = state.roads[index];
			if ((state.roadData[index >>> 3] & (0x80 >>> (index & 7))) == 0 || (building.flags & 3) == city.getIndex()
					|| !building.getType().isMilitary() || building.isBroken()) {
				continue;
			}
			GameContext.prepareAttack(state, city, building.owner);
			if (city.availableAttackers > most) {
				most = city.availableAttackers;
				target = building.owner;
			}
		}
		if (target >= 0) {
			send(city, new AttackTargetMessage(target));
			send(city, new StartAttackMessage());
		}
	}

	/**
	 * Joins each building its knights took by a road from its flag (the position KnightStates
	 * records in positionSlots) to the nearest own flag; a slot is freed once the road is sent or
	 * the flag is no longer its own.
	 */
	static void join(final GameState state, final CityState city) {
		final TileGrid map = state.map;
		for (int slot = 0; slot < city.positionSlots.length; slot++) {
			if (city.positionSlots[slot] < 0) {
				continue;
			}
			final int flag = map.indexFromCoords(city.positionSlots[slot] & 0xffff, city.positionSlots[slot] >>> 16);
			final Tile2 tile = map.getTileAt(flag);
			final int building = BitMask.neighbor(flag, Direction.UP_LEFT.getIndex());
			if (RoadBuilder.ownerOf(tile) != city.getIndex() || tile.getObjectType() != net.syretra.game.serflings.map.MapObjectType.FLAG
					|| (tile.getFlags() & 0x3f & ~(1 << Direction.UP_LEFT.getIndex())) != 0) {
				city.positionSlots[slot] = -1;
				continue;
			}
			final Direction[] road = findRoad(state, city.getIndex(), flag, building);
			if (road != null) {
				send(city, new ItemListMessage(flag, road.length, 0, road, road.length, false));
				city.positionSlots[slot] = -1;
			}
		}
	}

	/** Whether each finished military building of the player (not its castle) has a knight inside or on the way. */
	static boolean manned(final GameState state, final CityState city) {
		for (int index = 1; index < state.cityCount; index++) {
			final Building building = state.roads[index];
			if ((state.roadData[index >>> 3] & (0x80 >>> (index & 7))) != 0 && (building.flags & 3) == city.getIndex()
					&& building.getType().isMilitary() && building.getType() != BuildingType.CASTLE && !building.isBroken()
					&& (building.slots[0] & 0xff) == 0) {
				return false;
			}
		}
		return true;
	}

	/** Hands a command to the game's command handler as this player's. */
	private static void send(final CityState city, final CommandPacket command) {
		SerflingsGame.getInstance().onMessage(city.getIndex(), command);
	}

	/** Whether the type may be built at x, y: what the player's cursor there allows. */
	private static boolean fits(final GameContext ctx, final CityState city, final int x, final int y, final BuildingType type) {
		city.setX(x);
		city.setY(y);
		RoadBuilder.apply(ctx, city);
		switch (BitMask.SIZE_CLASS[type.getValue()]) {
			case 0:
				return city.getBuildType() == net.syretra.game.serflings.BuildType.MINE;
			case 1:
				return city.getBuildType() == net.syretra.game.serflings.BuildType.SMALL
						|| city.getBuildType() == net.syretra.game.serflings.BuildType.LARGE;
			case 2:
				return city.getBuildType() == net.syretra.game.serflings.BuildType.LARGE;
			default:
				return false;
		}
	}

	/**
	 * The type's desirability at the map position (0..65535), from the counts around it; for a
	 * military building the free land it claims: the unowned tiles of rings 0-6 (a guard room's reach).
	 */
	public static int score(final GameState state, final CityState city, final int pos, final BuildingType type) {
		countAround(state, city, pos);
		final int free = MapObjectType.NO_OWNER.getCode();
		if (type.isMilitary()) {
			return city.overlayCounts[free] + city.mapCounts[free];
		}
		return Desirability.scoreFactor(state, city, 0, new net.syretra.game.serflings.view.IntCursor(city.landCounts(), 2, 0),
				new net.syretra.game.serflings.view.IntCursor(city.objectCounts, 2, 0),
				new net.syretra.game.serflings.view.IntCursor(city.mapCounts, 2, 0),
				new net.syretra.game.serflings.view.IntCursor(city.overlayCounts, 2, 0), type.getValue()) & 0xffff;
	}

	/**
	 * Fills the player's count tables by appeal code around the map position: overlayCounts over
	 * rings 0-3, mapCounts over rings 4-6, objectCounts over rings 7-9 and landCounts over all.
	 */
	static void countAround(final GameState state, final CityState city, final int pos) {
		final int[][] tables = { city.overlayCounts, city.mapCounts, city.objectCounts };
		for (final int[] table : tables) {
			java.util.Arrays.fill(table, 0);
		}
		java.util.Arrays.fill(city.landCounts(), 0);
		final TileGrid map = state.map;
		int group = 0;
		for (int entry = 0; entry < GROUP_ENDS[2]; entry++) {
			if (entry == GROUP_ENDS[group]) {
				group++;
			}
			final Tile2 tile = map.getTileAt((pos + map.getHeightMap()[entry]) & map.getCounterA());
			count(state, city.getIndex(), tile, tables[group]);
			count(state, city.getIndex(), tile, city.landCounts());
		}
	}

	/** Adds one tile: its owner, its terrain, what stands on it, its road and its deposit. */
	private static void count(final GameState state, final int player, final Tile2 tile, final int[] table) {
		final int owner = RoadBuilder.ownerOf(tile);
		table[(owner == player ? MapObjectType.OWN_OWNER : owner < 0 ? MapObjectType.NO_OWNER : MapObjectType.FOREIGN_OWNER)
				.getCode()]++;
		final int terrain = tile.getBaseTerrain() == null ? 4 : tile.getBaseTerrain().getCode();
		final boolean mountain = terrain >= 11 && terrain <= 13;
		if (terrain < 4) {
			table[MapObjectType.MAP_TYPE_WATER.getCode()]++;
		} else if (terrain < 8) {
			table[MapObjectType.MAP_TYPE_GRASS.getCode()]++;
		} else if (mountain) {
			table[MapObjectType.MAP_TYPE_MOUNTAIN.getCode()]++;
		}
		final net.syretra.game.serflings.map.MapObjectType object = tile.getObjectType();
		final ObjectCategory category = object == null ? ObjectCategory.UNKNOWN : object.getCategory();
		MapObjectType kind = null;
		if (category == ObjectCategory.BUILDING) {
			final Building building = state.roads[tile.getAmount()];
			kind = building == null ? null : MapObjectType.fromBuildingType(building.getType());
		} else if (category == ObjectCategory.TREE) {
			kind = MapObjectType.TREE;
		} else if (category == ObjectCategory.STONES) {
			kind = MapObjectType.STONES_TO_CUT;
		} else if (category == ObjectCategory.OBSTACLE) {
			kind = MapObjectType.OBSTACLE;
		} else if (category == ObjectCategory.SIGN) {
			// the signs come in pairs (big, small) from gold to stone, then the empty sign
			final int sign = (object.getCode() - 112) / 2;
			kind = sign >= 4 ? MapObjectType.RESOURCE_SIGN_NONE : MapObjectType.values()[MapObjectType.RESOURCE_SIGN_GOLD.getCode() + sign];
		} else if (category == ObjectCategory.NONE && terrain >= 4 && terrain < 8) {
			kind = MapObjectType.EMPTY_SPACE_WITH_GRASS;
		}
		if (kind != null) {
			table[kind.getCode()]++;
		}
		if ((tile.getFlags() & 0x3f) != 0) {
			table[MapObjectType.PATH.getCode()]++;
		}
		// a deposit: kind 1 gold, 2 iron, 3 coal, 4 stone in bits 5..7 of the low byte
		final int deposit = tile.getLowByte() >>> 5 & 7;
		if (mountain && deposit >= 1 && deposit <= 4) {
			table[MapObjectType.MINE_RESOURCE_GOLD.getCode() + deposit - 1]++;
		}
	}

	/** The player's buildings and sites of the type; with type null its unfinished sites. */
	static int countOwn(final GameState state, final CityState city, final BuildingType type) {
		int count = 0;
		for (int index = 1; index < state.cityCount; index++) {
			if ((state.roadData[index >>> 3] & (0x80 >>> (index & 7))) != 0 && (state.roads[index].flags & 3) == city.getIndex()
					&& (type == null ? state.roads[index].isBroken() : state.roads[index].getType() == type)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The shortest road from the flag spot to another own flag, over own free land tiles without
	 * road (a road from land over water to land is refused), not through the building spot: its
	 * directions, or null when none is within reach.
	 */
	static Direction[] findRoad(final GameState state, final int player, final int start, final int building) {
		final TileGrid map = state.map;
		final java.util.HashMap<Integer, Integer> from = new java.util.HashMap<>();
		final ArrayDeque<int[]> queue = new ArrayDeque<>();
		from.put(start, -1);
		queue.add(new int[] { start, 0 });
		while (!queue.isEmpty()) {
			final int[] node = queue.poll();
			if (node[1] == MAX_ROAD) {
				continue;
			}
			final Tile2 here = map.getTileAt(node[0]);
			for (final Direction direction : Direction.DIRECTIONS_SUBSET) {
				final int next = (node[0] + map.counterFor(direction)) & map.getCounterA();
				final Tile2 there = map.getTileAt(next);
				if (from.containsKey(next) || next == building || RoadBuilder.ownerOf(there) != player || BitMask.getZoneId(next) != 0
						|| (here.getFlags() & 1 << direction.getIndex()) != 0 || (there.getFlags() & 0x40) != 0
						|| (there.getFlags() & 1 << direction.opposite().getIndex()) != 0) {
					continue;
				}
				from.put(next, direction.getIndex());
				if (there.getObjectType() == net.syretra.game.serflings.map.MapObjectType.FLAG) {
					return trace(map, from, next, node[1] + 1);
				}
				final ObjectCategory category = there.getObjectType() == null ? ObjectCategory.UNKNOWN
						: there.getObjectType().getCategory();
				if ((there.getFlags() & 0x3f) == 0 && (category == ObjectCategory.NONE
						|| category == ObjectCategory.REMOVABLE_OBJECT || category == ObjectCategory.SIGN)) {
					queue.add(new int[] { next, node[1] + 1 });
				}
			}
		}
		return null;
	}

	private static Direction[] trace(final TileGrid map, final java.util.HashMap<Integer, Integer> from, final int end,
			final int length) {
		final Direction[] road = new Direction[length];
		int pos = end;
		for (int step = length - 1; step >= 0; step--) {
			final Direction direction = Direction.fromIndex(from.get(pos));
			road[step] = direction;
			pos = (pos + map.counterFor(direction.opposite())) & map.getCounterA();
		}
		return road;
	}
}
