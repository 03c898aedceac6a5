/*
 * Moves serfs one tile at a time over the map and decides at flags which road to take next.
 * advance charges the ticks since the serf's last update against its score and, when subtractScore
 * returns true, calls seekPath from the tile index kept in the serf's timer. seekPath either
 * retries a step that was blocked earlier (negative high A), searching for a chain of waiting
 * serfs after enough failed tries, or hands over to carryGood. carryGood settles arrival at the
 * destination flag, runs a breadth-first search over the flag graph, or, off a flag, lets
 * chooseAction follow the road. Every move goes through one of six direction handlers and stepTo,
 * which claims the new tile by writing the serf's id into its stone count and may recurse into
 * seekPath; finishMove gives the destination up.
 */
package net.syretra.game.serflings.jobs;

import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.view.CountRecord;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

/**
 * Holds no state of its own: every method works on the GameState and serf TileData passed in, and
 * tile stone counts act as the occupancy map shared by all serfs.
 */
public final class SerfMover {
    public static void advance(GameState state, TileData serf) {
        int timer = state.tick;
        int newTick = timer - serf.level;
        serf.level = timer;
        // level holds the tick of the previous update, so this is the time since then; masking to
        // 16 bits keeps the gap small when the tick wraps, e.g. last 65530 and now 4 gives 10.
        newTick = IntOps.maskWord(newTick);
        // The timer field holds the tile index that stepTo stored, so the serf acts again from
        // where it stands.
        if (serf.subtractScore(newTick)) {
            seekPath(state, serf, serf.getTimer());
        }
    }

