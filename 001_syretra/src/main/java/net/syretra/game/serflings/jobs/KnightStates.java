/*
 * Runs the combat states of knights, one public handler per task kind, plus the private
 * decideFight that picks a winner. Most handlers share one timer pattern: they take the elapsed
 * ticks since `level` as a 16-bit value, store the current tick in `level`, subtract the ticks
 * from the score, and act only when subtractScore returns true. A building attack goes from
 * engageBuilding, which pulls the last knight of the target's garrison list out as defender, to
 * preparingAttack, which fights once that defender is ready, then through attacking rounds to the
 * victory, defeat or conquerBuilding handlers. An open-field fight starts in engageOpenEnemy and
 * continues through walkingAttackOpen, prepareDefendOpen and prepareAttackOpen. The handlers share
 * serfling records in state.regions, buildings in state.roads, per-player city data in
 * state.units, and tile stone counts, which hold the id of the serfling on a tile and are compared
 * with a serfling's `size`.
 */
package net.syretra.game.serflings.jobs;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.Mixer2;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.building.WorldUpdater;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.PathTools;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;
import net.syretra.util.IntOps;

public final class KnightStates {

	/**
	 * Read by attacking at the attacker's tagA, which decideFight seeds with a multiple of 16 from
	 * 0 to 112 and attacking advances by one per round until it reads an entry that counts as a
	 * negative byte.
	 */
	private static int[] transitions = {1, 2, 4, 2, 0, 2, 4, 2, 1, 0, 2, 2, 3, 0, 0,
			255, 3, 2, 2, 3, 0, 4, 1, 3, 2, 4, 2, 2, 3, 0, 0, 255,
			2, 1, 4, 3, 2, 2, 2, 3, 0, 3, 1, 2, 0, 2, 0, 255,
			2, 1, 3, 2, 4, 2, 3, 0, 0, 4, 2, 0, 2, 1, 0, 255,
			3, 1, 0, 2, 2, 1, 0, 2, 4, 2, 2, 3, 0, 0, 255,
			0, 3, 1, 2, 3, 4, 2, 1, 2, 0, 2, 4, 0, 2, 0, 255,
			0, 2, 1, 2, 4, 2, 3, 0, 2, 4, 3, 2, 0, 0, 255,
			0, 0, 1, 4, 3, 2, 2, 1, 2, 0, 0, 4, 3, 0, 255, 0, 0, 0};
	/**
	 * Base factor for the random draw in attacking, indexed by the word-masked step value read
	 * from transitions.
	 */
	private static int[] stepCosts = {10, 11, 14, 11, 10};
	/**
	 * Rows of 16 entries; attacking picks a row with the step value shifted left by four and adds
	 * the low byte of a scaled random number, then splits the entry into a high nibble for the
	 * knight's tag and a low nibble for the defender's tag.
	 */
	private static int[] sampleTable = {24, 35, 41, 56, 67, 72, 83, 89, 100, 121, 0, 0, 0, 0, 0, 0,
			26, 40, 42, 57, 73, 74, 88, 104, 106, 120, 122, 0, 0, 0, 0, 0,
			17, 18, 23, 33, 34, 38, 39, 98, 102, 103, 113, 114, 118, 119, 0, 0,
			130, 133, 134, 135, 147, 148, 161, 162, 164, 166, 167, 0, 0, 0, 0, 0,
			50, 52, 53, 70, 129, 131, 132, 146, 149, 151, 0, 0, 0, 0, 0, 0};

	/**
	 * Handles a knight that stands on the tile below a building, found at the direction-4 offset
	 * from the knight's tile; once the timer runs out it either turns to conquering or calls out a
	 * defender.
	 */
	public static void engageBuilding(GameState state, TileData tile) {
		int currentTime = state.tick;
		// Masking to 16 bits keeps the delta right across a wrap of the tick counter: a tick of 3
		// after a level of 65534 gives (3 - 65534) & 0xFFFF = 5.
		int timeDelta = IntOps.maskWord(currentTime - tile.level);
		tile.level = currentTime;

		// The knight stays in this state until subtractScore returns true.
		if (!tile.subtractScore(timeDelta)) return;

		TileGrid map = state.map;
		boolean targetIsSuitable = false;
		int tileIndex = tile.getTimer();
		int targetIndex = tileIndex + map.getDirection4Offset();
		Tile2 targetTile = map.getTileAt(targetIndex & map.getIndexMask());
		int objectType = targetTile.getObjectType().getCode();
		// Object codes from BUILDING_SMALL to BUILDING_CASTLE mark a building tile, and the tile's
		// amount is then the building's index into state.roads.
		if (objectType >= MapObjectType.BUILDING_SMALL.getCode()
				&& objectType <= MapObjectType.BUILDING_CASTLE.getCode()) {
			int buildingId = targetTile.getAmount();
			Building building = state.roads[buildingId];
			BuildingType type = building.getType();
			if (!building.isBroken()
					&& (type == BuildingType.GUARD_ROOM || type == BuildingType.WATCH_TOWER
							|| type == BuildingType.GARRISON || type == BuildingType.CASTLE)) {
				// Buildings and serflings keep their player number in the low two bits of flags.
				int buildingPlayer = building.flags & 3;
				int knightPlayer = tile.flags & 3;
				if (knightPlayer != buildingPlayer) {
					// counter holds the id of the first knight in the garrison list, and zero
					// means no knight is inside, so only an occupied enemy military building
					// counts as a target.
					int garrisonedSerfCount = building.counter;
					if (garrisonedSerfCount != 0) {
						targetIsSuitable = true;
					}
				}
			}
		}

		// With no one to fight, the knight switches to conquering with a score of 127, and
		// conquerBuilding checks the building again once that runs out.
		if (!targetIsSuitable) {
			tile.setKind(SerflingTask.KNIGHT_CONQUERING_BUILDING);
			tile.tag = 179;
			tile.setScore(127);
			tile.level = state.tick;
			return;
		}
		Building building = state.roads[targetTile.getAmount()];
		// Clearing bit 0 means the message to the building's owner is posted once until the bit is
		// set again.
		if (BitOps.getBit(building.capacity, 0) != 0) {
			building.capacity = BitOps.clearBit(building.capacity, 0);
			// The message index is player * 32 + 1, so an attacker of player 2 posts index 65.
			int counterIndex = (tile.flags & 3) * 32 + 1;
			int buildingOwner = building.owner;
			GameContext.postMessage(state.players[building.flags & 3], counterIndex, buildingOwner);
		}
		tile.setScore(0);
		tile.setKind(SerflingTask.KNIGHT_PREPARING_ATTACK);
		tile.tag = 168;
		// Subtracting 15 moves one knight from the high nibble to the low nibble, e.g. 0x21
		// becomes 0x12, so the nibble sum that conquerBuilding and leaveForAttack read as garrison
		// size stays the same.
		if (building.floors[0] != 255) {
			building.floors[0] -= 15;
		} else {
			state.units[building.flags & 3].knightCount--;
		}

		// The last knight in the building's list comes out as defender
		TileData predecessor = null;
		// Garrisoned knights form a chain through getHighWord that ends in 0; the walk leaves
		// knightSer on the last knight and predecessor on the one before it.
		int knightId = building.counter;
		int defenderId;
		TileData knightSer;
		while (true) {
			defenderId = knightId;
			knightSer = state.regions[defenderId];
			knightId = knightSer.getHighWord();
			if (knightId == 0) {
				break;
			}
			predecessor = knightSer;
		}
		// Unlinking the last knight: with no predecessor it was the list head, so the building's
		// list becomes empty.
		if (predecessor == null) {
			building.counter = 0; // Es war nur einer drin
		} else {
			predecessor.setHighWord(0);
		}
		// The attacker keeps the defender's id in its high word, where preparingAttack, attacking
		// and attackVictory look it up.
		tile.setHighWord(defenderId);
		// highB carries the KNIGHT_PREPARING_DEFEND code, the kind preparingAttack waits for
		// before the fight starts.
		knightSer.setKind(SerflingTask.KNIGHT_LEAVING_BUILDING_FOR_DEFEND);
		knightSer.setHighB(SerflingTask.KNIGHT_PREPARING_DEFEND.getCode());
	}

