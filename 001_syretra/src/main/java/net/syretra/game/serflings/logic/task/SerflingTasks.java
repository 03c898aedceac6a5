package net.syretra.game.serflings.logic.task;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.Mixer2;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.building.WorldUpdater;
import net.syretra.game.serflings.building.MoveMode;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.jobs.ActionRunner;
import net.syretra.game.serflings.jobs.BuildingCompletion;
import net.syretra.game.serflings.jobs.Dispatcher;
import net.syretra.game.serflings.jobs.JobDispatcher;
import net.syretra.game.serflings.jobs.KnightStates;
import net.syretra.game.serflings.jobs.PathWalker;
import net.syretra.game.serflings.jobs.SerfMover;
import net.syretra.game.serflings.jobs.SerflingMovement;
import net.syretra.game.serflings.jobs.Walker;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.SpiralTable;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.view.PayloadRecord;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;
import net.syretra.util.IntOps;

/**
 * Per-tick behaviour of serflings. runTask dispatches on the task kind stored in each TileData,
 * and the helpers below cover slot allocation, the transporter search, walking along paths,
 * handing goods over at flags and the work cycles of the production buildings. Most tasks share
 * one timing idiom. level holds the tick of the last update, and the 16-bit elapsed count is taken
 * off the counter with subtractScore. Nothing happens until subtractScore reports the counter due.
 * A do/while on addScore then repeats the work step while the added time still leaves the counter
 * due, so a long gap is caught up in one call.
 * The comments below name the TileData fields by their roles: lowB (also the carried good, or
 * cargo type) is tagA, lowC is lowA, lowD is lowB, lowE is highA, timer is highB, position is
 * timer, counter is score and animation is tag.
 */
public final class SerflingTasks {
    /**
     * Counter units for each animation number, indexed by the same value that is written to
     * serf.tag. A walking index is a per-direction base plus the height difference between the
     * target and origin tiles. The bases are 4, 13, 22, 31, 40 and 49 for plain steps, 58, 67 and
     * 76 for the serfling that starts a passing swap, and 93 for stepping into a building to
     * deliver. For example, a step right onto a tile two units higher reads entry 6. Work handlers
     * pass fixed indices, such as 117 to 120 while cutting a tree.
     */
    public static final int[] stepDurations = {511, 447, 383, 319, 255, 319, 511, 767, 1023, 511, 447, 383, 319, 255, 319, 511,
            767, 1023, 511, 447, 383, 319, 255, 319, 511, 767, 1023, 511, 447, 383, 319, 255, 319, 511, 767, 1023, 511,
            447, 383, 319, 255, 319, 511, 767, 1023, 511, 447, 383, 319, 255, 319, 511, 767, 1023, 511, 447, 383, 319,
            255, 319, 511, 767, 1023, 511, 447, 383, 319, 255, 319, 511, 767, 1023, 511, 447, 383, 319, 255, 319, 511,
            767, 1023, 127, 127, 127, 127, 127, 127, 383, 383, 255, 223, 191, 159, 127, 159, 255, 383, 511, 255, 255,
            255, 0, 767, 511, 511, 767, 1023, 639, 639, 1023, 63, 63, 63, 63, 63, 63, 1023, 31, 767, 767, 255, 191, 127,
            1535, 2367, 383, 303, 303, 383, 383, 383, 767, 767, 127, 127, 1471, 1983, 383, 767, 383, 1535, 783, 63, 575,
            1535, 1407, 159, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127, 127,
            127, 127, 191, 7, 255, 255, 255, 255, 255, 255, 255, 255, 255, 255, 127, 7};

    /**
     * Thresholds indexed by the pig count kept in building.stock[1], from 0 to 7. farmPig adds a
     * pig when Mixer2.mix returns less than the entry, so larger counts use larger thresholds, up
     * to 14000 at seven pigs. A count of 8 skips the lookup entirely.
     */
    private static int[] pigThresholds = {0, 6000, 8000, 10000, 11000, 12000, 13000, 14000};
    /**
     * Promotion thresholds are read at index base + 2 × grade. The base is 0 for castle guards, 2
     * for garrison, 4 for watch tower and 8 for guard room, so only even indices are ever read.
     * getGrade() 0 at the castle reads 4000, and getGrade() 3 in a guard room reads index 14,
     * which is 31. A knight is promoted when Mixer2.mix returns less than the value.
     */
    private static int[] knightThresholds = {4000, 0, 2000, 0, 1000, 0, 500, 0, 250, 0, 125, 0, 62, 0, 31, 0, 0, 0};

    /**
     * Claims the first free slot. Bit 7 of mapData[k] stands for slot 8k and bit 0 for slot 8k +
     * 7, so a byte equal to 0xFF is full and is skipped eight slots at a time. Example: with
     * mapData[0] = 0xFF and mapData[1] = 0xD0, bits 7 and 6 of the second byte are set and bit 5
     * is clear, so slot 10 is taken. The result is PayloadRecord(-1) when no scanned byte has a
     * clear bit, or when the free bit lies past the end of regions.
     */
    public static PayloadRecord findNextSlot(GameState state) {
        int byteIndex = 0;
        int index = 0;
        boolean emptyFound = false;
        byte bits;
        do {
            bits = state.mapData[byteIndex];
            byteIndex++;
            // Both sides are masked to 0..255, so the signed byte is compared with 0xFF without
            // sign-extension trouble.
            if (IntOps.maskByte(bits) != IntOps.maskByte(-1)) {
                emptyFound = true;
                break;
            }
            index += 8;
        } while (index < state.regions.length);

        if (!emptyFound) {
            return new PayloadRecord(-1);
        }

        // scrollX is decremented for every slot claimed here and incremented in removeSerfling for
        // every slot freed.
        state.scrollX--;
        int bit = 7;
        // Walks from bit 7 downward to the first clear bit and advances the slot index in step
        // with it. The loop ends because the byte was found not to be 0xFF.
        while (BitOps.getBit(bits, bit) != 0) {
            index++;
            bit--;
        }
        // The last byte can cover slot numbers beyond regions.length, so a clear bit there does
        // not name a real record.
        if (index >= state.regions.length) {
            return new PayloadRecord(-1);
        }

        state.mapData[byteIndex - 1] = (byte) BitOps.setBit(bits, bit);
        // unitCount stays one past the highest slot in use. Claiming exactly that slot extends it,
        // while filling a hole below it leaves it unchanged.
        if (index == state.unitCount) {
            state.unitCount++;
        }
        TileData data = state.regions[index];
        // removeSerfling and the tile occupancy fields treat data.size as this same slot number,
        // so the record and its slot must agree.
        return new PayloadRecord(0, index, data);
    }

    /**
     * Frees the slot whose number is data.size. The 16-bit arithmetic gives byte id >>> 3 and bit
     * (id & 7) ^ 7, which mirrors findNextSlot's layout; for example, slot 10 is bit 5 of
     * mapData[1]. If that bit is not set, Assert.fail is called and the method returns with
     * nothing else changed.
     */
    public static void removeSerfling(GameState state, TileData data) {
        int id = data.size;
        int maskedId = IntOps.maskWord(id);
        int byteWord = IntOps.replaceLowWord(maskedId, IntOps.maskWord(maskedId) >>> 3);
        int byteIndex = IntOps.maskWord(byteWord);
        int idWord = IntOps.replaceLowWord(byteWord, IntOps.maskWord(id));
        int bitWord = IntOps.replaceLowWord(idWord, IntOps.maskWord(idWord) & 7);
        int bitMask = IntOps.replaceLowWord(bitWord, IntOps.maskWord(bitWord) ^ 7);

        if (!BitOps.isBitSet(state.mapData[byteIndex], IntOps.maskByte(bitMask))) {
            Assert.fail("Removing serfling which does not exist", false);
            return;
        }

        byte[] mapData = state.mapData;
        mapData[byteIndex] = (byte) BitOps.clearBit(mapData[byteIndex], IntOps.maskByte(bitMask));

        int nextId = IntOps.maskWord(id);
        // the highest used slot was freed: shrink the used range down to the next used slot
        if (IntOps.maskWord(IntOps.replaceLowWord(nextId, IntOps.maskWord(nextId) + 1)) == state.unitCount) {
            // Trace with slots 3 and 10 in use and unitCount 11. Freeing slot 10 drops unitCount
            // to 10; the bit pointer then moves to slots 9, 8 and so on, and unitCount follows it
            // down. The walk stops at 4 once slot 3's bit is found set. Raising the bit number by
            // one steps to the previous slot, and bit 8 wraps to bit 0 of the byte before. With no
            // slot left in use, the count stops at 0.
            do {
                state.unitCount--;
                if (state.unitCount == 0) {
                    break;
                }
                if (IntOps.maskWord(bitMask = IntOps.replaceLowWord(bitMask, IntOps.maskWord(bitMask) + 1)) == 8) {
                    bitMask = 0;
                    byteIndex--;
                }
            } while (BitOps.getBit(state.mapData[byteIndex], IntOps.maskByte(bitMask)) == 0);
        }
        // Matches the decrement in findNextSlot. It is not reached when the slot was not marked.
        state.scrollX++;
    }

    /**
     * Mode 0 asks searchRoute for a carrier for the path stored at index stackIndex of serfState.
     */
    public static int findCarrierRoute(GameState state, SerfState serfState, int stackIndex) {
        return searchRoute(state, serfState, stackIndex, 0);
    }

    /**
     * Mode -1 asks for a ferryman instead. If one has to be created, it uses up a boat from the
     * chosen inventory's counters.
     */
    public static int findFerryRoute(GameState state, SerfState serfState, int stackIndex) {
        return searchRoute(state, serfState, stackIndex, -1);
    }

    /**
     * Breadth-first search outward from both ends of one path for an inventory holding a waiting
     * transporter. The path's own flag is seeded with kind 0 and the flag at its far end with kind
     * 255. Every flag reached inherits the kind of the flag it was reached from, so kind records
     * which end the inventory was found from. The first waiting carrier, or ferryman in mode -1,
     * is sent and 0 is returned. The first inventory with an idle serfling is only remembered, to
     * be used if the search ends without a waiting transporter; -1 means there was neither.
     */
    private static int searchRoute(GameState state, SerfState serfState, int stackIndex, int searchMode) {
        // Bits 3 to 5 of a delivery byte hold this path's index at the neighbouring flag. Every &
        // 0x38 >>> 3 in this class reads it the same way.
        int backDirection = (serfState.deliveries[stackIndex] & 0x38) >>> 3;
        // low word: path direction at this flag, high word: direction back from the neighbour
        int packed = BitOps.rotateRight(IntOps.replaceLowWord(
                BitOps.rotateRight(stackIndex, 16, BitWidth.DWORD.getBits()), backDirection), 16,
                BitWidth.DWORD.getBits());
        // neighbours[stackIndex] indexes state.cities and gives the flag at the far end of the
        // path.
        SerfState neighbour = state.cities[serfState.neighbours[stackIndex]];
        // A fresh stamp per search lets visitStamp mark visited flags without clearing the marks
        // left by earlier searches. The second value decides which of the two arrays is read
        // first.
        int[] search = GameContext.nextSearchStamp(state);
        int searchId = search[0];
        int toggle = search[1];

        // Two arrays take turns as the current level and the next level. Counts are kept one below
        // the real number: stackCount 1 means the two seeds, and matchCount starts at -1 and rises
        // with each push.
        SerfState[] stackA = new SerfState[1000];
        SerfState[] stackB = new SerfState[1000];
        stackA[0] = serfState;
        stackA[1] = neighbour;

        int stackCount = 1;
        int serfIndex = 0;
        serfState.visitStamp = searchId;
        serfState.kind = 0;
        neighbour.visitStamp = searchId;
        neighbour.kind = 255;
        // Levels still allowed. It starts at 65535. When the first inventory with an idle serfling
        // is found, it is replaced by the maxSteps value reached through that inventory's
        // soldoutFlags, so once a fallback exists the search continues for at most that many more
        // levels.
        int openListFlag = 65535;
        int spareFound = 0;
        BuildingInventory bestInventory = null;
        int stepsExhausted = 0;
        int matchCount;

        do {
            SerfState[] currentStack = stackA;
            int readIndex = 0;
            SerfState[] nextStack = stackB;
            int writeIndex = 0;
            // Flipping toggle at each level swaps which array is read and which is written.
            toggle = ~toggle;
            if (toggle == 0) {
                currentStack = stackB;
                nextStack = stackA;
            }
            // The inner loop reads remaining + 1 entries, because counts are kept one below the
            // real number.
            int remaining = stackCount;
            matchCount = -1;
            do {
                SerfState current = currentStack[readIndex];
                readIndex++;
                // break checkInventory jumps to the neighbour expansion when this inventory cannot
                // hand over a waiting transporter.
                checkInventory: {
                    // Bit 6 of stockA marks a flag with a building at UP_LEFT. Only those flags
                    // are checked as inventories.
                    if (BitOps.getBit(current.stockA, 6) != 0) {
                        Building building = state.roads[current.neighbours[Direction.UP_LEFT.getIndex()]];
                        BuildingInventory inventory = state.buildings[building.encodePosition()];
                        boolean handled = false;
                        if (searchMode == -1) {
                            // getCount returns the slot of the serfling registered as waiting for
                            // that profession, or 0 for none, as storeInInventory records it.
                            // Taking the serfling clears the registration so it cannot be handed
                            // out twice.
                            if ((serfIndex = inventory.getCount(SerflingProfession.FERRYMAN)) == 0) {
                                // The ferry fallback needs both an idle serfling and a boat in
                                // stock, because the conversion below uses one boat.
                                if (spareFound == 0 && inventory.getCount(SerflingProfession.NO_PROFESSION) != 0
                                        && inventory.counters[Good.BOAT.getIndex()] != 0) {
                                    bestInventory = inventory;
                                    spareFound = ~spareFound;
                                    serfIndex = inventory.soldoutFlags;
                                    openListFlag = state.units[serfIndex].maxSteps;
                                }
                                break checkInventory;
                            }
                            inventory.setCount(SerflingProfession.FERRYMAN, 0);
                            handled = true;
                        }
                        if (!handled) {
                            if ((serfIndex = inventory.getCount(SerflingProfession.CARRIER)) == 0) {
                                if (spareFound == 0 && inventory.getCount(SerflingProfession.NO_PROFESSION) != 0) {
                                    bestInventory = inventory;
                                    spareFound = ~spareFound;
                                    serfIndex = inventory.soldoutFlags;
                                    openListFlag = state.units[serfIndex].maxSteps;
                                }
                                break checkInventory;
                            }
                            inventory.setCount(SerflingProfession.CARRIER, 0);
                        }
                        // The chosen serfling is queued at the inventory door. leaveInventory
                        // removes it from that queue when it steps out.
                        TileData data = state.regions[serfIndex];
                        inventory.addToQueue(data);
                        int destination = serfState.slotType;
                        int pathSlot = IntOps.maskWord(packed);
                        // Bit 7 of cargoSlots is set at both ends of the path: at stackIndex on
                        // this flag, and at the back index on the far flag.
                        serfState.cargoSlots[pathSlot] = BitOps.setBit(serfState.cargoSlots[pathSlot], 7);
                        SerfState dest = state.cities[serfState.neighbours[pathSlot]];
                        int swapped = BitOps.rotateRight(packed, 16, BitWidth.DWORD.getBits());
                        dest.cargoSlots[IntOps.maskWord(swapped)] = BitOps.setBit(dest.cargoSlots[IntOps.maskWord(swapped)], 7);
                        int direction = BitOps.rotateRight(swapped, 16, BitWidth.DWORD.getBits());
                        // A serfling found from the far side (kind 255) is sent to the far flag,
                        // with the path index as seen from there, which is the high half of
                        // packed. Otherwise it goes to this flag with stackIndex.
                        if (current.kind != 0) {
                            destination = dest.slotType;
                            direction = BitOps.rotateRight(direction, 16, BitWidth.DWORD.getBits());
                        }
                        // tagA carries the path index and the low word the destination flag. A
                        // path index is never 253 or 255, so leaveInventory gives this serfling
                        // WALKING_PATH as its next task.
                        data.setTagA(IntOps.maskByte(direction));
                        data.setLowWord(destination);
                        data.setKind(SerflingTask.LEAVING_INVENTORY);
                        return 0;
                    }
                }
                // Bits 5 down to 0 of level mark paths to UP, UP_LEFT, LEFT, DOWN, DOWN_RIGHT and
                // RIGHT. Shifting left by 2 moves bit 5 into bit 7 of the low byte, and each
                // further shift brings the next path bit there for the sign test.
                int shifted = current.level << 2;
                if (IntOps.isByteNegative(shifted)) {
                    SerfState candidate = state.cities[current.neighbours[Direction.UP.getIndex()]];
                    // Each flag is pushed at most once per search, and it keeps the kind of the
                    // flag that reached it first.
                    if (searchId != candidate.visitStamp) {
                        candidate.visitStamp = searchId;
                        candidate.kind = current.kind;
                        nextStack[writeIndex] = candidate;
                        writeIndex++;
                        matchCount++;
                    }
                }
                shifted <<= 1;
                if (IntOps.isByteNegative(shifted)) {
                    SerfState candidate = state.cities[current.neighbours[Direction.UP_LEFT.getIndex()]];
                    if (searchId != candidate.visitStamp) {
                        candidate.visitStamp = searchId;
                        candidate.kind = current.kind;
                        nextStack[writeIndex] = candidate;
                        writeIndex++;
                        matchCount++;
                    }
                }
                shifted <<= 1;
                if (IntOps.isByteNegative(shifted)) {
                    SerfState candidate = state.cities[current.neighbours[Direction.LEFT.getIndex()]];
                    if (searchId != candidate.visitStamp) {
                        candidate.visitStamp = searchId;
                        candidate.kind = current.kind;
                        nextStack[writeIndex] = candidate;
                        writeIndex++;
                        matchCount++;
                    }
                }
                shifted <<= 1;
                if (IntOps.isByteNegative(shifted)) {
                    SerfState candidate = state.cities[current.neighbours[Direction.DOWN.getIndex()]];
                    if (searchId != candidate.visitStamp) {
                        candidate.visitStamp = searchId;
                        candidate.kind = current.kind;
                        nextStack[writeIndex] = candidate;
                        writeIndex++;
                        matchCount++;
                    }
                }
                shifted <<= 1;
                if (IntOps.isByteNegative(shifted)) {
                    SerfState candidate = state.cities[current.neighbours[Direction.DOWN_RIGHT.getIndex()]];
                    if (searchId != candidate.visitStamp) {
                        candidate.visitStamp = searchId;
                        candidate.kind = current.kind;
                        nextStack[writeIndex] = candidate;
                        writeIndex++;
                        matchCount++;
                    }
                }
                shifted <<= 1;
                if (IntOps.isByteNegative(shifted)) {
                    SerfState candidate = state.cities[current.neighbours[Direction.RIGHT.getIndex()]];
                    if (searchId != candidate.visitStamp) {
                        candidate.visitStamp = searchId;
                        candidate.kind = current.kind;
                        nextStack[writeIndex] = candidate;
                        writeIndex++;
                        matchCount++;
                    }
                }
            } while (matchCount < 994 && --remaining >= 0);
            // Each finished level uses up one allowed level. When the budget reaches zero, the
            // search ends and uses the remembered fallback.
            if (--openListFlag == 0) {
                stepsExhausted = 1;
                break;
            }
            stackCount = matchCount;
        } while (!IntOps.isWordNegative(matchCount));

        // Neither a waiting transporter nor a fallback inventory was found, so -1 tells the caller
        // that nothing was sent.
        if (stepsExhausted == 0 && spareFound == 0) {
            return -1;
        }

        // no transporter was waiting: turn an idle serfling of the nearest inventory into one
        BuildingInventory inventory = bestInventory;
        // The converted serfling is re-counted in its city: one fewer idle serfling, one more
        // carrier or ferryman.
        CityState owner = state.players[inventory.soldoutFlags];
        owner.professionCounts[SerflingProfession.NO_PROFESSION.getTypeId()]--;
        SerfState homeFlag;
        // A ferryman also takes one boat from the inventory's counters. Both branches unregister
        // the idle serfling and lower freeCount, just as handleProfession does when an idle
        // serfling leaves.
        if (searchMode < 0) {
            owner.professionCounts[SerflingProfession.FERRYMAN.getTypeId()]++;
            inventory.counters[Good.BOAT.getIndex()]--;
            state.regions[inventory.getCount(SerflingProfession.NO_PROFESSION)].setElementKind(SerflingProfession.FERRYMAN);
            // homeFlag is the inventory's own flag. Its search kind picks which end of the path
            // the serfling walks to, as current.kind does in the loop.
            homeFlag = state.cities[inventory.stockLimit];
            serfIndex = inventory.getCount(SerflingProfession.NO_PROFESSION);
            inventory.setCount(SerflingProfession.NO_PROFESSION, 0);
            inventory.freeCount--;
        } else {
            owner.professionCounts[SerflingProfession.CARRIER.getTypeId()]++;
            state.regions[inventory.getCount(SerflingProfession.NO_PROFESSION)].setElementKind(SerflingProfession.CARRIER);
            homeFlag = state.cities[inventory.stockLimit];
            serfIndex = inventory.getCount(SerflingProfession.NO_PROFESSION);
            inventory.setCount(SerflingProfession.NO_PROFESSION, 0);
            inventory.freeCount--;
        }
        TileData data = state.regions[serfIndex];
        inventory.addToQueue(data);
        int destination = serfState.slotType;
        int pathSlot = IntOps.maskWord(packed);
        serfState.cargoSlots[pathSlot] = BitOps.setBit(serfState.cargoSlots[pathSlot], 7);
        SerfState dest = state.cities[serfState.neighbours[pathSlot]];
        int swapped = BitOps.rotateRight(packed, 16, BitWidth.DWORD.getBits());
        dest.cargoSlots[IntOps.maskWord(swapped)] = BitOps.setBit(dest.cargoSlots[IntOps.maskWord(swapped)], 7);
        int direction = BitOps.rotateRight(swapped, 16, BitWidth.DWORD.getBits());
        if (homeFlag.kind != 0) {
            destination = dest.slotType;
            direction = BitOps.rotateRight(direction, 16, BitWidth.DWORD.getBits());
        }
        data.setTagA(IntOps.maskByte(direction));
        data.setLowWord(destination);
        data.setKind(SerflingTask.LEAVING_INVENTORY);
        return 0;
    }