    /**
     * A negative high-A byte (-6..-1) is a walking direction, 0..5 after adding 6: the Direction
     * index, as the flag search's kind; a blocked step keeps it there. The handlers are named by
     * the way back, which a step leaves in high A (chooseAction reads it): handleLeft steps RIGHT,
     * handleUpLeft DOWN_RIGHT, and so on. Any value of 0 or more means the serf walks on along the
     * road or handles goods at a flag; tag A keeps its goal.
     */
    private static void seekPath(GameState state, TileData serf, int pos) {
        TileGrid grid = state.map;
        Tile2 tile;
        int direction = (byte) serf.getHighA();
        if (direction >= 0) {
            carryGood(state, serf, pos);
            return;
        }
        // Counts failed tries of the same step; stepTo resets it after every move, and the scan
        // below resets it after each search.
        serf.advanceHighB(1);
        tile = grid.getTileAt(pos);
        int tileFlags = tile.getFlags();
        // Bit 7 of the tile flags is what carryGood treats as a flag on the tile, so a serf stuck
        // on a flag starts the blocker search after 10 tries and elsewhere after 50.
        boolean tooLarge = IntOps.isByteNegative(tileFlags);
        int tolerance;
        if (tooLarge) {
            tolerance = 10;
        } else {
            tolerance = 50;
        }
        // After waiting long enough, look along the way for whoever blocks it
        if (serf.getHighB() >= tolerance) {
            // Now 0..5, the same index the handler switch at the end uses.
            direction += 6;
            // The pre-decrement test lets the scan visit at most 99 tiles, so a chain that never
            // ends or never closes still stops.
            int budget = 100;
            int scanPos = pos;
            while (--budget != 0) {
                // offsetIdx is direction times 4 (0, 4, ..., 20); each case moves scanPos one tile
                // the way the handler with that index steps, wrapped by the index mask, and any
                // other value throws.
                int offsetIdx = direction << 1;
                offsetIdx += offsetIdx;
                switch (offsetIdx) {
                    case 12: scanPos += grid.getLeftOffset(); break;
                    case 16: scanPos += grid.getUpLeftOffset(); break;
                    case 4: scanPos += grid.getDownRightOffset(); break;
                    case 0: scanPos += grid.getRightOffset(); break;
                    case 20: scanPos += grid.getUpOffset(); break;
                    case 8: scanPos += grid.getDownOffset(); break;
                    default:
                        throw new IllegalStateException(
                                "Invalid direction offset " + offsetIdx);
                }
                scanPos &= grid.getIndexMask();
                tile = grid.getTileAt(scanPos);
                // The stone count is the id of the serf standing on the tile, 0 when free; stepTo
                // writes serf.size there, so serf.size is a serf's own id and state.regions maps
                // ids back to serfs.
                int ownerId = tile.getStoneCount();
                // A free tile ends the chain: the serf at its front can move, so only the wait
                // count is reset below.
                if (ownerId == 0) {
                    break;
                }
                // The chain has come back to this serf, so the waits form a cycle; it tries the
                // reverse of the last scanned step, onto the tile of the serf whose wait led here,
                // and the handler's own occupancy check then decides whether the two swap or this
                // serf waits again.
                if (serf.size == ownerId) {
                    // Reversal maps d to d - 3 modulo 6, e.g. 1 becomes 4 and 4 becomes 1.
                    direction -= 3;
                    if (direction < 0) {
                        direction += 6;
                    }
                    switch (direction) {
                        case 0: handleLeft(state, serf, pos); return;
                        case 1: handleUpLeft(state, serf, pos); return;
                        case 2: handleUp(state, serf, pos); return;
                        case 3: handleRight(state, serf, pos); return;
                        case 4: handleDownRight(state, serf, pos); return;
                        case 5: handleDown(state, serf, pos); return;
                        default: return;
                    }
                }
                TileData recipient = state.regions[ownerId];
                SerflingTask recipientKind = recipient.getKind();
                // Only a walking or transporting serf can belong to a chain; any other occupant
                // ends the search.
                if (recipientKind != SerflingTask.WALKING_PATH
                        && recipientKind != SerflingTask.TRANSPORTING_GOOD) {
                    break;
                }
                // direction now points back toward the previous tile of the chain.
                direction -= 3;
                if (direction < 0) {
                    direction += 6;
                }
                int recipientDirection = (byte) recipient.getHighA();
                // A blocker with high A of 0 or more is not waiting on a step, so the chain ends
                // at it.
                if (recipientDirection >= 0) {
                    break;
                }
                recipientDirection += 6;
                // A blocker that wants to step back toward the tile the scan came from forms a
                // head-on pair, which is left to the handlers' own swap check.
                if (recipientDirection == direction) {
                    break;
                }
                // Otherwise follow whatever this blocker waits for, from its tile in its own
                // direction.
                direction = recipientDirection;
            }
            // Reload the serf's own blocked direction, since the scan reused the local variable,
            // and start the wait count again.
            direction = (byte) serf.getHighA();
            serf.setHighB(0);
        }
        // Retry the blocked step; the handler either moves the serf or stores the same wait state
        // again.
        direction += 6;
        switch (direction) {
            case 0: handleLeft(state, serf, pos); break;
            case 1: handleUpLeft(state, serf, pos); break;
            case 2: handleUp(state, serf, pos); break;
            case 3: handleRight(state, serf, pos); break;
            case 4: handleDownRight(state, serf, pos); break;
            case 5: handleDown(state, serf, pos); break;
            default: break;
        }
    }