	/**
	 * Until the defender has reached KNIGHT_PREPARING_DEFEND, this runs the defender's own task
	 * each call, so the defender advances even though the attacker is the one being dispatched.
	 */
	public static void preparingAttack(GameContext game, TileData knight) {
		GameState state = game.state;
		int defenderTileId = knight.getHighWord();
		TileData defender = state.regions[defenderTileId];
		// Once both are ready, both scores are zeroed and decideFight fixes the outcome before any
		// round of attacking runs.
		if (defender.getKind() != SerflingTask.KNIGHT_PREPARING_DEFEND) {
			SerflingTasks.runTask(game, defender);
		} else {
			knight.setKind(SerflingTask.KNIGHT_ATTACKING);
			defender.setKind(SerflingTask.KNIGHT_DEFENDING);
			defender.setScore(0);
			knight.setScore(0);

			knight.level = state.tick;
			decideFight(state, knight, defender);
		}
	}

	/**
	 * Moves a called-out defender from the building tile to its direction-1 neighbour, but only
	 * when that building tile holds no other serfling.
	 */
	public static void leaveBuildingForDefend(GameState state, TileData knight) {
		TileGrid map = state.map;
		int oldTileIndex = knight.getTimer();
		Tile2 t = map.getTileAt(oldTileIndex);
		// The stone count is either this knight's own id or zero; any other occupant makes the
		// call do nothing, so the knight tries again on a later call.
		if (knight.size == t.getStoneCount() || t.getStoneCount() == 0) {
			int neighbourTileIndex = oldTileIndex + map.getDirection1Offset();
			int neighbourTileId = neighbourTileIndex & map.getIndexMask();
			Tile2 neighbourTile = map.getTileAt(neighbourTileId);

			t.setStoneCount(0);
			knight.setTimer(neighbourTileId);
			int oldDir = t.getPathData() & 0x1F;
			// The tag is the difference of the low five path bits of the two tiles plus 13; e.g.
			// neighbour 10 and old tile 12 give 11, which also indexes stepDurations.
			int newDir = ((neighbourTile.getPathData()) & 0x1F) - oldDir
					+ 13;
			knight.tag = newDir;
			int moveCost = SerflingTasks.stepDurations[newDir];
			knight.level = state.tick;

			int buildingId = t.getAmount();
			Building building = state.roads[buildingId];
			// The building's type selects a weight from one of two tables, depending on whether
			// the building is broken.
			int traversalCost = (building.isBroken())
					? WorldUpdater.defaultWeights[building.getType().getValue()]
					: WorldUpdater.directionCodes[building.getType().getValue()];

			// The step time is scaled by the weight XOR 31 and divided by 32: a move cost of 64
			// with a weight of 8 gives 64 * 23 >>> 5 = 46.
			knight.setScore((moveCost * (traversalCost ^ 31)) >>> 5);
			knight.level = state.tick;
			knight.setKind(SerflingTask.WALKING_AWAY_FROM_BUILDING);
		}
	}

	/**
	 * Puts a defender into its ready pose with tag 84 and a zero score.
	 */
	public static void prepareDefend(TileData knight) {
		knight.setScore(0);
		knight.tag = 84;
	}

