/*
 * Runs one serfling's share of work on a building site. First the ticks since the last call are
 * charged against its score. It then alternates between two steps: taking one delivered material
 * unit from the building's slots, and adding construction progress to the building's capacity.
 * BuildingBuildingTask reads this state from the serfling's TileData: its signed counter selects
 * the step, its timer counts the progress steps left for the current unit, and its word indexes
 * state.roads. When capacity passes 65535 the building is marked done, the owning player's counts
 * change and control passes to SerflingTasks.finishBuilding.
 */
package net.syretra.game.serflings.jobs;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.Mixer2;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.building.WorldUpdater;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.logic.task.base.BuildingBuildingTask;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

public final class BuildingCompletion {
/**
 * State machine of a serfling working on a building site: takes the delivered
 * materials one by one and adds construction progress until the building is
 * finished.
 */
public static void runBuildingStep(GameState state, TileData data) {
	// Stores the current tick and charges the elapsed count, masked to 16 bits, against the
	// score. Example: stored 65530, now 4 gives 10.
	int lastUpdate = state.tick;
	int stepSize = data.level;
	data.level = lastUpdate;
	
	{
		boolean result;
		// On false the call ends here, but data.level already holds the current tick, so the next
		// call charges only the ticks after this one.
		if(!(result = data.subtractScore(IntOps.maskWord(lastUpdate - stepSize)))) {
			return;
		}
	}
	
	TileGrid map = state.map;
	BuildingBuildingTask task = data.cursor;
	int delay;

	for (;;) {
		boolean finishing = false;
		boolean demolishing = false;
		// A negative counter means a unit is in hand and progress is due. A positive counter means
		// an earlier call had to wait for material. Zero is a fresh start that still needs its tag
		// set.
		if (task.getCounter() < 0) {
			demolishing = true;
			
		} else if (task.getCounter() > 0) {
			finishing = true;
		}
		
		// The do-while normally runs once per pass. It repeats only when the timer reaches 0, and
		// then, with both flags cleared, it takes the next unit in the same pass.
		do {
			if (!demolishing) {
				if (!finishing) {
					task.setCounter(1);
					data.tag = 0x62;
					
					if (task.isFlagSet()) {
						data.tag = 0x64;
					}
				}
				
				int roadId = task.getWord();
				Building road = state.roads[roadId];
				int roadLevel = road.getType().getValue();
				
				// The bit mask decides from which slot the next material is taken
				if (BitOps.getBit(WorldUpdater.bitMasks[roadLevel], task.getLowNibble()) == 0) {
					// The upper nibble of each slot counts delivered units, and subtracting 16
					// removes one unit without touching the lower nibble. Example: 0x35 becomes
					// 0x25.
					if ((road.slots[0] & 240) != 0) {
						road.slots[0] = road.slots[0] - 16;
						road.layer--;
						// After a unit is taken, the nibble moves on to the next mask bit and 8
						// progress steps are armed. Counter -1 sends the next pass to the progress
						// branch, and break skips the timer test.
						task.incrementLowNibble();
						task.setTimer(8);
						task.setCounter(-1);
						break;
					}
						
				} else {
					if ((road.slots[1] & 240) != 0) {
						road.slots[1] = road.slots[1] - 16;
						road.variant--;
						task.incrementLowNibble();
						task.setTimer(8);
						task.setCounter(-1);
						break;
					}
				}
				
				// No material available yet, wait
				boolean result;
				if(!(result = data.addScore(0x100))) {
					data.setScore(0xff);
				}
				return;
			}
			
			int roadId = task.getWord();
			Building road = state.roads[roadId];
			int roadLevel = road.getType().getValue();
			// Each level has two table entries: 2*level while capacity is below 32768 as a 16-bit
			// word, and 2*level+1 after that. Example: level 3 at capacity 40000 reads entry 7.
			int speedBase = roadLevel << 1;
			
			if (IntOps.isWordNegative(road.capacity)) {
				speedBase++;
			}
			
			int progress = WorldUpdater.probabilityTable[speedBase];
			road.capacity = road.capacity + progress;
			if (road.capacity > 65535) {
				// Building finished
				road.capacity = 0;
				road.settings = BitOps.clearBit(road.settings, 6);
				road.counter = 0;
				road.flags = road.flags & 0x7f;
				road.decodePosition(road.damage);
				
				BuildingType roadType = road.getType();
				if(roadType == BuildingType.GUARD_ROOM
						|| roadType == BuildingType.WATCH_TOWER
						|| roadType == BuildingType.GARRISON) {
					int tool = road.owner;
					WorldUpdater.updateBuildingSlot(map, 
							(tool & map.getFlagsA()) >>> 2, 
							(tool & map.getCounterY()) >>> (map.getShift() + 2),
							road);
				}
				
				int playerNo = data.flags & 3;
				CityState player = state.units[playerNo];
				SerfState cityPopulation = state.cities[road.encodePosition()];
				
				cityPopulation.stockA = 0;
				cityPopulation.blocked = 0;
				
				int buildCapacityChange = WorldUpdater.searchOffsets[roadType.getValue()];
				
				player.weight += buildCapacityChange;
				player.unbuilt[roadType.getIndex()]--;
				player.built[roadType.getIndex()]++;
				
				// Switch to the BUILDING_FINISH state
				data.setKind(SerflingTask.BUILDING_FINISH);
				data.setLowWord(0);
				data.setTagA(0xfe);
				data.setHighA(0);
				data.setHighB(SerflingTask.WALKING_PATH.getCode());
				data.setScore(0);
				// From here on, task must not be read, because data's kind is now BUILDING_FINISH
				// and its accessors would fail their state check.
				SerflingTasks.finishBuilding(state, data);
				return;
			}
			
			demolishing = false;
			finishing = false;
			task.decrementTimer();
		} while (task.getTimer() == 0);
		
		// Two random bits pick one of four tags starting at 0x66, moved up by 4 when the task flag
		// is set. The tag then indexes stepDurations. Example: bits 2 with the flag give 0x6c.
		int nextStep1 = Mixer2.mix(state.rngState);
		nextStep1 &= 3;
		
		int newTag = 0x66 + nextStep1;
		
		if (task.isFlagSet()) {
			newTag += 4;
		}
		
		data.tag = newTag;
		delay = SerflingTasks.stepDurations[newTag];
		
		boolean result2;
		if(result2 = data.addScore(delay)) {
			return;
		}
	}
}
}