    private static void handleLeft(GameState state, TileData serf, int pos) {
        Tile2 tile;
        TileGrid grid = state.map;
        int next = pos;
        // One tile in this handler's direction, wrapped into the grid by the index mask.
        next += 4;
        next &= grid.getIndexMask();
        tile = grid.getTileAt(next);
        int ownerId = tile.getStoneCount();
        if (ownerId != 0) {
            TileData recipient = state.regions[ownerId];
            SerflingTask recipientKind = recipient.getKind();
            // A swap needs the occupant to be a walking or transporting serf waiting with high A
            // 253, the value handleRight stores when blocked; only the handlers left, up-left and
            // up start swaps, so each head-on pair is resolved from one side.
            if (recipient.getHighA() != 253
                    || (recipientKind != SerflingTask.TRANSPORTING_GOOD
                            && recipientKind != SerflingTask.WALKING_PATH)) {
                // Blocked: nothing is claimed. Tag and high A rise by one per direction in the
                // order left, up-left, up, right, down-right, down, starting at 81 and 250.
                serf.setScore(127);
                serf.tag = 81;
                serf.setHighA(250);
                return;
            }
            // The oncoming serf takes this tile while this serf moves on
            recipient.setTimer(pos);

            // The current tile is handed to the oncoming serf rather than cleared.
            tile = grid.getTileAt(pos);
            int p = tile.getPathData();
            // The low 5 bits of the path data of both tiles are compared; their difference m
            // selects the step's entry in stepDurations.
            int existingIndex = p & 31;
            tile.setStoneCount(ownerId);

            tile = grid.getTileAt(next);
            p = tile.getPathData();
            int heading = p & 31;
            // Worked case: path values 3 here and 5 ahead give m = 2; this serf uses index 60 (m +
            // 58), and the recipient, stepping the other way, gets the byte of -m + 31, which is
            // 29, as its tag and stepDurations[29] as its score.
            int m = heading - existingIndex;
            int bumpedDelta = m;
            int rawDelta = IntOps.negateLowWord(m);
            // Swap indices lie 54 above the free step of the same direction (58 = 4 + 54); the
            // recipient uses the free base of the opposite direction, 31, with the negated
            // difference.
            bumpedDelta += 58;
            rawDelta += 31;
            serf.setHighA(Direction.LEFT.getIndex());
            // The recipient's high A becomes a non-negative index, so on its next turn seekPath
            // sends it to carryGood instead of retrying a step.
            recipient.setHighA(Direction.RIGHT.getIndex());
            recipient.tag = IntOps.maskByte(rawDelta);
            recipient.setScore(SerflingTasks.stepDurations[IntOps.maskByte(rawDelta)]);
            stepTo(state, serf, bumpedDelta, next);
            return;
        }

        // Free tile: vacate the current one; stepTo claims the next.
        tile = grid.getTileAt(pos);
        int p = tile.getPathData();
        int existingIndex = p & 31;
        tile.setStoneCount(0);

        tile = grid.getTileAt(next);
        p = tile.getPathData();
        int heading = p & 31;
        int m = heading - existingIndex;
        int bumpedDelta = m;
        // Free-step bases run 4, 13, 22, 31, 40, 49 for the six handlers in order, 9 apart; with
        // path values 3 and 5 this gives index 6.
        bumpedDelta += 4;
        serf.setHighA(Direction.LEFT.getIndex());
        stepTo(state, serf, bumpedDelta, next);
    }

    /**
     * Same scheme as handleLeft one direction on: down-right offset, a swap partner holding 254
     * (handleDownRight's wait value), swap indices m + 67 and -m + 40, and m + 13 for a free step.
     */
    private static void handleUpLeft(GameState state, TileData serf, int pos) {
        Tile2 tile;
        TileGrid grid = state.map;
        int next = pos;
        next += grid.getDownRightOffset();
        next &= grid.getIndexMask();
        tile = grid.getTileAt(next);
        int ownerId = tile.getStoneCount();
        if (ownerId != 0) {
            TileData recipient = state.regions[ownerId];
            SerflingTask recipientKind = recipient.getKind();
            if (recipient.getHighA() != 254
                    || (recipientKind != SerflingTask.TRANSPORTING_GOOD
                            && recipientKind != SerflingTask.WALKING_PATH)) {
                serf.setScore(127);
                serf.tag = 82;
                serf.setHighA(251);
                return;
            }
            recipient.setTimer(pos);

            tile = grid.getTileAt(pos);
            int p = tile.getPathData();
            int existingIndex = p & 31;
            tile.setStoneCount(ownerId);

            tile = grid.getTileAt(next);
            p = tile.getPathData();
            int heading = p & 31;
            int m = heading - existingIndex;
            int bumpedDelta = m;
            int rawDelta = IntOps.negateLowWord(m);
            bumpedDelta += 67;
            rawDelta += 40;
            serf.setHighA(Direction.UP_LEFT.getIndex());
            recipient.setHighA(Direction.DOWN_RIGHT.getIndex());
            recipient.tag = IntOps.maskByte(rawDelta);
            recipient.setScore(SerflingTasks.stepDurations[IntOps.maskByte(rawDelta)]);
            stepTo(state, serf, bumpedDelta, next);
            return;
        }

        tile = grid.getTileAt(pos);
        int p = tile.getPathData();
        int existingIndex = p & 31;
        tile.setStoneCount(0);

        tile = grid.getTileAt(next);
        p = tile.getPathData();
        int heading = p & 31;
        int m = heading - existingIndex;
        int bumpedDelta = m;
        bumpedDelta += 13;
        serf.setHighA(Direction.UP_LEFT.getIndex());
        stepTo(state, serf, bumpedDelta, next);
    }