	/**
	 * Plays the rounds of a fight already decided by decideFight; each round sets both knights'
	 * tags and a new score, and the defender's score mirrors the knight's, so both run out
	 * together.
	 */
	public static void attacking(GameState state, TileData knight) {
		int defenderTileId = knight.getHighWord();
		TileData defender = state.regions[defenderTileId];

		int currentTime = state.tick;
		int timeDelta = IntOps.maskWord(currentTime - knight.level);
		knight.level = currentTime;

		// While the round is still running, the defender gets the knight's remaining score so both
		// stay in step.
		if (!knight.subtractScore(timeDelta)) {
			defender.setScore(knight.getScore());
			return;
		}

		TileGrid map = state.map;

		boolean addingKnightOk;

		// Draws rounds until addScore returns true; a round whose score addition returns false is
		// followed at once by the next one.
		do {
			int stone = transitions[knight.getTagA()];
			// A negative entry ends the fight
			if (IntOps.isByteNegative(stone)) {
				// lowA is the outcome stored by decideFight: 1 when the attacker won, 0 when it
				// lost.
				if (knight.getLowA() != 0) {
					// In a building fight, the defender is marked dead with a score of 255, the
					// attacker switches to victory, and the building's low-nibble garrison count
					// drops by one unless floors[0] holds 255.
					if (knight.getKind() != SerflingTask.KNIGHT_ATTACKING_OPEN) {
						SerflingProfession serfType = defender.getElementKind();
						defender.tag = serfType.getTypeId() + 147;
						defender.setScore(255);
						defender.setElementKind(SerflingProfession.DEAD);
						defender.level = state.tick;
						knight.setKind(SerflingTask.KNIGHT_ATTACKING_VICTORY);
						knight.tag = 168;
						knight.setScore(0);

						int buildingTile = knight.getTimer() + map.getDirection4Offset();
						Tile2 buildingTe = map.getTileAt(buildingTile & map.getIndexMask());
						Building building = state.roads[buildingTe.getAmount()];
						if (building.floors[0] != 255) building.floors[0] -= 1;

						return;
					} else {
						// In an open fight, the winner takes over three of the defender's fields
						// into tagA, lowA and lowB, which attackOpenVictory later shifts and
						// clears.
						knight.setTagA(defender.getLowB());
						knight.setLowA(defender.getHighA());
						knight.setLowB(defender.getLowWord());

						SerflingProfession serfType = defender.getElementKind();
						defender.tag = serfType.getTypeId() + 147;
						defender.setScore(255);
						defender.setElementKind(SerflingProfession.DEAD);
						defender.level = state.tick;

						knight.setKind(SerflingTask.KNIGHT_ATTACKING_WAITING_ATTACK_OPEN_VICTORY);
						knight.tag = 168;
						knight.setScore(0);

						return;
					}
				} else {
					if (knight.getKind() != SerflingTask.KNIGHT_ATTACKING_OPEN) {
						// The defender walks back into the building
						int d = defender.getTimer();
						// The defender re-enters by the direction-4 offset, claims the building
						// tile with its own id and gets an entry time scaled by the building
						// weight in its low word.
						Tile2 t = map.getTileAt(d);
						int buildingTileId = (d + map.getDirection4Offset()) & map.getIndexMask();
						Tile2 buildingTe = map.getTileAt(buildingTileId);
						buildingTe.setStoneCount(defender.size);
						defender.setTimer(buildingTileId);
						int newDir = (buildingTe.getPathData() & 0x1F) - (t.getPathData() & 0x1F) + 40;
						defender.tag = newDir;
						int moveCost = SerflingTasks.stepDurations[newDir];
						defender.setScore(moveCost);
						Building building = state.roads[buildingTe.getAmount()];
						int weight = building.isBroken()
								? WorldUpdater.defaultWeights[building.getType().getValue()]
								: WorldUpdater.directionCodes[building.getType().getValue()];
						defender.setLowWord((moveCost * weight) >>> 5);
						defender.level = state.tick;
						defender.setKind(SerflingTask.ENTERING_BUILDING);
						defender.setTagA(255);

						// The losing attacker gets tag typeId + 152 and a score of 255, and
						// attackDefeat removes it once that score runs out.
						knight.tag = knight.getElementKind().getTypeId()
								+ 152;
						knight.setScore(255);
						knight.setKind(SerflingTask.KNIGHT_ATTACKING_DEFEAT);
						knight.setElementKind(SerflingProfession.DEAD);
						return;
					} else {
						// In an open fight the loser's tile is handed to the winner, whose id the
						// loser holds in its high word; attackDefeat then sees this occupant and
						// waits.
						Tile2 t = map.getTileAt(knight.getTimer());
						t.setStoneCount(knight.getHighWord());

						defender.tag = 180;
						defender.setScore(0);
						// The winner keeps the loser's id in its high word, which attackDefeat
						// compares with its own id to recognise this case.
						defender.setHighWord(knight.size);
						defender.setKind(SerflingTask.KNIGHT_ATTACKING_WALKING_OPEN_VICTORY);

						knight.tag = knight.getElementKind().getTypeId()
								+ 152;
						knight.setScore(255);
						knight.setKind(SerflingTask.KNIGHT_ATTACKING_DEFEAT);
						knight.setElementKind(SerflingProfession.DEAD);
						knight.level = state.tick;
						return;
					}
				}
			}
			// Each round moves one entry further in transitions.
			knight.setTagA(knight.getTagA() + 1);

			// When lowA is 0, the entry goes through negateLowWord plus 4 before it is stored and
			// used as an index.
			if (knight.getLowA() == 0) {
				stone = IntOps.negateLowWord(stone) + 4;
			}
			knight.setLowB(IntOps.maskByte(stone));

			// Example of the draw: base 10 and a mix of 0x8000 give 0x50000; rotating the 32-bit
			// product right by 16 brings its upper half down, so the low byte is 5 and index is
			// row * 16 + 5.
			int base = stepCosts[IntOps.maskWord(stone)];
			int mixed = BitOps.rotateRight(base * Mixer2.mix(state.rngState), 16, BitWidth.DWORD.getBits());
			int index = (IntOps.maskByte(stone << 4)) + (IntOps.maskByte(mixed));
			int table = sampleTable[index];
			// The high nibble of the table entry plus 146 becomes the knight's tag, and the low
			// nibble plus 156 becomes the defender's.
			knight.tag = (table >>> 4) + 146;
			defender.tag = (table & 15) + 156;

			// mix & 24 is 0, 8, 16 or 24, so each round adds 72, 80, 88 or 96 to the score.
			int floor = 72 + (Mixer2.mix(state.rngState) & 24);
			addingKnightOk = knight.addScore(floor);
		} while (!addingKnightOk);
		// The defender ends each call with the same score as the knight.
		defender.setScore(knight.getScore());
	}

	/**
	 * Runs after a won building fight: it waits on the dead defender's score (255 from attacking),
	 * then removes the defender and sends the knight back to attacking the building at once.
	 */
	public static void attackVictory(GameState state, TileData knight) {
		int defenderTileId = knight.getHighWord();
		TileData defender = state.regions[defenderTileId];

		int currentTime = state.tick;
		int timeDelta = IntOps.maskWord(currentTime - defender.level);
		defender.level = currentTime;

		// The dead defender's record carries the timer here, so its own level is the one that is
		// updated.
		if (!defender.subtractScore(timeDelta)) {
			return;
		}

		// Clearing the high word afterwards drops the link to the removed defender.
		SerflingTasks.removeSerfling(state, defender);

		knight.setHighWord(0);
		knight.setKind(SerflingTask.KNIGHT_ATTACKING_BUILDING);
		knight.level = state.tick;
		knight.setScore(0);
	}

	/**
	 * Runs on a dead loser: it waits on its score, then clears its tile and removes it.
	 */
	public static void attackDefeat(GameState state, TileData serfling) {
		TileGrid map = state.map;
		Tile2 t = map.getTileAt(serfling.getTimer());

		// The tile may already hold another serfling, and the loser waits only when that is the
		// open-field winner whose high word still names this loser.
		if (t.getStoneCount() != 0 && t.getStoneCount() != serfling.size) {
			int defenderTileId = t.getStoneCount();
			TileData defender = state.regions[defenderTileId];
			// The winner is already standing on this tile
			if (defender.getKind() == SerflingTask.KNIGHT_ATTACKING_WALKING_OPEN_VICTORY
					&& defender.getHighWord() == serfling.size) {
				return;
			}
		}

		// Only after the occupancy check does the timer advance, so the winner-on-tile case does
		// not use up the death timer.
		int currentTime = state.tick;
		int timeDelta = IntOps.maskWord(currentTime - serfling.level);
		serfling.level = currentTime;

		if (!serfling.subtractScore(timeDelta)) {
			return;
		}

		// At this point the tile should carry this serfling's id; if it does not, Assert.fail is
		// called and the tile is cleared anyway.
		serfling.setScore(0);
		t = map.getTileAt(serfling.getTimer());
		if (t.getStoneCount() != serfling.size) {
			Assert.fail("Illegal clear for index of serfling on map: "
					+ t.getStoneCount() + " (map) != " + serfling.size + " (serfling)", false);
		}
		t.setStoneCount(0);
		SerflingTasks.removeSerfling(state, serfling);
	}

