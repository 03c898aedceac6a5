/*
 * Advances one serfling across the grid on each walk call, first charging the ticks elapsed since
 * the last call, then running a stage countdown held in highA. A step sets highA to 3, so stage 2
 * (a fixed 383 charge), stage 1 (nudge the current tile's path value and move) and stage 0 (search
 * for the next tile whose 5-bit path value matches a target) follow in later passes or calls. When
 * the countdown falls below zero, advanceStep moves straight on in the current direction.
 * Occupancy is shared through each tile's stone count, which holds the walker's size while it
 * stands there, and any stage returning true ends the call.
 */
package net.syretra.game.serflings.jobs;

import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

/** Drives the stepwise walk of a serfling across the tile grid, stage by stage. */
public final class PathWalker {

    /**
     * Indexed by direction 1-6 in stage 1 and added to the 5-bit path value difference to pick a
     * stepDurations entry; REVERSE_SHIFTS holds the same values with directions 1-3 swapped
     * against 4-6, matching the opposite neighbour offsets that stage 0 and advanceStep use for
     * each direction.
     */
    private static final int[] FORWARD_SHIFTS = { 0, 22, 13, 4, 49, 40, 31 };
    private static final int[] REVERSE_SHIFTS = { 0, 49, 40, 31, 22, 13, 4 };
    /**
     * Indexed by tagA: even indices hold the negative offsets and odd ones the positive, so bit 0
     * of tagA records the sign that stages 1 and 2 read; counting tagA down from 15 tries +8, -8,
     * +7 and so on, ending at -1 for index 0.
     */
    private static final int[] OFFSET_DELTAS = { -1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6, -7, 7, -8, 8 };

    public static void walk(GameContext context, TileData tile) {
        GameState state = context.state;
        // level keeps the tick last seen, so only newly elapsed ticks are charged. False from
        // subtractScore ends the call.
        int elapsed = state.tick - tile.level;
        tile.level = state.tick;
        if (!tile.subtractScore(IntOps.maskWord(elapsed))) {
            return;
        }
        TileGrid map = state.map;
        while (true) {
            // Each pass decrements the stage countdown and runs the matching stage; a stage
            // returning false lets the loop go on with the highA it left, and once the countdown
            // drops below zero advanceStep runs instead.
            int subA = tile.getHighA() - 1;
            tile.setHighA(IntOps.maskByte(subA));
            if (subA >= 0) {
                int stage = tile.getHighA();
                if (stage == 0) {
                    if (driveStage0(context, tile, map)) {
                        return;
                    }
                } else if (stage == 1) {
                    if (driveStage1(context, tile, map)) {
                        return;
                    }
                } else if (driveStage2(tile)) {
                    return;
                }
            } else if (advanceStep(tile, map)) {
                // the stage counter ran out: take the next step in the current direction
                return;
            }
        }
    }

    /**
     * Nudges the current tile's path value by one (down when tagA bit 0 is set, up otherwise),
     * then moves one tile in direction lowB, handing the occupancy marker to the new tile and
     * charging the step duration. Direction 0 skips the move and sets highA to 1 so the loop runs
     * stage 0 next.
     */
    private static boolean driveStage1(GameContext context, TileData tile, TileGrid grid) {
        int pos = tile.getTimer();
        Tile2 tileObj = grid.getTileAt(pos);
        boolean reverse = BitOps.getBit(tile.getTagA(), 0) != 0;
        if (reverse) {
            tileObj.setPathData(tileObj.getPathData() - 1);
        } else {
            tileObj.setPathData(tileObj.getPathData() + 1);
        }
        // Issued after the path data change and before the move, so it covers the tile being left.
        GameContext.refreshAt(context, (pos & grid.getFlagsA()) >>> 2,
                (pos & grid.getCounterY()) >>> (grid.getShift() + 2));
        int old = tile.getTimer();
        int start = old;
        int dir = tile.getLowB();
        switch (dir) {
            case 0:
                tile.setHighA(1);
                return false;
            case 1: old = (old + grid.getCounterF()) & grid.getCounterA(); break;
            case 2: old = (old + grid.getCounterD()) & grid.getCounterA(); break;
            case 3: old += 4; old &= grid.getCounterA(); break;
            case 4: old = (old + grid.getCounterL()) & grid.getCounterA(); break;
            case 5: old = (old + grid.getCounterJ()) & grid.getCounterA(); break;
            case 6: old = (old + grid.getCounterH()) & grid.getCounterA(); break;
            default: break;
        }
        tile.setTimer(old);
        Tile2 oldObj = grid.getTileAt(start);
        tileObj.setStoneCount(0);
        Tile2 newObj = grid.getTileAt(old);
        newObj.setStoneCount(tile.size);
        // Example: old path value 5, new 7, direction 1 gives 2 + FORWARD_SHIFTS[1] 22 = index 24
        // into stepDurations.
        int diff = (newObj.getPathData() & 31) - (oldObj.getPathData() & 31);
        int sum = diff + FORWARD_SHIFTS[tile.getLowB()];
        tile.tag = sum;
        return tile.addScore(SerflingTasks.stepDurations[sum]);
    }