    /**
     * Same scheme again: down offset, a swap partner holding 255 (handleDown's wait value), swap
     * indices m + 76 and -m + 49, and m + 22 for a free step.
     */
    private static void handleUp(GameState state, TileData serf, int pos) {
        Tile2 tile;
        TileGrid grid = state.map;
        int next = pos;
        next += grid.getDownOffset();
        next &= grid.getIndexMask();
        tile = grid.getTileAt(next);
        int ownerId = tile.getStoneCount();
        if (ownerId != 0) {
            TileData recipient = state.regions[ownerId];
            SerflingTask recipientKind = recipient.getKind();
            if (recipient.getHighA() != 255
                    || (recipientKind != SerflingTask.TRANSPORTING_GOOD
                            && recipientKind != SerflingTask.WALKING_PATH)) {
                serf.setScore(127);
                serf.tag = 83;
                serf.setHighA(252);
                return;
            }
            recipient.setTimer(pos);

            tile = grid.getTileAt(pos);
            int p = tile.getPathData();
            int existingIndex = p & 31;
            tile.setStoneCount(ownerId);

            tile = grid.getTileAt(next);
            p = tile.getPathData();
            int heading = p & 31;
            int m = heading - existingIndex;
            int bumpedDelta = m;
            int rawDelta = IntOps.negateLowWord(m);
            bumpedDelta += 76;
            rawDelta += 49;
            serf.setHighA(Direction.UP.getIndex());
            recipient.setHighA(Direction.DOWN.getIndex());
            recipient.tag = IntOps.maskByte(rawDelta);
            recipient.setScore(SerflingTasks.stepDurations[IntOps.maskByte(rawDelta)]);
            stepTo(state, serf, bumpedDelta, next);
            return;
        }

        tile = grid.getTileAt(pos);
        int p = tile.getPathData();
        int existingIndex = p & 31;
        tile.setStoneCount(0);

        tile = grid.getTileAt(next);
        p = tile.getPathData();
        int heading = p & 31;
        int m = heading - existingIndex;
        int bumpedDelta = m;
        bumpedDelta += 22;
        serf.setHighA(Direction.UP.getIndex());
        stepTo(state, serf, bumpedDelta, next);
    }

    /**
     * Counterpart of handleLeft that never starts a swap: an occupied tile always blocks and
     * leaves high A 253, which lets a serf running handleLeft into this tile swap with it.
     */
    private static void handleRight(GameState state, TileData serf, int pos) {
        Tile2 tile;
        TileGrid grid = state.map;
        int next = pos;
        next += grid.getLeftOffset();
        next &= grid.getIndexMask();
        tile = grid.getTileAt(next);
        int ownerId = tile.getStoneCount();
        if (ownerId != 0) {
            // Score 127 is what advance later reduces by the elapsed ticks before the blocked step
            // is retried.
            serf.setScore(127);
            serf.tag = 84;
            serf.setHighA(253);
            return;
        }

        tile = grid.getTileAt(pos);
        int p = tile.getPathData();
        int existingIndex = p & 31;
        tile.setStoneCount(0);

        tile = grid.getTileAt(next);
        p = tile.getPathData();
        int heading = p & 31;
        int m = heading - existingIndex;
        int bumpedDelta = m;
        bumpedDelta += 31;
        serf.setHighA(Direction.RIGHT.getIndex());
        stepTo(state, serf, bumpedDelta, next);
    }