	/**
	 * Decides what a knight at a building does once its timer runs out: give up, join its own
	 * garrison, keep attacking, or take the building over.
	 */
	public static void conquerBuilding(GameContext game, TileData knight) {
		GameState state = game.state;

		int currentTime = state.tick;
		int timeDelta = IntOps.maskWord(currentTime - knight.level);
		knight.level = currentTime;

		if (!knight.subtractScore(timeDelta)) return;

		TileGrid map = state.map;
		int tileIndex = knight.getTimer();

		int buildingTile = tileIndex + map.getDirection4Offset();
		int buildingTileId = buildingTile & map.getIndexMask();
		Tile2 building2Te = map.getTileAt(buildingTileId);

		int objectType = building2Te.getObjectType().getCode();
		if (objectType >= MapObjectType.BUILDING_SMALL.getCode()
				&& objectType <= MapObjectType.BUILDING_CASTLE.getCode()) {
			int buildingId = building2Te.getAmount();
			Building building = state.roads[buildingId];

			// Bit 5 of the building's settings makes the knight give up at once.
			if (BitOps.getBit(building.settings, 5) != 0) {
				knight.setKind(SerflingTask.BEEING_LOST);
				knight.setTagA(0);
				knight.setScore(0);
				return;
			}
			boolean broken = building.isBroken();
			BuildingType type = building.getType();
			if (!broken
					&& (type == BuildingType.GUARD_ROOM || type == BuildingType.WATCH_TOWER
							|| type == BuildingType.GARRISON || type == BuildingType.CASTLE)) {
				int buildingPlayer = building.flags & 3;
				int knightPlayer = knight.flags & 3;
				// For the knight's own building, only an unbroken guard room, watch tower or
				// garrison with free room takes it in; a castle or a full building sends it to
				// BEEING_LOST.
				if (knightPlayer == buildingPlayer) {
					if (type == BuildingType.CASTLE) {
						knight.setKind(SerflingTask.BEEING_LOST);
						knight.setTagA(0);
						knight.setScore(0);
						return;
					}
					int garrisonLevel;
					if (!broken && type == BuildingType.GUARD_ROOM) {
						garrisonLevel = 3;
					} else if (!broken && type == BuildingType.WATCH_TOWER) {
						garrisonLevel = 6;
					} else if (!broken && type == BuildingType.GARRISON) {
						garrisonLevel = 12;
					} else {
						knight.setKind(SerflingTask.BEEING_LOST);
						knight.setTagA(0);
						knight.setScore(0);
						return;
					}

					// The garrison size is the sum of both nibbles of floors[0]: 0x12 gives 2 + 1
					// = 3, so a guard room at that level is full.
					int curGarrison = ((building.floors[0] & 15)
							+ ((building.floors[0] & 240) >>> 4));
					if (curGarrison >= garrisonLevel) {
						knight.setKind(SerflingTask.BEEING_LOST);
						knight.setTagA(0);
						knight.setScore(0);
						return;
					}

					// Own building with free room: the knight joins its garrison
					int oldTile = knight.getTimer();
					// Joining moves the knight from its tile to the building tile at the
					// direction-4 offset and moves the occupancy id with it.
					Tile2 t = map.getTileAt(oldTile);
					t.setStoneCount(0);
					int newTile = (oldTile + map.getDirection4Offset()) & map.getIndexMask();
					Tile2 t2 = map.getTileAt(newTile);
					t2.setStoneCount(knight.size);
					knight.setTimer(newTile);

					int newDir = (t2.getPathData() & 0x1F) - (t.getPathData() & 0x1F) + 40;
					knight.tag = newDir;
					int moveCost = SerflingTasks.stepDurations[newDir];
					knight.setScore(moveCost);

					Building building2 = state.roads[t2.getAmount()];
					// The increment adds one knight to the low nibble of the garrison count.
					building2.floors[0]++;
					int weight = building2.isBroken()
							? WorldUpdater.defaultWeights[building2.getType().getValue()]
							: WorldUpdater.directionCodes[building2.getType().getValue()];
					int entryDuration = (moveCost * weight) >>> 5;

					knight.setKind(SerflingTask.ENTERING_BUILDING);
					knight.setTagA(255);
					knight.setLowWord(entryDuration);
					knight.level = state.tick;
					return;
				}
				// An enemy building that still has knights is not taken; the knight goes back to
				// attacking with tag 167 and a score of 191.
				int garrisonedSerfCount = building.counter;
				if (garrisonedSerfCount != 0) {
					knight.tag = 167;
					knight.setScore(191);
					knight.setKind(SerflingTask.KNIGHT_ATTACKING_BUILDING);
					knight.level = state.tick;
					return;
				}

				// Erobere Gebäude
				int counterIndex = (knight.flags & 3) * 32 + 2;
				int buildingOwner = building.owner;
				GameContext.postMessage(state.players[building.flags & 3], counterIndex, buildingOwner);

				int counterIndex3 = (knight.flags & 3) * 32 + 3;
				int knightIndex = knight.getTimer();
				GameContext.postMessage(state.players[knight.flags & 3], counterIndex3, knightIndex);

				// A castle is not entered: the winner's totalGoods rises by one and placeFlag runs
				// at the castle's coordinates.
				if (type == BuildingType.CASTLE) {
					knight.setScore(0);

					int buildingTile2 = building.owner;
					// Column bits shifted down by 2 give x, and row bits shifted down by rowShift
					// + 2 give y; the same conversion is used for every coordinate pair below.
					int x = (buildingTile2 & map.getColumnMask()) >>> 2;
					int y = (buildingTile2 & map.getRowMask()) >>> (map.getRowShift() + 2);

					state.units[knight.flags & 3].totalGoods++;
					WorldUpdater.placeFlag(game, x, y);
					return;
				}

				// The building's stock and counts move from the loser to the winner: materials by
				// the type's limit, labour by 7, and the type's production count by one.
				GameContext.detachSerf(state, building.encodePosition());

				state.units[building.flags & 3].materials -= type.getLimit();
				state.units[building.flags & 3].labour -= 7;
				state.units[building.flags & 3].productionCounts[type.getIndex()]--;
				state.units[knight.flags & 3].materials += type.getLimit();
				state.units[knight.flags & 3].labour += 7;
				state.units[knight.flags & 3].productionCounts[type.getIndex()]++;

				// Update the buildings around the conquered one
				{
					// Each building found among the neighbour tiles around the conquered one gets
					// placeFlag at its coordinates.
					int centerTile = (knight.getTimer() + map.getDirection4Offset()) & map.getIndexMask();
					// remaining 11 with --remaining >= 0 gives 12 passes. offsetIndex starts at 28
					// and steps by 4, so spiral entries 7 to 18 (getHeightMap) are read.
					int remaining = 11;
					int offsetIndex = 28;
					do {
						int neighbour = (centerTile + map.getHeightMap()[offsetIndex / 4]) & map.getCounterA();
						Tile2 t = map.getTileAt(neighbour);
						offsetIndex += 4;
						int neighbourType = t.getObjectType().getCode();
						if (neighbourType >= MapObjectType.BUILDING_SMALL.getCode()
								&& neighbourType <= MapObjectType.BUILDING_CASTLE.getCode()) {
							WorldUpdater.placeFlag(game, (neighbour & map.getColumnMask()) >>> 2,
									(neighbour & map.getRowMask()) >>> (map.getRowShift() + 2));
						}
					} while (--remaining >= 0);
				}

				// Take over the tiles around the flag
				{
					// Seven tiles are claimed for the winner: the flag tile and six more reached
					// by chaining the direction 3, direction 4, +4, +4, direction 4 and direction
					// 3 offsets; placeRoad runs on five of them, not on the flag tile or the first
					// +4 tile.
					int player = knight.flags & 3;
					int tileIndex2 = knight.getTimer();
					Tile2 t = map.getTileAt(tileIndex2);
					t.setPathQuality(player);
					t.setHighlighted(true);

					int tileIndex4 = (tileIndex2 + map.getDirection3Offset()) & map.getIndexMask();
					t = map.getTileAt(tileIndex4);
					t.setPathQuality(player);
					t.setHighlighted(true);
					RoadBuilder.placeRoad(game, tileIndex4);

					tileIndex4 = (tileIndex4 + map.getDirection4Offset()) & map.getIndexMask();
					t = map.getTileAt(tileIndex4);
					t.setPathQuality(player);
					t.setHighlighted(true);
					RoadBuilder.placeRoad(game, tileIndex4);

					tileIndex4 += 4;
					tileIndex4 = tileIndex4 & map.getIndexMask();
					t = map.getTileAt(tileIndex4);
					t.setPathQuality(player);
					t.setHighlighted(true);

					tileIndex4 += 4;
					tileIndex4 = tileIndex4 & map.getIndexMask();
					t = map.getTileAt(tileIndex4);
					t.setPathQuality(player);
					t.setHighlighted(true);
					RoadBuilder.placeRoad(game, tileIndex4);

					tileIndex4 = (tileIndex4 + map.getDirection4Offset()) & map.getIndexMask();
					t = map.getTileAt(tileIndex4);
					t.setPathQuality(player);
					t.setHighlighted(true);
					RoadBuilder.placeRoad(game, tileIndex4);

					tileIndex4 = (tileIndex4 + map.getDirection3Offset()) & map.getIndexMask();
					t = map.getTileAt(tileIndex4);
					t.setPathQuality(player);
					t.setHighlighted(true);
					RoadBuilder.placeRoad(game, tileIndex4);
				}

				// Take over the flag and release what lies on it
				Tile2 flagTile = map.getTileAt(knight.getTimer());
				// The flag record sits in state.cities at the flag tile's amount; its eight cargo
				// slots are checked from 7 down to 0, and each occupied one is emptied and
				// cancelled.
				SerfState flag = state.cities[flagTile.getAmount()];
				flag.setOwner(knight.flags & 3);
				int slot = 7;
				do {
					int slotType = flag.slotTypes[slot];
					if (slotType != 0) {
						int slotValue = flag.slotValues[slot];
						flag.slotValues[slot] = 0;
						GameContext.cancelCargo(state, slotType, slotValue);
					}
				} while (--slot >= 0);

				// Bits 5 to 0 of the flag's level select the directions of attached paths, and
				// advanceSerf runs at the neighbour tile in each selected direction.
				int direction = 5;
				do {
					if (BitOps.getBit(flag.level, direction) != 0) {
						int offset = direction * 4;
						int flagIndex = knight.getTimer();
						int pathTile;
						switch (offset) {
							case 0:
								pathTile = flagIndex + map.getDirection0Offset();
								break;
							case 4:
								pathTile = flagIndex + map.getDirection1Offset();
								break;
							case 8:
								pathTile = flagIndex + map.getDirection2Offset();
								break;
							case 12:
								pathTile = flagIndex + map.getDirection3Offset();
								break;
							case 16:
								pathTile = flagIndex + map.getDirection4Offset();
								break;
							case 20:
								pathTile = flagIndex + map.getDirection5Offset();
								break;
							// The direction only runs from 5 down to 0, so the offset is always
							// one of the six cases above.
							default:
								throw new IllegalStateException("Invalid direction offset" + flagIndex);
						}
						pathTile = pathTile & map.getIndexMask();
						PathTools.advanceSerf(game, (pathTile & map.getFlagsA()) >>> 2,
								(pathTile & map.getRowMask()) >>> (map.getRowShift() + 2));
					}
				} while (--direction >= 0);

				// The knight enters the conquered building
				int oldTile = knight.getTimer();
				// The knight then enters the conquered building as the first and only knight of
				// its new garrison, which is why floors[0] is set to 1.
				Tile2 t = map.getTileAt(oldTile);
				t.setStoneCount(0);
				int player = knight.flags & 3;
				int newTile = (oldTile + map.getDirection4Offset()) & map.getIndexMask();
				Tile2 t2 = map.getTileAt(newTile);
				t2.setStoneCount(knight.size);
				knight.setTimer(newTile);

				int newDir = (t2.getPathData() & 0x1F) - (t.getPathData() & 0x1F) + 40;
				knight.tag = newDir;
				int moveCost = SerflingTasks.stepDurations[newDir];
				knight.setScore(moveCost);

				Building conquered = state.roads[t2.getAmount()];
				conquered.setOwner(knight.flags & 3);
				conquered.floors[0] = 1;
				int weight = conquered.isBroken()
						? WorldUpdater.defaultWeights[conquered.getType().getValue()]
						: WorldUpdater.directionCodes[conquered.getType().getValue()];
				int entryDuration = (moveCost * weight) >>> 5;

				knight.setKind(SerflingTask.ENTERING_BUILDING);
				knight.setTagA(255);
				knight.setLowWord(entryDuration);
				knight.level = state.tick;

				// the building taken claims its land for the conqueror, whether a knight was in it or not
				conquered.settings = BitOps.setBit(conquered.settings, 4);
				// RoadBuilder.build runs at the building tile's coordinates after the claim bit is
				// set.
				RoadBuilder.build(game, (newTile & map.getFlagsA()) >>> 2,
						(newTile & map.getRowMask()) >>> (map.getRowShift() + 2));

				// Remember the old position in the first free slot
				CityState cs = state.units[player];
				// When bit 7 of the winner's city flags is set, the old flag position is stored in
				// the first of eight slots that holds a negative value; if none does, nothing is
				// stored.
				if (BitOps.getBit(cs.flags, 7) != 0) {
					int w = 0;
					int remaining = 7;
					do {
						if (cs.positionSlots[w] < 0) {
							int x = (oldTile & map.getColumnMask()) >>> 2;
							int y = oldTile & map.getRowMask();
							// The slot packs x in the low 16 bits and the row in the bits above: x
							// = 5 and row 3 give 0x30005.
							cs.positionSlots[w] = x
									| (y >>> (map.getRowShift() + 2)) << BitWidth.WORD.getBits();
							return;
						}
						w++;
					} while (--remaining >= 0);
				}
				return;
			}
			// A building that is not an unbroken military type, or a tile with no building, also
			// ends in BEEING_LOST.
			knight.setKind(SerflingTask.BEEING_LOST);
			knight.setTagA(0);
			knight.setScore(0);
			return;
		}
		knight.setKind(SerflingTask.BEEING_LOST);
		knight.setTagA(0);
		knight.setScore(0);
	}