    /**
     * Fixed-cost stage: tag becomes 87 or 88 by the offset sign in tagA bit 0, and 383 is charged.
     */
    private static boolean driveStage2(TileData tile) {
        boolean reverse = BitOps.getBit(tile.getTagA(), 0) != 0;
        if (reverse) {
            tile.tag = 87;
            return tile.addScore(383);
        }
        tile.tag = 88;
        return tile.addScore(383);
    }

    /**
     * For each offset index tagA counting down, tries directions lowB from 6 to 0 for a tile whose
     * 5-bit path value equals lowA plus the offset. Direction 0 tests the current tile and, on a
     * match, charges the stage-2 cost itself and sets highA to 2 so stage 1 follows; other
     * directions test the neighbour and either wait when it is occupied or move onto it. When
     * every offset is used up, the building found at the tile is reset and startLeavingBuilding is
     * called.
     */
    private static boolean driveStage0(GameContext context, TileData tile, TileGrid map) {
        // set when the current offset is out of range and the next offset is to be tried
        boolean trySameDir = false;
        boolean trial = false;
        // stays set when no direction and offset led anywhere
        boolean mustTryOthers = true;
        while (true) {
            int dirIdx = tile.getLowB();
            if (!trySameDir) {
                dirIdx = tile.getLowB() - 1;
                tile.setLowB(IntOps.maskByte(dirIdx));
            }
            // The direction countdown went negative or the offset was skipped: restart directions
            // at 6 and take the next lower offset index; once tagA also goes negative, the search
            // ends.
            if (!trySameDir && dirIdx >= 0) {
                trial = true;
            } else {
                trySameDir = false;
                tile.setLowB(6);
                int val = tile.getTagA() - 1;
                tile.setTagA(IntOps.maskByte(val));
                if (val >= 0) {
                    trial = true;
                }
            }
            if (!trial) break;
            trial = false;
            int altDist = tile.getLowA() + OFFSET_DELTAS[tile.getTagA()];
            // Targets must lie in 0..31, the range of the 5-bit field they are compared with, so
            // an out-of-range target moves straight to the next offset without trying the other
            // directions.
            if (IntOps.isByteNegative(altDist)) { trySameDir = true; continue; }
            if (altDist >= 32) { trySameDir = true; continue; }
            int origPos = tile.getTimer();
            int newPos = origPos;
            dirIdx = tile.getLowB();
            if (dirIdx == 0) {
                Tile2 t = map.getTileAt(newPos);
                int dis = t.getPathData() & 31;
                if (dis == altDist) {
                    tile.setHighA(2);
                    boolean rev = BitOps.getBit(tile.getTagA(), 0) != 0;
                    if (rev) {
                        tile.tag = 87;
                        if (!tile.addScore(383)) { mustTryOthers = false; break; }
                    } else {
                        tile.tag = 88;
                        if (!tile.addScore(383)) { mustTryOthers = false; break; }
                    }
                    return true;
                }
                continue;
            }
            switch (dirIdx) {
                case 1: newPos = (newPos + map.getCounterL()) & map.getCounterA(); break;
                case 2: newPos = (newPos + map.getCounterJ()) & map.getCounterA(); break;
                case 3: newPos = (newPos + map.getCounterH()) & map.getCounterA(); break;
                case 4: newPos = (newPos + map.getCounterF()) & map.getCounterA(); break;
                case 5: newPos = (newPos + map.getCounterD()) & map.getCounterA(); break;
                case 6: newPos += 4; newPos &= map.getCounterA(); break;
                default: break;
            }
            Tile2 t = map.getTileAt(newPos);
            int dis = t.getPathData() & 31;
            if (dis != altDist) continue;
            // The matching neighbour is occupied: waiting with score 127 and highA 0 makes the
            // next call retry the step through advanceStep in this same direction.
            if (t.getStoneCount() != 0) {
                tile.setHighA(0);
                tile.tag = 87 - tile.getLowB();
                tile.setScore(127);
                return true;
            }
            tile.setTimer(newPos);
            Tile2 origTile = map.getTileAt(origPos);
            origTile.setStoneCount(0);
            Tile2 newTile = map.getTileAt(newPos);
            newTile.setStoneCount(tile.size);
            int delta = (newTile.getPathData() & 31) - (origTile.getPathData() & 31);
            // Example: direction 1 from path value 5 to 7 gives 2 + REVERSE_SHIFTS[1] 49 = 51.
            int dir = delta + REVERSE_SHIFTS[tile.getLowB()];
            tile.tag = dir;
            tile.setHighA(3);
            // With highA at 3, a false result returns false, so walk's loop goes straight into
            // stage 2.
            if (tile.addScore(SerflingTasks.stepDurations[dir])) {
                return true;
            }
            mustTryOthers = false;
            break;
        }
        // Reached only after every offset index has been tried without a match.
        if (mustTryOthers) {
            Tile2 st = map.getTileAt(tile.getTimer());
            int idx = st.getAmount();
            Building b = context.state.roads[idx];
            b.capacity = 1;
            b.settings = BitOps.clearBit(b.settings, 6);
            b.counter = 0;
            tile.setLowWord(0);
            tile.setTagA(0xFE);
            tile.setHighA(0);
            tile.setHighB(2);
            SerflingTasks.startLeavingBuilding(context.state, tile);
            return true;
        }
        return false;
    }