    /**
     * Runs one sixteenth of the slots per call. The phase is happiness & 0xf, and slots phase,
     * phase + 16, phase + 32 and so on below unitCount are run when their bitmap bit is set. With
     * happiness 5, slots 5, 21, 37 and so on are read at bit 2 of mapData[0], mapData[2],
     * mapData[4] and onward. Values 32 and above skip the update, and values 16 to 31 repeat
     * phases 0 to 15.
     */
    public static void updateSerflings(GameContext context) {
        GameState state = context.state;
        int happiness = state.happiness;
        if (happiness >= 32) {
            return;
        }
        // every 16th slot starting at the current phase
        int regionIndex = happiness & 0xf;
        int mapIndex = regionIndex >>> 3;
        int bitIndex = (regionIndex & 7) ^ 7;
        int unitCount = state.unitCount;
        // The first candidate slot is tested even when it is not below unitCount; the bound is
        // checked only after each step.
        do {
            if (BitOps.getBit(state.mapData[mapIndex], bitIndex) != 0) {
                runTask(context, state.regions[regionIndex]);
            }
            // Sixteen slots span two bitmap bytes, so the byte index advances by 2 while the bit
            // number stays the same.
            mapIndex += 2;
            regionIndex += 16;
        } while (regionIndex < unitCount);
    }

    /**
     * Runs the task of every serfling recorded on a map object tile, in the order getObjects
     * returns the tiles. Slot 0 on a tile means the tile is empty.
     */
    public static void updateFlagSerflings(GameContext context) {
        GameState state = context.state;
        Tile2[] objects = state.map.getObjects();
        for (Tile2 tile : objects) {
            if (tile.getSerfIndex() != 0) {
                runTask(context, state.regions[tile.getSerfIndex()]);
            }
        }
    }

    /**
     * Dispatches one update by the record's current kind. KNIGHT_DEFENDING,
     * KNIGHT_WAITING_PREPARE_DEFEND_OPEN, KNIGHT_DEFENDING_OPEN and any kind not listed return
     * without change, so such a serfling stays as it is until something else sets its kind.
     * Several knight states receive only state.tick.
     */
    public static void runTask(GameContext context, TileData serf) {
        GameState state = context.state;
        switch (serf.getKind()) {
            case STAYING_INSIDE_STOCK:
                handleProfession(state, serf);
                return;
            case WALKING_PATH:
                SerfMover.advance(state, serf);
                return;
            case TRANSPORTING_GOOD:
                continueWalkingPath(state, serf);
                return;
            case ENTERING_BUILDING:
                JobDispatcher.updateSerfling(context, serf);
                return;
            case WALKING_AWAY_FROM_BUILDING:
                resumeAfterWalk(state.tick, serf);
                return;
            case WALKING_TO_BUILDING:
                beginEnteringBuilding(state, serf);
                return;
            case LEAVING_BUILDING:
                beginLeavingBuilding(state, serf);
                return;
            case DIGGING:
                PathWalker.walk(context, serf);
                return;
            case BUILDING_BUILDING:
                BuildingCompletion.runBuildingStep(state, serf);
                return;
            case BUILDING_CASTLE:
                beginBuildingCastle(state, serf);
                return;
            case RELEASING_GOOD:
                beginReleasingGood(state, serf);
                return;
            case WAITING_RELEASE_GOOD:
                beginWaitingRelease(state, serf);
                return;
            case PUTTING_DOWN_GOOD:
                storeGoodOnFlag(state, serf);
                return;
            case DELIVERING_GOOD:
                beginDelivering(state, serf);
                return;
            case LEAVING_INVENTORY:
                leaveInventory(state, serf);
                return;
            case WALKING_OPEN:
                Dispatcher.dispatch(state, serf);
                return;
            case CUTTING_TREE:
                cutTree(state, serf);
                return;
            case PLANNING_CUT_TREE:
                planCutTree(state, serf);
                return;
            case PLANNING_PLANT_TREE:
                planPlantTree(state, serf);
                return;
            case PLANTING_TREE:
                plantTree(state, serf);
                return;
            case PLANNING_CUT_STONE:
                planCutStone(state, serf);
                return;
            case WALKING_OPEN_STONECUTTER:
                walkToStonecutter(state, serf);
                return;
            case CUTTING_STONE:
                cutStone(state, serf);
                return;
            case SAWING:
                saw(state, serf);
                return;
            case BEEING_LOST:
                walkLost(state, serf);
                return;
            case BEEING_LOST_FERRYMAN:
                ferrymanLost(state, serf);
                return;
            case PADDLING_OPEN:
                Walker.walk(state, serf);
                return;
            case ESCAPING_BUILDING:
                escapeBuilding(state, serf);
                return;
            case MINING:
                ActionRunner.execute(context, serf);
                return;
            case SMELTING:
                smelt(state, serf);
                return;
            case PLANNING_FISHING:
                planFishing(state, serf);
                return;
            case FISHING:
                fish(state, serf);
                return;
            case PLANNING_FARMING:
                planFarming(state, serf);
                return;
            case FARMING:
                farmCorn(state, serf);
                return;
            case GRINDING_FLOUR:
                grindFlour(state, serf);
                return;
            case BAKING:
                bake(state, serf);
                return;
            case FARMING_PIG:
                farmPig(state, serf);
                return;
            case SLAUGHTERING:
                slaughter(state, serf);
                return;
            case FORGING:
                forge(state, serf);
                return;
            case MAKING_TOOL:
                makeTool(state, serf);
                return;
            case BUILDING_BOAT:
                buildBoat(state, serf);
                return;
            case SEARCHING_POSITION_FOR_SOIL_SAMPLE:
                searchSoilSample(state, serf);
                return;
            case TAKING_SOIL_SAMPLE:
                takeSoilSample(state, serf);
                return;
            case KNIGHT_ATTACKING_BUILDING:
                KnightStates.engageBuilding(state, serf);
                return;
            case KNIGHT_PREPARING_ATTACK:
                KnightStates.preparingAttack(context, serf);
                return;
            case KNIGHT_LEAVING_BUILDING_FOR_DEFEND:
                KnightStates.leaveBuildingForDefend(state, serf);
                return;
            case KNIGHT_PREPARING_DEFEND:
                KnightStates.prepareDefend(serf);
                return;
            case KNIGHT_ATTACKING:
                KnightStates.attacking(state, serf);
                return;
            case KNIGHT_DEFENDING:
                return;
            case KNIGHT_ATTACKING_VICTORY:
                KnightStates.attackVictory(state, serf);
                return;
            case KNIGHT_ATTACKING_DEFEAT:
                KnightStates.attackDefeat(state, serf);
                return;
            case KNIGHT_CONQUERING_BUILDING:
                KnightStates.conquerBuilding(context, serf);
                return;
            case KNIGHT_WALKING_OPEN:
                KnightStates.engageOpenEnemy(state, serf);
                return;
            case KNIGHT_WALKING_DEFEND_OPEN:
                KnightStates.waitAttackOpen(state.tick, serf);
                return;
            case KNIGHT_WALKING_ATTACK_OPEN:
                KnightStates.joinAttackOpen(state.tick, serf);
                return;
            case KNIGHT_JOINING_ATTACK_OPEN:
                KnightStates.walkingAttackOpen(state, serf);
                return;
            case KNIGHT_PREPARING_ATTACK_OPEN:
                KnightStates.prepareAttackOpen(context, serf);
                return;
            case KNIGHT_PREPARING_DEFEND_OPEN:
                KnightStates.prepareDefendOpen(state.tick, serf);
                return;
            case KNIGHT_WAITING_PREPARE_DEFEND_OPEN:
                return;
            case KNIGHT_ATTACKING_OPEN:
                KnightStates.attacking(state, serf);
                return;
            case KNIGHT_DEFENDING_OPEN:
                return;
            case KNIGHT_ATTACKING_WAITING_ATTACK_OPEN_VICTORY:
                KnightStates.attackOpenVictory(state, serf);
                return;
            case KNIGHT_ATTACKING_WALKING_OPEN_VICTORY:
                KnightStates.waitingAttackOpenVictory(state, serf);
                return;
            case KNIGHT_WAITING_ATTACK_OPEN:
                KnightStates.walkingOpenVictory(state.tick, serf);
                return;
            case KNIGHT_SELECTED_FOR_ATTACK:
                KnightStates.leaveForAttack(state, serf);
                return;
            case IDLING_PATH:
                idlePath(state, serf);
                return;
            case WAITING_IDLE_PATH:
                waitIdlePath(state, serf);
                return;
            case IDLE_BECOMING_LOST:
                becomeLost(state, serf);
                return;
            case IDLE_BECOMING_ACTIVE:
                becomeActive(state, serf);
                return;
            case GUARDING_GUARD_ROOM:
                guardAtGuardRoom(state, serf);
                return;
            case GUARDING_WATCH_TOWER:
                guardAtWatchTower(state, serf);
                return;
            case GUARDING_GARRISON:
                guardAtGarrison(state, serf);
                return;
            case FLEEING:
                flee(state, serf);
                return;
            case BUILDING_FINISH:
                finishBuilding(state, serf);
                return;
            case GUARDING_CASTLE:
                guardAtCastle(state, serf);
                return;
            default:
                return;
        }
    }

    /**
     * Handles a serfling resting inside an inventory. If the inventory's mode is RELEASE and fewer
     * than three serflings are queued at its door, the serfling leaves at once with cargo 253,
     * which leaveInventory turns into FLEEING. Otherwise it is registered as the one to hand out
     * for its profession, and knights of grades 1 to 4 also get a promotion roll.
     */
    private static void handleProfession(GameState state, TileData serf) {
        BuildingInventory building = state.buildings[serf.getHighWord()];
        if (building.getCategory() == MoveMode.RELEASE && building.getQueue().size() < 3) {
            // Clear the registration only if it points at this serfling; another serfling of the
            // same profession may be the registered one.
            if (serf.size == building.getCount(serf.getElementKind())) {
                building.setCount(serf.getElementKind(), 0);
            }
            // freeCount counts idle serflings at rest. searchRoute lowers it the same way when it
            // converts one.
            if (serf.getElementKind() == SerflingProfession.NO_PROFESSION) {
                building.freeCount--;
            }
            serf.setTagA(253);
            building.addToQueue(serf);
            serf.setKind(SerflingTask.LEAVING_INVENTORY);
            leaveInventory(state, serf);
            return;
        }

        // NONE is never registered. Every other profession below the grade-1 knight is registered
        // the same way, in two case groups.
        switch (serf.getElementKind()) {
            case NONE:
                return;
            case CARRIER:
            case FERRYMAN:
            case GRADER:
            case CONSTRUCTION_WORKER:
            case CARRIER_INVENTORY:
            case WOODCUTTER:
            case JOINER:
            case STONECUTTER:
            case FORESTER:
            case MINE_WORKER:
                storeInInventory(building, serf);
                return;
            case STEEL_WORKER:
            case FISHERMAN:
            case FARMER_PIGS:
            case BUTCHER:
            case FARMER_CORN:
            case MILLER:
            case BAKER:
            case DOCKER:
            case TOOL_MAKER:
            case SMITH:
            case GEOLOGIST:
            case NO_PROFESSION:
                storeInInventory(building, serf);
                return;
            case KNIGHT_GRADE_1:
                promoteKnightGrade1(state, building, serf);
                return;
            case KNIGHT_GRADE_2:
                promoteKnightGrade2(state, building, serf);
                return;
            case KNIGHT_GRADE_3:
                promoteKnightGrade3(state, building, serf);
                return;
            case KNIGHT_GRADE_4:
                promoteKnightGrade4(state, building, serf);
                return;
            case KNIGHT_GRADE_5:
                assignKnightGrade5(building, serf);
                break;
            default:
                break;
        }
    }

    /**
     * Registers the serfling as the one getCount returns for its profession, replacing any earlier
     * registration. CARRIER_INVENTORY calls Assert.fail and is not registered.
     */
    private static void storeInInventory(BuildingInventory building, TileData serf) {
        if (serf.getElementKind() == SerflingProfession.CARRIER_INVENTORY) {
            String message = "Serfling with type " + serf.getElementKind() + " my not stay inside stock";
            Assert.fail(message, false);
            return;
        }
        building.setCount(serf.getElementKind(), serf.size);
    }