    /**
     * Counterpart of handleUpLeft: an occupied tile blocks and leaves 254 for handleUpLeft's swap
     * check; the free-step base is 40.
     */
    private static void handleDownRight(GameState state, TileData serf, int pos) {
        Tile2 tile;
        TileGrid grid = state.map;
        int next = pos;
        next += grid.getUpLeftOffset();
        next &= grid.getIndexMask();
        tile = grid.getTileAt(next);
        int ownerId = tile.getStoneCount();
        if (ownerId != 0) {
            serf.setScore(127);
            serf.tag = 85;
            serf.setHighA(254);
            return;
        }

        tile = grid.getTileAt(pos);
        int p = tile.getPathData();
        int existingIndex = p & 31;
        tile.setStoneCount(0);

        tile = grid.getTileAt(next);
        p = tile.getPathData();
        int heading = p & 31;
        int m = heading - existingIndex;
        int bumpedDelta = m;
        bumpedDelta += 40;
        serf.setHighA(Direction.DOWN_RIGHT.getIndex());
        stepTo(state, serf, bumpedDelta, next);
    }

    /**
     * Counterpart of handleUp: an occupied tile blocks and leaves 255 for handleUp's swap check;
     * the free-step base is 49.
     */
    private static void handleDown(GameState state, TileData serf, int pos) {
        Tile2 tile;
        TileGrid grid = state.map;
        int next = pos;
        next += grid.getUpOffset();
        next &= grid.getIndexMask();
        tile = grid.getTileAt(next);
        int ownerId = tile.getStoneCount();
        if (ownerId != 0) {
            serf.setScore(127);
            serf.tag = 86;
            serf.setHighA(255);
            return;
        }

        tile = grid.getTileAt(pos);
        int p = tile.getPathData();
        int existingIndex = p & 31;
        tile.setStoneCount(0);

        tile = grid.getTileAt(next);
        p = tile.getPathData();
        int heading = p & 31;
        int m = heading - existingIndex;
        int bumpedDelta = m;
        bumpedDelta += 49;
        serf.setHighA(Direction.DOWN.getIndex());
        stepTo(state, serf, bumpedDelta, next);
    }

    /**
     * The index passed in selects the step's duration from stepDurations, and the serf's tile
     * index and occupancy move to pos.
     */
    private static void stepTo(GameState state, TileData serf, int heading, int pos) {
        Tile2 tile;
        TileGrid grid = state.map;
        // A successful move ends any wait, so the blocker search counts from zero again.
        serf.setHighB(0);
        serf.setTimer(pos);
        tile = grid.getTileAt(pos);
        // Claim the new tile with the serf's id; the caller has already cleared the old tile or
        // handed it to a swap partner.
        tile.setStoneCount(serf.size);
        int stepScore = SerflingTasks.stepDurations[heading];
        // When addScore returns false, the serf decides its next step at once from the new tile,
        // so one advance can chain several steps through seekPath, the handlers and stepTo.
        if (!serf.addScore(stepScore)) {
            seekPath(state, serf, pos);
            return;
        }
        serf.tag = heading;
    }