	/**
	 * Looks for an enemy next to this knight; the knight that finds one becomes the defender of an
	 * open-field fight and the neighbour becomes the attacker.
	 */
	public static void engageOpenEnemy(GameState state, TileData knight) {
		int currentTime = state.tick;
		int timeDelta = IntOps.maskWord(currentTime - knight.level);
		knight.level = currentTime;

		if (!knight.subtractScore(timeDelta)) {
			return;
		}

		TileGrid map = state.map;
		int tileIndex = knight.getTimer();
		int player = knight.flags & 3;
		KnightWalkingMode mode = null;
		TileData knight2 = null;
		int neighbourDir = -1;
		// Each probe adds its offset to the previous probe, not to the knight's tile: +4, then the
		// direction 2, 3, 4 and 5 offsets, then +4 again, giving neighbourDir 0 to 5.
		int tileIndex2 = tileIndex + 4;
		tileIndex2 = tileIndex2 & map.getIndexMask();
		Tile2 t = map.getTileAt(tileIndex2);
		if (t.getStoneCount() != 0) {
			knight2 = state.regions[t.getStoneCount()];
			int player2 = knight2.flags & 3;
			// Only an enemy that is a KNIGHT_WALKING_OPEN knight, or a serfling with a grade on
			// WALKING_PATH, stops the scan; another enemy only leaves neighbourDir set while the
			// scan goes on.
			if (player != player2) {
				neighbourDir = 0;
				if (knight2.getKind() == SerflingTask.KNIGHT_WALKING_OPEN) {
					mode = KnightWalkingMode.KNIGHT_WALKING_OPEN;
				} else if (knight2.getElementKind().hasGrade()
						&& knight2.getKind() == SerflingTask.WALKING_PATH) {
					mode = KnightWalkingMode.KNIGHT_WALKING_PATH;
				}
			}
		}
		if (mode == null) {
			tileIndex2 += map.getDirection2Offset();
			tileIndex2 = tileIndex2 & map.getIndexMask();
			t = map.getTileAt(tileIndex2);
			if (t.getStoneCount() != 0) {
				knight2 = state.regions[t.getStoneCount()];
				int player2 = knight2.flags & 3;
				if (player != player2) {
					neighbourDir = 1;
					if (knight2.getKind() == SerflingTask.KNIGHT_WALKING_OPEN) {
						mode = KnightWalkingMode.KNIGHT_WALKING_OPEN;
					} else if (knight2.getElementKind().hasGrade()
							&& knight2.getKind() == SerflingTask.WALKING_PATH) {
						mode = KnightWalkingMode.KNIGHT_WALKING_PATH;
					}
				}
			}
			if (mode == null) {
				tileIndex2 += map.getDirection3Offset();
				tileIndex2 = tileIndex2 & map.getIndexMask();
				t = map.getTileAt(tileIndex2);
				if (t.getStoneCount() != 0) {
					knight2 = state.regions[t.getStoneCount()];
					int player2 = knight2.flags & 3;
					if (player != player2) {
						neighbourDir = 2;
						if (knight2.getKind() == SerflingTask.KNIGHT_WALKING_OPEN) {
							mode = KnightWalkingMode.KNIGHT_WALKING_OPEN;
						} else if (knight2.getElementKind().hasGrade()
								&& knight2.getKind() == SerflingTask.WALKING_PATH) {
							mode = KnightWalkingMode.KNIGHT_WALKING_PATH;
						}
					}
				}
				if (mode == null) {
					tileIndex2 += map.getDirection4Offset();
					tileIndex2 = tileIndex2 & map.getIndexMask();
					t = map.getTileAt(tileIndex2);
					if (t.getStoneCount() != 0) {
						knight2 = state.regions[t.getStoneCount()];
						int player2 = knight2.flags & 3;
						if (player != player2) {
							neighbourDir = 3;
							if (knight2.getKind() == SerflingTask.KNIGHT_WALKING_OPEN) {
								mode = KnightWalkingMode.KNIGHT_WALKING_OPEN;
							} else if (knight2.getElementKind().hasGrade()
									&& knight2.getKind() == SerflingTask.WALKING_PATH) {
								mode = KnightWalkingMode.KNIGHT_WALKING_PATH;
							}
						}
					}

					if (mode == null) {
						tileIndex2 += map.getDirection5Offset();
						tileIndex2 = tileIndex2 & map.getIndexMask();
						t = map.getTileAt(tileIndex2);
						if (t.getStoneCount() != 0) {
							knight2 = state.regions[t.getStoneCount()];
							int player2 = knight2.flags & 3;
							if (player != player2) {
								neighbourDir = 4;
								if (knight2.getKind() == SerflingTask.KNIGHT_WALKING_OPEN) {
									mode = KnightWalkingMode.KNIGHT_WALKING_OPEN;
								} else if (knight2.getElementKind().hasGrade()
										&& knight2.getKind() == SerflingTask.WALKING_PATH) {
									mode = KnightWalkingMode.KNIGHT_WALKING_PATH;
								}
							}
						}
						if (mode == null) {
							tileIndex2 += 4;
							tileIndex2 = tileIndex2 & map.getIndexMask();
							t = map.getTileAt(tileIndex2);
							if (t.getStoneCount() != 0) {
								knight2 = state.regions[t.getStoneCount()];
								int player2 = knight2.flags & 3;
								if (player != player2) {
									neighbourDir = 5;
									if (knight2.getKind() == SerflingTask.KNIGHT_WALKING_OPEN) {
										mode = KnightWalkingMode.KNIGHT_WALKING_OPEN;
									} else if (knight2.getElementKind().hasGrade()
											&& knight2.getKind() == SerflingTask.WALKING_PATH) {
										mode = KnightWalkingMode.KNIGHT_WALKING_PATH;
									}
								}
							}
						}
					}
				}
			}
		}
		// In both engage cases, the tile at the direction-3 offset from the found neighbour must
		// have flag bit 6 clear.
		if (mode == KnightWalkingMode.KNIGHT_WALKING_OPEN) {
			Tile2 t2 = map.getTileAt((tileIndex2 + map.getDirection3Offset()) & map.getIndexMask());
			if (BitOps.getBit(t2.getFlags(), 6) == 0) {
				// This knight keeps the open knight's tagA and lowA in highA and highB, and lowB
				// records 1 for an open knight and 0 for a path knight.
				knight.setHighA(knight2.getTagA());
				knight.setHighB(knight2.getLowA());
				knight.setLowB(1);
				knight.setKind(SerflingTask.KNIGHT_WALKING_DEFEND_OPEN);
				knight.tag = 99;
				knight.setScore(255);
				// The attacker keeps the direction in which it was found in lowB and this knight's
				// id in its high word; walkingAttackOpen uses both to move this knight next to it.
				knight2.setLowB(neighbourDir);
				knight2.setHighWord(knight.size);
				knight2.setKind(SerflingTask.KNIGHT_WALKING_ATTACK_OPEN);
				return;
			}
		} else if (mode == KnightWalkingMode.KNIGHT_WALKING_PATH) {
			Tile2 t2 = map.getTileAt((tileIndex2 + map.getDirection3Offset()) & map.getIndexMask());
			if (BitOps.getBit(t2.getFlags(), 6) == 0) {
				// A path knight that carries a flag id lowers the garrison count of the building
				// at that flag's UP_LEFT slot, unless its floors[0] holds 255.
				int flagId = knight2.getHighB();
				if (flagId != 0) {
					SerfState flag = state.cities[flagId];
					Building building = state.roads[flag.buildingIds[Direction.UP_LEFT.getIndex()]];
					if (building.floors[0] != 255) {
						building.floors[0] -= 1;
					}
				}
				knight.setLowB(0);
				knight.setKind(SerflingTask.KNIGHT_WALKING_DEFEND_OPEN);
				knight.tag = 99;
				knight.setScore(255);
				knight2.setLowB(neighbourDir);
				knight2.setHighWord(knight.size);
				knight2.setKind(SerflingTask.KNIGHT_WALKING_ATTACK_OPEN);

				return;
			}
		}

		// With no fight started, the knight goes on walking through the normal movement update.
		SerflingMovement.updateSerfling(state, knight);
	}