    /**
     * Promotion roll for a grade 1 knight in an inventory, one roll per 6000 counter units. A roll
     * below 4000 moves it to grade 2, adds 1 to the city's military strength (the sum of 1 << grade
     * that a lost fight takes back) and moves its waiting slot to the new grade. Grades 2, 3 and 4
     * below follow the same pattern with 2000, 1000 and 500, adding 2, 4 and 8.
     */
    private static void promoteKnightGrade1(GameState state, BuildingInventory building, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        // Even when no roll is due, the knight stays registered so the inventory can still send it
        // out.
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            building.setCount(SerflingProfession.KNIGHT_GRADE_1, serf.size);
            return;
        }
        do {
            if (Mixer2.mix(state.rngState) < 4000) {
                serf.setElementKind(SerflingProfession.findByGrade(serf.getElementKind().getGrade() + 1));
                // flags & 3 selects the owning city, the same index the other city lookups in this
                // class use.
                CityState city = state.units[serf.flags & 3];
                city.militaryStrength++;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_1.getTypeId()]--;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_2.getTypeId()]++;
                // A fresh wait of 6000 starts the roll timer for the next grade.
                serf.setCounter(6000);
                building.setCount(SerflingProfession.KNIGHT_GRADE_1, 0);
                building.setCount(SerflingProfession.KNIGHT_GRADE_2, serf.size);
                return;
            }
        } while (!serf.addScore(6000));
        building.setCount(SerflingProfession.KNIGHT_GRADE_1, serf.size);
    }

    private static void promoteKnightGrade2(GameState state, BuildingInventory building, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            building.setCount(SerflingProfession.KNIGHT_GRADE_2, serf.size);
            return;
        }
        do {
            if (Mixer2.mix(state.rngState) < 2000) {
                serf.setElementKind(SerflingProfession.findByGrade(serf.getElementKind().getGrade() + 1));
                CityState city = state.units[serf.flags & 3];
                city.militaryStrength += 2;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_2.getTypeId()]--;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_3.getTypeId()]++;
                serf.setCounter(6000);
                building.setCount(SerflingProfession.KNIGHT_GRADE_2, 0);
                building.setCount(SerflingProfession.KNIGHT_GRADE_3, serf.size);
                return;
            }
        } while (!serf.addScore(6000));
        building.setCount(SerflingProfession.KNIGHT_GRADE_2, serf.size);
    }

    private static void promoteKnightGrade3(GameState state, BuildingInventory building, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            building.setCount(SerflingProfession.KNIGHT_GRADE_3, serf.size);
            return;
        }
        do {
            if (Mixer2.mix(state.rngState) < 1000) {
                serf.setElementKind(SerflingProfession.findByGrade(serf.getElementKind().getGrade() + 1));
                CityState city = state.units[serf.flags & 3];
                city.militaryStrength += 4;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_3.getTypeId()]--;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_4.getTypeId()]++;
                serf.setCounter(6000);
                building.setCount(SerflingProfession.KNIGHT_GRADE_3, 0);
                building.setCount(SerflingProfession.KNIGHT_GRADE_4, serf.size);
                return;
            }
        } while (!serf.addScore(6000));
        building.setCount(SerflingProfession.KNIGHT_GRADE_3, serf.size);
    }

    private static void promoteKnightGrade4(GameState state, BuildingInventory building, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            building.setCount(SerflingProfession.KNIGHT_GRADE_4, serf.size);
            return;
        }
        do {
            if (Mixer2.mix(state.rngState) < 500) {
                serf.setElementKind(SerflingProfession.findByGrade(serf.getElementKind().getGrade() + 1));
                CityState city = state.units[serf.flags & 3];
                city.militaryStrength += 8;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_4.getTypeId()]--;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_5.getTypeId()]++;
                serf.setCounter(6000);
                building.setCount(SerflingProfession.KNIGHT_GRADE_4, 0);
                building.setCount(SerflingProfession.KNIGHT_GRADE_5, serf.size);
                return;
            }
        } while (!serf.addScore(6000));
        building.setCount(SerflingProfession.KNIGHT_GRADE_4, serf.size);
    }

    /**
     * Grade 5 is the top grade, so there is no roll; the knight is only registered.
     */
    private static void assignKnightGrade5(BuildingInventory building, TileData serf) {
        building.setCount(SerflingProfession.KNIGHT_GRADE_5, serf.size);
    }

    /**
     * Runs when a transporter stands on a flag, with getLowE() naming the path it works. A flag
     * slot byte holds the good id in bits 0 to 4 and the wanted path plus one in bits 5 to 7. A
     * path's delivery byte has bit 7 set, with the slot in bits 0 to 2, when a good waits for that
     * path. The serfling swaps its good for the waiting one or picks the waiting one up; if
     * nothing waits, it drops a carried good into a free slot. It then starts along the path.
     */
    public static void setFlagRoute(GameState state, TileData serf, SerfState serfNode, int position) {
        int direction = serf.getLowE();
        int path = serfNode.deliveries[direction];
        if (IntOps.isByteNegative(path)) {
            // a good is waiting for this path: swap it with the carried one
            int slot = path & 7;
            // highB is reset, clearing the negative give-up mark that reachTile and the walk
            // methods test.
            serf.setHighB(0);
            if (serf.getCargoType() != 0) {
                // Bit 7 of the flag's level is set whenever a good is added to its slots, as
                // storeGoodOnFlag also does.
                serfNode.level = BitOps.setBit(serfNode.level, 7);
                // Only the good id is kept from the slot byte. The destination held in ioBuffer
                // moves into the serfling's low word.
                int pickedGood = serfNode.inputSlots[slot] & 0x1f;
                serfNode.inputSlots[slot] = serf.getTagA();
                serf.setTagA(pickedGood);
                int pickedDestination = serfNode.ioBuffer[slot];
                serfNode.ioBuffer[slot] = serf.getLowWord();
                serf.setLowWord(pickedDestination);
            } else {
                int pickedGood = serfNode.inputSlots[slot] & 0x1f;
                serfNode.inputSlots[slot] = 0;
                serf.setTagA(pickedGood);
                serf.setLowWord(serfNode.ioBuffer[slot]);
            }
            CityState city = state.units[serf.flags & 3];
            // Now look for the next good that wants this path. For path 2 the wanted bits are 3 <<
            // 5 = 0x60, so a slot byte of 0x65 matches and its priority is flagPriorities[4].
            int wantedDirection = (direction + 1) << 5;
            int bestPriority = 0;
            int bestSlot = -1;
            for (int candidate = 0; candidate < 8; candidate++) {
                int cargo = serfNode.inputSlots[candidate];
                if (cargo != 0 && (cargo & 0xe0) == wantedDirection) {
                    int priority = city.flagPriorities[(cargo & 0x1f) - 1];
                    // The comparison is strict, so a good with priority 0 is never chosen and ties
                    // keep the lowest slot.
                    if (bestPriority < priority) {
                        bestPriority = priority;
                        bestSlot = candidate;
                    }
                }
            }
            // The mask 0x78 keeps bits 3 to 6, including the back index in bits 3 to 5, and clears
            // the waiting bit and slot before they are set again.
            serfNode.deliveries[direction] &= 0x78;
            if (bestSlot >= 0) {
                serfNode.deliveries[direction] = BitOps.setBit(serfNode.deliveries[direction], 7);
                serfNode.deliveries[direction] |= bestSlot;
            }
        } else if (serf.getCargoType() != 0) {
            int freeSlot = -1;
            // With no good waiting, a carried good goes into the first empty slot; if all eight
            // are full, the good stays with the serfling.
            for (int candidate = 0; candidate < 8; candidate++) {
                if (serfNode.inputSlots[candidate] == 0) {
                    freeSlot = candidate;
                    break;
                }
            }
            if (freeSlot >= 0) {
                serfNode.level = BitOps.setBit(serfNode.level, 7);
                serfNode.inputSlots[freeSlot] = serf.getTagA();
                serf.setTagA(0);
                serfNode.ioBuffer[freeSlot] = serf.getLowWord();
            }
        }
        // The move toward the path's direction is made whatever happened to the goods.
        switch (Direction.fromIndex(direction)) {
            case RIGHT:
                moveRight(state, serf, position);
                return;
            case DOWN_RIGHT:
                moveDownRight(state, serf, position);
                return;
            case DOWN:
                moveDown(state, serf, position);
                return;
            case LEFT:
                moveLeft(state, serf, position);
                return;
            case UP_LEFT:
                moveUpLeft(state, serf, position);
                return;
            case UP:
                moveUp(state, serf, position);
                return;
            default:
                throw new IllegalStateException("Illegal direction: " + direction);
        }
    }

    /**
     * The target is four position units to the right, masked to the map. The other move methods
     * use the map's own offsets instead.
     */
    private static void moveRight(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        stepRight(state, serf, (position + 4) & map.getMask(), position);
    }

    /**
     * Moves one tile right, or waits. If the target holds a TRANSPORTING_GOOD or WALKING_PATH
     * serfling whose getLowE() is 253 (the code stepLeft leaves when blocked), the two trade
     * tiles: the other takes the origin with animation 31 minus the height difference, and this
     * one enters with 58 plus it. Any other occupant blocks: counter 127, tag 81 and lowE 250,
     * which continueWalkingPath reads as -6 and maps back to moveRight.
     */
    private static void stepRight(GameState state, TileData serf, int target, int origin) {
        TileGrid map = state.map;
        Tile2 targetTile = map.getTile(target);
        if (targetTile.getSerfIndex() != 0) {
            TileData other = state.regions[targetTile.getSerfIndex()];
            SerflingTask otherTask = other.getKind();
            // an oncoming transporter swaps places with this one
            if (other.getLowE() == 253 && (otherTask == SerflingTask.TRANSPORTING_GOOD || otherTask == SerflingTask.WALKING_PATH)) {
                other.setPosition(origin);
                Tile2 originTile = map.getTile(origin);
                int originHeight = originTile.getHeightData() & 0x1f;
                originTile.setSerfIndex(targetTile.getSerfIndex());
                int heightDiff = (targetTile.getHeightData() & 0x1f) - originHeight;
                int otherAnimation = IntOps.negate(heightDiff) + 31;
                // Each step stores in lowE the direction pointing back toward the tile the
                // serfling came from.
                serf.setLowE(Direction.LEFT.getIndex());
                other.setLowE(Direction.RIGHT.getIndex());
                other.tag = IntOps.maskByte(otherAnimation);
                other.setCounter(stepDurations[IntOps.maskByte(otherAnimation)]);
                enterTile(state, serf, heightDiff + 58, target);
                return;
            }
            serf.setCounter(127);
            serf.tag = 81;
            serf.setLowE(250);
            return;
        }
        // On a free move, the origin tile is released before enterTile claims the target.
        Tile2 originTile = map.getTile(origin);
        int originHeight = originTile.getHeightData() & 0x1f;
        originTile.setSerfIndex(0);
        int animation = (targetTile.getHeightData() & 0x1f) - originHeight + 4;
        serf.setLowE(Direction.LEFT.getIndex());
        enterTile(state, serf, animation, target);
    }

    private static void moveDownRight(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        stepDownRight(state, serf, (position + map.getDownRightOffset()) & map.getMask(), position);
    }

    /**
     * Same as stepRight for the down-right step. It swaps with a road serfling blocked going
     * up-left (lowE 254), using animation 40 - d for the other serfling and 67 + d for this one.
     * When blocked it stores 251, which is retried as moveDownRight.
     */
    private static void stepDownRight(GameState state, TileData serf, int target, int origin) {
        TileGrid map = state.map;
        Tile2 targetTile = map.getTile(target);
        if (targetTile.getSerfIndex() != 0) {
            TileData other = state.regions[targetTile.getSerfIndex()];
            SerflingTask otherTask = other.getKind();
            if (other.getLowE() == 254 && (otherTask == SerflingTask.TRANSPORTING_GOOD || otherTask == SerflingTask.WALKING_PATH)) {
                other.setPosition(origin);
                Tile2 originTile = map.getTile(origin);
                int originHeight = originTile.getHeightData() & 0x1f;
                originTile.setSerfIndex(targetTile.getSerfIndex());
                int heightDiff = (targetTile.getHeightData() & 0x1f) - originHeight;
                int otherAnimation = IntOps.negate(heightDiff) + 40;
                serf.setLowE(Direction.UP_LEFT.getIndex());
                other.setLowE(Direction.DOWN_RIGHT.getIndex());
                other.tag = IntOps.maskByte(otherAnimation);
                other.setCounter(stepDurations[IntOps.maskByte(otherAnimation)]);
                enterTile(state, serf, heightDiff + 67, target);
                return;
            }
            serf.setCounter(127);
            serf.tag = 82;
            serf.setLowE(251);
            return;
        }
        Tile2 originTile = map.getTile(origin);
        int originHeight = originTile.getHeightData() & 0x1f;
        originTile.setSerfIndex(0);
        int animation = (targetTile.getHeightData() & 0x1f) - originHeight + 13;
        serf.setLowE(Direction.UP_LEFT.getIndex());
        enterTile(state, serf, animation, target);
    }

    private static void moveDown(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        stepDown(state, serf, (position + map.getDownOffset()) & map.getMask(), position);
    }

    /**
     * Same pattern for the downward step. It swaps with a serfling blocked going up (lowE 255),
     * using animations 49 - d and 76 + d. When blocked it stores code 252, which retries moveDown.
     */
    private static void stepDown(GameState state, TileData serf, int target, int origin) {
        TileGrid map = state.map;
        Tile2 targetTile = map.getTile(target);
        if (targetTile.getSerfIndex() != 0) {
            TileData other = state.regions[targetTile.getSerfIndex()];
            SerflingTask otherTask = other.getKind();
            if (other.getLowE() == 255 && (otherTask == SerflingTask.TRANSPORTING_GOOD || otherTask == SerflingTask.WALKING_PATH)) {
                other.setPosition(origin);
                Tile2 originTile = map.getTile(origin);
                int originHeight = originTile.getHeightData() & 0x1f;
                originTile.setSerfIndex(targetTile.getSerfIndex());
                int heightDiff = (targetTile.getHeightData() & 0x1f) - originHeight;
                int otherAnimation = IntOps.negate(heightDiff) + 49;
                serf.setLowE(Direction.UP.getIndex());
                other.setLowE(Direction.DOWN.getIndex());
                other.tag = IntOps.maskByte(otherAnimation);
                other.setCounter(stepDurations[IntOps.maskByte(otherAnimation)]);
                enterTile(state, serf, heightDiff + 76, target);
                return;
            }
            serf.setCounter(127);
            serf.tag = 83;
            serf.setLowE(252);
            return;
        }
        Tile2 originTile = map.getTile(origin);
        int originHeight = originTile.getHeightData() & 0x1f;
        originTile.setSerfIndex(0);
        int animation = (targetTile.getHeightData() & 0x1f) - originHeight + 22;
        serf.setLowE(Direction.UP.getIndex());
        enterTile(state, serf, animation, target);
    }

    private static void moveLeft(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        stepLeft(state, serf, (position + map.getLeftOffset()) & map.getMask(), position);
    }

    /**
     * Leftward, up-left and upward steps never start a swap themselves. They wait with codes 253,
     * 254 and 255, and the serfling coming the other way makes the swap in stepRight,
     * stepDownRight or stepDown. Here a blocked serfling shows tag 84 and later retries moveLeft.
     */
    private static void stepLeft(GameState state, TileData serf, int target, int origin) {
        TileGrid map = state.map;
        Tile2 targetTile = map.getTile(target);
        if (targetTile.getSerfIndex() != 0) {
            serf.setCounter(127);
            serf.tag = 84;
            serf.setLowE(253);
            return;
        }
        Tile2 originTile = map.getTile(origin);
        int originHeight = originTile.getHeightData() & 0x1f;
        originTile.setSerfIndex(0);
        int animation = (targetTile.getHeightData() & 0x1f) - originHeight + 31;
        serf.setLowE(Direction.RIGHT.getIndex());
        enterTile(state, serf, animation, target);
    }

    private static void moveUpLeft(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        stepUpLeft(state, serf, (position + map.getUpLeftOffset()) & map.getMask(), position);
    }

    /**
     * Blocked code 254 retries moveUpLeft, and it is the value stepDownRight looks for when
     * deciding to swap.
     */
    private static void stepUpLeft(GameState state, TileData serf, int target, int origin) {
        TileGrid map = state.map;
        Tile2 targetTile = map.getTile(target);
        if (targetTile.getSerfIndex() != 0) {
            serf.setCounter(127);
            serf.tag = 85;
            serf.setLowE(254);
            return;
        }
        Tile2 originTile = map.getTile(origin);
        int originHeight = originTile.getHeightData() & 0x1f;
        originTile.setSerfIndex(0);
        int animation = (targetTile.getHeightData() & 0x1f) - originHeight + 40;
        serf.setLowE(Direction.DOWN_RIGHT.getIndex());
        enterTile(state, serf, animation, target);
    }

    private static void moveUp(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        stepUp(state, serf, (position + map.getUpOffset()) & map.getMask(), position);
    }

    /**
     * Blocked code 255 retries moveUp, and it is the value stepDown looks for when deciding to
     * swap.
     */
    private static void stepUp(GameState state, TileData serf, int target, int origin) {
        TileGrid map = state.map;
        Tile2 targetTile = map.getTile(target);
        if (targetTile.getSerfIndex() != 0) {
            serf.setCounter(127);
            serf.tag = 86;
            serf.setLowE(255);
            return;
        }
        Tile2 originTile = map.getTile(origin);
        int originHeight = originTile.getHeightData() & 0x1f;
        originTile.setSerfIndex(0);
        int animation = (targetTile.getHeightData() & 0x1f) - originHeight + 49;
        serf.setLowE(Direction.DOWN.getIndex());
        enterTile(state, serf, animation, target);
    }

    /**
     * Places the serfling on the tile and adds the step's duration to its counter. If the counter
     * is still due afterwards, time is left over from a long gap. On a tile without a flag (bit 7
     * of paths clear) the serfling goes straight on through continueOnPath, chaining several steps
     * in one call. On a flag the leftover time is dropped instead.
     */
    private static void enterTile(GameState state, TileData serf, int animation, int position) {
        TileGrid map = state.map;
        serf.setPosition(position);
        Tile2 tile = map.getTile(position);
        tile.setSerfIndex(serf.size);
        if (!serf.addScore(stepDurations[animation])) {
            if (!IntOps.isByteNegative(tile.getPaths())) {
                continueOnPath(state, serf, position);
                return;
            }
            // Zeroing the counter makes the flag handling run on the next update instead of within
            // this catch-up. The tag is written only when the chain stops here.
            serf.setCounter(0);
        }
        serf.tag = animation;
    }

    /**
     * Follows a road through a tile that has no flag. Bits 0 to 5 of getFlags() hold the tile's
     * paths, bit 0 for right through bit 5 for up. Removing the bit for the way the serfling came
     * leaves the way on: flags 0b001001 with bit 3 removed give 1, which calls walkRight. A dead
     * end or a junction leaves zero or several bits, and the serfling becomes lost.
     */
    private static void continueOnPath(GameState state, TileData serf, int position) {
        Tile2 tile = state.map.getTile(position);
        // the remaining path after removing the direction the serfling came from
        switch (BitOps.clearBit(tile.getFlags() & 0x3f, serf.getHighA())) {
            case 1:
                walkRight(state, serf, position);
                return;
            case 2:
                walkDownRight(state, serf, position);
                return;
            case 4:
                walkDown(state, serf, position);
                return;
            case 8:
                walkLeft(state, serf, position);
                return;
            case 16:
                walkUpLeft(state, serf, position);
                return;
            case 32:
                walkUp(state, serf, position);
                return;
            default:
                startBeingLost(serf);
                return;
        }
    }

    /**
     * Like stepRight, except that an empty-handed road serfling that is not giving up stops short
     * of a flag ahead. It steps onto the flag only when the flag has a good waiting on the path
     * facing it. Otherwise counter 63 and lowE minus 6 turn the step into a retry code for
     * continueWalkingPath, and arriveAtFlag decides whether it idles. The other walk methods
     * differ only in offset and in which path they check.
     */
    private static void walkRight(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        int target = (position + 4) & map.getMask();
        Tile2 tile = map.getTile(target);
        // (byte) getHighB() < 0 is the give-up mark that arriveAtFlag sets when a path stays
        // crowded.
        if (!IntOps.isByteNegative(tile.getFlags()) || serf.getTagA() != 0 || (byte) serf.getHighB() < 0) {
            stepRight(state, serf, target, position);
            return;
        }
        SerfState flag = state.cities[tile.getObjectIndex()];
        if (IntOps.isByteNegative(flag.deliveries[Direction.LEFT.getIndex()])) {
            stepRight(state, serf, target, position);
            return;
        }
        // The short 63-unit wait brings the serfling back to this check soon, in case a good
        // arrives or the path empties.
        serf.setCounter(63);
        serf.tag = serf.getHighA() + 110;
        serf.setLowE(IntOps.maskByte(serf.getLowE() - 6));
        arriveAtFlag(state, serf, flag, Direction.LEFT.getIndex(), position);
    }

    private static void walkDownRight(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        int target = (position + map.getDownRightOffset()) & map.getMask();
        Tile2 tile = map.getTile(target);
        if (!IntOps.isByteNegative(tile.getFlags()) || serf.getTagA() != 0 || (byte) serf.getHighB() < 0) {
            stepDownRight(state, serf, target, position);
            return;
        }
        SerfState flag = state.cities[tile.getObjectIndex()];
        if (IntOps.isByteNegative(flag.deliveries[Direction.UP_LEFT.getIndex()])) {
            stepDownRight(state, serf, target, position);
            return;
        }
        serf.setCounter(63);
        serf.tag = serf.getHighA() + 110;
        serf.setLowE(IntOps.maskByte(serf.getLowE() - 6));
        arriveAtFlag(state, serf, flag, Direction.UP_LEFT.getIndex(), position);
    }

    private static void walkDown(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        int target = (position + map.getDownOffset()) & map.getMask();
        Tile2 tile = map.getTile(target);
        if (!IntOps.isByteNegative(tile.getFlags()) || serf.getTagA() != 0 || (byte) serf.getHighB() < 0) {
            stepDown(state, serf, target, position);
            return;
        }
        SerfState flag = state.cities[tile.getObjectIndex()];
        if (IntOps.isByteNegative(flag.deliveries[Direction.UP.getIndex()])) {
            stepDown(state, serf, target, position);
            return;
        }
        serf.setCounter(63);
        serf.tag = serf.getHighA() + 110;
        serf.setLowE(IntOps.maskByte(serf.getLowE() - 6));
        arriveAtFlag(state, serf, flag, Direction.UP.getIndex(), position);
    }

    private static void walkLeft(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        int target = (position + map.getLeftOffset()) & map.getMask();
        Tile2 tile = map.getTile(target);
        if (!IntOps.isByteNegative(tile.getFlags()) || serf.getTagA() != 0 || (byte) serf.getHighB() < 0) {
            stepLeft(state, serf, target, position);
            return;
        }
        SerfState flag = state.cities[tile.getObjectIndex()];
        if (IntOps.isByteNegative(flag.deliveries[Direction.RIGHT.getIndex()])) {
            stepLeft(state, serf, target, position);
            return;
        }
        serf.setCounter(63);
        serf.tag = serf.getHighA() + 110;
        serf.setLowE(IntOps.maskByte(serf.getLowE() - 6));
        arriveAtFlag(state, serf, flag, Direction.RIGHT.getIndex(), position);
    }

    private static void walkUpLeft(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        int target = (position + map.getUpLeftOffset()) & map.getMask();
        Tile2 tile = map.getTile(target);
        if (!IntOps.isByteNegative(tile.getFlags()) || serf.getTagA() != 0 || (byte) serf.getHighB() < 0) {
            stepUpLeft(state, serf, target, position);
            return;
        }
        SerfState flag = state.cities[tile.getObjectIndex()];
        if (IntOps.isByteNegative(flag.deliveries[Direction.DOWN_RIGHT.getIndex()])) {
            stepUpLeft(state, serf, target, position);
            return;
        }
        serf.setCounter(63);
        serf.tag = serf.getHighA() + 110;
        serf.setLowE(IntOps.maskByte(serf.getLowE() - 6));
        arriveAtFlag(state, serf, flag, Direction.DOWN_RIGHT.getIndex(), position);
    }

    private static void walkUp(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        int target = (position + map.getUpOffset()) & map.getMask();
        Tile2 tile = map.getTile(target);
        if (!IntOps.isByteNegative(tile.getFlags()) || serf.getTagA() != 0 || (byte) serf.getHighB() < 0) {
            stepUp(state, serf, target, position);
            return;
        }
        SerfState flag = state.cities[tile.getObjectIndex()];
        if (IntOps.isByteNegative(flag.deliveries[Direction.DOWN.getIndex()])) {
            stepUp(state, serf, target, position);
            return;
        }
        serf.setCounter(63);
        serf.tag = serf.getHighA() + 110;
        serf.setLowE(IntOps.maskByte(serf.getLowE() - 6));
        arriveAtFlag(state, serf, flag, Direction.DOWN.getIndex(), position);
    }

    /**
     * Decides what an empty-handed serfling does on reaching a flag. The low nibble of
     * cargoSlots[direction] counts the transporters on that path. Below 2 the serfling may idle,
     * unless a good waits at the far end. If there are two or more, it counts attempts in highB;
     * after four, if the path is still crowded, it removes itself from the counts at both ends and
     * sets highB to 255. reachTile then turns it to WALKING_PATH with cargo 254.
     */
    private static void arriveAtFlag(GameState state, TileData serf, SerfState flag, int direction, int position) {
        TileGrid map = state.map;
        if ((flag.cargoSlots[direction] & 0xf) < 2) {
            int backDirection = (flag.deliveries[direction] & 0x38) >>> 3;
            int flagPosition = flag.slotType;
            SerfState other = state.cities[flag.neighbours[direction]];
            // A good waits at the far end, so return without idling; the retry code set by the
            // walk method stays in place.
            if (IntOps.isByteNegative(other.deliveries[backDirection])) {
                return;
            }
            // The retry code goes into the low byte of level, which idlePath reads back.
            // waitIdlePath resets level to the current tick before timing resumes. The tile's serf
            // index is freed, and owner | 0x80 is left as the idle marker.
            serf.level = IntOps.replaceLowByte(serf.level, serf.getLowE());
            serf.setTagA(direction);
            serf.setFlagIndex(flagPosition);
            int marker = BitOps.setBit(serf.flags & 3, 7);
            Tile2 tile = map.getTile(position);
            tile.setIdleMarker(marker);
            tile.setSerfIndex(0);
            serf.setKind(SerflingTask.IDLING_PATH);
            return;
        }
        // highB counts the attempts made while the path has two or more transporters.
        serf.addTimer(1);
        if (serf.getHighB() < 4) {
            return;
        }
        serf.setHighB(0);
        // After four attempts, check again, since another transporter may have left in the
        // meantime.
        if ((flag.cargoSlots[direction] & 0xf) < 2) {
            return;
        }
        flag.cargoSlots[direction]--;
        int backDirection = (flag.deliveries[direction] & 0x38) >>> 3;
        state.cities[flag.neighbours[direction]].cargoSlots[backDirection]--;
        serf.setHighB(255);
    }

    private static void startBeingLost(TileData serf) {
        serf.setKind(SerflingTask.BEEING_LOST);
        serf.setCounter(0);
    }

    /**
     * Entry for a serfling at a flag to go into the building at UP_LEFT. The step is attempted at
     * once.
     */
    public static void walkToBuilding(GameState state, TileData serf) {
        serf.setKind(SerflingTask.WALKING_TO_BUILDING);
        beginEnteringBuilding(state, serf);
    }

    /**
     * TRANSPORTING_GOOD update. A signed lowE of 0 or more means the serfling has arrived on its
     * tile, and reachTile decides the next move. Values -6 to -1 are retry codes that map to the
     * six moves after adding 6; for example, 252 is -4 and gives moveDown. After reachTile the
     * value is 6 or more, so the switch does nothing.
     */
    private static void continueWalkingPath(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        int position = serf.getPosition();
        // The byte cast turns stored values 250 to 255 into -6 to -1.
        int direction = (byte) serf.getLowE();
        if (direction >= 0) {
            reachTile(state, serf, position);
        }
        direction += 6;
        switch (direction) {
            case 0:
                moveRight(state, serf, position);
                return;
            case 1:
                moveDownRight(state, serf, position);
                return;
            case 2:
                moveDown(state, serf, position);
                return;
            case 3:
                moveLeft(state, serf, position);
                return;
            case 4:
                moveUpLeft(state, serf, position);
                return;
            case 5:
                moveUp(state, serf, position);
                break;
            default:
                break;
        }
    }

    /**
     * Decides the action on the tile just entered. Tiles without a flag continue the road. On a
     * flag, a serfling marked as giving up switches to WALKING_PATH with cargo 254 and no
     * destination. A serfling whose good's destination equals the tile's getAmount() delivers into
     * the building. Anything else is routed by setFlagRoute.
     */
    private static void reachTile(GameState state, TileData serf, int position) {
        Tile2 tile = state.map.getTile(position);
        if (!IntOps.isByteNegative(tile.getPaths())) {
            continueOnPath(state, serf, position);
            return;
        }
        // The give-up state leaves the flag without picking anything up. Counter 0 makes the new
        // task act on its first update.
        if ((byte) serf.getHighB() < 0) {
            serf.setKind(SerflingTask.WALKING_PATH);
            serf.setHighB(0);
            serf.setTagA(254);
            serf.setLowWord(0);
            serf.setCounter(0);
            return;
        }
        if (serf.getCargoType() == 0) {
            handleFlag(state, serf, position);
            return;
        }
        // The low word holds the carried good's destination, as setFlagRoute takes it from the
        // flag's ioBuffer.
        if (serf.getLowWord() == tile.getAmount()) {
            startDelivering(state, serf, position);
            return;
        }
        handleFlag(state, serf, position);
    }

    private static void handleFlag(GameState state, TileData serf, int position) {
        int flagIndex = state.map.getTile(position).getObjectIndex();
        setFlagRoute(state, serf, state.cities[flagIndex], position);
    }

    /**
     * Starts the step into the building at UP_LEFT with animation 93 plus the height difference.
     * If the counter is still due after that step's duration, the hand-over in deliverGood starts
     * at once.
     */
    private static void startDelivering(GameState state, TileData serf, int position) {
        TileGrid map = state.map;
        serf.setKind(SerflingTask.DELIVERING_GOOD);
        serf.setHighB(0);
        int building = (position + map.getUpLeftOffset()) & map.getMask();
        int flagHeight = map.getTile(position).getHeightData() & 0x1f;
        int animation = (map.getTile(building).getHeightData() & 0x1f) - flagHeight + 93;
        serf.tag = animation;
        if (!serf.addScore(stepDurations[animation])) {
            deliverGood(state, serf);
        }
    }

    /**
     * Ends WALKING_AWAY_FROM_BUILDING. When the step time is used up, the task id stored in highB
     * becomes the new kind: FLEEING or WALKING_PATH from leaveInventory, PUTTING_DOWN_GOOD from
     * beginWaitingRelease and the workshops, or WALKING_OPEN from the planning handlers.
     */
    private static void resumeAfterWalk(int tick, TileData serf) {
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        // Counter 0 makes the new task due on its first update, and clearing highB frees it for
        // that task's own use.
        serf.setCounter(0);
        serf.setKind(SerflingTask.fromId(serf.getHighB()));
        serf.setHighB(0);
    }

    /**
     * Steps from the flag into the building tile at UP_LEFT when that tile is free, and moves on
     * to ENTERING_BUILDING, which runTask hands to JobDispatcher. When the tile is taken, the
     * serfling shows tag 85, keeps WALKING_TO_BUILDING and tries again on the next update.
     */
    private static void beginEnteringBuilding(GameState state, TileData serf) {
        TileGrid map = state.map;
        int position = serf.getPosition();
        int target = (position + map.getUpLeftOffset()) & map.getMask();
        Tile2 originTile = map.getTile(position);
        Tile2 targetTile = map.getTile(target);
        if (targetTile.getSerfIndex() == 0) {
            originTile.setSerfIndex(0);
            targetTile.setSerfIndex(serf.size);
            serf.setPosition(target);
            int originHeight = originTile.getHeightData() & 0x1f;
            int animation = (targetTile.getHeightData() & 0x1f) - originHeight + 40;
            serf.tag = animation;
            int duration = stepDurations[animation];
            serf.setCounter(duration);
            Building building = state.roads[targetTile.getAmount()];
            int speed;
            if (!building.isBroken()) {
                speed = WorldUpdater.directionCodes[building.getType().getValue()];
            } else {
                speed = WorldUpdater.defaultWeights[building.getType().getValue()];
            }
            // lowWord is the step duration scaled by speed / 32. With duration 319 and speed 16
            // that is 319 × 16 >>> 5 = 159. speed comes from WorldUpdater.directionCodes, or
            // defaultWeights for a broken building, indexed by building type.
            serf.setLowWord((duration * speed) >>> 5);
            serf.level = state.tick;
            serf.setKind(SerflingTask.ENTERING_BUILDING);
            return;
        }
        // The occupied-target pose: counter 0 keeps this handler running on every update until the
        // tile frees up.
        serf.tag = 85;
        serf.setCounter(0);
    }

    /**
     * Leaves the building for the flag at DOWN_RIGHT, unless the serfling's own tile holds another
     * serfling or the flag tile is taken. In that case it waits at the door and tries on every
     * update, since this handler has no timer gate.
     */
    private static void beginLeavingBuilding(GameState state, TileData serf) {
        TileGrid map = state.map;
        int position = serf.getPosition();
        Tile2 tile = map.getTile(position);
        if (serf.size != tile.getSerfIndex() && tile.getSerfIndex() != 0) {
            blockAtDoor(serf);
            return;
        }
        int target = (position + map.getDownRightOffset()) & map.getMask();
        if (map.getTile(target).getSerfIndex() != 0) {
            blockAtDoor(serf);
            return;
        }
        stepOutOfBuilding(state, serf, position, target);
    }

    /**
     * Castle work accumulates in building.capacity, a 16-bit value. Each update adds elapsed ticks
     * × 128, so 100 ticks add 12800, and starting from 0 the work passes 65535 after 512 elapsed
     * ticks. The serfling then frees its tile and moves to WAITING_RELEASE_GOOD, and the building
     * stops constructing.
     */
    private static void beginBuildingCastle(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        int progress = IntOps.maskWord(tick - last) << 7;
        BuildingInventory inventory = state.buildings[serf.getLowWord()];
        Building building = state.roads[inventory.shadowptr];
        building.capacity += progress;
        if (building.capacity <= 65535) {
            return;
        }
        // Only the overflow beyond 65535 is kept, in the low 16 bits.
        building.capacity &= 0xffff;
        TileGrid map = state.map;
        serf.setKind(SerflingTask.WAITING_RELEASE_GOOD);
        map.getTile(serf.getPosition()).setSerfIndex(0);
        building.setConstructing(false);
        building.counter = 0;
    }

    /**
     * Steps out of the building onto its flag to set down a good. It waits with tag 82 when its
     * own tile holds another serfling, when the flag tile is taken, or when all eight flag slots
     * are full. The step then runs as WALKING_AWAY_FROM_BUILDING, and resumeAfterWalk switches to
     * the task in highB.
     */
    private static void beginReleasingGood(GameState state, TileData serf) {
        TileGrid map = state.map;
        int position = serf.getPosition();
        Tile2 tile = map.getTile(position);
        if (serf.size != tile.getSerfIndex() && tile.getSerfIndex() != 0) {
            serf.tag = 82;
            serf.setCounter(0);
            return;
        }
        int target = (position + map.getDownRightOffset()) & map.getMask();
        Tile2 targetTile = map.getTile(target);
        if (targetTile.getSerfIndex() != 0) {
            serf.tag = 82;
            serf.setCounter(0);
            return;
        }
        SerfState flag = state.cities[targetTile.getObjectIndex()];
        // A slot counts as free only while its byte is 0, the same test storeGoodOnFlag uses.
        if (flag.inputSlots[0] != 0 && flag.inputSlots[1] != 0 && flag.inputSlots[2] != 0 && flag.inputSlots[3] != 0
                && flag.inputSlots[4] != 0 && flag.inputSlots[5] != 0 && flag.inputSlots[6] != 0
                && flag.inputSlots[7] != 0) {
            serf.tag = 82;
            serf.setCounter(0);
            return;
        }
        tile.setSerfIndex(0);
        targetTile.setSerfIndex(serf.size);
        serf.setPosition(target);
        int originHeight = tile.getHeightData() & 0x1f;
        int animation = (targetTile.getHeightData() & 0x1f) - originHeight + 13;
        serf.tag = animation;
        int duration = stepDurations[animation];
        serf.level = state.tick;
        int buildingPosition = (serf.getPosition() + map.getUpLeftOffset()) & map.getMask();
        Building building = state.roads[map.getTileAt(buildingPosition).getAmount()];
        int speed;
        if (!building.isBroken()) {
            speed = WorldUpdater.directionCodes[building.getType().getValue()];
        } else {
            speed = WorldUpdater.defaultWeights[building.getType().getValue()];
        }
        // The exit step is scaled by (speed ^ 31) / 32, the complement of the entry scale. With
        // duration 319 and speed 16 that is 319 × 15 >>> 5 = 149.
        serf.setCounter((duration * (speed ^ 0x1f)) >>> 5);
        serf.level = state.tick;
        serf.setKind(SerflingTask.WALKING_AWAY_FROM_BUILDING);
    }

    /**
     * A building's carrier waits inside for goods to send out. A nonzero counter is run down
     * first. If the inventory's registered carrier is a different serfling, Assert.fail is called
     * and this one is put back into the inventory as a resting carrier. Otherwise the carrier
     * waits while serflings are queued at the door and while input slot 0 is empty. When a good is
     * there, it takes the good and its request, moves slot 1 forward and steps out with
     * PUTTING_DOWN_GOOD as its next task.
     */
    private static void beginWaitingRelease(GameState state, TileData serf) {
        if (serf.getCounter() != 0) {
            int tick = state.tick;
            int last = serf.level;
            serf.level = tick;
            if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
                return;
            }
            serf.setCounter(0);
        }
        Tile2 tile = state.map.getTile(serf.getPosition());
        Building building = state.roads[tile.getAmount()];
        BuildingInventory inventory = state.buildings[building.encodePosition()];
        // Only the serfling the inventory names as its carrier may take its goods; any other is
        // returned to rest.
        if (inventory.carrier != serf) {
            String message = "Removing incorrectly assigned carrier from inventory: " + inventory.carrier.size
                    + " != " + serf.size;
            Assert.fail(message, false);
            serf.setElementKind(SerflingProfession.CARRIER);
            serf.setHighWord(inventory.buildingId);
            serf.setLowWord(0);
            serf.setKind(SerflingTask.STAYING_INSIDE_STOCK);
            serf.setTagA(0);
            inventory.addSerf(serf);
            return;
        }
        // Serflings queued at the door go out before any good is carried out.
        if (inventory.getQueue().size() > 0) {
            return;
        }
        // Good id 0 in slot 0 means there is nothing to send.
        int good = inventory.inputs[0].getId();
        if (good == 0) {
            return;
        }
        serf.setTagA(good);
        // requests[0] becomes the destination in the low word. Requests move forward together with
        // the goods, so each pair stays matched.
        serf.setLowWord(inventory.requests[0]);
        inventory.inputs[0] = inventory.inputs[1];
        inventory.inputs[1] = Good.NONE;
        inventory.requests[0] = inventory.requests[1];
        serf.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getId());
        startReleasingGood(state, serf);
    }

    private static void startReleasingGood(GameState state, TileData serf) {
        serf.setKind(SerflingTask.RELEASING_GOOD);
        beginReleasingGood(state, serf);
    }

    /**
     * Puts the carried good and its destination into the first empty of the eight flag slots, then
     * walks back into the building. beginReleasingGood checks for a free slot before stepping out.
     * If all eight are full here, Assert.fail is called.
     */
    private static void storeGoodOnFlag(GameState state, TileData serf) {
        int flagIndex = state.map.getTile(serf.getPosition()).getObjectIndex();
        SerfState flag = state.cities[flagIndex];
        int slot = 0;
        while (slot < 7 && flag.inputSlots[slot] != 0) {
            slot++;
        }
        if (slot == 7 && flag.inputSlots[7] != 0) {
            String message = "No free slot on flag found for state: " + serf.getKind();
            Assert.fail(message, false);
        }
        flag.inputSlots[slot] = serf.getTagA();
        flag.ioBuffer[slot] = serf.getLowWord();
        flag.level = BitOps.setBit(flag.level, 7);
        serf.setTagA(0);
        walkToBuilding(state, serf);
    }

    /**
     * DELIVERING_GOOD update: it waits out the step and then continues the hand-over.
     */
    private static void beginDelivering(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        deliverGood(state, serf);
    }

    /**
     * Two-phase hand-over at the building door, with highB as the phase. Phase 0 takes the good
     * from the serfling, updates the building's stock and turns the animation round: tag 93 + d
     * becomes 13 - d, so 95 gives 11. It then adds half that step's time and flips highB to 0xff.
     * In phase 1 the serfling is back on the flag and resumes TRANSPORTING_GOOD through
     * handleFlag. When the counter is still due, both phases run in one call.
     */
    private static void deliverGood(GameState state, TileData serf) {
        TileGrid map = state.map;
        int animation;
        do {
            if (serf.getHighB() != 0) {
                serf.setHighB(0);
                serf.setKind(SerflingTask.TRANSPORTING_GOOD);
                handleFlag(state, serf, serf.getPosition());
                return;
            }
            int position = serf.getPosition();
            int buildingPosition = (position + map.getUpLeftOffset()) & map.getMask();
            // bit 6 of the flag's paths: it still has its building (a removed one's tile may hold a road)
            Building building = BitOps.getBit(state.cities[map.getTile(position).getObjectIndex()].level, 6) != 0
                    ? state.roads[map.getTileAt(buildingPosition).getAmount()] : null;
            int good = serf.getCargoType();
            if (good != Good.NONE.getId()) {
                serf.setTagA(Good.NONE.getId());
                // If the building is gone or bit 5 of statusFlags is set, the stock update is
                // skipped, but the good is still taken from the serfling.
                if (building != null && BitOps.getBit(building.settings, 5) == 0) {
                    // Goods with ids from BOAT upward, except COAL, and TRUNK go to stock[1]; all
                    // others go to stock[0].
                    int stockIndex;
                    if (good >= Good.BOAT.getId()) {
                        if (good != Good.COAL.getId()) {
                            stockIndex = 1;
                        } else {
                            stockIndex = 0;
                        }
                    } else if (good == Good.TRUNK.getId()) {
                        stockIndex = 1;
                    } else {
                        stockIndex = 0;
                    }
                    // Each delivery adds 15 to the stock. Past 255 (for example 250 + 15), both
                    // stocks are pinned at 255 and the good is counted in the inventory counters
                    // instead, capped at 50000. Once a stock is pinned, every later delivery to it
                    // overflows the same way.
                    building.stock[stockIndex] += 15;
                    if (building.stock[stockIndex] > 255) {
                        building.stock[0] = 255;
                        building.stock[1] = 255;
                        BuildingInventory inventory = state.buildings[building.encodePosition()];
                        inventory.counters[good - 1]++;
                        if (inventory.counters[good - 1] >= 50000) {
                            inventory.counters[good - 1] = 50000;
                        }
                    } else {
                        BuildingType type = building.getType();
                        Good delivered = Good.fromId(good);
                        if (type == BuildingType.STONE_MINE || type == BuildingType.COAL_MINE
                                || type == BuildingType.ORE_MINE || type == BuildingType.GOLD_MINE) {
                            // mines count fish in the low and bread in the high nibble
                            if (delivered == Good.FISH) {
                                int fish = building.stock[1] & 0xf;
                                fish++;
                                building.stock[1] = building.stock[1] & 0xf0 | fish & 0xf;
                            } else if (delivered == Good.BREAD) {
                                int bread = building.stock[1] & 0xf0;
                                bread += 16;
                                building.stock[1] = building.stock[1] & 0xf | bread & 0xf0;
                            }
                        }
                    }
                }
            }
            // Reverses the entry animation for the walk back out: the step offset from base 93 is
            // negated onto base 13.
            int step = serf.tag - 93;
            animation = IntOps.negate(step) + 13;
            serf.tag = IntOps.maskByte(animation);
            serf.setHighB(IntOps.maskByte(~serf.getHighB()));
        } while (!serf.addScore(stepDurations[IntOps.maskByte(animation)] >>> 1));
    }

    /**
     * Steps a queued serfling out of the inventory onto its flag. It waits while its own tile or
     * the flag tile holds a serfling, and, with cargo 255, while the tile at the flag's building
     * owner reports a nonzero getStoneCount. On leaving, it is removed from the door queue, lowE
     * is reset, and highB is set to the task resumeAfterWalk switches to.
     */
    private static void leaveInventory(GameState state, TileData serf) {
        TileGrid map = state.map;
        int position = serf.getPosition();
        if (map.getTile(position).getSerfIndex() != 0) {
            blockAtDoor(serf);
            return;
        }
        int target = (position + map.getDownRightOffset()) & map.getMask();
        if (map.getTile(target).getSerfIndex() != 0) {
            blockAtDoor(serf);
            return;
        }
        // Cargo 255 has the extra stone check; cargo 253 is the value handleProfession gives
        // serflings released from the inventory.
        if (serf.getCargoType() == 255) {
            SerfState flag = state.cities[serf.getFlagIndex()];
            if (BitOps.getBit(flag.level, 6) != 0) {
                Building building = state.roads[flag.neighbours[Direction.UP_LEFT.getIndex()]];
                if (map.getTileAt(building.owner).getStoneCount() != 0) {
                    blockAtDoor(serf);
                    return;
                }
            }
        }
        // The serfling leaves the queue only once it actually steps out, so the queue size that
        // handleProfession tests counts serflings still waiting at the door.
        state.buildings[serf.getHighWord()].removeFromQueue(serf);
        serf.setLowE(0);
        if (serf.getCargoType() == 253) {
            serf.setHighB(SerflingTask.FLEEING.getId());
        } else {
            serf.setHighB(SerflingTask.WALKING_PATH.getId());
        }
        stepOutOfBuilding(state, serf, position, target);
    }

    /**
     * Waiting pose at a door: tag 82 with counter 0, so the next update tries again.
     */
    public static void blockAtDoor(TileData serf) {
        serf.tag = 82;
        serf.setCounter(0);
    }

    /**
     * Moves the serfling from the building tile to the flag tile at target and starts
     * WALKING_AWAY_FROM_BUILDING. It uses the same (speed ^ 31) / 32 scale as beginReleasingGood,
     * with the building found through the tile being left. The callers in this class check that
     * target is free and set highB before calling.
     */
    public static void stepOutOfBuilding(GameState state, TileData serf, int position, int target) {
        TileGrid map = state.map;
        Tile2 originTile = map.getTile(position);
        originTile.setSerfIndex(0);
        Tile2 targetTile = map.getTile(target);
        targetTile.setSerfIndex(serf.size);
        serf.setPosition(target);
        int originHeight = originTile.getHeightData() & 0x1f;
        int animation = (targetTile.getHeightData() & 0x1f) - originHeight + 13;
        serf.tag = animation;
        int duration = stepDurations[animation];
        serf.level = state.tick;
        Building building = state.roads[originTile.getAmount()];
        int speed;
        if (!building.isBroken()) {
            speed = WorldUpdater.directionCodes[building.getType().getValue()];
        } else {
            speed = WorldUpdater.defaultWeights[building.getType().getValue()];
        }
        serf.setCounter((duration * (speed ^ 0x1f)) >>> 5);
        serf.level = state.tick;
        serf.setKind(SerflingTask.WALKING_AWAY_FROM_BUILDING);
    }

    /**
     * Steps lowE through stages 1 to 5. Each stage sets the tile's object to 92 + stage, or 97 +
     * stage when lowD is nonzero, and plays animation stage + 116 for that entry's number of
     * units. For example, stage 2 sets object 94 and tag 118. At stage 5 the serfling starts back
     * as WALKING_OPEN with lowD 128 and lowE 1.
     */
    private static void cutTree(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        int stage;
        do {
            serf.addLowE(1);
            stage = serf.getLowE();
            int objectId = stage + 92;
            if (serf.getLowD() != 0) {
                objectId += 5;
            }
            map.getTile(serf.getPosition()).setObject(MapObjectType.fromId(objectId));
            if (stage == 5) {
                serf.setKind(SerflingTask.WALKING_OPEN);
                serf.setLowD(128);
                serf.setLowE(1);
                serf.setHighB(0);
                serf.setCounter(0);
                return;
            }
            stage += 116;
            serf.tag = stage;
        } while (!serf.addScore(stepDurations[stage]));
    }

    /**
     * Picks a random spiral entry from 1 to 128 around the building: the mask gives 0 to 508 in
     * steps of 4, then +4 and /4. Entry 0, the serfling's own tile, is never picked. On a tree,
     * the offset from the flag (one less than from the building) is the way out (tag A, lowC)
     * and, negated, the way back (lowD, lowE), and the serfling leaves with WALKING_OPEN as its
     * next task. Otherwise it tries again every 400
     * units.
     */
    private static void planCutTree(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        do {
            int position = serf.getPosition();
            int offsetIndex = Mixer2.mix(state.rngState) & 0x1fc;
            offsetIndex += 4;
            Tile2 tile = map.getTileAt((position + map.getHeightMap()[offsetIndex >>> 2]) & map.getCounterA());
            int objectId = tile.getObject().getId();
            if (objectId >= MapObjectType.TREE_ANIMATION_1.getId() && objectId <= MapObjectType.FIR_ANIMATION_8.getId()) {
                // Spiral entry n is the pair 2n, 2n+1 of SpiralTable.offsets, so getHeightMap
                // and SpiralTable must list entries in the same order.
                int spiralIndex = offsetIndex >>> 1;
                int dx = IntOps.maskByte(SpiralTable.offsets[spiralIndex] - 1);
                int dy = IntOps.maskByte(SpiralTable.offsets[spiralIndex + 1] - 1);
                serf.setTagA(dx);
                serf.setLowC(dy);
                serf.setLowD(IntOps.signExtendByte(-dx));
                serf.setLowE(IntOps.signExtendByte(-dy));
                serf.setHighB(SerflingTask.WALKING_OPEN.getId());
                startLeavingBuilding(state, serf);
                return;
            }
        } while (!serf.addScore(400));
    }

    /**
     * Uses the same random spiral pick as planCutTree, retried every 700 units. A spot qualifies
     * when paths bits 0 to 6 are clear, there is no object, and the terrain byte is 85 on both the
     * tile and its UP_LEFT neighbour.
     */
    private static void planPlantTree(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        do {
            int position = serf.getPosition();
            int offsetIndex = Mixer2.mix(state.rngState) & 0x1fc;
            offsetIndex += 4;
            int target = (position + map.getHeightMap()[offsetIndex >>> 2]) & map.getCounterA();
            Tile2 tile = map.getTile(target);
            // Masking with 0x7f ignores bit 7 of paths, the bit that the road code treats as
            // marking a flag tile.
            if ((tile.getPaths() & 0x7f) == 0 && tile.getObject() == MapObjectType.NONE && tile.getTerrain() == 85
                    && map.getTile((target + map.getUpLeftOffset()) & map.getMask()).getTerrain() == 85) {
                int spiralIndex = offsetIndex >>> 1;
                int dx = IntOps.maskByte(SpiralTable.offsets[spiralIndex] - 1);
                int dy = IntOps.maskByte(SpiralTable.offsets[spiralIndex + 1] - 1);
                serf.setTagA(dx);
                serf.setLowC(dy);
                serf.setLowD(IntOps.signExtendByte(-dx));
                serf.setLowE(IntOps.signExtendByte(-dy));
                serf.setHighB(SerflingTask.WALKING_OPEN.getId());
                startLeavingBuilding(state, serf);
                return;
            }
        } while (!serf.addScore(700));
    }

    /**
     * Two passes, flipped by lowE. The first places object 103 or 104, chosen by the low bit of
     * Mixer2.mix, if the tile is still empty and has no path bits, then waits 128 units. The
     * second sends the serfling back as WALKING_OPEN with lowD 128 and lowE 0.
     */
    private static void plantTree(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        do {
            if (serf.getLowE() != 0) {
                serf.setKind(SerflingTask.WALKING_OPEN);
                serf.setLowD(128);
                serf.setLowE(0);
                serf.setHighB(0);
                serf.setCounter(0);
                return;
            }
            serf.tag = 122;
            Tile2 tile = map.getTile(serf.getPosition());
            int objectId = 103;
            if ((Mixer2.mix(state.rngState) & 1) != 0) {
                objectId++;
            }
            if (tile.getObject() == MapObjectType.NONE && (tile.getPaths() & 0x3f) == 0) {
                tile.setObject(MapObjectType.fromId(objectId));
            }
            serf.setLowE(IntOps.maskByte(~serf.getLowE()));
        } while (!serf.addScore(128));
    }

    /**
     * Like planCutTree with a 100-unit retry, except that the stones are looked for on the UP_LEFT
     * neighbour of the picked tile, and the picked tile itself must have paths bit 6 clear. The
     * task after leaving is WALKING_OPEN_STONECUTTER.
     */
    private static void planCutStone(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        do {
            int position = serf.getPosition();
            int offsetIndex = Mixer2.mix(state.rngState) & 0x1fc;
            offsetIndex += 4;
            int target = (position + map.getHeightMap()[offsetIndex >>> 2]) & map.getCounterA();
            Tile2 tile = map.getTile(target);
            int objectId = map.getTile((target + map.getUpLeftOffset()) & map.getMask()).getObject().getId();
            if (objectId >= MapObjectType.STONES_REMAINING_8.getId() && objectId <= MapObjectType.STONES_REMAINING_1.getId()
                    && BitOps.getBit(tile.getPaths(), 6) == 0) {
                int spiralIndex = offsetIndex >>> 1;
                int dx = IntOps.maskByte(SpiralTable.offsets[spiralIndex] - 1);
                int dy = IntOps.maskByte(SpiralTable.offsets[spiralIndex + 1] - 1);
                serf.setTagA(dx);
                serf.setLowC(dy);
                serf.setLowD(IntOps.signExtendByte(-dx));
                serf.setLowE(IntOps.signExtendByte(-dy));
                serf.setHighB(SerflingTask.WALKING_OPEN_STONECUTTER.getId());
                startLeavingBuilding(state, serf);
                return;
            }
        } while (!serf.addScore(100));
    }

    /**
     * While walking out, checks the UP_LEFT tile on each due update. Once that tile has no
     * serfling and holds stones, the remaining way out is added into the way back (lowD += tagA,
     * lowE += lowC), the way out is cleared, and highB is set to 8. SerflingMovement then carries
     * out the movement update.
     */
    private static void walkToStonecutter(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        Tile2 tile = map.getTile((serf.getPosition() + map.getUpLeftOffset()) & map.getMask());
        int objectId;
        if (tile.getSerfIndex() == 0 && (objectId = tile.getObject().getId()) >= MapObjectType.STONES_REMAINING_8.getId()
                && objectId <= MapObjectType.STONES_REMAINING_1.getId()) {
            serf.setLowD(IntOps.maskByte(serf.getLowD() + serf.getCargoType()));
            serf.setTagA(0);
            serf.setLowE(IntOps.maskByte(serf.getLowE() + serf.getLowC()));
            serf.setLowC(0);
            serf.setHighB(8);
        }
        SerflingMovement.updateSerfling(state, serf);
    }

    /**
     * Three phases, selected by lowD. Phase 0 waits until getHighWord() is no longer below the
     * counter once elapsed time is taken off, subtracts that value plus one, shows tag 123 and
     * adds 1536. Phase 1 removes one stage from the stones on the serfling's tile (clearing the
     * object and paths bit 6 at STONES_REMAINING_1) and steps to DOWN_RIGHT for three quarters of
     * that step's time; 319 gives 79 × 3 = 237. Phase 2 sends the serfling back.
     */
    private static void cutStone(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        int elapsed = IntOps.maskWord(tick - last);
        if (serf.getLowD() == 0) {
            serf.subtractScore(elapsed);
            int waited = serf.getHighWord();
            if (waited < serf.getCounter()) {
                return;
            }
            waited++;
            serf.subtractScore(waited);
            serf.setLowD(1);
            serf.tag = 123;
            if (serf.addScore(1536)) {
                return;
            }
        } else if (!serf.subtractScore(elapsed)) {
            return;
        }
        TileGrid map = state.map;
        int quarter;
        do {
            if (serf.getLowD() != 1) {
                serf.setKind(SerflingTask.WALKING_OPEN);
                serf.setLowD(128);
                serf.setLowE(1);
                serf.setHighB(0);
                serf.setCounter(0);
                return;
            }
            int position = serf.getPosition();
            Tile2 tile = map.getTile(position);
            int target = (position + map.getDownRightOffset()) & map.getMask();
            Tile2 targetTile = map.getTile(target);
            if (targetTile.getSerfIndex() != 0) {
                serf.setCounter(0);
                return;
            }
            if (tile.getObject() == MapObjectType.STONES_REMAINING_1) {
                tile.setObject(MapObjectType.NONE);
                tile.setPaths(BitOps.clearBit(tile.getPaths(), 6));
            } else {
                tile.setObject(MapObjectType.fromId(tile.getObject().getId() + 1));
            }
            tile.setSerfIndex(0);
            targetTile.setSerfIndex(serf.size);
            serf.setPosition(target);
            int originHeight = tile.getHeightData() & 0x1f;
            int animation = (targetTile.getHeightData() & 0x1f) - originHeight + 13;
            serf.tag = animation;
            int duration = stepDurations[animation];
            serf.level = state.tick;
            serf.setLowD(2);
            quarter = duration >>> 2;
        } while (!serf.addScore(quarter + (quarter + quarter)));
    }

    /**
     * When idle (cargo 0), waits for a unit in the high nibble of stock[1] of the building at the
     * tile getTimer() names, takes 16 off it, flips cargo to 0xff as a busy mark and occupies its
     * tile for 2367 units. When that time is up it frees the tile and puts down good id 8 with no
     * destination.
     */
    private static void saw(GameState state, TileData serf) {
        TileGrid map = state.map;
        if (serf.getCargoType() != 0) {
            int tick = state.tick;
            int last = serf.level;
            serf.level = tick;
            if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
                return;
            }
            map.getTile(serf.getPosition()).setSerfIndex(0);
            serf.setTagA(8);
            serf.setLowWord(0);
            serf.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getId());
            putDownProduct(state, serf);
            return;
        }
        Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
        if ((building.stock[1] & 0xf0) == 0) {
            return;
        }
        building.stock[1] -= 16;
        serf.setTagA(IntOps.maskByte(~serf.getTagA()));
        serf.tag = 124;
        serf.setCounter(2367);
        serf.level = state.tick;
        map.getTile(serf.getPosition()).setSerfIndex(serf.size);
    }

    /**
     * Counts the product for the owning city (in this cycle's production and, as the gatherers'
     * goods are, in its good counter), each saturating at 255, then starts carrying it out. The
     * good id has to be at least 1.
     */
    public static void putDownProduct(GameState state, TileData serf) {
        CityState city = state.units[serf.flags & 3];
        int good = serf.getCargoType() & 0x1f;
        city.producedGoods[good - 1]++;
        if (city.producedGoods[good - 1] > 255) {
            city.producedGoods[good - 1] = 255;
        }
        city.goodCounts[good - 1] = Math.min(city.goodCounts[good - 1] + 1, 255);
        startReleasingGood(state, serf);
    }

    /**
     * Finds a way back for a lost serfling. It first scans 258 spiral entries for a flag with
     * paths (level bits 0 to 5) on a tile whose owner bits equal ((flags & 3) + 4) << 5, which is
     * 160 for city 1. The first match's spiral offset becomes the walk target. Without a match it
     * picks random tiles instead. It then starts WALKING_OPEN, or KNIGHT_WALKING_OPEN for knights,
     * with lowD 128 and lowE 255.
     */
    private static void walkLost(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        int cell = serf.getPosition() >>> 2;
        int column = cell & map.getMaskY();
        int row = (cell >>> map.getShift()) & map.getMaskYBits();
        int spiralIndex = 0;
        int step;
        // An empty-handed serfling scans outward from entry 1; one carrying a good scans inward
        // from entry 258 (array index 516).
        if (serf.getCargoType() != 0) {
            spiralIndex += 516;
            step = -2;
        } else {
            spiralIndex += 2;
            step = 2;
        }
        // low word: row shift, high word: spiral step
        int shiftAndStep = IntOps.replaceLowWord(BitOps.rotateRight(step, 16, BitWidth.DWORD.getBits()), map.getRowShift());
        // The owner field value of tiles belonging to this serfling's city, compared with
        // heightData & 0xe0.
        int ownerTag = ((serf.flags & 3) + 4) << 5;
        // low word: remaining checks, high word: owner tag
        int counter = IntOps.replaceLowWord(BitOps.rotateRight(ownerTag, 16, BitWidth.DWORD.getBits()), 257);
        boolean found = false;
        do {
            int x = (SpiralTable.offsets[spiralIndex] + column) & map.getMaskY();
            int y = (SpiralTable.offsets[spiralIndex + 1] + row) & map.getMaskYBits();
            // The cell is rebuilt as (row << rowShift) + column and multiplied by 4 to give a
            // position.
            Tile2 tile = map.getTile(((y << IntOps.maskWord(shiftAndStep)) + x) * 4);
            if (IntOps.isByteNegative(tile.getPaths())) {
                SerfState flag = state.cities[tile.getObjectIndex()];
                if ((flag.level & 0x3f) != 0) {
                    int owner = tile.getHeightData() & 0xe0;
                    // The owner tag sits in the high half of counter. Rotating brings it down for
                    // the comparison and back up afterwards, leaving the remaining-checks count in
                    // the low half.
                    counter = BitOps.rotateRight(counter, 16, BitWidth.DWORD.getBits());
                    if (owner == IntOps.maskWord(counter)) {
                        serf.setTagA(IntOps.maskByte(SpiralTable.offsets[spiralIndex]));
                        serf.setLowC(IntOps.maskByte(SpiralTable.offsets[spiralIndex + 1]));
                        found = true;
                        break;
                    }
                    counter = BitOps.rotateRight(counter, 16, BitWidth.DWORD.getBits());
                }
            }
            int swapped = BitOps.rotateRight(shiftAndStep, 16, BitWidth.DWORD.getBits());
            // The spiral step, +2 or -2, is read from the high half as a signed 16-bit value.
            spiralIndex += (short) IntOps.maskWord(swapped);
            shiftAndStep = BitOps.rotateRight(swapped, 16, BitWidth.DWORD.getBits());
        } while ((short) IntOps.maskWord(counter = IntOps.replaceLowWord(counter, IntOps.maskWord(counter) - 1)) >= 0);

        if (!found) {
            // no own flag nearby: pick random spots in a growing area
            int baseCell = serf.getPosition() >>> 2;
            int baseColumn = baseCell & map.getMaskY();
            int rowShift = map.getRowShift();
            int baseRow = (baseCell >>> rowShift) & map.getMaskYBits();
            // Random offsets widen on failure: 10 picks in -8..7, then 20 in -16..15 and 20 in
            // -32..31, all needing a tile of the serfling's own city. After the widest round, one
            // pick in -8..7 accepts any owner, and the widening starts again at -16..15.
            int tries = 10;
            int rangeMask = 15;
            int range = IntOps.replaceLowWord(counter, 8);
            int[] offset = new int[2];
            while (true) {
                if (--tries < 0) {
                    if (rangeMask == 63) {
                        tries = -1;
                        rangeMask = 15;
                        range = IntOps.replaceLowWord(range, 8);
                    } else {
                        tries = 19;
                        rangeMask += rangeMask;
                        rangeMask++;
                        range = IntOps.replaceLowWord(range, IntOps.maskWord(range) + IntOps.maskWord(range));
                    }
                }
                // The low byte of the random value gives dx and the next byte gives dy.
                int random = Mixer2.mix(state.rngState);
                int dx = (random & rangeMask) - IntOps.maskWord(range);
                int dy = ((random >>> 8) & rangeMask) - IntOps.maskWord(range);
                offset[0] = dx;
                offset[1] = dy;
                int x = (dx + baseColumn) & map.getMaskY();
                int y = (dy + baseRow) & map.getMaskYBits();
                Tile2 tile = map.getTile(((y << rowShift) + x) * 4);
                // Every round needs an empty tile (object id 0) with nonzero height; while tries
                // >= 0 the owner check is added.
                if (tile.getObject().getId() == 0 && (tile.getHeightData() & 0x1f) != 0) {
                    if (tries >= 0) {
                        int swapped = BitOps.rotateRight(range, 16, BitWidth.DWORD.getBits());
                        if ((tile.getHeightData() & 0xe0) != IntOps.maskWord(swapped)) {
                            range = BitOps.rotateRight(swapped, 16, BitWidth.DWORD.getBits());
                            continue;
                        }
                    }
                    serf.setTagA(IntOps.maskByte(offset[0]));
                    serf.setLowC(IntOps.maskByte(offset[1]));
                    break;
                }
            }
        }
        serf.setKind(SerflingTask.WALKING_OPEN);
        if (serf.getElementKind().isKnight()) {
            serf.setKind(SerflingTask.KNIGHT_WALKING_OPEN);
        }
        serf.setLowD(128);
        serf.setLowE(255);
        serf.setHighB(0);
        serf.setCounter(0);
    }

    /**
     * Uses the same flag scan as walkLost, always outward from spiral entry 1. Without a match it
     * takes random offsets in -16..15 until the tile has no object, ignoring owner and height. The
     * offsets are packed in counter, with dx high and dy low, then stored as tagA and lowC. The
     * ferryman then sets off as PADDLING_OPEN.
     */
    private static void ferrymanLost(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        int cell = serf.getPosition() >>> 2;
        int column = cell & map.getMaskY();
        int row = (cell >>> map.getShift()) & map.getMaskYBits();
        int spiralIndex = 2;
        int rowShift = map.getRowShift();
        int ownerTag = ((serf.flags & 3) + 4) << 5;
        int counter = IntOps.replaceLowWord(BitOps.rotateRight(ownerTag, 16, BitWidth.DWORD.getBits()), 257);
        boolean found = false;
        do {
            int offsetX = SpiralTable.offsets[spiralIndex];
            spiralIndex++;
            int x = (offsetX + column) & map.getMaskY();
            int offsetY = SpiralTable.offsets[spiralIndex];
            spiralIndex++;
            int y = (offsetY + row) & map.getMaskYBits();
            Tile2 tile = map.getTile(((y << rowShift) + x) * 4);
            if (IntOps.isByteNegative(tile.getPaths())) {
                SerfState flag = state.cities[tile.getObjectIndex()];
                if ((flag.level & 0x3f) != 0) {
                    int owner = tile.getHeightData() & 0xe0;
                    counter = BitOps.rotateRight(counter, 16, BitWidth.DWORD.getBits());
                    if (owner == IntOps.maskWord(counter)) {
                        // spiralIndex has already moved past this entry's pair, so step back to
                        // read it again.
                        spiralIndex -= 2;
                        serf.setTagA(IntOps.maskByte(SpiralTable.offsets[spiralIndex]));
                        serf.setLowC(IntOps.maskByte(SpiralTable.offsets[spiralIndex + 1]));
                        found = true;
                        break;
                    }
                    counter = BitOps.rotateRight(counter, 16, BitWidth.DWORD.getBits());
                }
            }
        } while ((short) IntOps.maskWord(counter = IntOps.replaceLowWord(counter, IntOps.maskWord(counter) - 1)) >= 0);

        // Unlike walkLost, this fallback has no owner or height check and no widening range.
        if (!found) {
            int shift = map.getRowShift();
            Tile2 tile;
            do {
                int random = Mixer2.mix(state.rngState);
                int dx = (random & 0x1f) - 16;
                int dy = ((random >>> 8) & 0x1f) - 16;
                counter = IntOps.replaceLowWord(BitOps.rotateRight(IntOps.replaceLowWord(counter, dx), 16,
                        BitWidth.DWORD.getBits()), dy);
                int x = (dx + column) & map.getMaskY();
                int y = (dy + row) & map.getMaskYBits();
                tile = map.getTile(((y << shift) + x) * 4);
            } while (tile.getObject().getId() != 0);
            serf.setLowC(IntOps.maskByte(counter));
            serf.setTagA(IntOps.maskByte(BitOps.rotateRight(counter, 16, BitWidth.DWORD.getBits())));
        }
        serf.setKind(SerflingTask.PADDLING_OPEN);
        serf.setLowD(128);
        serf.setLowE(255);
        serf.setHighB(0);
        serf.setCounter(0);
    }

    /**
     * Waits until its tile is free, then takes it and turns lost at once. Counter 0 makes the next
     * update run walkLost, and cargo 0 makes that scan outward.
     */
    private static void escapeBuilding(GameState state, TileData serf) {
        Tile2 tile = state.map.getTile(serf.getPosition());
        if (tile.getSerfIndex() != 0) {
            return;
        }
        tile.setSerfIndex(serf.size);
        serf.tag = 82;
        serf.setCounter(0);
        serf.setKind(SerflingTask.BEEING_LOST);
        serf.setTagA(0);
        serf.level = state.tick;
    }

    /**
     * When idle, needs a unit in the high nibble of both stocks and takes 16 from each. It sets
     * settings bit 4 for the work time, shows tag 130 (or 129 when lowD is nonzero) and counts 20
     * rounds in lowC. Each due round lowers lowC, and the tile is freed when lowC reaches 0. The
     * round after that puts down PIG_IRON, or GOLDBARS when lowD is nonzero, after 383 + 20 × 384
     * = 8063 units in all.
     */
    private static void smelt(GameState state, TileData serf) {
        TileGrid map = state.map;
        if (serf.getCargoType() == 0) {
            Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
            if ((building.stock[0] & 0xf0) == 0) {
                return;
            }
            if ((building.stock[1] & 0xf0) == 0) {
                return;
            }
            building.settings = BitOps.setBit(building.settings, 4);
            building.stock[0] -= 16;
            building.stock[1] -= 16;
            serf.setTagA(IntOps.maskByte(~serf.getTagA()));
            serf.tag = 130;
            if (serf.getLowD() != 0) {
                serf.tag = 129;
            }
            serf.setLowC(20);
            serf.setCounter(383);
            serf.level = state.tick;
            map.getTile(serf.getPosition()).setSerfIndex(serf.size);
            return;
        }
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            // lowC - 1 is negative only when lowC is already 0, one round after the tile was
            // freed.
            if (serf.getLowC() - 1 < 0) {
                Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
                building.settings = BitOps.clearBit(building.settings, 4);
                serf.setTagA(Good.PIG_IRON.getId());
                if (serf.getLowD() != 0) {
                    serf.setTagA(Good.GOLDBARS.getId());
                }
                serf.setLowWord(0);
                serf.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getId());
                putDownProduct(state, serf);
                return;
            }
            serf.setLowC(serf.getLowC() - 1);
            if (serf.getLowC() == 0) {
                map.getTile(serf.getPosition()).setSerfIndex(0);
            }
        } while (!serf.addScore(384));
    }

    /**
     * Picks spiral entries 1 to 64, from (mix & 0xfc) + 4 divided by 4, and needs an empty tile
     * with no path bits. It accepts the tile when either test passes: the tile's terrain & 0x0c is
     * 0 and its UP_LEFT neighbour has terrain & 0xc0 nonzero; or the LEFT neighbour's terrain &
     * 0x0c is 0 and the UP neighbour of position left + 4 has terrain & 0xc0 nonzero. It retries
     * every 100 units.
     */
    private static void planFishing(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        do {
            int position = serf.getPosition();
            int offsetIndex = Mixer2.mix(state.rngState) & 0xfc;
            offsetIndex += 4;
            int target = (position + map.getHeightMap()[offsetIndex >>> 2]) & map.getCounterA();
            Tile2 tile = map.getTile(target);
            if (tile.getObject().getId() == 0 && (tile.getPaths() & 0x3f) == 0) {
                boolean nearWater = false;
                if ((tile.getTerrain() & 0xc) == 0) {
                    int upLeft = (target + map.getUpLeftOffset()) & map.getMask();
                    int terrain = map.getTile(upLeft).getTerrain();
                    target = (upLeft + map.getDownRightOffset()) & map.getMask();
                    if ((terrain & 0xc0) != 0) {
                        nearWater = true;
                    }
                }
                if (!nearWater) {
                    int left = (target + map.getLeftOffset()) & map.getMask();
                    if ((map.getTile(left).getTerrain() & 0xc) == 0) {
                        left += 4;
                        int up = ((left & map.getMask()) + map.getUpOffset()) & map.getMask();
                        if ((map.getTile(up).getTerrain() & 0xc0) != 0) {
                            nearWater = true;
                        }
                    }
                }
                if (nearWater) {
                    int spiralIndex = offsetIndex >>> 1;
                    int dx = IntOps.maskByte(SpiralTable.offsets[spiralIndex] - 1);
                    int dy = IntOps.maskByte(SpiralTable.offsets[spiralIndex + 1] - 1);
                    serf.setTagA(dx);
                    serf.setLowC(dy);
                    serf.setLowD(IntOps.signExtendByte(-dx));
                    serf.setLowE(IntOps.signExtendByte(-dy));
                    serf.setHighB(SerflingTask.WALKING_OPEN.getId());
                    startLeavingBuilding(state, serf);
                    return;
                }
            }
        } while (!serf.addScore(100));
    }

    /**
     * Alternates two half-steps counted in lowD. Even half-steps lower the tag by 2 and wait 768.
     * Odd half-steps test a tile beside the serfling, raise the tag by 2 and wait 128. A tile with
     * resource r is fished when mix & 0x3f < r + 4, which is 14 of 64 values for r = 10; a catch
     * takes one from the tile and sets lowE to FISH. Fishing stops after ten odd half-steps,
     * counted in highB, or once getHighA() is nonzero.
     */
    private static void fish(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        while (serf.getHighA() == 0 && serf.getHighB() != 10) {
            serf.setLowD(serf.getLowD() + 1);
            if (BitOps.getBit(serf.getLowD(), 0) == 0) {
                serf.tag -= 2;
                if (serf.addScore(768)) {
                    return;
                }
                continue;
            }
            int position = serf.getPosition();
            int water;
            // For tags other than 131, the tested tile is to the right, or below that if it lacks
            // paths bit 6. For tag 131 it is to the left, or down-right of that.
            if (serf.tag != 131) {
                position += 4;
                water = position & map.getMask();
                if (BitOps.getBit(map.getTile(water).getPaths(), 6) == 0) {
                    water = (water + map.getDownOffset()) & map.getMask();
                }
            } else {
                water = (position + map.getLeftOffset()) & map.getMask();
                if (BitOps.getBit(map.getTile(water).getPaths(), 6) == 0) {
                    water = (water + map.getDownRightOffset()) & map.getMask();
                }
            }
            Tile2 tile = map.getTile(water);
            int fishAmount = tile.getResource();
            if (fishAmount != 0) {
                fishAmount += 4;
                if ((Mixer2.mix(state.rngState) & 0x3f) < fishAmount) {
                    tile.setResource(tile.getResource() - 1);
                    serf.setLowE(Good.FISH.getId());
                }
            }
            serf.setHighB(serf.getHighB() + 1);
            serf.tag += 2;
            if (serf.addScore(128)) {
                return;
            }
        }
        serf.setKind(SerflingTask.WALKING_OPEN);
        serf.setLowD(128);
        serf.setHighB(0);
        serf.setCounter(0);
    }

    /**
     * Picks spiral entries 7 to 38, from (mix & 0x7c) + 28 divided by 4, and retries every 500
     * units. Harvestable corn qualifies directly. An empty tile qualifies with terrain 85, no path
     * bits, and a ring of six neighbours, none of which may hold BUILDING_LARGE or
     * BUILDING_CASTLE, with terrain tests on the last three.
     */
    private static void planFarming(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        do {
            int position = serf.getPosition();
            // The added 28 skips the first seven spiral entries, so entry 7 is the nearest that
            // can be picked.
            int offsetIndex = Mixer2.mix(state.rngState) & 0x7c;
            offsetIndex += 28;
            int target = (position + map.getHeightMap()[offsetIndex >>> 2]) & map.getCounterA();
            Tile2 tile = map.getTile(target);
            boolean suitable = false;
            int objectId = tile.getObject().getId();
            if (objectId == MapObjectType.NONE.getId()) {
                // a free field needs grass around it and no large building next to it
                if (tile.getTerrain() == 85 && (tile.getPaths() & 0x3f) == 0) {
                    target += 4;
                    int right = target & map.getMask();
                    int rightObject = map.getTile(right).getObject().getId();
                    if (rightObject != MapObjectType.BUILDING_LARGE.getId() && rightObject != MapObjectType.BUILDING_CASTLE.getId()) {
                        int down = (right + map.getDownOffset()) & map.getMask();
                        int downObject = map.getTile(down).getObject().getId();
                        if (downObject != MapObjectType.BUILDING_LARGE.getId() && downObject != MapObjectType.BUILDING_CASTLE.getId()) {
                            int left = (down + map.getLeftOffset()) & map.getMask();
                            int leftObject = map.getTile(left).getObject().getId();
                            if (leftObject != MapObjectType.BUILDING_LARGE.getId() && leftObject != MapObjectType.BUILDING_CASTLE.getId()) {
                                int upLeft = (left + map.getUpLeftOffset()) & map.getMask();
                                Tile2 upLeftTile = map.getTile(upLeft);
                                int upLeftObject;
                                if ((upLeftTile.getTerrain() & 0xf) == 5
                                        && (upLeftObject = upLeftTile.getObject().getId()) != MapObjectType.BUILDING_LARGE.getId()
                                        && upLeftObject != MapObjectType.BUILDING_CASTLE.getId()) {
                                    int up = (upLeft + map.getUpOffset()) & map.getMask();
                                    Tile2 upTile = map.getTile(up);
                                    int upObject;
                                    if (upTile.getTerrain() == 85
                                            && (upObject = upTile.getObject().getId()) != MapObjectType.BUILDING_LARGE.getId()
                                            && upObject != MapObjectType.BUILDING_CASTLE.getId()) {
                                        up += 4;
                                        Tile2 upRightTile = map.getTile(up & map.getMask());
                                        int upRightObject;
                                        if ((upRightTile.getTerrain() & 0xf0) == 80
                                                && (upRightObject = upRightTile.getObject().getId()) != MapObjectType.BUILDING_LARGE.getId()
                                                && upRightObject != MapObjectType.BUILDING_CASTLE.getId()) {
                                            suitable = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (objectId == MapObjectType.CORN_GROW_STEP_6_HARVESTABLE.getId()
                    || objectId >= MapObjectType.CORN_HARVESTABLE_1.getId() && objectId <= MapObjectType.CORN_HARVESTABLE_6.getId()) {
                suitable = true;
            }
            if (suitable) {
                int spiralIndex = offsetIndex >>> 1;
                int dx = IntOps.maskByte(SpiralTable.offsets[spiralIndex] - 1);
                int dy = IntOps.maskByte(SpiralTable.offsets[spiralIndex + 1] - 1);
                serf.setTagA(dx);
                serf.setLowC(dy);
                serf.setLowD(IntOps.signExtendByte(-dx));
                serf.setLowE(IntOps.signExtendByte(-dy));
                serf.setHighB(SerflingTask.WALKING_OPEN.getId());
                startLeavingBuilding(state, serf);
                return;
            }
        } while (!serf.addScore(500));
    }

    /**
     * With lowD nonzero, the serfling harvests: the low seven bits of the tile's object byte
     * advance by one while bit 7 is kept, and lowE is set to 1. Otherwise it sows CORN_GROW_STEP_1
     * on an empty tile with no path bits. Either way it then walks back as WALKING_OPEN with lowD
     * 128.
     */
    private static void farmCorn(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        if (serf.getLowD() != 0) {
            serf.setLowE(1);
            Tile2 tile = map.getTile(serf.getPosition());
            int stage = tile.getObjectByte();
            // The next stage is computed from the low seven bits. A result equal to CORN_HARVESTED
            // becomes CORN_HARVESTABLE_1, and one past CORN_HARVESTED or past CORN_HARVESTABLE_6
            // becomes CORN_HARVESTED.
            tile.setObjectByte(tile.getObjectByte() & 0x80);
            stage++;
            if (stage == MapObjectType.CORN_HARVESTED.getId()) {
                stage = MapObjectType.CORN_HARVESTABLE_1.getId();
            } else if (stage == MapObjectType.CORN_HARVESTED.getId() + 1 || stage == MapObjectType.CORN_HARVESTABLE_6.getId() + 1) {
                stage = MapObjectType.CORN_HARVESTED.getId();
            }
            tile.setObjectByte(tile.getObjectByte() | stage);
        } else {
            Tile2 tile = map.getTile(serf.getPosition());
            if (tile.getObject() == MapObjectType.NONE && (tile.getPaths() & 0x3f) == 0) {
                tile.setObject(MapObjectType.CORN_GROW_STEP_1);
            }
        }
        serf.setKind(SerflingTask.WALKING_OPEN);
        serf.setLowD(128);
        serf.setHighB(0);
        serf.setCounter(0);
    }

    /**
     * When idle, takes 16 from the high nibble of stock[0], sets settings bit 4 and cargo 1, and
     * occupies the tile for 383 units. Cargo then counts stages: 2 frees the tile for 1500, 3
     * occupies it again for 383, 4 frees it for 1500, and 5 clears bit 4 and puts down FLOUR.
     */
    private static void grindFlour(GameState state, TileData serf) {
        TileGrid map = state.map;
        if (serf.getCargoType() == 0) {
            Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
            if ((building.stock[0] & 0xf0) == 0) {
                return;
            }
            building.settings = BitOps.setBit(building.settings, 4);
            building.stock[0] -= 16;
            serf.setTagA(serf.getTagA() + 1);
            serf.tag = 137;
            serf.setCounter(383);
            serf.level = state.tick;
            map.getTile(serf.getPosition()).setSerfIndex(serf.size);
            return;
        }
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            serf.setTagA(serf.getTagA() + 1);
            int stage = serf.getCargoType();
            if (stage == 5) {
                Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
                building.settings = BitOps.clearBit(building.settings, 4);
                serf.setTagA(Good.FLOUR.getId());
                serf.setLowWord(0);
                serf.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getId());
                putDownProduct(state, serf);
                return;
            }
            if (stage == 3) {
                serf.tag = 137;
                map.getTile(serf.getPosition()).setSerfIndex(serf.size);
                serf.setCounter(383);
                return;
            }
            map.getTile(serf.getPosition()).setSerfIndex(0);
        } while (!serf.addScore(1500));
    }

    /**
     * When idle, takes 16 from stock[0] and occupies the tile for 767 units with cargo 1. At cargo
     * 2 it sets settings bit 4 and frees the tile for 1500 units. At cargo 3 it clears the bit and
     * puts down BREAD.
     */
    private static void bake(GameState state, TileData serf) {
        TileGrid map = state.map;
        if (serf.getCargoType() == 0) {
            Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
            if ((building.stock[0] & 0xf0) == 0) {
                return;
            }
            building.stock[0] -= 16;
            serf.setTagA(serf.getTagA() + 1);
            serf.tag = 138;
            serf.setCounter(767);
            serf.level = state.tick;
            map.getTile(serf.getPosition()).setSerfIndex(serf.size);
            return;
        }
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            serf.setTagA(serf.getTagA() + 1);
            if (serf.getCargoType() == 3) {
                Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
                building.settings = BitOps.clearBit(building.settings, 4);
                serf.setTagA(Good.BREAD.getId());
                serf.setLowWord(0);
                serf.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getId());
                putDownProduct(state, serf);
                return;
            }
            Tile2 tile = map.getTile(serf.getPosition());
            Building building = state.roads[tile.getAmount()];
            building.settings = BitOps.setBit(building.settings, 4);
            tile.setSerfIndex(0);
        } while (!serf.addScore(1500));
    }

    /**
     * When idle, takes 16 of feed from stock[0], sets cargo 1 and occupies the tile for 383 units.
     * Cargo then counts stages. Even values free the tile, roll for a new pig and wait 2048. The
     * odd values 3 and 5 occupy the tile again for 383. At 7 a pig may be sent out, so each cycle
     * has three growth rolls.
     */
    private static void farmPig(GameState state, TileData serf) {
        TileGrid map = state.map;
        if (serf.getCargoType() == 0) {
            Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
            if ((building.stock[0] & 0xf0) == 0) {
                return;
            }
            building.stock[0] -= 16;
            serf.setTagA(1);
            serf.tag = 139;
            serf.setCounter(383);
            serf.level = state.tick;
            map.getTile(serf.getPosition()).setSerfIndex(serf.size);
            return;
        }
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            serf.setTagA(serf.getTagA() + 1);
            if (BitOps.getBit(serf.getCargoType(), 0) != 0) {
                Tile2 tile = map.getTile(serf.getPosition());
                if (serf.getCargoType() != 7) {
                    tile.setSerfIndex(serf.size);
                    serf.tag = 139;
                    serf.setCounter(383);
                    return;
                }
                Building building = state.roads[tile.getAmount()];
                boolean slaughter = false;
                int pigs = building.stock[1];
                // With 8 pigs one always goes. From 4 pigs up, one goes when the low byte of the
                // high 16 bits of mix × 20 is below the count; if mix stays below 65536, that is 5
                // of 20 values with 5 pigs. Below 4 pigs none goes.
                if (pigs == 8) {
                    slaughter = true;
                } else if (pigs >= 4) {
                    int chance = BitOps.rotateRight(Mixer2.mix(state.rngState) * 20, 16, BitWidth.DWORD.getBits());
                    if (IntOps.maskByte(chance) < pigs) {
                        slaughter = true;
                    }
                }
                if (slaughter) {
                    building.stock[1]--;
                    serf.setTagA(Good.PIG.getId());
                    serf.setLowWord(0);
                    serf.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getId());
                    putDownProduct(state, serf);
                    return;
                }
                // When no pig goes, a zero low nibble of mix sends the serfling idle, so it needs
                // new feed. Otherwise it starts another cycle on the same feed.
                if ((Mixer2.mix(state.rngState) & 0xf) == 0) {
                    serf.setTagA(0);
                    return;
                }
                serf.setTagA(1);
                serf.tag = 139;
                serf.setCounter(383);
                serf.level = state.tick;
                map.getTile(serf.getPosition()).setSerfIndex(serf.size);
                return;
            }
            Tile2 tile = map.getTile(serf.getPosition());
            tile.setSerfIndex(0);
            Building building = state.roads[tile.getAmount()];
            int pigs = building.stock[1];
            if (pigs != 8) {
                // Growth: one pig is added when mix is below pigThresholds for the current count.
                if (Mixer2.mix(state.rngState) < pigThresholds[pigs]) {
                    building.stock[1]++;
                }
            }
        } while (!serf.addScore(2048));
    }

    /**
     * When idle, takes 16 from stock[0], flips cargo to 0xff as a busy mark and occupies the tile
     * for 1535 units. It then frees the tile and puts down HAM.
     */
    private static void slaughter(GameState state, TileData serf) {
        TileGrid map = state.map;
        if (serf.getCargoType() == 0) {
            Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
            if ((building.stock[0] & 0xf0) == 0) {
                return;
            }
            building.stock[0] -= 16;
            serf.setTagA(IntOps.maskByte(~serf.getTagA()));
            serf.tag = 140;
            serf.setCounter(1535);
            serf.level = state.tick;
            map.getTile(serf.getPosition()).setSerfIndex(serf.size);
            return;
        }
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        map.getTile(serf.getPosition()).setSerfIndex(0);
        serf.setTagA(Good.HAM.getId());
        serf.setLowWord(0);
        serf.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getId());
        putDownProduct(state, serf);
    }

    /**
     * Settings bit 3 alternates between two products. With the bit clear, one unit of each stock
     * is used, SWORD is made and the bit is set. With it set, no material is used, the next good
     * id after SWORD is made and the bit is cleared. Cargo counts stages 1 to 7: 575 units, then
     * five steps of 576, about 3455 units in all, with settings bit 4 set while working.
     */
    private static void forge(GameState state, TileData serf) {
        TileGrid map = state.map;
        if (serf.getCargoType() == 0) {
            Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
            // the second piece of a pair needs no new material
            if (BitOps.getBit(building.settings, 3) == 0) {
                if ((building.stock[0] & 0xf0) == 0) {
                    return;
                }
                if ((building.stock[1] & 0xf0) == 0) {
                    return;
                }
                building.stock[0] -= 16;
                building.stock[1] -= 16;
            }
            building.settings = BitOps.setBit(building.settings, 4);
            serf.tag = 143;
            serf.setCounter(575);
            serf.level = state.tick;
            serf.setTagA(1);
            map.getTile(serf.getPosition()).setSerfIndex(serf.size);
            return;
        }
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            serf.setTagA(serf.getTagA() + 1);
            if (serf.getCargoType() == 7) {
                Tile2 tile = map.getTile(serf.getPosition());
                Building building = state.roads[tile.getAmount()];
                building.settings = BitOps.clearBit(building.settings, 4);
                tile.setSerfIndex(0);
                int good = Good.SWORD.getId();
                // The bit is read before it is flipped, so the good made matches the half of the
                // pair whose material use was decided when work started.
                boolean secondPiece = BitOps.isBitSet(building.settings, 3);
                building.settings = BitOps.assignBit(building.settings, 3, !secondPiece);
                if (secondPiece) {
                    good++;
                }
                serf.setTagA(good);
                serf.setLowWord(0);
                serf.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getId());
                putDownProduct(state, serf);
                return;
            }
        } while (!serf.addScore(576));
    }

    /**
     * Uses one unit of each stock, then runs 1535 + 2 × 1536 units (cargo 1 to 4) before choosing
     * which tool to make.
     */
    private static void makeTool(GameState state, TileData serf) {
        TileGrid map = state.map;
        if (serf.getCargoType() == 0) {
            Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
            if ((building.stock[0] & 0xf0) == 0) {
                return;
            }
            if ((building.stock[1] & 0xf0) == 0) {
                return;
            }
            building.stock[0] -= 16;
            building.stock[1] -= 16;
            serf.setTagA(1);
            serf.tag = 144;
            serf.setCounter(1535);
            serf.level = state.tick;
            map.getTile(serf.getPosition()).setSerfIndex(serf.size);
            return;
        }
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            serf.setTagA(serf.getTagA() + 1);
            if (serf.getCargoType() == 4) {
                map.getTile(serf.getPosition()).setSerfIndex(0);
                CityState city = state.units[serf.flags & 3];
                int total = 0;
                for (int toolIndex = 0; toolIndex < 9; toolIndex++) {
                    total += city.toolPriorities[toolIndex];
                }
                // The weights are the nine toolPriorities, summed and divided by 16. The walk
                // counts up from GOLDBARS until pick < running sum >>> 4; with all priorities at
                // 16 the total is 9 and the thresholds are 1, 2, 3 and so on, so pick 4 stops at
                // the fifth good after GOLDBARS. A total below 16 gives SHOVEL plus the high half
                // of mix × 9 instead.
                int scaledTotal = total >>> 4;
                int tool;
                if (scaledTotal != 0) {
                    // pick a tool weighted by the player's tool priorities
                    int pick = BitOps.rotateRight(scaledTotal * Mixer2.mix(state.rngState), 16, BitWidth.DWORD.getBits());
                    tool = Good.GOLDBARS.getId();
                    int sum = 0;
                    int toolIndex = 0;
                    int running;
                    do {
                        tool++;
                        running = sum + city.toolPriorities[toolIndex];
                        toolIndex++;
                        sum = running;
                    } while (IntOps.maskWord(pick) >= running >>> 4);
                    if (tool > Good.NIPPERS.getId()) {
                        String message = "Invalid good for making tool: " + tool;
                        Assert.fail(message, false);
                    }
                } else {
                    int pick = BitOps.rotateRight(Mixer2.mix(state.rngState) * 9, 16, BitWidth.DWORD.getBits());
                    tool = IntOps.maskWord(pick) + Good.SHOVEL.getId();
                }
                serf.setTagA(IntOps.maskByte(tool));
                serf.setLowWord(0);
                serf.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getId());
                putDownProduct(state, serf);
                return;
            }
        } while (!serf.addScore(1536));
    }

    /**
     * When idle, takes 16 from stock[0], zeroes stock[1] and occupies the tile for 159 units.
     * Cargo values 2 to 8 each add one to the building's slots[1], which reaches 7, with 1408
     * units per step. At 9 the boat is put down and slots[1] reset, unless the DOWN_RIGHT flag
     * tile holds a serfling.
     */
    private static void buildBoat(GameState state, TileData serf) {
        TileGrid map = state.map;
        if (serf.getCargoType() == 0) {
            Building building = state.roads[map.getTileAt(serf.getTimer()).getAmount()];
            if ((building.stock[0] & 0xf0) == 0) {
                return;
            }
            building.stock[0] -= 16;
            building.stock[1] = 0;
            serf.setTagA(1);
            serf.tag = 146;
            serf.setCounter(159);
            serf.level = state.tick;
            map.getTile(serf.getPosition()).setSerfIndex(serf.size);
            return;
        }
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            serf.setTagA(serf.getTagA() + 1);
            if (serf.getCargoType() == 9) {
                int position = serf.getPosition();
                Tile2 tile = map.getTile(position);
                // A taken flag tile sets cargo back to 8 with counter 0, so the next update
                // reaches 9 again without adding to slots[1].
                if (map.getTile((position + map.getDownRightOffset()) & map.getMask()).getSerfIndex() != 0) {
                    serf.setTagA(8);
                    serf.setCounter(0);
                    return;
                }
                state.roads[tile.getAmount()].slots[1] = 0;
                tile.setSerfIndex(0);
                serf.setTagA(Good.BOAT.getId());
                serf.setLowWord(0);
                serf.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getId());
                putDownProduct(state, serf);
                return;
            }
            state.roads[map.getTileAt(serf.getTimer()).getAmount()].slots[1]++;
            serf.tag = 145;
        } while (!serf.addScore(1408));
    }

    /**
     * Up to 8 random picks among spiral entries 1 to 64. The first empty tile with terrain 11 to
     * 14 in either nibble, on the tile or its UP_LEFT neighbour, becomes the target; it is walked
     * to directly as WALKING_OPEN, with the offset stored unchanged as the way out and, negated,
     * as the way back to the flag. A second existing resource sign, or running out of picks, ends
     * the search with WALKING_PATH and lowB 254.
     */
    private static void searchSoilSample(GameState state, TileData serf) {
        TileGrid map = state.map;
        // There is no timer gate: the whole search, eight picks at most, runs in one update.
        int attempts = 7;
        int signsLeft = 2;
        do {
            int position = serf.getPosition();
            int offsetIndex = Mixer2.mix(state.rngState) & 0xfc;
            offsetIndex += 4;
            int target = (position + map.getHeightMap()[offsetIndex >>> 2]) & map.getCounterA();
            Tile2 tile = map.getTile(target);
            int objectId = tile.getObject().getId();
            if (objectId != 0) {
                if (objectId >= MapObjectType.RESOURCE_SIGN_GOLD_BIG.getId() && objectId <= MapObjectType.RESOURCE_SIGN_NONE.getId()
                        && --signsLeft == 0) {
                    break;
                }
            } else {
                boolean mountain = false;
                int terrain = tile.getTerrain() & 0xf;
                if (terrain < 15 && terrain >= 11) {
                    mountain = true;
                } else {
                    terrain = tile.getTerrain() >>> 4;
                    if (terrain < 15 && terrain >= 11) {
                        mountain = true;
                    } else {
                        Tile2 upLeftTile = map.getTile((target + map.getUpLeftOffset()) & map.getMask());
                        terrain = upLeftTile.getTerrain() & 0xf;
                        if (terrain < 15 && terrain >= 11) {
                            mountain = true;
                        } else {
                            terrain = upLeftTile.getTerrain() >>> 4;
                            if (terrain < 15 && terrain >= 11) {
                                mountain = true;
                            }
                        }
                    }
                }
                if (mountain) {
                    int spiralIndex = offsetIndex >>> 1;
                    int dx = IntOps.maskByte(SpiralTable.offsets[spiralIndex]);
                    int dy = IntOps.maskByte(SpiralTable.offsets[spiralIndex + 1]);
                    serf.setTagA(dx);
                    serf.setLowC(dy);
                    serf.setLowD(IntOps.signExtendByte(-dx));
                    serf.setLowE(IntOps.signExtendByte(-dy));
                    serf.setHighB(0);
                    serf.setKind(SerflingTask.WALKING_OPEN);
                    serf.level = state.tick;
                    return;
                }
            }
        } while (--attempts >= 0);
        // The give-up state is WALKING_PATH with cargo 254 and no destination, the same state
        // reachTile uses for a serfling leaving its road.
        serf.setKind(SerflingTask.WALKING_PATH);
        serf.setLowWord(0);
        serf.setTagA(254);
        serf.setHighWord(0);
        serf.setCounter(0);
    }

    /**
     * Runs once per outing, with lowD 0, on an empty tile. Resource 0 leaves RESOURCE_SIGN_NONE.
     * Otherwise the sign id is 110 + ((resource & 0xe0) >>> 4), plus 1 when the amount in bits 0
     * to 4 is below 12; resource 0x25 gives 110 + 2 + 1 = 113. The serfling then waits 64 units
     * with tag 142 and walks back once lowD is 0xff. On a tile with an object it walks back at
     * once.
     */
    private static void takeSoilSample(GameState state, TileData serf) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        TileGrid map = state.map;
        if (serf.getLowD() == 0) {
            int position = serf.getPosition();
            Tile2 tile = map.getTile(position);
            if (tile.getObject() == MapObjectType.NONE) {
                int resource = tile.getResource();
                if (resource != 0) {
                    int sign = (resource & 0xe0) >>> 4;
                    if ((resource & 0x1f) < 12) {
                        sign++;
                    }
                    serf.setLowD(IntOps.maskByte(~serf.getLowD()));
                    sign += 110;
                    tile.setObject(MapObjectType.fromId(sign));
                    serf.tag = 142;
                    // Checks spiral entries 1 to 60 for a sign with the same id & 0x7e, that is,
                    // the same id with bit 0 ignored. Only when none is found does the city get
                    // message ((id & 0x7e) - 112) / 2 + 12 at getTimer(); sign 113 gives message
                    // 12.
                    int offsetIndex = 4;
                    int signType = sign & 0x7e;
                    int remaining = 59;
                    boolean alreadyMarked = false;
                    do {
                        Tile2 nearby = map.getTileAt((position + map.getHeightMap()[offsetIndex / 4]) & map.getCounterA());
                        offsetIndex += 4;
                        if ((nearby.getObject().getId() & 0x7e) == signType) {
                            alreadyMarked = true;
                            break;
                        }
                    } while (--remaining >= 0);
                    if (!alreadyMarked) {
                        signType -= 112;
                        int messageType = (signType >>> 1) + 12;
                        GameContext.postMessage(state.players[serf.flags & 3], messageType, serf.getTimer());
                    }
                    // If the counter is still due after the 64 units are added, control falls
                    // through and the serfling walks back in this same call.
                    if (serf.addScore(64)) {
                        return;
                    }
                } else {
                    tile.setObject(MapObjectType.RESOURCE_SIGN_NONE);
                }
            }
        }
        serf.setKind(SerflingTask.WALKING_OPEN);
        serf.setLowD(128);
        serf.setLowE(0);
        serf.setHighB(0);
        serf.setCounter(0);
    }

    /**
     * An idle transporter beside a flag, with its path in tagA. If no good waits at this end and
     * none at the far end, it keeps idling. A good at the far end sets lowE to the reverse path, d
     * - 3 wrapped into 0..5, so 4 gives 1. A good at this end restores the retry code saved in the
     * low byte of level, plus 6. Either way it then waits for the tile as WAITING_IDLE_PATH.
     */
    private static void idlePath(GameState state, TileData serf) {
        int direction = serf.getCargoType();
        SerfState flag = state.cities[serf.getFlagIndex()];
        int path = flag.deliveries[direction];
        if (!IntOps.isByteNegative(path)) {
            int backDirection = (path & 0x38) >>> 3;
            if (!IntOps.isByteNegative(state.cities[flag.neighbours[direction]].deliveries[backDirection])) {
                return;
            }
            direction -= 3;
            if (direction < 0) {
                direction += 6;
            }
            serf.setLowE(direction);
        } else {
            // The saved byte is sign-extended, so a stored retry code of -6 to -1 becomes 0 to 5.
            int previous = (byte) IntOps.maskByte(serf.level);
            previous += 6;
            serf.setLowE(previous);
        }
        serf.setKind(SerflingTask.WAITING_IDLE_PATH);
        waitIdlePath(state, serf);
    }

    /**
     * Resumes transport once the tile is free. It clears the idle marker, takes the tile back and
     * becomes TRANSPORTING_GOOD with counter 0, no cargo and highB 0, so the next update acts on
     * lowE at once.
     */
    private static void waitIdlePath(GameState state, TileData serf) {
        Tile2 tile = state.map.getTile(serf.getPosition());
        if (tile.getSerfIndex() != 0) {
            return;
        }
        tile.setIdleMarker(0);
        tile.setSerfIndex(serf.size);
        serf.setKind(SerflingTask.TRANSPORTING_GOOD);
        serf.level = state.tick;
        serf.setCounter(0);
        serf.setTagA(0);
        serf.setHighB(0);
    }

    /**
     * Once its tile is free, an idle serfling takes it back and turns lost. Ferrymen use their own
     * search; others use walkLost with cargo 0, which scans outward.
     */
    private static void becomeLost(GameState state, TileData serf) {
        Tile2 tile = state.map.getTile(serf.getPosition());
        if (tile.getSerfIndex() != 0) {
            return;
        }
        tile.setIdleMarker(0);
        tile.setSerfIndex(serf.size);
        serf.level = state.tick;
        serf.setCounter(0);
        if (serf.getElementKind() == SerflingProfession.FERRYMAN) {
            serf.setKind(SerflingTask.BEEING_LOST_FERRYMAN);
            return;
        }
        serf.setKind(SerflingTask.BEEING_LOST);
        serf.setTagA(0);
    }

    /**
     * Picks as lowE the highest path bit set on its tile, from 5 down to 1, or 0 if none of those
     * is set; bit 0 is not tested. Paths 0b000110 give 2.
     */
    private static void becomeActive(GameState state, TileData serf) {
        serf.setKind(SerflingTask.WAITING_IDLE_PATH);
        int paths = state.map.getTile(serf.getPosition()).getPaths() & 0x3f;
        int direction = 5;
        while (BitOps.getBit(paths, direction) == 0 && --direction > 0) {
        }
        serf.setLowE(direction);
        waitIdlePath(state, serf);
    }

    /**
     * Guard-room knights roll against knightThresholds[8 + 2 × grade], the smallest chances in the
     * table. Only getGrade() values 0 to 3 roll.
     */
    private static void guardAtGuardRoom(GameState state, TileData serf) {
        int grade = serf.getElementKind().getGrade();
        int chance = knightThresholds[8 + (grade << 1)];
        switch (grade) {
            case 0:
                trainGuardGrade1(state, serf, chance);
                return;
            case 1:
                trainGuardGrade2(state, serf, chance);
                return;
            case 2:
                trainGuardGrade3(state, serf, chance);
                return;
            case 3:
                trainGuardGrade4(state, serf, chance);
                break;
            default:
                break;
        }
    }

    /**
     * Promotion roll for a knight on guard. It uses the same timing, chance test and city counts
     * as the inventory version, adding 1 to militaryStrength, but does no inventory registration.
     * The methods for getGrade() 1 to 3 below add 2, 4 and 8.
     */
    private static void trainGuardGrade1(GameState state, TileData serf, int chance) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            if (Mixer2.mix(state.rngState) < chance) {
                serf.setElementKind(SerflingProfession.findByGrade(serf.getElementKind().getGrade() + 1));
                CityState city = state.units[serf.flags & 3];
                city.militaryStrength++;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_1.getTypeId()]--;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_2.getTypeId()]++;
                serf.setCounter(6000);
                return;
            }
        } while (!serf.addScore(6000));
    }

    private static void trainGuardGrade2(GameState state, TileData serf, int chance) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            if (Mixer2.mix(state.rngState) < chance) {
                serf.setElementKind(SerflingProfession.findByGrade(serf.getElementKind().getGrade() + 1));
                CityState city = state.units[serf.flags & 3];
                city.militaryStrength += 2;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_2.getTypeId()]--;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_3.getTypeId()]++;
                serf.setCounter(6000);
                return;
            }
        } while (!serf.addScore(6000));
    }

    private static void trainGuardGrade3(GameState state, TileData serf, int chance) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            if (Mixer2.mix(state.rngState) < chance) {
                serf.setElementKind(SerflingProfession.findByGrade(serf.getElementKind().getGrade() + 1));
                CityState city = state.units[serf.flags & 3];
                city.militaryStrength += 4;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_3.getTypeId()]--;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_4.getTypeId()]++;
                serf.setCounter(6000);
                return;
            }
        } while (!serf.addScore(6000));
    }

    private static void trainGuardGrade4(GameState state, TileData serf, int chance) {
        int tick = state.tick;
        int last = serf.level;
        serf.level = tick;
        if (!serf.subtractScore(IntOps.maskWord(tick - last))) {
            return;
        }
        do {
            if (Mixer2.mix(state.rngState) < chance) {
                serf.setElementKind(SerflingProfession.findByGrade(serf.getElementKind().getGrade() + 1));
                CityState city = state.units[serf.flags & 3];
                city.militaryStrength += 8;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_4.getTypeId()]--;
                city.professionCounts[SerflingProfession.KNIGHT_GRADE_5.getTypeId()]++;
                serf.setCounter(6000);
                return;
            }
        } while (!serf.addScore(6000));
    }

    /**
     * Watch-tower knights read knightThresholds[4 + 2 × grade]: 1000, 500, 250 and 125.
     */
    private static void guardAtWatchTower(GameState state, TileData serf) {
        int grade = serf.getElementKind().getGrade();
        int chance = knightThresholds[4 + (grade << 1)];
        switch (grade) {
            case 0:
                trainGuardGrade1(state, serf, chance);
                return;
            case 1:
                trainGuardGrade2(state, serf, chance);
                return;
            case 2:
                trainGuardGrade3(state, serf, chance);
                return;
            case 3:
                trainGuardGrade4(state, serf, chance);
                break;
            default:
                break;
        }
    }

    /**
     * Garrison knights read knightThresholds[2 + 2 × grade]: 2000, 1000, 500 and 250.
     */
    private static void guardAtGarrison(GameState state, TileData serf) {
        int grade = serf.getElementKind().getGrade();
        int chance = knightThresholds[2 + (grade << 1)];
        switch (grade) {
            case 0:
                trainGuardGrade1(state, serf, chance);
                return;
            case 1:
                trainGuardGrade2(state, serf, chance);
                return;
            case 2:
                trainGuardGrade3(state, serf, chance);
                return;
            case 3:
                trainGuardGrade4(state, serf, chance);
                break;
            default:
                break;
        }
    }

    /**
     * Picks a random target 8 to 15 tiles away on each axis, in either direction, repeating until
     * the tile there has no object and nonzero height. The serfling then walks there as
     * WALKING_OPEN, or as KNIGHT_WALKING_OPEN for knights.
     */
    private static void flee(GameState state, TileData serf) {
        TileGrid map = state.map;
        int cell = serf.getPosition() >>> 2;
        int column = cell & map.getMaskY();
        int rowShift = map.getRowShift();
        int row = (cell >>> rowShift) & map.getMaskYBits();
        int[] offset = new int[2];
        int result;
        do {
            int random = Mixer2.mix(state.rngState);
            int low = IntOps.maskByte(random);
            int high = random >>> 8;
            int dx = low & 0xf;
            int dy = high & 0xf;
            // distances of 8 to 15 in either direction
            dx -= 8;
            // A nibble of 0 to 7 becomes -8..-1 and then -15..-8, and 8 to 15 becomes 0..7 and
            // then 8..15; a nibble of 3 gives -12.
            if (dx < 0) {
                dx -= 7;
            } else {
                dx += 8;
            }
            dy -= 8;
            if (dy < 0) {
                dy -= 7;
            } else {
                dy += 8;
            }
            offset[0] = IntOps.maskByte(dx);
            offset[1] = IntOps.maskByte(dy);
            int x = IntOps.maskWord(IntOps.maskWord(dx) + column);
            int y = IntOps.maskWord(IntOps.maskWord(dy) + row);
            result = x & map.getMaskY();
            int wrappedY = y & map.getMaskYBits();
            Tile2 tile = map.getTile(((wrappedY << rowShift) + result) * 4);
            if (tile.getObject() == MapObjectType.NONE) {
                result = tile.getHeightData() & 0x1f;
            } else {
                result = 0;
            }
        } while (result == 0);
        serf.setKind(SerflingTask.WALKING_OPEN);
        serf.setTagA(offset[0]);
        serf.setLowC(offset[1]);
        if (serf.getElementKind().isKnight()) {
            serf.setKind(SerflingTask.KNIGHT_WALKING_OPEN);
        }
        serf.setLowD(128);
        serf.setLowE(255);
        serf.setHighB(0);
        serf.setCounter(0);
    }

    /**
     * Castle knights read knightThresholds[2 × grade]: 4000, 2000, 1000 and 500, the largest
     * chances.
     */
    private static void guardAtCastle(GameState state, TileData serf) {
        int grade = serf.getElementKind().getGrade();
        int chance = knightThresholds[grade << 1];
        switch (grade) {
            case 0:
                trainGuardGrade1(state, serf, chance);
                return;
            case 1:
                trainGuardGrade2(state, serf, chance);
                return;
            case 2:
                trainGuardGrade3(state, serf, chance);
                return;
            case 3:
                trainGuardGrade4(state, serf, chance);
                break;
            default:
                break;
        }
    }

    /**
     * Waits until the flag tile at DOWN_RIGHT is free before leaving; until then the kind stays
     * BUILDING_FINISH and the check repeats on each update.
     */
    public static void finishBuilding(GameState state, TileData serf) {
        TileGrid map = state.map;
        int target = (serf.getPosition() + map.getDownRightOffset()) & map.getMask();
        if (map.getTile(target).getSerfIndex() == 0) {
            startLeavingBuilding(state, serf);
        }
    }

    /**
     * Switches to LEAVING_BUILDING and tries the step at once. The planning handlers call it after
     * setting highB to the task that follows.
     */
    public static void startLeavingBuilding(GameState state, TileData serf) {
        serf.setKind(SerflingTask.LEAVING_BUILDING);
        beginLeavingBuilding(state, serf);
    }
}