    private static void carryGood(GameState state, TileData serf, int pos) {
        Tile2 tile;
        TileGrid grid = state.map;
        tile = grid.getTileAt(pos);
        // Bit 7 of the flags clear means no flag here, so the serf continues along the road.
        int cargo = tile.getFlags();
        boolean hasInventory = IntOps.isByteNegative(cargo);
        if (!hasInventory) {
            chooseAction(state, serf, pos);
            return;
        }
        // On a flag tile the amount is the flag's id, the index into state.cities.
        cargo = tile.getAmount();
        // The low word holds the destination flag id; 0 means none yet, and finishMove sets it
        // back to 0.
        int targetGoodId = serf.getLowWord();
        if (targetGoodId == 0) {
            // The destination comes from this flag's count record; a negative kind there makes the
            // serf lost instead.
            CountRecord record = GameContext.countRecordOf(state, cargo);
            targetGoodId = record.count;
            boolean cityAlive = record.kind >= 0;
            if (!cityAlive) {
                serf.setKind(SerflingTask.BEEING_LOST);
                serf.setHighA(1);
                serf.setScore(0);
                return;
            }
            serf.setLowWord(targetGoodId);
        }
        // At the destination flag, tag A read as a signed byte decides what happens next.
        if (targetGoodId == cargo) {
            int slot = (byte) serf.getTagA();
            if (slot < 0) {
                // Arrived at the flag in front of a building, which stands up-left of it
                int buildingPos = (serf.getTimer() + grid.getUpLeftOffset()) & grid.getIndexMask();
                int buildingId = grid.getTileAt(buildingPos).getAmount();
                Building building = state.roads[buildingId];
                // Unless this is a stock and tag A is 254, the building gets bit 6 of settings set
                // and bit 7 cleared; if bit 7 was set, the serf's id goes into counter.
                if (building.getType() != BuildingType.STOCK || serf.getTagA() != 254) {
                    building.settings = BitOps.setBit(building.settings, 6);
                    int res = BitOps.getBit(building.settings, 7);
                    building.settings = BitOps.clearBit(building.settings, 7);
                    if (res != 0) {
                        building.counter = serf.size;
                    }
                }
                SerflingTasks.walkToBuilding(state, serf);
                return;
            }
            // Tag A 6 ends in a soil-sample search rather than on a road.
            if (slot == 6) {
                serf.setKind(SerflingTask.SEARCHING_POSITION_FOR_SOIL_SAMPLE);
                serf.setScore(0);
                return;
            }
            // Tag A 0..5 names a road leaving this flag; bits 3..5 of deliveries[slot] give that
            // road's slot at the far flag, e.g. 0x1A yields 3, and both ends get bit 7 cleared and
            // their value raised by one.
            SerfState source = state.cities[cargo];
            int shift = (source.deliveries[slot] & 0x38) >>> 3;
            SerfState target = state.cities[source.neighbours[slot]];
            int sourceSlot = serf.getTagA();
            target.cargoSlots[shift] &= 0x7f;
            target.cargoSlots[shift]++;
            source.cargoSlots[sourceSlot] &= 0x7f;
            source.cargoSlots[sourceSlot]++;
            serf.setKind(SerflingTask.TRANSPORTING_GOOD);
            // The path's direction moves to high A, where a transporter keeps it; tag A holds the
            // carried good, none yet.
            serf.setHighA(serf.getTagA());
            serf.setTagA(0);
            serf.setHighB(0);
            SerflingTasks.setFlagRoute(state, serf, source, pos);
            return;
        }

        // Breadth-first search over the flag network towards the target flag
        int idx = pos;
        // Two 1000-entry buffers hold the current and the next layer of flags.
        SerfState[] frontier = new SerfState[1000];
        SerfState[] nextFrontier = new SerfState[1000];
        // A fresh marker for visitStamp means flags need no clearing between searches; the second
        // value seeds the mask that alternates the buffers.
        int[] targetLookup = GameContext.nextSearchStamp(state);
        int targetMarker = targetLookup[0];
        int targetMask = targetLookup[1];
        SerfState source = state.cities[cargo];
        source.visitStamp = targetMarker;
        // Seed with every road leaving this flag, bit d of level meaning a road to neighbours[d];
        // each seed's kind is its first direction d, which every flag reached through it inherits
        // and dispatch finally uses.
        int direction = 5;
        int mask = source.level;
        int frontierCount = 0;
        // matched counts entries minus one, so -1 means none; candidateCount keeps that
        // convention, making the inner loop run once per entry.
        int matched = -1;
        do {
            if (BitOps.getBit(mask, direction) != 0) {
                SerfState neighbour = state.cities[source.neighbours[direction]];
                neighbour.visitStamp = targetMarker;
                neighbour.kind = direction;
                frontier[frontierCount] = neighbour;
                frontierCount++;
                matched++;
            }
        } while (--direction >= 0);
        int candidateCount = matched;
        if (matched >= 0) {
            SerfState best = state.cities[targetGoodId];
            do {
                SerfState[] current = frontier;
                int readIndex = 0;
                SerfState[] following = nextFrontier;
                int cursor = 0;
                // The two buffers swap roles on every other round
                if ((targetMask ^= 0xffffffff) == 0) {
                    SerfState[] tmp = current;
                    current = following;
                    readIndex = 0;
                    following = tmp;
                    cursor = 0;
                }
                int iteration = candidateCount;
                matched = -1;
                do {
                    SerfState carrier = current[readIndex];
                    readIndex++;
                    // Shifting level left by 2 brings bit 5 to bit 7, the bit isByteNegative
                    // tests; each later shift brings the next lower bit there, so bits 5 down to 0
                    // map to up, up-left, left, down, down-right and right.
                    mask = carrier.level << 2;

                    if (IntOps.isByteNegative(mask)) {
                        SerfState neighbour = state.cities[carrier.neighbours[Direction.UP.getIndex()]];
                        // The stamp lets each flag join only one layer per search, keeping the
                        // first direction of whichever carrier reached it first.
                        if (targetMarker != neighbour.visitStamp) {
                            neighbour.visitStamp = targetMarker;
                            neighbour.kind = carrier.kind;
                            following[cursor] = neighbour;
                            cursor++;
                            matched++;
                        }
                    }

                    mask <<= 1;

                    if (IntOps.isByteNegative(mask)) {
                        SerfState neighbour = state.cities[carrier.neighbours[Direction.UP_LEFT.getIndex()]];
                        if (targetMarker != neighbour.visitStamp) {
                            neighbour.visitStamp = targetMarker;
                            neighbour.kind = carrier.kind;
                            following[cursor] = neighbour;
                            cursor++;
                            matched++;
                        }
                    }

                    mask <<= 1;

                    if (IntOps.isByteNegative(mask)) {
                        SerfState neighbour = state.cities[carrier.neighbours[Direction.LEFT.getIndex()]];
                        if (targetMarker != neighbour.visitStamp) {
                            neighbour.visitStamp = targetMarker;
                            neighbour.kind = carrier.kind;
                            following[cursor] = neighbour;
                            cursor++;
                            matched++;
                        }
                    }

                    mask <<= 1;

                    if (IntOps.isByteNegative(mask)) {
                        SerfState neighbour = state.cities[carrier.neighbours[Direction.DOWN.getIndex()]];
                        if (targetMarker != neighbour.visitStamp) {
                            neighbour.visitStamp = targetMarker;
                            neighbour.kind = carrier.kind;
                            following[cursor] = neighbour;
                            cursor++;
                            matched++;
                        }
                    }

                    mask <<= 1;

                    if (IntOps.isByteNegative(mask)) {
                        SerfState neighbour = state.cities[carrier.neighbours[Direction.DOWN_RIGHT.getIndex()]];
                        if (targetMarker != neighbour.visitStamp) {
                            neighbour.visitStamp = targetMarker;
                            neighbour.kind = carrier.kind;
                            following[cursor] = neighbour;
                            cursor++;
                            matched++;
                        }
                    }

                    mask <<= 1;

                    if (IntOps.isByteNegative(mask)) {
                        SerfState neighbour = state.cities[carrier.neighbours[Direction.RIGHT.getIndex()]];
                        if (targetMarker != neighbour.visitStamp) {
                            neighbour.visitStamp = targetMarker;
                            neighbour.kind = carrier.kind;
                            following[cursor] = neighbour;
                            cursor++;
                            matched++;
                        }
                    }
                } while (matched < 994 && --iteration >= 0);
                // Checked after each whole layer, so the target is found at the fewest roads, and
                // best.kind is the first step toward it.
                if (targetMarker == best.visitStamp) {
                    dispatch(state, serf, best, idx);
                    return;
                }
                // An empty next layer leaves matched at -1 and ends the search; finishMove then
                // gives up the destination.
                candidateCount = matched;
            } while (!IntOps.isWordNegative(matched));
        }
        finishMove(state, serf);
    }