	/**
	 * Once the timer runs out, only the low byte of the score is kept.
	 */
	public static void waitAttackOpen(int time, TileData serfling) {
		int timeDelta = IntOps.maskWord(time - serfling.level);
		serfling.level = time;

		if (!serfling.subtractScore(timeDelta)) {
			return;
		}

		serfling.setScore(serfling.getScore() & 0xFF);
	}

	/**
	 * Once the timer runs out, the knight switches to joining the open attack and gets 0xBF added
	 * to its score; if addScore returns false the score is zeroed.
	 */
	public static void joinAttackOpen(int time, TileData serfling) {
		int currentTime = time;
		int deltaTime = IntOps.maskWord(currentTime - serfling.level);
		serfling.level = currentTime;

		if (!serfling.subtractScore(deltaTime)) {
			return;
		}

		serfling.setKind(SerflingTask.KNIGHT_JOINING_ATTACK_OPEN);
		serfling.tag = 167;

		if (!serfling.addScore(0xBF)) {
			serfling.setScore(0);
		}
	}

	/**
	 * Starts an open fight from the attacker's side: the attacker prepares, and the defender named
	 * in its high word takes one step towards it.
	 */
	public static void walkingAttackOpen(GameState state, TileData attacker) {
		TileGrid map = state.map;

		int time = state.tick;
		int timeDelta = IntOps.maskWord(time - attacker.level);
		attacker.level = time;

		if (!attacker.subtractScore(timeDelta)) {
			return;
		}

		attacker.setKind(SerflingTask.KNIGHT_PREPARING_ATTACK_OPEN);
		attacker.tag = 168;
		attacker.setScore(0);
		// The defender is marked as preparing to defend before it moves, and prepareDefendOpen
		// counts down its step time.
		int serflingId = attacker.getHighWord();

		TileData defender = state.regions[serflingId];
		defender.setKind(SerflingTask.KNIGHT_PREPARING_DEFEND_OPEN);
		int oldTileIndex = defender.getTimer();
		Tile2 oldTile = map.getTileAt(oldTileIndex);
		int newTileIndex = oldTileIndex;
		// The defender steps towards the attacker
		int direction = attacker.getLowB();
		// lowB holds the direction set in engageOpenEnemy; each case moves the defender by the
		// matching offset, adjusts tagA and lowA by one as that direction needs, and clears the
		// old tile's occupancy.
		switch (direction) {
			case 0: {
				newTileIndex += 4;
				newTileIndex &= map.getIndexMask();
				Tile2 newTile = map.getTileAt(newTileIndex);
				defender.setTagA(IntOps.maskByte(defender.getTagA() - 1));
				int oldDir = oldTile.getPathData() & 0x1F;
				oldTile.setStoneCount(0);
				direction = (newTile.getPathData() & 0x1F) - oldDir;
				// Tag bases go up by 9 per direction (4, 13, 22, 31, 40, 49); e.g. direction 3
				// with a path-bit difference of -2 gives 29.
				direction += 4;
				break;
			}
			case 1: {
				newTileIndex = (newTileIndex + map.getDirection1Offset()) & map.getIndexMask();
				Tile2 newTile = map.getTileAt(newTileIndex);
				defender.setTagA(IntOps.maskByte(defender.getTagA() - 1));
				defender.setLowA(IntOps.maskByte(defender.getLowA() - 1));
				int oldDir = oldTile.getPathData() & 0x1F;
				oldTile.setStoneCount(0);
				direction = (newTile.getPathData() & 0x1F) - oldDir;
				direction += 13;
				break;
			}
			case 2: {
				newTileIndex = (newTileIndex + map.getDirection2Offset()) & map.getIndexMask();
				Tile2 newTile = map.getTileAt(newTileIndex);
				defender.setLowA(IntOps.maskByte(defender.getLowA() - 1));
				int oldDir = oldTile.getPathData() & 0x1F;
				oldTile.setStoneCount(0);
				direction = (newTile.getPathData() & 0x1F) - oldDir;
				direction += 22;
				break;
			}
			case 3: {
				newTileIndex = (newTileIndex + map.getDirection3Offset()) & map.getIndexMask();
				Tile2 newTile = map.getTileAt(newTileIndex);
				defender.setTagA(IntOps.maskByte(defender.getTagA() + 1));
				int oldDir = oldTile.getPathData() & 0x1F;
				oldTile.setStoneCount(0);
				direction = (newTile.getPathData() & 0x1F) - oldDir;
				direction += 31;
				break;
			}
			case 4: {
				newTileIndex = (newTileIndex + map.getDirection4Offset()) & map.getIndexMask();
				Tile2 newTile = map.getTileAt(newTileIndex);
				defender.setTagA(IntOps.maskByte(defender.getTagA() + 1));
				defender.setLowA(IntOps.maskByte(defender.getLowA() + 1));
				int oldDir = oldTile.getPathData() & 0x1F;
				oldTile.setStoneCount(0);
				direction = (newTile.getPathData() & 0x1F) - oldDir;
				direction += 40;
				break;
			}
			case 5: {
				newTileIndex = (newTileIndex + map.getDirection5Offset()) & map.getIndexMask();
				Tile2 newTile = map.getTileAt(newTileIndex);
				defender.setLowA(IntOps.maskByte(defender.getLowA() + 1));
				int oldDir = oldTile.getPathData() & 0x1F;
				oldTile.setStoneCount(0);
				direction = (newTile.getPathData() & 0x1F) - oldDir;
				direction += 49;
				break;
			}
			// Any other lowB leaves the tile unchanged and uses lowB itself as the stepDurations
			// index.
			default:
				break;
		}
		defender.setTimer(newTileIndex);
		// The step time is one tick shorter than the table value.
		int moveCost = SerflingTasks.stepDurations[direction];
		moveCost--;
		defender.setScore(moveCost);
		defender.tag = direction;
		defender.level = state.tick;
	}