    /**
     * Steps one tile in direction lowB (0 moves like 1) when the target's stone count is zero,
     * handing the occupancy marker over and setting highA to 3. Otherwise it waits with score 127
     * and highA 0, so the next call retries the same step.
     */
    private static boolean advanceStep(TileData tile, TileGrid grid) {
        int pos = tile.getTimer();
        int origPos = pos;
        switch (tile.getLowB()) {
            case 0:
            case 1: pos = (pos + grid.getCounterL()) & grid.getCounterA(); break;
            case 2: pos = (pos + grid.getCounterJ()) & grid.getCounterA(); break;
            case 3: pos = (pos + grid.getCounterH()) & grid.getCounterA(); break;
            case 4: pos = (pos + grid.getCounterF()) & grid.getCounterA(); break;
            case 5: pos = (pos + grid.getCounterD()) & grid.getCounterA(); break;
            case 6: pos += 4; pos &= grid.getCounterA(); break;
            default: break;
        }
        if (grid.getTileAt(pos).getStoneCount() == 0) {
            tile.setTimer(pos);
            Tile2 origTile = grid.getTileAt(origPos);
            origTile.setStoneCount(0);
            Tile2 newTile = grid.getTileAt(pos);
            newTile.setStoneCount(tile.size);
            int delta = (newTile.getPathData() & 31) - (origTile.getPathData() & 31);
            int sum = delta + REVERSE_SHIFTS[tile.getLowB()];
            tile.tag = sum;
            tile.setHighA(3);
            return tile.addScore(SerflingTasks.stepDurations[sum]);
        }
        // the next tile is occupied
        tile.setScore(127);
        tile.setHighA(0);
        return true;
    }

}