    /**
     * Runs the handler for the direction index 0..5 the search left in the target's kind; any
     * other value does nothing.
     */
    private static void dispatch(GameState state, TileData serf, SerfState target, int pos) {
        int heading = target.kind;
        switch (heading) {
            case 0: handleLeft(state, serf, pos); break;
            case 1: handleUpLeft(state, serf, pos); break;
            case 2: handleUp(state, serf, pos); break;
            case 3: handleRight(state, serf, pos); break;
            case 4: handleDownRight(state, serf, pos); break;
            case 5: handleDown(state, serf, pos); break;
            default: break;
        }
    }

    /**
     * Undoes what tag A (signed) reserved at the destination flag: -1 touches a building entry,
     * 0..5 a road slot, 6 nothing, and values below -1 make the serf lost.
     */
    public static void finishMove(GameState state, TileData serf) {
        Building building;
        int direction = (byte) serf.getTagA();
        if (direction < 0) {
            // Only -1 continues; -2 and lower, including the 254 this method leaves behind, make
            // the serf lost, so a second call without a new tag A loses it.
            if (++direction < 0) {
                serf.setKind(SerflingTask.BEEING_LOST);
                serf.setHighA(1);
                serf.setScore(0);
                return;
            }
            int cityId = serf.getLowWord();
            SerfState source = state.cities[cityId];
            int neighbourId = source.neighbours[Direction.UP_LEFT.getIndex()];
            building = state.roads[neighbourId];
            int settings = building.settings;
            int res = BitOps.getBit(settings, 7);

            settings = BitOps.clearBit(settings, 7);
            building.settings = settings;
            // Bit 7 is cleared either way; slots[0] drops by one only when that bit was already
            // clear, and a value of 255 is kept.
            if (res == 0 && building.slots[0] != 255) {
                building.slots[0]--;
            }
        } else if (direction != 6) {
            int cityId = serf.getLowWord();
            SerfState source = state.cities[cityId];

            // Clear bit 7 on this road at both flags, finding the far end's slot through bits 3..5
            // of deliveries as carryGood does, but without the increase carryGood applies.
            source.cargoSlots[direction] = BitOps.clearBit(source.cargoSlots[direction], 7);

            int deliveries = source.deliveries[direction];
            deliveries &= 56;
            int shift = deliveries >>> 3;
            int neighbourId = source.neighbours[direction];
            SerfState target = state.cities[neighbourId];
            target.cargoSlots[shift] = BitOps.clearBit(target.cargoSlots[shift], 7);
        }
        // Reset: tag A 254, no destination (low word 0, so carryGood looks it up again) and score
        // 0.
        serf.setTagA(254);
        serf.setLowWord(0);
        serf.setScore(0);
    }

    private static void chooseAction(GameState state, TileData serf, int pos) {
        TileGrid grid = state.map;
        Tile2 tile = grid.getTileAt(pos);
        int flags = tile.getFlags();
        // Road directions leaving this tile, except the one the serf came from
        int viable = BitOps.clearBit(flags & 0x3f, serf.getHighA());
        // Only a single remaining road is followed: flags 0b001001 with high A 3 leave 1, so
        // handleLeft runs; no road or several roads make the serf idle.
        switch (viable) {
            case 1: handleLeft(state, serf, pos); break;
            case 2: handleUpLeft(state, serf, pos); break;
            case 4: handleUp(state, serf, pos); break;
            case 8: handleRight(state, serf, pos); break;
            case 16: handleDownRight(state, serf, pos); break;
            case 32: handleDown(state, serf, pos); break;
            default: idle(state, serf); break;
        }
    }

    /**
     * Zeroes the score and gives up the destination through finishMove.
     */
    private static void idle(GameState state, TileData serf) {
        serf.setScore(0);
        finishMove(state, serf);
    }

}