	/**
	 * Waits until the defender reaches KNIGHT_WAITING_PREPARE_DEFEND_OPEN, running the defender's
	 * task on each call until then, and then starts the open fight through decideFight.
	 */
	public static void prepareAttackOpen(GameContext game, TileData knight) {
		GameState state = game.state;
		int defenderTileId = knight.getHighWord();
		TileData defender = state.regions[defenderTileId];

		if (defender.getKind() != SerflingTask.KNIGHT_WAITING_PREPARE_DEFEND_OPEN) {
			SerflingTasks.runTask(game, defender);
			return;
		} else {
			knight.setKind(SerflingTask.KNIGHT_ATTACKING_OPEN);
			defender.setKind(SerflingTask.KNIGHT_DEFENDING_OPEN);
			defender.setScore(0);

			knight.setScore(0);
			knight.level = state.tick;
			decideFight(state, knight, defender);
		}
	}

	/**
	 * After the defender's step time runs out, it zeroes its score and signals readiness to
	 * prepareAttackOpen.
	 */
	public static void prepareDefendOpen(int time, TileData defender) {
		int passed = IntOps.maskWord(time - defender.level);
		defender.level = time;
		if (!defender.subtractScore(passed)) {
			return;
		}
		defender.setScore(0);
		defender.setKind(SerflingTask.KNIGHT_WAITING_PREPARE_DEFEND_OPEN);
	}

