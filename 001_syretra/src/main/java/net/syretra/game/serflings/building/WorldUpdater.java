/*
 * Keeps buildings in the slot pool state.roads, whose used slots are bits in state.roadData (bit 7
 * of byte 0 is slot 0) below state.cityCount; only allocateSettler and releaseSettler change those
 * bits. createStock and constructBuilding take a slot and write the building, its flag record in
 * state.cities and their map tiles, while placeFlag releases occupants and starts a removal
 * countdown in counter. updateBuildings, called per block index in state.happiness, ends finished
 * countdowns, runs each finished building's requests for workers, goods and knights, and sends
 * broken sites through updateWorkerAssignment and updateConstruction. updateMapObjects grows crops
 * and trees on one tile slice per tick.
 */
package net.syretra.game.serflings.building;

import net.syretra.game.serflings.BuildType;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameAccess;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.Mixer2;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.pathfinding.RoadPlanner;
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
import net.syretra.game.serflings.map.TileType;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.view.IntCursor;
import net.syretra.game.serflings.view.PayloadRecord;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;
import net.syretra.util.IntOps;

/** Building routines.
    Places and removes buildings and runs their periodic updates. */
public final class WorldUpdater {
    /** Pair of values per building type, copied into a new construction site. */
    public static final int[] flagOffsets = {
            0, 0, 2, 0, 2, 0, 3, 0, 2, 0, 4, 1, 5, 0, 5, 0,
            5, 0, 2, 0, 4, 3, 1, 1, 4, 1, 2, 1, 4, 1, 3, 1,
            2, 1, 3, 2, 3, 2, 3, 3, 2, 1, 2, 3, 5, 5, 4, 1,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /** Value per building type. */
    public static final int[] searchOffsets = {
             0,  2,  2,  2,  2,  5,  5,  5,  5,  2, 10,  3,  6,  4,  6,  5,
             4,  7,  7,  9,  4,  8, 15,  6, 20,  0,  0,  0,  0,  0,  0,  0
    };

    /** Value per building type. */
    public static final int[] directionCodes = {
             5, 18, 18, 15, 18, 22, 22, 22, 22, 18, 16, 18,  1, 10,  1, 15,
            15, 16, 15, 15, 10, 15, 20, 15, 18,  1,  1,  1,  1,  1,  1,  1
    };

    /** Value per building type. */
    public static final int[] defaultWeights = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    /** Value per building type. */
    public static final int[] bitMasks = {
             0,  0,  0,  0,  0,  4,  0,  0,  0,  0, 56,  2,  8,  2,  8,  4,
             4, 12, 20, 44,  2, 28, 496,  4, 0,  0,  0,  0,  0,  0,  0,  0
    };

    /** Pair of values per building type. */
    public static final int[] probabilityTable = {
             0,  0, 4096, 4096, 4096, 4096, 4096, 2048, 4096, 4096,
             2048, 1366, 2048, 1366, 2048, 1366, 2048, 1366, 4096, 4096, 1366,
             1024, 4096, 4096, 2048, 1366, 4096, 2048, 2048, 1366, 2048,
             2048, 4096, 2048, 2048, 1366, 2048, 1366, 2048, 1024, 4096,
             2048, 2048, 1366, 1024, 683, 2048, 1366, 0, 0, 0, 0, 0, 0, 0,
             0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /** Building sizes: 0=mine, 1=small, 2=large, 255=none of these. */
    private static final int[] buildingSizeClass = {
            255,  1,  1,  1,  1,  0,  0,  0,  0,  1,
            2,    1,  2,  2,  2,  1,  2,  2,  2,  2,
            2,    2,  2,  2, 255, 255, 255, 255, 255, 255,
            255, 255
    };

    /** Wanted occupants per military setting for guard rooms. */
    private static int[] guardRoomTable = {
            1, 1, 2, 2, 3, 1, 1, 1, 1, 2
    };

    /** Wanted occupants per military setting for watch towers. */
    private static int[] watchTowerTable = {
            1, 2, 3, 4, 6, 1, 1, 2, 3, 4
    };

    /** Wanted occupants per military setting for garrisons. */
    private static int[] garrisonTable = {
            1, 3, 6, 9, 12, 1, 2, 4, 6, 8
    };

    /** Reserves a free building slot.
        Returns a payload containing the building and slot index. */
    public static PayloadRecord allocateSettler(GameState state) {
        // Each byte of roadData covers eight slots, and bit 7 stands for the lowest of them, so
        // the byte scan below moves eight slots at a time; buildingId and baseIndex always hold
        // the same slot number.
        byte[] bitmap = state.roadData;
        int idx = 0;
        int buildingId = 0;
        int baseIndex = 0;

        byte bv;
        boolean found = false;
        // Skips every byte whose eight bits are all set. The loop ends on the first byte with a
        // clear bit, or once baseIndex has reached the length of state.roads, and leaves idx one
        // past the byte it read.
        do {
            bv = bitmap[idx++];
            if (IntOps.maskByte(bv) != IntOps.maskByte(-1)) {
                found = true;
                break;
            }
            buildingId += 8;
            baseIndex += 8;
        } while (baseIndex < state.roads.length);

        // No byte has a free bit: kind -1 tells createStock and constructBuilding to give up
        // before they change anything.
        if (!found) {
            return new PayloadRecord(-1);
        }

        // Walks from bit 7 downward to the first clear bit, counting slots; it always stops,
        // because the byte has at least one clear bit. Example: byte 0xE0 has bits 7, 6 and 5 set,
        // so three steps give bit 4 and a slot three past the byte's first slot.
        int bit = 7;
        while (BitOps.getBit(bv, bit) != 0) {
            baseIndex++;
            bit--;
            buildingId++;
        }

        // The last byte can describe slots past the end of state.roads, so a free bit there still
        // counts as no slot.
        if (baseIndex >= state.roads.length) {
            return new PayloadRecord(-1);
        }

        // Marks the slot as used in the byte it came from; idx was moved past that byte by the
        // scan, hence idx - 1.
        int setVal = BitOps.setBit(bv, bit);
        bitmap[idx - 1] = (byte) setVal;

        // cityCount is kept one past the highest used slot, and the update loops use it as their
        // bound. Only a slot right at that bound raises it; reusing a hole below it does not.
        if (baseIndex == state.cityCount) {
            state.cityCount++;
        }

        // Clears flags (owner and type), damage (flag record), settings, both nibble counters and
        // counter of the reused record. The callers then fill in the rest.
        Building building = state.roads[buildingId];
        building.flags = 0;
        building.damage = 0;
        building.settings = 0;
        building.slots[0] = 0;
        building.slots[1] = 0;
        building.counter = 0;

        // kind 0 marks success, value is the slot number and payload the reused Building record.
        return new PayloadRecord(0, baseIndex, building);
    }

    /** Clears a building slot bit for reuse. */
    private static void releaseSettler(GameState state, Building building) {
        // typeId is the building's own slot number. The byte is slot >>> 3 and the bit is (slot &
        // 7) ^ 7, the same order allocateSettler uses. Example: slot 9 gives byte 1, bit 6. The
        // slot number is handled as a 16-bit value.
        int buildingId = building.typeId;
        int baseIndex = IntOps.maskWord(buildingId);

        int baseIndexAdj = IntOps.replaceLowWord(baseIndex, IntOps.maskWord(baseIndex) >>> 3);

        int idx = 0 + IntOps.maskWord(baseIndexAdj);

        baseIndex = IntOps.replaceLowWord(baseIndexAdj, IntOps.maskWord(buildingId));
        int bit = IntOps.replaceLowWord(baseIndex, IntOps.maskWord(baseIndex) & 7);

        bit = IntOps.replaceLowWord(bit, IntOps.maskWord(bit) ^ 7);

        // Frees the slot. The Building record stays in state.roads and is partly reset when
        // allocateSettler hands it out again.
        state.roadData[idx] = (byte) BitOps.clearBit(state.roadData[idx], IntOps.maskByte(bit));
        int next = IntOps.maskWord(buildingId);
        next = IntOps.replaceLowWord(next, IntOps.maskWord(next) + 1);
        // Only freeing the top slot lowers cityCount. It drops one slot at a time, moving bit up
        // (and to the previous byte after bit 7), until it meets a used slot or reaches 0.
        // Example: cityCount 10 and slot 9 freed, with slot 8 free and slot 7 used: cityCount
        // becomes 9, then 8, and stops there because slot 7 (byte 0, bit 0) is set.
        if (IntOps.maskWord(next) == state.cityCount) {
            do {
                state.cityCount--;
                if (state.cityCount == 0) {
                    break;
                }

                bit = IntOps.replaceLowWord(bit, IntOps.maskWord(bit) + 1);
                if (IntOps.maskWord(bit) == 8) {
                    bit = 0;
                    idx--;
                }
            } while (BitOps.getBit(state.roadData[idx], IntOps.maskByte(bit)) == 0);
        }
    }

    /** Removes the building at the given coordinates and releases its goods, workers and flag. */
    public static void placeFlag(GameContext ctx, int ex, int ey) {
        GameState state = ctx.state;
        TileGrid map = state.map;
        // refreshAt runs on the tile first, as constructBuilding does before it writes a site.
        GameContext.refreshAt(ctx, ex, ey);

        // Tile positions are ((y << shift) + x) * 4, the form stored in building.owner; the two
        // doublings give the factor 4. Example: shift 6, x 5, y 2 gives (128 + 5) * 4 = 532.
        int row = IntOps.maskWord(ey);
        int shift = map.getShift();
        int shifted = row << IntOps.maskByte(shift);
        int index = IntOps.replaceLowWord(shifted, IntOps.maskWord(shifted) + IntOps.maskWord(ex));
        index = index + index;
        index = index + index;

        // flagCursor reads the first map layer. posCursor, moved on by one layer size, reads the
        // second, whose amount at the building tile is the building slot, as createStock writes
        // it.
        IntCursor flagCursor = new IntCursor(new int[0], 1);
        IntCursor posCursor = flagCursor.copy();
        posCursor.advance(map.getLayerSize());
        int deviceId = IntOps.replaceLowWord(shift, map.getTileAt(posCursor.slotOf(index)).getAmount());

        GameContext.resetTile(state, deviceId);

        int deviceOffset = IntOps.maskWord(deviceId) * 18;
        IntCursor buildingCursor = new IntCursor(new int[0], 18, deviceOffset);

        Building building = state.roads[buildingCursor.slotOf(0)];
        // Settings bit 5 marks a building whose removal has already started. A second call for the
        // same tile returns here, so the counts below are lowered only once.
        if (BitOps.getBit(building.settings, 5) != 0) {
            return;
        }
        building.settings = BitOps.setBit(building.settings, 5);
        // Cuts the link between the building tile and its flag one step down-right, from both
        // sides; this is the reverse of the two addPath calls in constructBuilding.
        Tile2 cell = map.getTileAt(flagCursor.slotOf(index));
        cell.removePath(Direction.DOWN_RIGHT);
        Tile2 cellC = map.getTileAt(flagCursor.slotOf((index + map.getDownRightOffset()) & map.getPositionMask()));
        cellC.removePath(Direction.UP_LEFT);

        boolean skipFlag = false;
        boolean skipPath = false;
        // building.flags holds the owner in bits 0-1 and the type value in bits 2-6, as
        // constructBuilding packs it, so flags & 0xfc is the type value times four plus bit 7.
        // With bit 7 clear, 44, 84 and 88 are type values 11, 21 and 22, 96 is 24, 40 is 10 and 92
        // is 23.
        int settings = IntOps.replaceLowByte(deviceOffset, building.flags);
        int settings2 = IntOps.replaceLowWord(settings, IntOps.maskWord(settings) & 0xfc);

        if (IntOps.maskWord(settings2) != 44 && IntOps.maskWord(settings2) != 84 && IntOps.maskWord(settings2) != 88) {
            if (IntOps.maskWord(settings2) == 96) {
                RoadBuilder.build(ctx, ex, ey);
            }
        } else {
            // For type values 11, 21 and 22, the high nibble of slots[1] is added to counter E. A
            // nonzero counter then passes the tile to RoadBuilder.build and skips the occupant
            // block below. After this branch, settings2 holds that nibble (0 to 15), not the type
            // code.
            int slotValue = IntOps.replaceLowByte(settings2, building.slots[1]);
            int highNibble = slotValue & 0xf0;
            settings2 = IntOps.replaceLowWord(highNibble, IntOps.maskWord(highNibble) >>> 4);
            map.addToCounterE(settings2);
            if (building.counter != 0) {
                RoadBuilder.build(ctx, ex, ey);
                skipFlag = true;
            }
        }

        // For type values 24 and 10 with bit 7 clear, goods requested for an attached inventory
        // are cancelled and its slot is freed. Then the serflings inside are sent out or removed.
        if (!skipFlag && (IntOps.maskWord(settings2) == 96 || IntOps.maskWord(settings2) == 40)) {
            int posX = ex;
            int posY = ey;
            flagCursor.copy();
            IntCursor savedCursor = posCursor.copy();

            // Settings bit 4 marks an attached inventory; createStock and the stock update set it
            // when they link one. Only then are its cargo requests cancelled and its gold ore and
            // gold bars added to counter E, before RoutePlanner.freeSlot returns the slot.
            if (BitOps.getBit(building.settings, 4) != 0) {
                BuildingInventory instance = state.buildings[building.slotIndex()];

                // The second input is looked at only when the first one is set, so an empty first
                // input means no cargo is cancelled at all.
                if (instance.inputs[0] != Good.NONE) {
                    GameContext.cancelCargo(state, instance.inputs[0].getGoodId(), instance.requests[0]);
                    if (instance.inputs[1] != Good.NONE) {
                        GameContext.cancelCargo(state, instance.inputs[1].getGoodId(), instance.requests[1]);
                    }
                }

                map.addToCounterE(instance.counters[Good.GOLD_ORE.getIndex()]);
                map.addToCounterE(instance.counters[Good.GOLDBARS.getIndex()]);
                RoutePlanner.freeSlot(state, instance);
            }

            // owner is the city named by the building's owner bits. entries is the building's
            // position, which serflings inside it carry in their timer field.
            CityState owner = state.units[building.flags & 3];
            int entries = building.owner;
            int count = state.unitCount;
            // Visits state.unitCount serfling records in step with their in-use bits in
            // state.mapData, bit 7 first. The pre-decrement skips the loop when there are no
            // records. Only used records at this building that are staying inside a stock or
            // leaving an inventory are handled.
            if (--count >= 0) {
                IntCursor unitCursor = new IntCursor(new int[0], 16);
                IntCursor bitCursor = new IntCursor(new int[0], 1);

                int bitIndex = 7;
                // Up to twelve serflings inside may escape, the rest is removed.
                int availableSpaces = 11;
                do {
                    if (BitOps.getBit(state.mapData[bitCursor.slotOf(0)], bitIndex) != 0) {
                        TileData region = state.regions[unitCursor.slotOf(0)];

                        SerflingTask typeKind = region.getKind();
                        if (entries == region.getTimer() && (typeKind == SerflingTask.STAYING_INSIDE_STOCK || typeKind == SerflingTask.LEAVING_INVENTORY)) {
                            // Once availableSpaces is below 0, each further serfling is deleted.
                            // The owner's count for its profession drops, and for graded
                            // professions military strength drops by 1 << grade, so grade 2 costs
                            // 4.
                            if (availableSpaces < 0) {
                                SerflingProfession row2 = region.getElementKind();
                                if (row2.hasGrade()) {
                                    owner.militaryStrength -= 1 << row2.getGrade();
                                }

                                owner.professionCounts[row2.getTypeId()]--;
                                SerflingTasks.removeSerfling(state, region);

                            } else {
                                availableSpaces--;
                                region.setTask(SerflingTask.ESCAPING_BUILDING);
                            }
                        }
                    }

                    // Eight records share one byte of mapData; after bit 0, the next byte starts
                    // again at bit 7.
                    if (--bitIndex < 0) {
                        bitIndex = 7;
                        bitCursor.advance(1);
                    }

                    unitCursor.advance(16);
                } while (--count >= 0);
            }

            // skipPath keeps the type-23 step and the clearing of settings bit 4 below from
            // running after this branch.
            skipPath = true;
            ex = posX;
            ey = posY;
            posCursor = savedCursor.copy();
        }

        if (!skipPath) {
            // Type value 23 adds the high nibble of slots[1] to counter E, as the branch above
            // does for types 11, 21 and 22.
            if (IntOps.maskWord(settings2) == 92) {
                map.addToCounterE((building.slots[1] & 0xf0) >>> 4);
            }
            building.settings = BitOps.clearBit(building.settings, 4);
        }

        // From here the removal is in progress. Both nibble counters and layer are zeroed, counter
        // becomes a countdown of 2047 ticks and location the tick it started. updateBuildings and
        // updateFlagCounters subtract the ticks passed since location. Example: a pass 300 ticks
        // later leaves 1747.
        building.slots[0] = 0;
        building.slots[1] = 0;
        building.layer = 0;
        building.settings = BitOps.clearBit(building.settings, 3);
        // counter held the first serfling of the occupant chain, so it is saved here before the
        // countdown overwrites it.
        int currentEntries = building.counter;
        building.counter = 2047;
        building.location = state.tick;

        // A site marked broken only undoes the brokenCounts++ of constructBuilding. A finished
        // building gives back its stock limit and its type count, except a castle, whose type
        // count is left alone.
        CityState city = state.units[building.flags & 3];
        if (building.isBroken()) {
            BuildingType typeFlag3 = building.getType();
            city.brokenCounts[typeFlag3.getIndex()]--;
        } else {
            BuildingType typeFlag3 = building.getType();
            city.stockLimit -= typeFlag3.getLimit();
            if (typeFlag3 != BuildingType.CASTLE) {
                city.buildingCounts[typeFlag3.getIndex()]--;
            }
        }

        // damage holds the index of the building's flag record in state.cities, as set by
        // createStock and constructBuilding.
        int currentEntries2 = building.damage;
        // With settings bit 6 set, the serflings held by the building are let go. The bit is
        // cleared first, so this runs once.
        if (BitOps.getBit(building.settings, 6) != 0) {
            building.settings = BitOps.clearBit(building.settings, 6);
            boolean broken = building.isBroken();
            BuildingType typeFlag3 = building.getType();
            boolean needFlag = false;
            if (!broken && typeFlag3 == BuildingType.GUARD_ROOM) {
                needFlag = true;
            } else if (!broken && typeFlag3 == BuildingType.WATCH_TOWER) {
                needFlag = true;
            } else if (!broken && typeFlag3 == BuildingType.GARRISON) {
                needFlag = true;
            } else if (!broken && typeFlag3 == BuildingType.CASTLE) {
                city.setFlags(BitOps.clearBit(city.getFlags(), 3));
                city.castleCount--;
                building.counter = 8191;
                int settings3 = city.castleSettler;
                if (settings3 != 0) {
                    TileData settings3Data = state.regions[settings3];
                    settings3Data.setProfession(SerflingProfession.CARRIER);
                    settings3Data.setTagA(0);
                    settings3Data.setScore(0);
                    // A serfling whose index is stored on the second layer at its own position
                    // (timer) is the one the map records at that tile, and it becomes lost. Any
                    // other serfling is sent escaping from the building.
                    if (settings3 != map.getTileAt(posCursor.slotOf(settings3Data.getTimer())).getSerfIndex()) {
                        settings3Data.setTask(SerflingTask.ESCAPING_BUILDING);
                    } else {
                        settings3Data.setTask(SerflingTask.BEEING_LOST);
                        settings3Data.setTagA(0);
                    }
                }
                needFlag = true;
            } else {
                // Other types, and broken sites of military types, release only the first serfling
                // of the chain. A carrier bound to the inventory becomes a plain carrier.
                TileData settings3Data = state.regions[currentEntries];
                if (settings3Data.getElementKind() == SerflingProfession.CARRIER_INVENTORY) {
                    settings3Data.setProfession(SerflingProfession.CARRIER);
                    settings3Data.setTagA(0);
                }

                settings3Data.setScore(0);

                if (currentEntries != map.getTileAt(posCursor.slotOf(settings3Data.getTimer())).getSerfIndex()) {
                    settings3Data.setTask(SerflingTask.ESCAPING_BUILDING);
                } else {
                    settings3Data.setTask(SerflingTask.BEEING_LOST);
                    settings3Data.setTagA(0);
                }
            }

            // Finished military buildings and castles release the whole chain. The next index is
            // the little-endian pair of the record's high bytes A and B, and the walk ends at
            // index 0.
            if (needFlag && currentEntries != 0) {
                TileData settings3Data2;
                do {
                    settings3Data2 = state.regions[currentEntries];
                    if (currentEntries != map.getTileAt(posCursor.slotOf(settings3Data2.getTimer())).getSerfIndex()) {
                        settings3Data2.setTask(SerflingTask.ESCAPING_BUILDING);
                    } else {
                        settings3Data2.setTask(SerflingTask.BEEING_LOST);
                        settings3Data2.setTagA(0);
                    }
                } while ((currentEntries = BitOps.fromBytesLittleEndian(new int[]{settings3Data2.getHighA(), settings3Data2.getHighB()})) != 0);
            }
        }

        // Unlinks the flag record from the building. The UP_LEFT neighbour (the building slot
        // written by constructBuilding), level bit 6, stockA and blocked are cleared.
        SerfState flag = state.cities[currentEntries2];
        flag.neighbours[Direction.UP_LEFT.getIndex()] = 0;
        flag.level = BitOps.clearBit(flag.level, 6);
        flag.stockA = 0;
        flag.blocked = 0;

        GameContext.detachSerf(state, currentEntries2);
        // The building position is computed again and moved one step down-right to the flag tile.
        int rowShifted = IntOps.maskWord(ey) << IntOps.maskByte(map.getShift());
        index = IntOps.replaceLowWord(rowShifted, IntOps.maskWord(rowShifted) + IntOps.maskWord(ex));
        index = index + index;
        index = index + index;
        index += map.getDownRightOffset();

        Tile2 cellC2 = map.getTileAt(index & map.getPositionMask());
        // The road is reconnected only when the flag tile has none of its low six flag bits set
        // and still holds a flag object; otherwise the method ends here.
        if ((cellC2.getFlags() & 0x3f) != 0) {
            return;
        }
        if ((cellC2.getObjectData() & 0x7f) != MapObjectType.FLAG.getCode()) {
            return;
        }
        // The flag's own tile, one step down-right of the building; constructBuilding builds its
        // path from the same place.
        int[] flagAt = map.getCoords(index & map.getPositionMask());
        RoadPlanner.connectRoad(state, flagAt[0], flagAt[1]);
    }

    /** Places the starting building of a city together with its inventory and flag. */
    public static void createStock(GameContext ctx, CityState city) {
        GameState state = ctx.state;
        TileGrid map = state.map;

        // Takes three resources in order: an inventory slot, a building slot and a flag record. A
        // failure at any step frees what was already taken, in reverse order, and returns before
        // the city or the map is touched.
        PayloadRecord slotRecord = RoutePlanner.allocateSlot(state);

        if (slotRecord.kind < 0) {
            return;
        }

        BuildingInventory item = (BuildingInventory) slotRecord.payload;

        int counterRightBox = slotRecord.value;

        PayloadRecord stockRecord = allocateSettler(state);

        if (stockRecord.kind < 0) {
            RoutePlanner.freeSlot(state, item);
            return;
        }

        Building stockBuilding = (Building) stockRecord.payload;

        IntCursor selCache = new IntCursor(new int[0], 1, stockBuilding.typeId);

        int stockIndex = stockRecord.value;

        PayloadRecord payloadRecord = RoadPlanner.reservePathSlot(state);

        if (payloadRecord.kind < 0) {
            releaseSettler(state, stockBuilding);
            RoutePlanner.freeSlot(state, item);
            return;
        }

        SerfState serf = (SerfState) payloadRecord.payload;

        IntCursor serfCache = new IntCursor(new int[0], 1, serf.slotType);

        int serfIndex = payloadRecord.value;

        GameContext.clearSelection(ctx.selection);

        // Sets city flag bit 3, which placeFlag clears again when a finished castle is removed.
        // The stock limit grows by 20.
        city.setActive(true);
        city.setFlags(BitOps.setBit(city.getFlags(), 3));
        city.stockLimit += 20;

        // Settings bit 4 marks the attached inventory, which placeFlag frees and the stock update
        // then no longer allocates. Bit 6 is set as well. decodePosition links the building to the
        // inventory's buildingId.
        stockBuilding.settings = BitOps.setBit(stockBuilding.settings, 4);
        stockBuilding.settings = BitOps.setBit(stockBuilding.settings, 6);
        stockBuilding.decodePosition(item.buildingId);

        // Building, inventory and flag record point at each other. The city keeps the inventory
        // value, and the inventory keeps the building slot in shadowptr and the flag record in
        // stockLimit. soldoutFlags gets the seed's low byte, the field the stock update fills with
        // the owner bits.
        city.lastIndex = IntOps.maskWord(counterRightBox);

        item.shadowptr = IntOps.maskWord(stockIndex);
        item.stockLimit = IntOps.maskWord(serfIndex);

        int counter = city.getSeed();
        item.soldoutFlags = IntOps.maskByte(counter);

        IntCursor serfCacheCopy = serfCache.copy();
        IntCursor selCacheCopy = selCache.copy();

        // spreadFactor picks two adjacent threshold tables by its tens and keeps the units as the
        // blend weight. 0-9 uses A and B, 10-19 B and C, 20-29 C and D, 30-39 D and E, and 40 or
        // more E with itself. Example: 23 selects C and D with weight 3.
        int selectedRecord = IntOps.replaceLowByte(counter, city.spreadFactor);

        IntCursor thresholdsCacheA2;
        IntCursor thresholdsCacheB2;
        if (IntOps.maskByte(selectedRecord) < 10) {
            thresholdsCacheA2 = new IntCursor(GameContext.thresholdsA, 1);
            thresholdsCacheB2 = new IntCursor(GameContext.thresholdsB, 1);
        } else if (IntOps.maskByte(selectedRecord = IntOps.replaceLowByte(selectedRecord, IntOps.maskByte(selectedRecord) - 10)) < 10) {
            thresholdsCacheA2 = new IntCursor(GameContext.thresholdsB, 1);
            thresholdsCacheB2 = new IntCursor(GameContext.thresholdsC, 1);
        } else if (IntOps.maskByte(selectedRecord = IntOps.replaceLowByte(selectedRecord, IntOps.maskByte(selectedRecord) - 10)) < 10) {
            thresholdsCacheA2 = new IntCursor(GameContext.thresholdsC, 1);
            thresholdsCacheB2 = new IntCursor(GameContext.thresholdsD, 1);
        } else if (IntOps.maskByte(selectedRecord = IntOps.replaceLowByte(selectedRecord, IntOps.maskByte(selectedRecord) - 10)) < 10) {
            thresholdsCacheA2 = new IntCursor(GameContext.thresholdsD, 1);
            thresholdsCacheB2 = new IntCursor(GameContext.thresholdsE, 1);
        } else {
            thresholdsCacheA2 = new IntCursor(GameContext.thresholdsE, 1);
            thresholdsCacheB2 = new IntCursor(GameContext.thresholdsE, 1);
        }

        // The weight 0-9 times 6554 is about weight / 10 as a 16-bit fraction, since 65536 / 10
        // rounded up is 6554.
        int counter2 = IntOps.replaceLowWord(selectedRecord, (byte) IntOps.maskByte(selectedRecord));

        int counter3 = IntOps.maskWord(counter2) * 6554;

        // Interpolates the starting goods between the two selected tables.
        int sum = 25;

        // Fills 26 goods (sum runs from 25 down to 0) with a + (b - a) * weight / 10, rounded to
        // nearest. The product's high word is the whole part, and a low word of 32768 or more
        // rounds up. Example: a 10, b 20, weight 5 gives 10 * 32770 = 0x50014, so the result is 10
        // + 5 = 15. With a 0, b 1, weight 5, the product is 32770, which rounds up to 1.
        IntCursor invCursor = new IntCursor(item.counters, 2);
        do {
            int thresholdA = IntOps.replaceLowByte(0, thresholdsCacheA2.read(0));
            thresholdsCacheA2.advance(1);

            int thresholdB = IntOps.replaceLowByte(0, thresholdsCacheB2.read(0));
            thresholdsCacheB2.advance(1);

            int diff = IntOps.replaceLowWord(thresholdB, IntOps.maskWord(thresholdB) - IntOps.maskWord(thresholdA));
            int product = IntOps.maskWord(diff) * IntOps.maskWord(counter3);

            if (IntOps.maskWord(product) >= 32768) {
                thresholdA = IntOps.replaceLowWord(thresholdA, IntOps.maskWord(thresholdA) + 1);
            }

            int counter5 = BitOps.rotateRight(product, 16, BitWidth.DWORD.getBits());

            int value = IntOps.replaceLowWord(thresholdA, IntOps.maskWord(thresholdA) + IntOps.maskWord(counter5));

            invCursor.write(0, IntOps.maskWord(value));
            invCursor.advance(2);

        } while (--sum >= 0);

        serfCacheCopy.copy();
        IntCursor selCacheCopy2 = selCacheCopy.copy();

        // Tutorial maps change single goods of the starting inventory by map number after the
        // blend; other modes keep the blended amounts.
        if (state.config.mode == GameType.TUTORIAL) {
            switch (state.config.mapId) {
                case 1:
                    break;

                case 2:
                    item.counters[6] = 0;
                    break;

                case 3:
                    item.counters[1] = 0;
                    item.counters[3] = 0;
                    item.counters[4] = 0;
                    break;

                case 4:
                    item.counters[10] = 0;
                    item.counters[12] = 0;
                    item.counters[13] = 0;
                    break;

                case 5:
                    item.counters[11] = 200;

                    item.counters[12] = 200;
                    break;

                default:
                    item.counters[14] = 30;
                    break;

            }
        }

        // Takes 7 timber and 2 stones from the stock; the same 7 and 2 are stored as the city's
        // supply ratios.
        item.counters[Good.TIMBER.getIndex()] -= 7;

        item.counters[Good.STONES.getIndex()] -= 2;

        city.supplyRatioA = 7;
        city.supplyRatioB = 2;
        // Policy bits 0 to 5 start cleared, and the remembered site slots start at 0. While bit 0
        // is clear, constructBuilding then records the city's first woodcutter, sawmill and
        // stonecutter again.
        city.policyBits = BitOps.clearBit(city.policyBits, 0);
        city.policyBits = BitOps.clearBit(city.policyBits, 1);
        city.policyBits = BitOps.clearBit(city.policyBits, 2);
        city.policyBits = BitOps.clearBit(city.policyBits, 3);
        city.policyBits = BitOps.clearBit(city.policyBits, 4);
        city.policyBits = BitOps.clearBit(city.policyBits, 5);
        city.woodcutterPos = 0;
        city.sawmillPos = 0;
        city.stonecutterPos = 0;
        city.fishermanPos = 0;
        int settings;
        // Counter E starts from the windmill plus bakery counts when option bit 1 is clear, and
        // otherwise from the gold ore and gold bars just put into the inventory. placeFlag adds to
        // it when buildings are removed.
        if (!BitOps.isBitSet(state.config.optionBits, 1)) {
            int partial = IntOps.replaceLowWord(0, city.buildingCounts[BuildingType.WINDMILL.getIndex()]);
            settings = IntOps.replaceLowWord(partial, IntOps.maskWord(partial) + city.buildingCounts[BuildingType.BAKERY.getIndex()]);
        } else {
            int partial = IntOps.replaceLowWord(0, item.counters[Good.GOLD_ORE.getIndex()]);
            settings = IntOps.replaceLowWord(partial, IntOps.maskWord(partial) + item.counters[Good.GOLDBARS.getIndex()]);
        }

        map.setCounterE(settings);

        // The building tile position, ((y << shift) + x) * 4, goes into owner, the field that
        // updateBuildings and the flag checks decode later.
        int rowY = IntOps.replaceLowWord(0, city.getY());
        int shiftA = IntOps.replaceLowWord(sum, map.getShift());
        int shiftedRow = rowY << IntOps.maskByte(shiftA);
        int position = IntOps.replaceLowWord(shiftedRow, IntOps.maskWord(shiftedRow) + city.getX());
        position = position + position;
        position = position + position;
        stockBuilding.owner = position;

        // flags becomes seed + 224, cut to a byte. For a seed below 4 the seed sits in the owner
        // bits 0-1, while 224 puts 24 into the type field at bits 2-6 (224 >>> 2 is 56, and 56 &
        // 31 is 24) and sets bit 7.
        int seedValue = IntOps.replaceLowWord(position, city.getSeed());
        int flagBits = IntOps.replaceLowByte(seedValue, IntOps.maskByte(seedValue) + 224);
        stockBuilding.flags = IntOps.maskByte(flagBits);
        stockBuilding.capacity = 0;
        // Both nibble counters are set to 255, the value the stock update insists on for a stock
        // with an inventory.
        stockBuilding.slots[0] = 255;
        stockBuilding.slots[1] = 255;
        city.flagIndex = IntOps.maskWord(stockIndex);
        // The flag record gets the seed in bits 6-7 of its flags, as constructBuilding does for a
        // new flag. It is linked both ways: damage holds the flag record, and the flag's UP_LEFT
        // neighbour holds the building slot.
        int seedValue2 = IntOps.replaceLowWord(flagBits, city.getSeed());
        int serfFlags = IntOps.replaceLowByte(seedValue2, IntOps.maskByte(seedValue2) << 6);
        serf.flags = IntOps.maskByte(serfFlags);
        serf.stockA = 192;
        serf.blocked = 128;
        city.serfIndex = IntOps.maskWord(serfIndex);
        stockBuilding.damage = IntOps.maskWord(serfIndex);
        serf.neighbours[Direction.UP_LEFT.getIndex()] = stockBuilding.typeId;
        serf.level = BitOps.setBit(serf.level, 6);

        int rowY2 = IntOps.replaceLowWord(0, city.getY());
        int shiftB = IntOps.replaceLowWord(serfFlags, map.getShift());
        int shiftedRow2 = rowY2 << IntOps.maskByte(shiftB);
        int metadataBase = IntOps.replaceLowWord(shiftedRow2, IntOps.maskWord(shiftedRow2) + city.getX());
        metadataBase = metadataBase + metadataBase;
        metadataBase = metadataBase + metadataBase;

        // The second layer at the building tile gets the building slot, which placeFlag reads
        // back. The first layer gets object code 4 (bit 7 kept), the city's path bits in the low
        // five bits of the path data, a path toward the flag and flag bit 6.
        IntCursor tileCursor = new IntCursor(new int[0], 1);
        tileCursor.advance(map.getLayerSize());
        Tile2 cursorMonitor = map.getTileAt(tileCursor.slotOf(metadataBase));
        cursorMonitor.setAmount(IntOps.maskWord(stockIndex));
        tileCursor.rewind(map.getLayerSize());
        Tile2 tile = map.getTileAt(tileCursor.slotOf(metadataBase));
        tile.setObjectData(tile.getObjectData() & 0x80);
        tile.setObjectData(tile.getObjectData() | 4);
        int pathState = city.getPathBits();
        tile.setPathData(tile.getPathData() & 0xe0);
        tile.setPathData(tile.getPathData() | IntOps.maskByte(pathState));
        tile.addPath(Direction.DOWN_RIGHT);
        tile.setFlags(BitOps.setBit(tile.getFlags(), 6));

        // Marks the ring of tiles around the building as owned.
        int nodeCache = IntOps.replaceLowWord(metadataBase, IntOps.maskWord(metadataBase) + 4);
        // Steps right, down-left, left, up-left, up-right and right again from the building tile,
        // writing pathState into the low five path bits of each tile and keeping the top three.
        // The tile reached by the second step becomes the flag. updateWorkerAssignment checks the
        // same seven tiles.
        int metadata = IntOps.replaceLowWord(nodeCache, IntOps.maskWord(nodeCache) & IntOps.maskWord(map.getPositionMask()));
        Tile2 currentData = map.getTileAt(tileCursor.slotOf(metadata));
        currentData.setPathData(currentData.getPathData() & 0xe0);
        currentData.setPathData(currentData.getPathData() | IntOps.maskByte(pathState));

        // The flag tile gets object code 1 (bit 7 kept), flag bit 7 and a path back toward the
        // building. Its second layer stores the flag record index.
        int flagPosition = (metadata + map.getDownLeftOffset()) & map.getPositionMask();
        currentData = map.getTileAt(tileCursor.slotOf(flagPosition));
        currentData.setPathData(currentData.getPathData() & 0xe0);
        currentData.setPathData(currentData.getPathData() | IntOps.maskByte(pathState));
        currentData.setObjectData(currentData.getObjectData() & 0x80);
        currentData.setObjectData(currentData.getObjectData() | 1);
        currentData.setFlags(BitOps.setBit(currentData.getFlags(), 7));
        currentData.addPath(Direction.UP_LEFT);
        tileCursor.advance(map.getLayerSize());
        Tile2 currentData2 = map.getTileAt(tileCursor.slotOf(flagPosition));
        currentData2.setAmount(IntOps.maskWord(serfIndex));
        tileCursor.rewind(map.getLayerSize());
        map.getTileAt(tileCursor.slotOf(flagPosition));

        nodeCache = IntOps.replaceLowWord(flagPosition, IntOps.maskWord(flagPosition) + map.getLeftOffset());
        metadata = IntOps.replaceLowWord(nodeCache, IntOps.maskWord(nodeCache) & IntOps.maskWord(map.getPositionMask()));
        currentData = map.getTileAt(tileCursor.slotOf(metadata));
        currentData.setPathData(currentData.getPathData() & 0xe0);
        currentData.setPathData(currentData.getPathData() | IntOps.maskByte(pathState));
        metadata = (metadata + map.getUpLeftOffset()) & map.getPositionMask();
        currentData = map.getTileAt(tileCursor.slotOf(metadata));
        currentData.setPathData(currentData.getPathData() & 0xe0);
        currentData.setPathData(currentData.getPathData() | IntOps.maskByte(pathState));
        metadata = (metadata + map.getUpRightOffset()) & map.getPositionMask();
        currentData = map.getTileAt(tileCursor.slotOf(metadata));
        currentData.setPathData(currentData.getPathData() & 0xe0);
        currentData.setPathData(currentData.getPathData() | IntOps.maskByte(pathState));
        nodeCache = IntOps.replaceLowWord(metadata, IntOps.maskWord(metadata) + 4);
        currentData = map.getTileAt(tileCursor.slotOf(IntOps.replaceLowWord(nodeCache, IntOps.maskWord(nodeCache) & IntOps.maskWord(map.getPositionMask()))));
        currentData.setPathData(currentData.getPathData() & 0xe0);
        currentData.setPathData(currentData.getPathData() | IntOps.maskByte(pathState));

        // roadX and roadY carry city.getX() and city.getY() in their low words, so
        // RoadBuilder.build, updateCityArea and updateBuildingSlot all work on the new building's
        // tile.
        int roadX = IntOps.replaceLowWord(shiftB, city.getX());
        int roadY = IntOps.replaceLowWord(shiftA, city.getY());
        RoadBuilder.build(ctx, roadX, roadY);
        GameContext.updateCityArea(ctx, city);
        city.lastUpdate = state.tick;
        int slotX = IntOps.replaceLowWord(roadX, city.getX());
        int slotY = IntOps.replaceLowWord(roadY, city.getY());
        selCacheCopy2.copy();
        // Rates the new building against foreign land right away, so settings bits 0-1 are valid
        // before the first update pass.
        updateBuildingSlot(map, slotX, slotY, stockBuilding);
        GameAccess.notifyNeighbours(city.getX(), city.getY());

    }

    /** Rates how near foreign territory is around the building
        and stores the result in the two low bits of its settings. */
    public static void updateBuildingSlot(TileGrid map, int x, int y, Building building) {

        // Position of the building tile in the tile-times-4 form used for the probe offsets.
        int metadataOffset = (x + (y << map.getShift()));
        metadataOffset += metadataOffset;
        metadataOffset += metadataOffset;

        // The marker of the building's own land is bit 7 plus the owner in bits 5-6, the top three
        // bits of a tile's path data. Example: owner 2 gives (2 + 4) << 5 = 192, or 0xC0.
        int rotationSeed = building.flags & 3;
        rotationSeed += 4;
        rotationSeed <<= 5;

        // probeOffsets lists relative positions in groups, each ended by a negative entry. The
        // first tile with bit 7 set and a different owner stops the walk, leaving guardQuality at
        // 3 in the first group, 2 in the second and 1 in the third. After the third negative entry
        // it is 0. The table must hold at least three negative entries for the loop to end.
        int r = 0;
        int guardQuality = 3;
        while (true) {
            int offset = GameContext.probeOffsets[r];
            r++;
            if (offset < 0) {
                if (--guardQuality != 0) {
                    continue;
                }
            } else {
                // offset / 4 indexes map.getHeightMap() for the value added to the position, and
                // the sum is wrapped with the position mask. Tiles without bit 7 set are passed
                // over.
                int flags = map.getTileAt((metadataOffset + map.getHeightMap()[offset / 4]) & map.getPositionMask()).getPathData();
                if (!IntOps.isByteNegative(flags) || (flags & 0xe0) == rotationSeed) {
                    continue;
                }
            }
            break;
        }

        // Only the two low bits are replaced; bits 2-7 of settings are kept. The military cases in
        // updateBuildings use these two bits to index city.militarySettings.
        building.settings &= 0xfc;
        building.settings |= guardQuality;

    }

    /** Re-rates the military buildings in the area around the given coordinates. */
    public static void clearBuildingArea(GameState state, int x, int y) {
        TileGrid map = state.map;

        // Starts 25 columns left and 25 rows up from the centre, wrapped by the map's masks.
        x -= 25;
        int x2 = x & map.getMaskY();

        y -= 25;
        int y2 = y & map.getMaskYBits();

        int metadataOffset = (y2 << map.getShift()) + x2;

        metadataOffset += metadataOffset;
        metadataOffset += metadataOffset;

        // Walks a hexagon of radius 25. The rows grow from 26 to 51 tiles over 26 rows, each
        // starting one step down-left, then shrink from 50 to 26 tiles over 25 rows, each starting
        // one step down-right; that is 51 rows in all. remaining runs rowLength + 1 times per row.
        int findPeak = 25;
        int rowLength = 25;
        int dx = 1;
        do {
            int cellA = metadataOffset;
            int remaining = rowLength;
            do {
                Tile2 tile = map.getTileAt(cellA);

                int objectData = tile.getObjectData();

                // Only tiles holding a small, large or castle building object with flag bit 1 set
                // are looked at. The building slot is the tile's amount.
                if ((objectData == MapObjectType.BUILDING_SMALL.getCode() || objectData == MapObjectType.BUILDING_LARGE.getCode()
                        || objectData == MapObjectType.BUILDING_CASTLE.getCode()) && BitOps.getBit(tile.getFlags(), 1) != 0) {
                    int buildingId2 = tile.getAmount();
                    Building buildingId1 = state.roads[buildingId2];
                    boolean broken = buildingId1.isBroken();
                    BuildingType typeFlag2 = buildingId1.getType();
                    // Finished guard rooms, watch towers and garrisons are re-rated, and castles
                    // whether or not they are marked broken, because the castle test stands
                    // outside the !broken group.
                    if (!broken && (typeFlag2 == BuildingType.GUARD_ROOM || typeFlag2 == BuildingType.WATCH_TOWER
                            || typeFlag2 == BuildingType.GARRISON) || typeFlag2 == BuildingType.CASTLE) {
                        // Same rating as updateBuildingSlot, centred on this tile.
                        int rotationSeed = buildingId1.flags & 3;
                        rotationSeed += 4;
                        rotationSeed <<= 5;

                        int r = 0;
                        int guardQuality = 3;
                        while (true) {
                            int offset = GameContext.probeOffsets[r];
                            r++;
                            if (offset < 0) {
                                if (--guardQuality != 0) {
                                    continue;
                                }
                            } else {
                                int flags = map.getTileAt((cellA + map.getHeightMap()[offset / 4]) & map.getPositionMask()).getPathData();
                                if (!IntOps.isByteNegative(flags) || (flags & 0xe0) == rotationSeed) {
                                    continue;
                                }
                            }
                            break;
                        }

                        buildingId1.settings &= 0xfc;
                        buildingId1.settings |= guardQuality;
                    }
                }
                cellA += 4;
                cellA &= map.getPositionMask();
            } while (--remaining >= 0);
            // After each row the length changes by dx. On the growing side the next row starts
            // down-left. When findPeak passes zero after the 26th row, the length drops by 2 and
            // the next start moves one tile right, so the shrinking side begins one tile shorter
            // and one step down-right.
            rowLength += dx;
            if (!IntOps.isWordNegative(dx)) {
                metadataOffset = (metadataOffset + map.getDownLeftOffset()) & map.getPositionMask();
                if (--findPeak < 0) {
                    rowLength -= 2;
                    dx = -dx;
                    metadataOffset += 4;
                    metadataOffset &= map.getPositionMask();
                    findPeak = 24;
                }
            } else {
                metadataOffset = (metadataOffset + map.getDownRightOffset()) & map.getPositionMask();
                findPeak--;
            }
        } while (findPeak >= 0);
    }

    /** Places a construction site and initializes building internals. */
    public static void constructBuilding(GameContext ctx, CityState city, MapObjectType objectType, BuildingType buildingType) {
        GameState state = ctx.state;
        TileGrid map = state.map;

        // A city gets at most stockCount - 1 stocks, finished or under construction: with
        // stockCount 8 and 7 existing, 7 + 1 equals 8 and nothing is built.
        if (buildingType == BuildingType.STOCK) {
            int buildingId = city.buildingCounts[BuildingType.STOCK.getIndex()] + city.brokenCounts[BuildingType.STOCK.getIndex()];
            buildingId++;

            if (buildingId == state.stockCount) {
                return;
            }

        }

        // The building slot is taken first. A new flag record is reserved only when the place has
        // no flag yet, and the building slot is given back if that reservation fails.
        PayloadRecord stockRecord = allocateSettler(state);

        if (stockRecord.kind < 0) {
            return;
        }

        Building stockBuilding = (Building) stockRecord.payload;

        int stockIndex = stockRecord.value;

        SerfState serf = null;
        int serfId = -1;

        if (city.getTileType() != TileType.EMPTY_WITH_FLAG) {
            PayloadRecord serfRecord = RoadPlanner.reservePathSlot(state);
            if (serfRecord.kind < 0) {
                releaseSettler(state, stockBuilding);
                return;
            }
            serf = (SerfState) serfRecord.payload;
            serfId = serfRecord.value;
        }
        // While policy bit 0 is clear, the city's first woodcutter, sawmill and stonecutter sites
        // are remembered by slot, with 0 counting as not set. updateConstruction lets these sites
        // keep asking when the policy bits would stop the others.
        if (BitOps.getBit(city.policyBits, 0) == 0) {
            BuildingType typeFlag2 = buildingType;
            if (city.woodcutterPos == 0 && typeFlag2 == BuildingType.WOODCUTTER) {
                city.woodcutterPos = stockIndex;
            }

            if (city.sawmillPos == 0 && typeFlag2 == BuildingType.SAWMILL) {
                city.sawmillPos = stockIndex;
            }
            if (city.stonecutterPos == 0 && typeFlag2 == BuildingType.STONECUTTER) {
                city.stonecutterPos = stockIndex;
            }

        }

        GameContext.refreshAt(ctx, city.getX(), city.getY());

        // location holds the city's path bits, the value updateWorkerAssignment wants in the low
        // five path bits of every site tile.
        stockBuilding.location = city.getPathBits();

        // owner becomes the building tile position ((y << shift) + x) * 4.
        int selectedRecord = (city.getY() << map.getShift()) + city.getX();
        selectedRecord = selectedRecord + selectedRecord;
        stockBuilding.owner = selectedRecord + selectedRecord;
        int rotationSeed = city.getSeed();
        // A new site is counted in brokenCounts and marked broken, so updateBuildings runs its
        // construction branch. placeFlag takes the count back if the site is removed while still
        // broken.
        city.brokenCounts[buildingType.getIndex()]++;
        stockBuilding.setBroken(true);
        // Keeps owner bits 0-1 and bit 7 and writes the type value into bits 2-6. Example: type
        // value 5 gives 5 << 2 = 20 in those bits.
        stockBuilding.flags = stockBuilding.flags & 0x83 | buildingType.getValue() << 2 & 0x7c;
        stockBuilding.setRotation(rotationSeed);
        stockBuilding.capacity = 0;

        // Capacity 1 for small buildings sends them past the ground-levelling step, because
        // updateWorkerAssignment goes straight to updateConstruction when capacity is not 0.
        if (objectType == MapObjectType.BUILDING_SMALL) {
            stockBuilding.capacity = 1;
        }

        // On a place that already has a flag, the existing flag record is reused; its index is the
        // amount of the tile one step down-right. Otherwise the reserved record gets the seed in
        // bits 6-7 of its flags.
        if (city.getTileType() == TileType.EMPTY_WITH_FLAG) {
            int flagRecord = (city.getY() << map.getShift()) + city.getX();
            flagRecord = flagRecord + flagRecord;
            flagRecord = flagRecord + flagRecord;
            Tile2 flagTile = map.getTileAt((flagRecord + map.getDownRightOffset()) & map.getPositionMask());

            serfId = flagTile.getAmount();
            serf = state.cities[serfId];
        } else {
            serf.flags = city.getSeed() << 6;
        }

        // Links building and flag both ways (damage and the flag's UP_LEFT neighbour) and starts
        // the flag's requests at zero. Level bit 6 is the bit placeFlag clears on removal.
        stockBuilding.damage = serfId;

        serf.neighbours[Direction.UP_LEFT.getIndex()] = stockBuilding.typeId;

        serf.level = BitOps.setBit(serf.level, 6);
        serf.stockA = 2;
        serf.stockB = 0;
        serf.blocked = 16;
        serf.priority = 0;
        // flagOffsets holds two values per type value, at 2 * value: the first becomes layer, the
        // second variant. updateConstruction stops asking once the nibble totals of slots[0] and
        // slots[1] equal these, or reach 8. Example: type value 5 reads entries 10 and 11, giving
        // layer 4 and variant 1.
        int typeValue = buildingType.getValue();
        int offsetIndex = typeValue + typeValue;
        stockBuilding.layer = flagOffsets[offsetIndex];
        stockBuilding.variant = flagOffsets[offsetIndex + 1];
        selectedRecord = (city.getY() << map.getShift()) + city.getX();
        selectedRecord = selectedRecord + selectedRecord;
        selectedRecord = selectedRecord + selectedRecord;
        // The building tile gets the slot in its amount, the object code (bit 7 kept), a path to
        // the flag and flag bit 6. The flag tile one step down-right gets the matching path back.
        GameContext.clearTile(map, selectedRecord);
        Tile2 currentData = map.getTileAt(selectedRecord);
        currentData.setAmount(stockIndex);
        currentData.setObjectData(currentData.getObjectData() & 0x80);
        currentData.setObjectData(currentData.getObjectData() | objectType.getCode());
        currentData.addPath(Direction.DOWN_RIGHT);
        currentData.setFlags(BitOps.setBit(currentData.getFlags(), 6));
        int metadata = (selectedRecord + map.getDownRightOffset()) & map.getPositionMask();
        Tile2 currentData2 = map.getTileAt(metadata);
        currentData2.addPath(Direction.UP_LEFT);
        // Only a new flag is written as a FLAG object with flag bit 7 and its record index in the
        // amount; an existing flag keeps its tile data.
        if (city.getTileType() != TileType.EMPTY_WITH_FLAG) {
            currentData2.setObjectData(currentData2.getObjectData() & 0x80);
            currentData2.setObjectData(currentData2.getObjectData() | MapObjectType.FLAG.getCode());
            currentData2.setFlags(BitOps.setBit(currentData2.getFlags(), 7));
            GameContext.clearTile(map, metadata);
            currentData2.setAmount(serfId);
        }
        // On a tile with a path, the path is built from the flag's tile, one step down-right as
        // the building's path leads (past the last column that step ends on the next row).
        if (city.getTileType() == TileType.EMPTY_WITH_PATH) {
            int[] flagAt = map.getCoords(metadata);
            PathTools.buildPath(state, flagAt[0], flagAt[1]);
        }
    }

    /** Requests occupants for a military building and updates the request of its flag. */
    private static void updateStockInventory(GameContext ctx, CityState city, Building building, int removalSlotMissing, int inputCount) {
        GameState state = ctx.state;
        TileGrid map = state.map;

        // slots[0] packs two counts, one in the low nibble (assignment) and one in the high nibble
        // (pos). removalSlotMissing arrives as the wanted number of occupants from the military
        // table.
        int metadata = building.slots[0];
        int assignment = metadata & 0xf;
        int pos = (metadata & 0xf0) >>> 4;

        // When the two counts fall short of the wanted number, one request for any serfling is
        // made, unless settings bit 2 marks an earlier failed request. A failure sets bit 2, and
        // updateStockFlag clears bit 2 for the owner's buildings when a stock's timer runs out.
        if (assignment + pos < removalSlotMissing) {
            if (BitOps.getBit(building.settings, 2) == 0) {
                SerflingProfession profession = SerflingProfession.NONE;
                Good good = Good.NONE;
                int knightLevel = GameContext.assignSerfling(ctx, building, profession, good, good);

                if (knightLevel < 0) {
                    building.settings = BitOps.setBit(building.settings, 2);
                }
            }
        } else if (removalSlotMissing < pos
                && map.getTileAt((building.owner + map.getDirectionOffsetDownRight()) & map.getCounterA()).getStoneCount() == 0) {
            // Sends the occupant with the lowest profession out of the building.
            int stoneCount = building.counter;
            // Runs only when the wanted number is below the high nibble and the flag tile's
            // serfling slot is 0. The chain is walked from building.counter through each high
            // word, and the smallest profession type id wins (the first on a tie). Its id is
            // parked in the high word by a word swap. Example: chain 5 (type 9), 7 (type 3), 2
            // (type 6) ends with 7.
            int minLevel = 255;
            TileData region;
            do {
                removalSlotMissing = IntOps.replaceLowWord(removalSlotMissing, stoneCount);
                region = state.regions[stoneCount];

                int knightLevel = region.getElementKind().getTypeId();

                if (knightLevel < minLevel) {
                    minLevel = knightLevel;
                    removalSlotMissing = BitOps.rotateRight(removalSlotMissing, 16, BitWidth.DWORD.getBits());
                }
            } while ((stoneCount = region.getHighWord()) != 0);

            // Clearing the low word and swapping the words again brings the parked id down.
            int regionId = BitOps.rotateRight(IntOps.replaceLowWord(removalSlotMissing, 0), 16, BitWidth.DWORD.getBits());

            // Unlinks the chosen record. The head is replaced by its successor; otherwise the walk
            // finds the predecessor and splices the successor in, relying on the id coming from
            // this same chain.
            TileData previous = state.regions[building.counter];
            TileData region2;
            if (regionId != building.counter) {
                while (true) {
                    int next = previous.getHighWord();
                    if (regionId == next) {
                        break;
                    }
                    previous = state.regions[next];
                }
                region2 = state.regions[regionId];
                previous.setHighWord(region2.getHighWord());
            } else {
                building.counter = previous.getHighWord();
                region2 = previous;
            }

            // The record is sent out of the building, and the high nibble of slots[0] drops by
            // one; 16 is one unit in the high nibble.
            region2.setTagA(254);
            region2.setLowWord(0);
            region2.setHighA(0);
            region2.setHighB(SerflingTask.WALKING_PATH.getCode());
            region2.setTask(SerflingTask.LEAVING_BUILDING);
            building.slots[0] -= 16;
        }
        // With settings bit 6 clear, the flag request is left as it is.
        if (BitOps.getBit(building.settings, 6) == 0) {
            return;
        }
        SerfState cs = state.cities[building.slotIndex()];
        int metadata2 = building.slots[1];
        int assignment2 = metadata2 & 0xf;
        int pos2 = (metadata2 & 0xf0) >>> 4;

        // The high nibble of slots[1] is summed into outputDemand, which updateMorale adds to the
        // gold total. inputCount (2, 4 or 8 by type) is summed into inputDemand.
        city.outputDemand += pos2;
        city.inputDemand += inputCount;

        // When the two nibbles of slots[1] total less than inputCount, the flag asks with a
        // strength that halves per unit. (254 >>> total) + 1 with bit 0 cleared gives 254, 128, 64
        // and 32 for totals 0 to 3. Otherwise the flag asks for nothing.
        int total = pos2 + assignment2;
        if (total < inputCount) {
            int request = 254 >>> total;
            request++;
            cs.priority = BitOps.clearBit(request, 0);
            return;
        }
        cs.priority = 0;
    }

    /** Runs the periodic update for the current block of buildings. */
    public static void updateBuildings(GameContext ctx) {
        GameState state = ctx.state;
        // state.happiness is the block index of this call, 0 to 31, and any higher value does
        // nothing. Block 0 starts a pass, so morale is computed from the sums of the finished pass
        // and the sums start again.
        int index = state.happiness;
        if (index >= 32) {
            return;
        }
        if (index == 0) {
            updateMorale(state);
        }

        // typeId and baseId are the block's first slot (index * 32), and index2 is its first byte
        // in roadData (index * 4), since one byte covers eight slots.
        int typeId = index << 5;
        int baseId = typeId + 0;

        int flags = index + index;
        int index2 = flags + flags + 0;

        // Each round handles 32 slots. The method returns as soon as a block starts at or past
        // cityCount, so no slot above the highest used one is visited.
        do {
            if (typeId >= state.cityCount) {
                return;
            }

            // Joins four bitmap bytes big-endian, so bit 31 is bit 7 of the first byte, the
            // block's first slot; this matches the bit order of allocateSettler.
            byte bv = state.roadData[index2];
            int data = bv << 8;
            data = IntOps.replaceLowByte(data, state.roadData[index2 + 1]);
            data = BitOps.rotateRight(data, 16, BitWidth.DWORD.getBits());
            data = IntOps.replaceLowByte(data, state.roadData[index2 + 2]);
            data = IntOps.replaceLowWord(data, data << 8);
            data = IntOps.replaceLowByte(data, state.roadData[index2 + 3]);

            // A block without any used slot is skipped whole.
            if (data != 0) {
                int buildingId = baseId;
                int bitIndex = 31;
                do {
                    if (BitOps.getBit(data, bitIndex) != 0) {
                        Building building = state.roads[buildingId];
                        // For a removal in progress (settings bit 5), the ticks since location,
                        // taken as 16 bits, are subtracted from counter, and location moves to
                        // now. Example: counter 2047 and 2100 ticks passed gives -53, which ends
                        // the removal.
                        if (BitOps.getBit(building.settings, 5) != 0) {
                            // Counts down the removal of the building.
                            int lastUpdate = state.tick;
                            int lastUpdateCity = building.location;
                            building.location = lastUpdate;
                            building.counter -= IntOps.maskWord(lastUpdate - lastUpdateCity);
                            // At the end, the building tile loses flag bit 6, its object and its
                            // amount. Position, flags and layer are copied before releaseSettler,
                            // because constructBuilding below may take the same slot and overwrite
                            // the record.
                            if (building.counter < 0) {
                                building.counter = 0;

                                TileGrid buildingState = state.map;
                                Tile2 currentData = buildingState.getTileAt(building.owner);
                                currentData.setFlags(BitOps.clearBit(currentData.getFlags(), 6));
                                currentData.setObjectType(MapObjectType.NONE);
                                currentData.setAmount(0);
                                int layer = building.layer;
                                int ownerFlags = building.flags;
                                int position = building.owner;
                                // Undoes position = ((y << shift) + x) * 4: the column bits
                                // shifted right by 2 give x, and the row bits shifted right by
                                // shift + 2 give y.
                                int destX = (position & buildingState.getPositionColumnMask()) >>> 2;
                                int fighters = buildingState.getShift();
                                fighters += 2;
                                int destY = (position & buildingState.getPositionRowMask()) >>> fighters;

                                releaseSettler(state, building);
                                // Nonzero low five bits of layer are read as a building type value
                                // to plan again on the same place.
                                int need = layer & 0x1f;
                                if (need != 0) {
                                    // Rebuilds the same building type on the freed place.
                                    Tile2 tile = buildingState.getTileAt(position);
                                    // Clears flag bit 1 of the building tile and bit 4 of its flag
                                    // tile. Then the owner's city cursor moves to the freed place
                                    // and RoadBuilder.apply works out its build and tile type,
                                    // since constructBuilding reads the place from the city's x
                                    // and y.
                                    tile.setFlags(BitOps.clearBit(tile.getFlags(), 1));
                                    Tile2 tileD = buildingState.getTileAt((position + buildingState.getDownRightOffset()) & buildingState.getPositionMask());
                                    tileD.setFlags(BitOps.clearBit(tileD.getFlags(), 4));
                                    CityState cityCache = state.units[ownerFlags & 3];
                                    int oldX = cityCache.getX();
                                    int oldY = cityCache.getY();
                                    cityCache.setX(destX);
                                    cityCache.setY(destY);
                                    RoadBuilder.apply(ctx, cityCache);
                                    // Military types are not planned again while city flag bit 0
                                    // is set.
                                    if (BitOps.getBit(cityCache.getFlags(), 0) == 0 || need != BuildingType.GUARD_ROOM.getValue()
                                            && need != BuildingType.WATCH_TOWER.getValue() && need != BuildingType.GARRISON.getValue()) {
                                        // buildingSizeClass picks the place needed. Class 0 needs
                                        // a mine place and is built as a small building object,
                                        // class 1 needs a small or large place, class 2 a large
                                        // place, and 255 never matches. Example: type value 10 has
                                        // class 2, so only a LARGE place takes it. The place must
                                        // also be empty, possibly with a path or flag.
                                        int quality = buildingSizeClass[need];

                                        int buildingSize = -1;
                                        if (quality == 0) {
                                            if (cityCache.getBuildType() == BuildType.MINE) {
                                                buildingSize = MapObjectType.BUILDING_SMALL.getCode();
                                            }
                                        } else if (quality == 1) {
                                            if (cityCache.getBuildType() == BuildType.SMALL || cityCache.getBuildType() == BuildType.LARGE) {
                                                buildingSize = MapObjectType.BUILDING_SMALL.getCode();
                                            }
                                        } else if (quality == 2 && cityCache.getBuildType() == BuildType.LARGE) {
                                            buildingSize = MapObjectType.BUILDING_LARGE.getCode();
                                        }

                                        if (buildingSize != -1 && (cityCache.getTileType() == TileType.EMPTY
                                                || cityCache.getTileType() == TileType.EMPTY_WITH_PATH
                                                || cityCache.getTileType() == TileType.EMPTY_WITH_FLAG)) {
                                            constructBuilding(ctx, cityCache, MapObjectType.fromCode(buildingSize), BuildingType.fromValue(need));
                                        }
                                    }

                                    // The cursor goes back and apply runs again, so the city's x,
                                    // y and place data are as they were before the rebuild.
                                    cityCache.setX(oldX);
                                    cityCache.setY(oldY);
                                    RoadBuilder.apply(ctx, cityCache);
                                }
                            }

                        } else if (!building.isBroken()) {
                            // Finished buildings. For most types the pattern is the same: while
                            // settings bits 2, 6 and 7 are clear (mask 0xc4), a worker with its
                            // tool is asked for, and a failed request sets bit 2.
                            switch (building.getType()) {
                                case FISHERMAN: {
                                    if ((building.settings & 0xc4) == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.FISHERMAN,
                                            Good.FISHING_ROD, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    break;
                                }
                                case WOODCUTTER: {
                                    if ((building.settings & 0xc4) == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.WOODCUTTER,
                                            Good.AXE, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    break;
                                }
                                case BOAT_YARD: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.DOCKER,
                                            Good.HAMMER, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    // With settings bit 6 set, the flag's stockB request follows
                                    // the counts in slots[0]. It is the city priority shifted down
                                    // by 8, halved once per unit counted in both nibbles, and 0 at
                                    // 8 or more. Example: priority 0xC000 and a total of 2 give
                                    // 192 >>> 2 = 48. Policy bit 1 stops the boat yard's request.
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        if (BitOps.getBit(city.policyBits, 1) != 0) {
                                            flag.stockB = 0;
                                            break;
                                        }
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                            break;
                                        }
                                        flag.stockB = (city.getBoatYardPriority() >>> 8) >>> total;
                                    }
                                    break;
                                }
                                case STONECUTTER: {
                                    if ((building.settings & 0xc4) == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.STONECUTTER,
                                            Good.PICK, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    break;
                                }
                                // Mines use the same stockB rule with their own city priority and
                                // no policy test.
                                case STONE_MINE: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.MINE_WORKER,
                                            Good.PICK, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                            break;
                                        }
                                        flag.stockB = (city.getStoneMinePriority() >>> 8) >>> total;
                                    }
                                    break;
                                }
                                case COAL_MINE: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.MINE_WORKER,
                                            Good.PICK, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                            break;
                                        }
                                        flag.stockB = (city.getCoalMinePriority() >>> 8) >>> total;
                                    }
                                    break;
                                }
                                case ORE_MINE: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.MINE_WORKER,
                                            Good.PICK, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                            break;
                                        }
                                        flag.stockB = (city.getOreMinePriority() >>> 8) >>> total;
                                    }
                                    break;
                                }
                                case GOLD_MINE: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.MINE_WORKER,
                                            Good.PICK, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                            break;
                                        }
                                        flag.stockB = (city.getGoldMinePriority() >>> 8) >>> total;
                                    }
                                    break;
                                }
                                // The forester asks for a worker without a tool and sets no flag
                                // request here.
                                case FORESTER: {
                                    if ((building.settings & 0xc4) == 0) {
                                        SerflingProfession profession = SerflingProfession.FORESTER;
                                        Good good = Good.NONE;
                                        if (GameContext.assignSerfling(ctx, building, profession, good, good) < 0) {
                                            building.settings = BitOps.setBit(building.settings, 2);
                                        }
                                    }
                                    break;
                                }
                                case STOCK: {
                                    // A stock without an inventory (settings bit 4 clear) tries to
                                    // get one each pass. On success it is linked as in
                                    // createStock, both nibble counters become 255, bit 4 is set
                                    // and the owner gets message 7 at the building's position. A
                                    // failed allocation waits for the next pass.
                                    if (BitOps.getBit(building.settings, 4) == 0) {
                                        PayloadRecord record = RoutePlanner.allocateSlot(state);
                                        if (record.kind >= 0) {
                                            BuildingInventory inventory = (BuildingInventory) record.payload;
                                            inventory.soldoutFlags = building.flags & 3;
                                            inventory.shadowptr = building.typeId;
                                            inventory.stockLimit = building.damage;
                                            building.decodePosition(inventory.buildingId);
                                            building.slots[0] = 255;
                                            building.slots[1] = 255;
                                            building.settings = BitOps.setBit(building.settings, 4);
                                            GameContext.postMessage(state.players[building.flags & 3], 7, building.owner);
                                        }
                                        break;
                                    }
                                    // A stock with an inventory must keep 255 in both nibble
                                    // counters; Assert.fail reports any other value.
                                    if (building.slots[0] != 255 || building.slots[1] != 255) {
                                        Assert.fail("Invalid stocks for stock: " + building.slots[0] + "/" + building.slots[1], false);
                                    }
                                    BuildingInventory inventory = state.buildings[building.slotIndex()];
                                    // building.counter names the carrier assigned to the stock.
                                    // With no inventory carrier, it must be a carrier walking to
                                    // or entering the building whose target code is not 254;
                                    // otherwise settings bit 6 and counter are cleared. With an
                                    // inventory carrier, that carrier's size is taken.
                                    if (inventory.carrier == null && building.counter != 0) {
                                        TileData carrier = state.regions[building.counter];
                                        if (carrier.getElementKind() != SerflingProfession.CARRIER
                                                || carrier.getTargetCode() == 254 || carrier.getKind()
                                                != SerflingTask.WALKING_TO_BUILDING
                                                && carrier.getKind() != SerflingTask.ENTERING_BUILDING) {
                                            Assert.fail("Removing assigned settler from stock (building "
                                                    + building.typeId + ") because carrier is missing in inventory ("
                                                    + inventory.buildingId + "): " + building.counter, false);
                                            building.settings = BitOps.clearBit(building.settings, 6);
                                            building.counter = 0;
                                        }
                                    } else if (inventory.carrier != null && inventory.carrier.size != building.counter) {
                                        Assert.fail("Fixing assigned settler in stock (building "
                                                + building.typeId + ") because carrier is different in inventory ("
                                                + inventory.buildingId + "): " + building.counter + " != "
                                                + inventory.carrier.size, false);
                                        building.counter = inventory.carrier.size;
                                    }
                                    // A new carrier is asked for only while settings bits 6 and 7
                                    // are clear; a failed request sets no bit here.
                                    if ((building.settings & 0xc0) == 0) {
                                        SerflingProfession profession = SerflingProfession.CARRIER;
                                        Good good = Good.NONE;
                                        GameContext.assignSerfling(ctx, building, profession, good, good);
                                    }
                                    updateStockFlag(ctx, building);
                                    break;
                                }
                                case GUARD_ROOM: {
                                    CityState city = state.units[building.flags & 3];
                                    // The table index is the high nibble of militarySettings at
                                    // the rating in settings bits 0-1 (from updateBuildingSlot),
                                    // plus 5 when city flag bit 4 is set. The tables hold 10
                                    // entries, so the nibble must be 0 to 4. Example: nibble 2
                                    // with flag bit 4 set gives index 7: 1 for a guard room, 2 for
                                    // a watch tower, 4 for a garrison.
                                    int setting = (city.militarySettings[building.settings & 3] & 0xf0) >>> 4;
                                    if (BitOps.getBit(city.cityFlags, 4) != 0) {
                                        setting += 5;
                                    }
                                    updateStockInventory(ctx, city, building, guardRoomTable[setting], 2);
                                    break;
                                }
                                case FARMER_CORN: {
                                    if ((building.settings & 0xc4) == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.FARMER_CORN,
                                            Good.SCYTHE, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    break;
                                }
                                case BUTCHER: {
                                    // Butcher and bakery use 255 >>> total instead of a city
                                    // priority; a total of 3 gives 31.
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.BUTCHER,
                                            Good.HATCHET, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                            break;
                                        }
                                        flag.stockB = 255 >>> total;
                                    }
                                    break;
                                }
                                case FARMER_PIGS: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0) {
                                        SerflingProfession profession = SerflingProfession.FARMER_PIGS;
                                        Good good = Good.NONE;
                                        if (GameContext.assignSerfling(ctx, building, profession, good, good) < 0) {
                                            building.settings = BitOps.setBit(building.settings, 2);
                                        }
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                            break;
                                        }
                                        flag.stockB = (city.getPigFarmPriority() >>> 8) >>> total;
                                    }
                                    break;
                                }
                                case WINDMILL: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0) {
                                        SerflingProfession profession = SerflingProfession.MILLER;
                                        Good good = Good.NONE;
                                        if (GameContext.assignSerfling(ctx, building, profession, good, good) < 0) {
                                            building.settings = BitOps.setBit(building.settings, 2);
                                        }
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                            break;
                                        }
                                        flag.stockB = (city.getWindmillPriority() >>> 8) >>> total;
                                    }
                                    break;
                                }
                                case BAKERY: {
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0) {
                                        SerflingProfession profession = SerflingProfession.BAKER;
                                        Good good = Good.NONE;
                                        if (GameContext.assignSerfling(ctx, building, profession, good, good) < 0) {
                                            building.settings = BitOps.setBit(building.settings, 2);
                                        }
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                            break;
                                        }
                                        flag.stockB = 255 >>> total;
                                    }
                                    break;
                                }
                                case SAWMILL: {
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.JOINER,
                                            Good.SAW, Good.NONE) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    if ((pending & 0x40) != 0) {
                                        // The sawmill's flag request goes into priority and
                                        // follows slots[1].
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[1];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.priority = 0;
                                            break;
                                        }
                                        flag.priority = 255 >>> total;
                                    }
                                    break;
                                }
                                case STEEL_WORKER: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0) {
                                        SerflingProfession profession = SerflingProfession.STEEL_WORKER;
                                        Good good = Good.NONE;
                                        if (GameContext.assignSerfling(ctx, building, profession, good, good) < 0) {
                                            building.settings = BitOps.setBit(building.settings, 2);
                                        }
                                    }
                                    // stockB follows slots[0] with the city priority, and priority
                                    // follows slots[1] at 255 >>> total. Each is 0 at a total of 8
                                    // or more.
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                        } else {
                                            flag.stockB = (city.getSteelWorkerPriority() >>> 8) >>> total;
                                        }
                                        int slot2 = building.slots[1];
                                        int present2 = slot2 & 0xf;
                                        int incoming2 = (slot2 & 0xf0) >>> 4;
                                        if (incoming2 + present2 >= 8) {
                                            flag.priority = 0;
                                            break;
                                        }
                                        flag.priority = 255 >>> (incoming2 + present2);
                                    }
                                    break;
                                }
                                case TOOLMAKER: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.TOOL_MAKER,
                                            Good.HAMMER, Good.SAW) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        // Policy bit 1 zeroes only the stockB request; the
                                        // priority request from slots[1] uses the second toolmaker
                                        // priority.
                                        if (BitOps.getBit(city.policyBits, 1) != 0) {
                                            flag.stockB = 0;
                                        } else {
                                            int slot = building.slots[0];
                                            int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                            if (total >= 8) {
                                                flag.stockB = 0;
                                            } else {
                                                flag.stockB = (city.getToolmakerPriorityA() >>> 8) >>> total;
                                            }
                                        }
                                        int slot2 = building.slots[1];
                                        int present2 = slot2 & 0xf;
                                        int incoming2 = (slot2 & 0xf0) >>> 4;
                                        if (incoming2 + present2 >= 8) {
                                            flag.priority = 0;
                                            break;
                                        }
                                        flag.priority = (city.getToolmakerPriorityB() >>> 8) >>> (incoming2 + present2);
                                    }
                                    break;
                                }
                                case ARMOURER: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0
                                            && GameContext.assignSerfling(ctx, building, SerflingProfession.SMITH,
                                            Good.HAMMER, Good.NIPPERS) < 0) {
                                        building.settings = BitOps.setBit(building.settings, 2);
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                        } else {
                                            flag.stockB = (city.getArmourerPriorityA() >>> 8) >>> total;
                                        }
                                        int slot2 = building.slots[1];
                                        int present2 = slot2 & 0xf;
                                        int incoming2 = (slot2 & 0xf0) >>> 4;
                                        if (incoming2 + present2 >= 8) {
                                            flag.priority = 0;
                                            break;
                                        }
                                        flag.priority = (city.getArmourerPriorityB() >>> 8) >>> (incoming2 + present2);
                                    }
                                    break;
                                }
                                case WATCH_TOWER: {
                                    CityState city = state.units[building.flags & 3];
                                    int setting = (city.militarySettings[building.settings & 3] & 0xf0) >>> 4;
                                    if (BitOps.getBit(city.cityFlags, 4) != 0) {
                                        setting += 5;
                                    }
                                    updateStockInventory(ctx, city, building, watchTowerTable[setting], 4);
                                    break;
                                }
                                case GARRISON: {
                                    CityState city = state.units[building.flags & 3];
                                    int setting = (city.militarySettings[building.settings & 3] & 0xf0) >>> 4;
                                    if (BitOps.getBit(city.cityFlags, 4) != 0) {
                                        setting += 5;
                                    }
                                    updateStockInventory(ctx, city, building, garrisonTable[setting], 8);
                                    break;
                                }
                                case GOLDSMITH: {
                                    CityState city = state.units[building.flags & 3];
                                    int pending = building.settings & 0xc4;
                                    if (pending == 0) {
                                        SerflingProfession profession = SerflingProfession.STEEL_WORKER;
                                        Good good = Good.NONE;
                                        if (GameContext.assignSerfling(ctx, building, profession, good, good) < 0) {
                                            building.settings = BitOps.setBit(building.settings, 2);
                                        }
                                    }
                                    if ((pending & 0x40) != 0) {
                                        SerfState flag = state.cities[building.slotIndex()];
                                        int slot = building.slots[0];
                                        int total = ((slot & 0xf0) >>> 4) + (slot & 0xf);
                                        if (total >= 8) {
                                            flag.stockB = 0;
                                        } else {
                                            flag.stockB = (city.getGoldsmithPriority() >>> 8) >>> total;
                                        }
                                        int slot2 = building.slots[1];
                                        int present2 = slot2 & 0xf;
                                        int incoming2 = (slot2 & 0xf0) >>> 4;
                                        if (incoming2 + present2 >= 8) {
                                            flag.priority = 0;
                                            break;
                                        }
                                        flag.priority = 255 >>> (incoming2 + present2);
                                    }
                                    break;
                                }
                                case CASTLE: {
                                    CityState city = state.units[building.flags & 3];
                                    // castleKnights is the wanted number of knights and
                                    // knightCount the present one. The knight chain starts at
                                    // building.counter and goes on through each record's high
                                    // word.
                                    int target = city.castleKnights;
                                    if (target == city.knightCount) {
                                        // Swaps the strongest knight inside for a weaker one from the inventory.
                                        int serflingId = building.counter;
                                        if (serflingId != 0) {
                                            // level is grade + 1, and the first strongest knight
                                            // wins a tie. An inventory knight is looked for from
                                            // KNIGHT_GRADE_1 upward, only while bestLevel differs
                                            // from the number of the grade tried, so bestLevel 1
                                            // looks for none and bestLevel 3 tries grades 1 and 2.
                                            int bestLevel = 0;
                                            int bestId = 0;
                                            TileData knight;
                                            do {
                                                knight = state.regions[serflingId];
                                                int level = knight.getElementKind().getGrade() + 1;
                                                if (bestLevel < level) {
                                                    bestLevel = level;
                                                    bestId = serflingId;
                                                }
                                            } while ((serflingId = knight.getHighWord()) != 0);
                                            boolean noSwap = false;
                                            if (bestLevel != 1) {
                                                BuildingInventory inventory = state.buildings[building.slotIndex()];
                                                int found;
                                                if ((found = inventory.findSerfling(SerflingProfession.KNIGHT_GRADE_1)) != 0) {
                                                    inventory.setSerfling(SerflingProfession.KNIGHT_GRADE_1, 0);
                                                } else if (bestLevel != 2) {
                                                    if ((found = inventory.findSerfling(SerflingProfession.KNIGHT_GRADE_2)) != 0) {
                                                        inventory.setSerfling(SerflingProfession.KNIGHT_GRADE_2, 0);
                                                    } else if (bestLevel != 3) {
                                                        if ((found = inventory.findSerfling(SerflingProfession.KNIGHT_GRADE_3)) != 0) {
                                                            inventory.setSerfling(SerflingProfession.KNIGHT_GRADE_3, 0);
                                                        } else if (bestLevel != 4
                                                                && (found = inventory.findSerfling(SerflingProfession.KNIGHT_GRADE_4)) != 0) {
                                                            inventory.setSerfling(SerflingProfession.KNIGHT_GRADE_4, 0);
                                                        } else {
                                                            noSwap = true;
                                                        }
                                                    } else {
                                                        noSwap = true;
                                                    }
                                                } else {
                                                    noSwap = true;
                                                }
                                                if (!noSwap) {
                                                    // The two records stay where they are and trade
                                                    // owner bits and profession, so the castle ends up
                                                    // holding the lower profession and the inventory the
                                                    // higher one.
                                                    TileData weaker = state.regions[found];
                                                    int weakerOwner = weaker.flags & 3;
                                                    SerflingProfession weakerProfession = weaker.getElementKind();
                                                    TileData stronger = state.regions[bestId];
                                                    int strongerOwner = stronger.flags & 3;
                                                    SerflingProfession strongerProfession = stronger.getElementKind();
                                                    stronger.setOwner(weakerOwner);
                                                    stronger.setProfession(weakerProfession);
                                                    weaker.setOwner(strongerOwner);
                                                    weaker.setProfession(strongerProfession);
                                                }
                                            }
                                        }
                                    } else if (target >= city.knightCount) {
                                        // Moves the strongest knight from the inventory into the castle.
                                        boolean handled = false;
                                        BuildingInventory inventory = state.buildings[building.slotIndex()];
                                        int found;
                                        // Knights are taken from the inventory strongest grade
                                        // first.
                                        if ((found = inventory.findSerfling(SerflingProfession.KNIGHT_GRADE_5)) != 0) {
                                            inventory.setSerfling(SerflingProfession.KNIGHT_GRADE_5, 0);
                                        } else if ((found = inventory.findSerfling(SerflingProfession.KNIGHT_GRADE_4)) != 0) {
                                            inventory.setSerfling(SerflingProfession.KNIGHT_GRADE_4, 0);
                                        } else if ((found = inventory.findSerfling(SerflingProfession.KNIGHT_GRADE_3)) != 0) {
                                            inventory.setSerfling(SerflingProfession.KNIGHT_GRADE_3, 0);
                                        } else if ((found = inventory.findSerfling(SerflingProfession.KNIGHT_GRADE_2)) != 0) {
                                            inventory.setSerfling(SerflingProfession.KNIGHT_GRADE_2, 0);
                                        } else if ((found = inventory.findSerfling(SerflingProfession.KNIGHT_GRADE_1)) != 0) {
                                            inventory.setSerfling(SerflingProfession.KNIGHT_GRADE_1, 0);
                                        } else {
                                            boolean recruited = false;
                                            // With no knight in the inventory, a serfling without
                                            // profession becomes a grade-1 knight if a sword and a
                                            // shield are there. This costs one of each, updates
                                            // the city's counts directly and puts the recruit at
                                            // the head of the chain.
                                            if ((found = inventory.findSerfling(SerflingProfession.NO_PROFESSION)) != 0
                                                    && inventory.counters[Good.SWORD.getIndex()] != 0
                                                    && inventory.counters[Good.SHIELD.getIndex()] != 0) {
                                                city.professionCounts[SerflingProfession.NO_PROFESSION.getTypeId()]--;
                                                city.professionCounts[SerflingProfession.KNIGHT_GRADE_1.getTypeId()]++;
                                                city.militaryStrength++;
                                                city.knightCount++;
                                                inventory.counters[Good.SWORD.getIndex()]--;
                                                inventory.counters[Good.SHIELD.getIndex()]--;
                                                inventory.setSerfling(SerflingProfession.NO_PROFESSION, 0);
                                                inventory.freeCount--;
                                                TileData recruit = state.regions[found];
                                                recruit.setProfession(SerflingProfession.KNIGHT_GRADE_1);
                                                recruit.setTask(SerflingTask.GUARDING_CASTLE);
                                                recruit.setHighWord(building.counter);
                                                inventory.removeSerfling(recruit);
                                                building.counter = found;
                                                recruited = true;
                                                handled = true;
                                            }
                                            if (!recruited) {
                                                // Otherwise castleRecruitTimer counts down, and
                                                // every sixth such pass (5 down to -1) a serfling is
                                                // asked for and both nibble counters are set to 255.
                                                city.castleRecruitTimer--;
                                                if (city.castleRecruitTimer < 0) {
                                                    city.castleRecruitTimer = 5;
                                                    SerflingProfession profession = SerflingProfession.NONE;
                                                    Good good = Good.NONE;
                                                    GameContext.assignSerfling(ctx, building, profession, good, good);
                                                    building.slots[0] = 255;
                                                    building.slots[1] = 255;
                                                }
                                                handled = true;
                                            }
                                        }
                                        if (!handled) {
                                            // The knight goes to the head of the chain, guards the
                                            // castle with score 6000 and leaves the inventory.
                                            TileData knight = state.regions[found];
                                            knight.setHighWord(building.counter);
                                            knight.setTask(SerflingTask.GUARDING_CASTLE);
                                            knight.setScore(6000);
                                            inventory.removeSerfling(knight);
                                            building.counter = found;
                                            city.knightCount++;
                                        }
                                    } else {
                                        // Sends the first knight back into the inventory.
                                        city.knightCount--;
                                        // The head of the chain leaves it: counter moves to its
                                        // successor, and the knight is stored in the inventory
                                        // with its high word set to the inventory's buildingId.
                                        int serflingId = building.counter;
                                        TileData knight = state.regions[serflingId];
                                        building.counter = knight.getHighWord();
                                        BuildingInventory inventory = state.buildings[building.slotIndex()];
                                        knight.setTask(SerflingTask.STAYING_INSIDE_STOCK);
                                        knight.setLowWord(0);
                                        knight.setHighWord(inventory.buildingId);
                                        inventory.addSerfling(knight);
                                    }
                                    // Every castle pass ends with the same stock work that a stock
                                    // does.
                                    updateStockFlag(ctx, building);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            // Sites marked broken. Fisherman, woodcutter, boat yard, stonecutter,
                            // the four mines, forester, guard room and windmill go straight to
                            // updateConstruction. The other named types go through
                            // updateWorkerAssignment, which checks the ground level first, and a
                            // broken castle does nothing here.
                            switch (building.getType()) {
                                case FISHERMAN:
                                    updateConstruction(ctx, building);
                                    break;

                                case WOODCUTTER:
                                    updateConstruction(ctx, building);
                                    break;

                                case BOAT_YARD:
                                    updateConstruction(ctx, building);
                                    break;

                                case STONECUTTER:
                                    updateConstruction(ctx, building);
                                    break;

                                case STONE_MINE:
                                    updateConstruction(ctx, building);
                                    break;

                                case COAL_MINE:
                                    updateConstruction(ctx, building);
                                    break;

                                case ORE_MINE:
                                    updateConstruction(ctx, building);
                                    break;

                                case GOLD_MINE:
                                    updateConstruction(ctx, building);
                                    break;

                                case FORESTER:
                                    updateConstruction(ctx, building);
                                    break;

                                case STOCK:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case GUARD_ROOM:
                                    updateConstruction(ctx, building);
                                    break;

                                case FARMER_CORN:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case BUTCHER:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case FARMER_PIGS:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case WINDMILL:
                                    updateConstruction(ctx, building);
                                    break;

                                case BAKERY:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case SAWMILL:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case STEEL_WORKER:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case TOOLMAKER:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case ARMOURER:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case WATCH_TOWER:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case GARRISON:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                case GOLDSMITH:
                                    updateWorkerAssignment(ctx, building);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    // buildingId and typeId advance together, one per bit, so after 32 bits they
                    // point past the block.
                    buildingId++;
                    typeId++;
                } while (--bitIndex >= 0);
            } else {
                typeId += 32;
            }
            // Jumps 32 blocks ahead, which is 128 bytes and 1024 slots. typeId has already been
            // moved on by 32 above, so it adds only 992 here.
            index2 += 128;
            // A call visits blocks index, index + 32, index + 64 and so on, so the 32 calls with
            // happiness 0 to 31 together cover every slot below 65536, each once.
            baseId += 1024;
            typeId += 992;
        } while (typeId <= 65535);
    }

    /**
     * Where a pass over the buildings starts: each player's knight morale (satisfaction, 4096 for
     * 100%) from the gold the last pass found in its stocks (goldTotal) and military buildings
     * (outputDemand): a quarter, plus its share of all players' gold. The sums start again.
     */
    private static void updateMorale(GameState state) {
        // Example with two players whose sums are 40 and 60: the total is 100, so they get 1024 +
        // 4096 * 40 / 100 = 2662 and 1024 + 2457 = 3481. With a total of 0, every player gets
        // 1024. 4096 times a player's sum stays inside int only while that sum is below 524288.
        int total = 0;
        for (CityState city : state.units) {
            total += city.goldTotal + city.outputDemand;
        }
        for (CityState city : state.units) {
            city.satisfaction = 1024 + (total == 0 ? 0 : 4096 * (city.goldTotal + city.outputDemand) / total);
            city.goldTotal = 0;
            city.outputDemand = 0;
            // inputDemand is reset too; updateStockInventory sums it again during the pass.
            city.inputDemand = 0;
        }
    }

    /** Counts down the removal timers of all buildings being removed. */
    public static void updateFlagCounters(GameContext ctx) {
        GameState state = ctx.state;
        // Goes through slots 0 to cityCount - 1 with the same byte and bit order as
        // allocateSettler. Slot 0 is checked even when cityCount is 0, because the bound is tested
        // after the first round.
        int flagId = 0;
        do {
            int byteIndex = flagId >>> 3;
            int bitIndex = (flagId & 7) ^ 7;
            // Only used slots with settings bit 5 count down, and the counter stops at 0. Unlike
            // updateBuildings, this neither clears the tile nor frees the slot.
            if (BitOps.getBit(state.roadData[byteIndex], bitIndex) != 0 && BitOps.isBitSet(state.roads[flagId].settings, 5)) {
                Building buildingCache = state.roads[flagId];
                int lastMsgValue = state.tick;
                int lastMsgCost = buildingCache.location;
                buildingCache.location = lastMsgValue;
                buildingCache.counter -= IntOps.maskWord(lastMsgValue - lastMsgCost);
                if (buildingCache.counter < 0) {
                    buildingCache.counter = 0;
                }
            }
            flagId++;
        } while (flagId < state.cityCount);
    }

    /** Updates a stock: requests new serflings, sums up gold and checks the serfling on its flag. */
    private static void updateStockFlag(GameContext ctx, Building building) {
        GameState state = ctx.state;
        TileGrid map = state.map;
        BuildingInventory inv = state.buildings[building.slotIndex()];
        // A stock with bit 6 set asks for a new serfling every sixth pass while it has no idle one,
        // unless inventory state bit 1 or bit 3 is set; on that pass the owner's buildings whose
        // request for a serf failed (settings bit 2) ask again.
        if (BitOps.getBit(building.settings, 6) != 0 && (inv.trademarks & 0xa) == 0) {
            CityState cityCache = state.units[building.flags & 3];
            cityCache.stockTimer--;
            if (cityCache.stockTimer < 0) {
                cityCache.stockTimer = 5;
                SerflingProfession profession = SerflingProfession.NO_PROFESSION;
                Good good = Good.NONE;
                // The new serfling is asked for only when the stock has no idle serfling
                // (freeCount 0); the timer is reset either way.
                if (inv.freeCount == 0) {
                    GameContext.assignSerfling(ctx, building, profession, good, good);
                }
                // Clears settings bit 2 in every slot from 1 to cityCount - 1 with the same owner
                // bits, whether the slot is used or not, so failed requests are tried again.
                for (int index = 1; index < state.cityCount; index++) {
                    if ((state.roads[index].flags & 3) == (building.flags & 3)) {
                        state.roads[index].settings &= ~4;
                    }
                }
            }
        }

        // Gold bars in every stock of the city are added up during the pass for updateMorale.
        int amount = inv.counters[Good.GOLDBARS.getIndex()];
        CityState cityCache = state.units[building.flags & 3];
        cityCache.goldTotal += amount;
        // The serf-to-knight rate (0 to 65535) is the chance per pass that the waiting serf
        // without profession is armed as a knight.
        int free = inv.getCount(SerflingProfession.NO_PROFESSION);
        if (free != 0 && Mixer2.mix(state.rngState) < cityCache.serfToKnightRate) {
            GameContext.armKnight(state, inv, cityCache, free);
        }
        // The flag tile lies one step down-right of the building. Its serfling slot
        // (getStoneCount) must name a serfling whose timer is this very position; otherwise the
        // slot is cleared and Assert.fail reports it.
        int metadata = (building.owner + map.getDirectionOffsetDownRight()) & map.getCounterA();

        Tile2 currentData = map.getTileAt(metadata);
        int amountCache = currentData.getStoneCount();
        if (amountCache != 0) {
            TileData region = state.regions[amountCache];
            if (metadata != region.getTimer()) {
                Assert.fail("Fixed serfling position on flag of stock: serfling=" + region.size
                        + ", serfling position=" + region.getTimer() + ", map position=" + metadata + ", stock=" + building.typeId, false);

                currentData.setStoneCount(0);
            }
        }
    }

    /** Updates construction sites and manages worker assignment. */
    private static void updateConstruction(GameContext ctx, Building building) {
        GameState state = ctx.state;
        TileGrid map = state.map;
        CityState cityCache = state.units[building.flags & 3];
        // With settings bits 2, 6 and 7 clear, capacity is set to 1, which makes
        // updateWorkerAssignment skip the level check, and a construction worker with a hammer is
        // asked for. Policy bit 6 stops this for every site except the three remembered by
        // constructBuilding, by setting bit 2.
        if ((building.settings & 0xc4) == 0) {
            building.capacity = 1;
            if (BitOps.getBit(cityCache.policyBits, 6) != 0 && building.typeId != cityCache.woodcutterPos
                    && building.typeId != cityCache.sawmillPos && building.typeId != cityCache.stonecutterPos) {
                building.settings = BitOps.setBit(building.settings, 2);
                return;
            }
            if (GameContext.assignSerfling(ctx, building, SerflingProfession.CONSTRUCTION_WORKER,
                    Good.HAMMER, Good.NONE) < 0) {
                building.settings = BitOps.setBit(building.settings, 2);
            }
        }

        // The site's flag record is found through damage. stockB below is its request for what
        // slots[0] counts, and priority its request for what slots[1] counts.
        int typeId = building.damage;
        SerfState serf = state.cities[typeId];
        // Policy bit 1, for sites other than the three remembered ones: with city flag bit 7 clear
        // the request is simply 0. With it set, the site may be torn down at random through
        // placeFlag, with the chance (~capacity & 0xffff) >>> 5, which is 2047 for a capacity of 0
        // or 1.
        if (BitOps.getBit(cityCache.policyBits, 1) != 0 && building.typeId != cityCache.woodcutterPos
                && building.typeId != cityCache.sawmillPos && building.typeId != cityCache.stonecutterPos) {
            if (BitOps.getBit(cityCache.cityFlags, 7) == 0) {
                serf.stockB = 0;
            } else {
                int assignment = IntOps.maskWord(~building.capacity) >>> 5;
                if (Mixer2.mix(state.rngState) < assignment) {
                    int entries = building.owner;
                    int fighters = map.getShift();
                    fighters += 2;
                    // placeFlag takes x and y, so the stored position is decoded first, as in
                    // updateBuildings.
                    placeFlag(ctx, (entries & map.getPositionColumnMask()) >>> 2, (entries & map.getPositionRowMask()) >>> fighters);
                    return;
                }
                serf.stockB = 0;
            }

        } else {
            // Without the policy, the request is (forester output >>> 8) >>> total of the slots[0]
            // nibbles, divided by 4 more when settings bit 6 is clear, with bit 0 cleared. It is 0
            // once the total is 8 or equals layer. Example: output 0x8000 and total 1 give 64, or
            // 16 with bit 6 clear.
            int assignment = building.slots[0];
            int metadata = assignment & 0xf;
            int incoming = (assignment & 0xf0) >>> 4;
            int amount = incoming + metadata;

            if (amount < 8 && amount != building.layer) {
                int variant = (cityCache.getForesterOutput() >>> 8) >>> amount;
                if (BitOps.getBit(building.settings, 6) == 0) {
                    variant >>>= 2;
                }
                serf.stockB = BitOps.clearBit(variant, 0);
            } else {
                serf.stockB = 0;
            }

        }

        // The second request works the same way with policy bit 2, slots[1] and variant. The
        // remembered woodcutter and sawmill are always exempt; the remembered stonecutter is
        // exempt unless city flag bit 7 is set and option bit 0 is clear.
        if (BitOps.getBit(cityCache.policyBits, 2) != 0 && building.typeId != cityCache.woodcutterPos
                && building.typeId != cityCache.sawmillPos
                && (building.typeId != cityCache.stonecutterPos || BitOps.getBit(cityCache.cityFlags, 7) == 1 && !state.config.hasOptionBit0())) {
            if (BitOps.getBit(cityCache.cityFlags, 7) == 0) {
                serf.priority = 0;
                return;
            }
            // With city flag bit 7 set and option bit 0 clear, only the remembered stonecutter can
            // be torn down here, and other sites just stop asking. With option bit 0 set, any site
            // in this branch can be torn down.
            if (!state.config.hasOptionBit0() && building.typeId != cityCache.stonecutterPos) {
                serf.priority = 0;
                return;
            }
            int assignment = IntOps.maskWord(~building.capacity) >>> 5;
            if (Mixer2.mix(state.rngState) < assignment) {
                int entries = building.owner;
                int fighters = map.getShift();
                fighters += 2;
                placeFlag(ctx, (entries & map.getPositionColumnMask()) >>> 2, (entries & map.getPositionRowMask()) >>> fighters);
                return;
            }
            serf.priority = 0;

        } else {
            int assignment = building.slots[1];
            int metadata = assignment & 0xf;
            int incoming = (assignment & 0xf0) >>> 4;

            int item = incoming + metadata;

            // A total of 8 or more, or one equal to variant, ends the request. Otherwise it is 255
            // >>> total, quartered when settings bit 6 is clear, with bit 0 cleared. Example:
            // total 2 gives 63, which becomes 62.
            if (item >= 8 || item == building.variant) {
                serf.priority = 0;
                return;
            }
            int need = 255 >>> (incoming + metadata);
            if (BitOps.getBit(building.settings, 6) == 0) {
                need >>>= 2;
            }
            serf.priority = BitOps.clearBit(need, 0);

        }

    }

    /** Levels the ground of a construction site before building starts. */
    private static void updateWorkerAssignment(GameContext ctx, Building building) {
        // Small buildings start with capacity 1, and updateConstruction sets it too, so such sites
        // skip the level check.
        if (building.capacity != 0) {
            updateConstruction(ctx, building);
            return;
        }
        // With settings bit 6 or 7 set, nothing is done.
        if ((building.settings & 0xc0) != 0) {
            return;
        }
        GameState state = ctx.state;
        TileGrid map = state.map;
        int cityId = building.owner;
        // level is the value constructBuilding stored in location. The site is done when the low
        // five path bits of all seven tiles equal it.
        int level = building.location;

        // Checks whether all tiles of the site already have the wanted height.
        if ((map.getTileAt(cityId).getPathData() & 0x1f) == level) {
            // The seven tiles are the building tile and the tiles reached by stepping right,
            // down-left, left, up-left, up-right and right again, the same walk createStock uses
            // when it sets them.
            cityId += 4;
            cityId &= map.getPositionMask();
            if ((map.getTileAt(cityId).getPathData() & 0x1f) == level) {
                cityId = (cityId + map.getDownLeftOffset()) & map.getPositionMask();
                if ((map.getTileAt(cityId).getPathData() & 0x1f) == level) {
                    cityId = (cityId + map.getLeftOffset()) & map.getPositionMask();
                    if ((map.getTileAt(cityId).getPathData() & 0x1f) == level) {
                        cityId = (cityId + map.getUpLeftOffset()) & map.getPositionMask();
                        if ((map.getTileAt(cityId).getPathData() & 0x1f) == level) {
                            cityId = (cityId + map.getUpRightOffset()) & map.getPositionMask();
                            if ((map.getTileAt(cityId).getPathData() & 0x1f) == level) {
                                cityId += 4;
                                if ((map.getTileAt(cityId & map.getPositionMask()).getPathData() & 0x1f) == level) {
                                    // All seven tiles match: capacity 1 marks the site as
                                    // levelled, and the construction update runs at once.
                                    building.capacity = 1;
                                    updateConstruction(ctx, building);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        // A failed grader request (bit 2) is not repeated until updateStockFlag clears the bit.
        if (BitOps.getBit(building.settings, 2) != 0) {
            return;
        }
        CityState cityCache = state.units[building.flags & 3];
        // Policy bit 6 stops the levelling request for every type but woodcutter, stonecutter and
        // sawmill. This test goes by type, not by the slots remembered in constructBuilding.
        if (BitOps.getBit(cityCache.policyBits, 6) != 0 && building.getType() != BuildingType.WOODCUTTER
                && building.getType() != BuildingType.STONECUTTER && building.getType() != BuildingType.SAWMILL) {
            building.settings = BitOps.setBit(building.settings, 2);
            return;
        }
        if (GameContext.assignSerfling(ctx, building, SerflingProfession.GRADER, Good.SHOVEL, Good.NONE) < 0) {
            building.settings = BitOps.setBit(building.settings, 2);
        }

    }

    /** Ticks in which every tile of the map comes round once in {@link #updateMapObjects}. */
    public static final int GROWTH_TICKS = 4096;

    /**
     * The world's own growth: each tick every GROWTH_TICKS-th tile of the map, so every tile comes
     * round once in GROWTH_TICKS ticks and its object moves on one stage. Sown corn grows step by step until it
     * is harvestable, a ripe field goes on through the stages that harvesting also moves it through
     * until it is harvested out and goes, seedlings grow into trees and felled trees vanish.
     */
    public static void updateMapObjects(GameContext ctx) {
        // Starts at tick & (GROWTH_TICKS - 1) and steps by GROWTH_TICKS, which needs GROWTH_TICKS
        // to be a power of two. Example: tick 8195 visits tiles 3, 4099, 8195 and so on.
        Tile2[] tiles = ctx.state.map.getObjects();
        for (int index = ctx.state.tick & (GROWTH_TICKS - 1); index < tiles.length; index += GROWTH_TICKS) {
            Tile2 tile = tiles[index];
            // Bit 7 of the object data is masked off, so only the code in the low seven bits
            // decides.
            int code = tile.getObjectData() & 0x7f;
            // Codes inside the two growing ranges move to the next code, so each range must be
            // consecutive; each range's last code has its own case below.
            if (code >= MapObjectType.CORN_GROW_STEP_1.getCode() && code < MapObjectType.CORN_GROW_STEP_6_HARVESTABLE.getCode()
                    || code >= MapObjectType.CORN_HARVESTABLE_1.getCode() && code < MapObjectType.CORN_HARVESTABLE_6.getCode()) {
                code++;
            } else if (code == MapObjectType.CORN_GROW_STEP_6_HARVESTABLE.getCode()) {
                code = MapObjectType.CORN_HARVESTABLE_1.getCode();
            } else if (code == MapObjectType.CORN_HARVESTABLE_6.getCode()) {
                code = MapObjectType.CORN_HARVESTED.getCode();
            } else if (code == MapObjectType.FIR_SMALL.getCode()) {
                // one of the eight variants of a grown tree, by the tile
                code = MapObjectType.FIR_ANIMATION_1.getCode() + (index & 7);
            } else if (code == MapObjectType.TREE_SMALL.getCode()) {
                code = MapObjectType.TREE_ANIMATION_1.getCode() + (index & 7);
            } else if (code == MapObjectType.CORN_HARVESTED.getCode() || code == MapObjectType.FIR_CUT_STEP_5.getCode()
                    || code == MapObjectType.TREE_CUT_STEP_5.getCode()) {
                code = MapObjectType.NONE.getCode();
            } else {
                // Any other object is left untouched.
                continue;
            }
            tile.setObject(MapObjectType.fromCode(code));
        }
    }

}