	/**
	 * The serfling is a winner whose high word names the dead loser; the loser's score, 255 from
	 * attacking, is the timer here.
	 */
	public static void attackOpenVictory(GameState state, TileData serfling) {
		int b = serfling.getHighWord();
		TileData knight = state.regions[b];
		int currentTime = state.tick;
		int timeDelta = IntOps.maskWord(currentTime - knight.level);
		knight.level = currentTime;
		if (!knight.subtractScore(timeDelta)) {
			return;
		}

		SerflingTasks.removeSerfling(state, knight);
		// If tagA is 0, only highB is cleared; otherwise lowA moves into tagA, lowB moves into
		// lowA, lowB and highA are cleared, and highB is set to 1.
		if (serfling.getTagA() == 0) {
			serfling.setHighB(0);
		} else {
			serfling.setTagA(serfling.getLowA());
			serfling.setLowA(serfling.getLowB());
			serfling.setLowB(0);
			serfling.setHighA(0);
			serfling.setHighB(1);
		}
		// The winner then waits with a score of 127 before its next step.
		serfling.setKind(SerflingTask.KNIGHT_WAITING_ATTACK_OPEN);
		serfling.tag = 179;
		serfling.setScore(127);
		serfling.level = state.tick;
	}

	/**
	 * Once the loser's timer runs out, it is removed and the winner goes back to walking in the
	 * open with zero score and cleared fields.
	 */
	public static void waitingAttackOpenVictory(GameState state, TileData serfling) {
		int b = serfling.getHighWord();
		TileData knight = state.regions[b];

		int currentTime = state.tick;
		int timeDelta = IntOps.maskWord(currentTime - knight.level);
		knight.level = currentTime;
		if (!knight.subtractScore(timeDelta)) {
			return;
		}

		knight.setScore(0);
		SerflingTasks.removeSerfling(state, knight);

		serfling.setKind(SerflingTask.KNIGHT_WALKING_OPEN);
		serfling.setLowB(0);
		serfling.setHighA(0);
		serfling.setHighB(0);
		serfling.tag = 179;
		serfling.setScore(0);
		serfling.level = state.tick;
	}

	/**
	 * Runs on the winner of an open fight it did not start; once its timer runs out, a zero low
	 * word sends it to BEEING_LOST and any other value makes it walk in the open again.
	 */
	public static void walkingOpenVictory(int time, TileData serfling) {
		int timeDelta = IntOps.maskWord(time - serfling.level);
		serfling.level = time;
		if (!serfling.subtractScore(timeDelta)) {
			return;
		}

		serfling.setScore(0);
		if (serfling.getLowWord() == 0) {
			serfling.setKind(SerflingTask.BEEING_LOST);
			return;
		}
		serfling.setHighB(0);
		serfling.setKind(SerflingTask.KNIGHT_WALKING_OPEN);
	}

	/**
	 * Moves a knight out of its building for an attack, or puts it back into the garrison when an
	 * enemy stands in the way.
	 */
	public static void leaveForAttack(GameState state, TileData serfling) {
		TileGrid map = state.map;
		int tileIndex = serfling.getTimer();
		Tile2 t = map.getTileAt(tileIndex);
		// Another serfling on the building tile blocks the door.
		if (serfling.size != t.getStoneCount()
				&& t.getStoneCount() != 0) {
			SerflingTasks.blockAtDoor(serfling);
			return;
		}
		// An empty direction-1 neighbour lets the knight step out; a knight of the same player
		// there makes it wait at the door.
		int nextIndex = (tileIndex + map.getDirection1Offset()) & map.getIndexMask();
		Tile2 next = map.getTileAt(nextIndex);
		int occupantId = next.getStoneCount();
		if (occupantId == 0) {
			SerflingTasks.stepOutOfBuilding(state, serfling, tileIndex, nextIndex);
			return;
		}
		TileData knight = state.regions[occupantId];
		int occupantPlayer = knight.flags & 3;
		if (occupantPlayer == (serfling.flags & 3)) {
			SerflingTasks.blockAtDoor(serfling);
			return;
		}

		// An enemy blocks the way: go back into the building
		int buildingId = t.getAmount();
		Building atTile = state.roads[buildingId];
		boolean broken = atTile.isBroken();
		BuildingType type = atTile.getType();
		final int capacity;
		final SerflingTask nextTask;
		// Only an unbroken guard room, watch tower or garrison can take the knight back, with room
		// for 3, 6 or 12; any other building calls Assert.fail and sets the kind to NONE.
		if (!broken && type == BuildingType.GUARD_ROOM) {
			capacity = 3;
			nextTask = SerflingTask.GUARDING_GUARD_ROOM;
		} else if (!broken && type == BuildingType.WATCH_TOWER) {
			capacity = 6;
			nextTask = SerflingTask.GUARDING_WATCH_TOWER;
		} else if (!broken && type == BuildingType.GARRISON) {
			capacity = 12;
			nextTask = SerflingTask.GUARDING_GARRISON;
		} else {
			Assert.fail(
					"Knight selected for attack from invalid building: " + type
							+ " (underConstruction: " + broken + ")", false);
			serfling.setKind(SerflingTask.NONE);
			return;
		}

		// The current size is the sum of both nibbles, and a full building keeps the knight
		// blocked at the door.
		int garrison = atTile.floors[0];
		int streik = (garrison & 240) >>> 4;
		garrison = (garrison & 15) + streik;

		if (capacity == garrison) {
			SerflingTasks.blockAtDoor(serfling);
			return;
		}
		// Adding 16 raises the high-nibble count by one knight.
		atTile.floors[0] += 16;
		int garrisonId = atTile.counter;
		// The knight is pushed onto the head of the garrison list: with counter 40 and knight 57,
		// knight 57 links to 40 and counter becomes 57, the order engageBuilding walks.
		serfling.setHighWord(garrisonId);
		atTile.counter = serfling.size;
		serfling.setKind(nextTask);
	}

	/**
	 * Decides a fight once, before the rounds are played: it picks the winner, charges the loser's
	 * city, and seeds the round index.
	 */
	private static void decideFight(GameState state, TileData attacker, TileData defender) {
		KnightPathState attackerStats = KnightPathState.create(state, attacker);
		KnightPathState defenderStats = KnightPathState.create(state, defender);
		// Each side's chance comes from its threshold.
		int attackerChance = attackerStats.threshold;
		int total = defenderStats.threshold + attackerChance;
		int random = Mixer2.mix(state.rngState);

		int lostSize;
		int lostShift;
		int loserPlayer;
		// The random number is scaled by the 16-bit total: attacker 30, defender 10 and a random
		// of 0x8000 give 40 * 32768 >>> 16 = 20, which is below 30, so the attacker wins.
		if (IntOps.maskWord((IntOps.maskWord(total) * random) >>> 16) < attackerChance) {
			lostSize = defenderStats.size;
			lostShift = defenderStats.shift;
			loserPlayer = defender.flags & 3;
			// lowA records the outcome for attacking to read.
			attacker.setLowA(1);
		} else {
			lostSize = attackerStats.size;
			lostShift = attackerStats.shift;
			loserPlayer = attacker.flags & 3;
			attacker.setLowA(0);
		}
		CityState loser = state.units[loserPlayer];
		loser.militaryStrength -= lostSize;
		// The loser's city loses the knight's size from military strength and one knight of its
		// grade (professionCounts[shift + 22], KNIGHT_GRADE_1 to 5).
		loser.professionCounts[IntOps.maskWord(lostShift) + 22]--;

		// mix & 112 is a multiple of 16 from 0 to 112, the first transitions entry read by
		// attacking.
		attacker.setTagA(Mixer2.mix(state.rngState) & 112);
	}
}
