/*
 * Moves a node one tile at a time over the map, adding each step's duration to the node's score
 * and stepping again while addScore returns false. highB selects the mode: with its low four bits
 * clear, the node heads for the offset kept as signed bytes in tagA and lowA, choosing a direction
 * group from their signs and ratio; otherwise it follows a detour that tries directions in the
 * order of a DIRECTION_OFFSETS row, paying for the choice from a counter in the upper nibble. Each
 * move clears the stone count on the old tile, sets node.size on the new one and stores the new
 * tile index in the timer. When every candidate tile holds an object or a nonzero stone count, the
 * node returns without moving.
 */
package net.syretra.game.serflings.jobs;

import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

/**
 * Serfling walking behavior for the game simulation.
 */
public final class Walker {

    /**
     * Executes walking steps for the given task node.
     *
     * <p>The serfling follows its stored route or, without one, heads toward its target offset,
     * stepping onto the first free neighbouring tile and waiting for the cost of the step.</p>
     */
    public static void walk(GameState state, TileData node) {
        // Elapsed ticks since node.level are charged against the score first; nothing moves unless
        // subtractScore returns true.
        int currentTick = state.tick;
        int deltaTicks = currentTick - node.level;
        node.level = currentTick;
        if (!node.subtractScore(IntOps.maskWord(deltaTicks))) {
            return;
        }

        var map = state.map;
        int stepIndex;
        do {
            Tile2 tile = map.getTileAt(node.getTimer());
            // Bit 6 of the current tile's flags must be set; when it is clear, the walk is dropped
            // and the node switches to the BEEING_LOST task with tagA and score reset.
            if (BitOps.getBit(tile.getFlags(), 6) == 0) {
                node.setScore(0);
                node.setKind(SerflingTask.BEEING_LOST);
                node.setTagA(0);
                return;
            }

            boolean found = false;
            boolean headForTarget = false;
            // As used here, bits 0-2 of highB hold a direction code 1 to 6 (the offset divided by
            // 4), bit 3 picks a second set of table rows, and bits 4-7 hold the detour counter.
            int routeMode = node.getHighB();
            int routeBucket;
            // With bit 3 clear the row is code - 1 (rows 0 to 5), with it set code + 5 (rows 6 to
            // 11); each row spans eight DIRECTION_OFFSETS entries, hence the shift by 3 below.
            if (BitOps.getBit(routeMode, 3) == 0) {
                routeBucket = routeMode & 7;
                if (routeBucket == 0) {
                    // No stored route: walk toward the target offset.
                    headForTarget = true;
                } else {
                    routeBucket--;
                }
            } else {
                routeBucket = (routeMode & 7) + 5;
            }

            int originTile;
            int direction;
            int nextTile;
            if (!headForTarget) {
                int routeIndex = routeBucket << 3;
                originTile = node.getTimer();
                // retryBucket counts from 5 down to 0, so at most six entries of the row are tried
                // in order and the first free tile is taken.
                int retryBucket = 5;
                do {
                    direction = SerflingMovement.DIRECTION_OFFSETS[routeIndex];
                    routeIndex++;
                    int workingPath;
                    switch (direction) {
                    case 4:
                        workingPath = originTile + map.getCounterB();
                        break;
                    case 8:
                        workingPath = originTile + map.getCounterD();
                        break;
                    case 12:
                        workingPath = originTile + map.getCounterF();
                        break;
                    case 16:
                        workingPath = originTile + map.getCounterH();
                        break;
                    case 20:
                        workingPath = originTile + map.getCounterJ();
                        break;
                    case 24:
                        workingPath = originTile + map.getCounterL();
                        break;
                    default:
                        throw new IllegalStateException("Invalid direction offset: " + direction);
                    }
                    // The neighbour is the origin plus the map's per-direction offset, wrapped
                    // with counterA; it counts as free only with no object and a zero stone count,
                    // the mark that walking nodes leave on their tile.
                    nextTile = workingPath & map.getCounterA();
                    Tile2 nextTileNode = map.getTileAt(nextTile);
                    if (nextTileNode.getObjectType() == MapObjectType.NONE && nextTileNode.getStoneCount() == 0) {
                        // Subtracting 3 gives 2, 1, 0, -1, -2, -3 for tries one to six, so the
                        // first two tries spend 2 or 1 from the counter (0x20 or 0x10 off highB),
                        // the third leaves it, and later tries add 1 to 3. E.g. highB 0x35 moving
                        // on the first try becomes 0x15 before the new code goes in.
                        retryBucket -= 3;
                        if (retryBucket != 0) {
                            if (retryBucket >= 0) {
                                int pathIndex = retryBucket << 4;
                                // When the counter cannot cover the cost, highB becomes 0 and the
                                // loop is left without storing a code, so this step is still taken
                                // but the next one heads for the offset again.
                                if (node.getHighB() - pathIndex < 0) {
                                    node.setHighB(0);
                                    found = true;
                                    break;
                                }
                                node.setHighB(node.getHighB() - pathIndex);
                            } else {
                                int bonus = IntOps.maskWord(IntOps.negateLowWord(retryBucket) << 4);
                                if (node.getHighB() + bonus > 255) {
                                    node.setHighB(IntOps.maskByte(node.getHighB() + bonus));
                                } else {
                                    node.setHighB(node.getHighB() + bonus);
                                }
                            }
                        }
                        // Bit 3 and the counter are kept while bits 0-2 take the chosen code, so
                        // the next step starts from the row of the direction just used.
                        node.setHighB(node.getHighB() & 0xf8);
                        node.setHighB(node.getHighB() | direction >>> 2);
                        found = true;
                        break;
                    }
                } while (--retryBucket >= 0);
                if (!found) {
                    // With all six neighbours blocked, the code and bit 3 are cleared but the
                    // counter is kept; the node stays on its tile and its next attempt goes by the
                    // offset.
                    node.setHighB(node.getHighB() & 0xf0);
                    node.tag = 82;
                    node.setScore(127);
                    return;
                }
            } else {
                // Choose the direction group from the signs and ratio of the target offset.
                int routeGroup = 12;
                int deltaX = node.getTagA();
                if (IntOps.isByteNegative(deltaX)) {
                    int distanceX = IntOps.negateLowByte(deltaX);
                    int deltaY = node.getLowA();
                    if (IntOps.isByteNegative(deltaY)) {
                        int distanceY = IntOps.negateLowByte(deltaY);
                        if (distanceY >= distanceX) {
                            if (distanceY < distanceX + distanceX) {
                                routeGroup++;
                            }
                        } else {
                            routeGroup += 2;
                            if (distanceY + distanceY < distanceX) {
                                routeGroup++;
                            }
                        }
                    } else {
                        routeGroup += 4;
                        if (deltaY >= distanceX) {
                            routeGroup++;
                        }
                    }
                } else {
                    routeGroup += 6;
                    int deltaY = node.getLowA();
                    if (IntOps.isByteNegative(deltaY)) {
                        int distanceY = IntOps.negateLowByte(deltaY);
                        routeGroup += 4;
                        if (distanceY >= deltaX) {
                            routeGroup++;
                        }
                    } else if (deltaY >= deltaX) {
                        if (deltaY < deltaX + deltaX) {
                            routeGroup++;
                        }
                    } else {
                        routeGroup += 2;
                        if (deltaY + deltaY < deltaX) {
                            routeGroup++;
                        }
                    }
                }

                int routeIndex = routeGroup << 3;
                originTile = node.getTimer();
                direction = SerflingMovement.DIRECTION_OFFSETS[routeIndex];
                routeIndex++;
                int workingPath;
                switch (direction) {
                case 4:
                    workingPath = originTile + map.getCounterB();
                    break;
                case 8:
                    workingPath = originTile + map.getCounterD();
                    break;
                case 12:
                    workingPath = originTile + map.getCounterF();
                    break;
                case 16:
                    workingPath = originTile + map.getCounterH();
                    break;
                case 20:
                    workingPath = originTile + map.getCounterJ();
                    break;
                case 24:
                    workingPath = originTile + map.getCounterL();
                    break;
                default:
                    throw new IllegalStateException("Invalid direction offset: " + direction);
                }
                nextTile = workingPath & map.getCounterA();
                Tile2 nextTileNode = map.getTileAt(nextTile);
                if (nextTileNode.getObjectType() != MapObjectType.NONE || nextTileNode.getStoneCount() != 0) {
                    // The direct way is blocked: try the remaining directions of the group.
                    int retryBucket = 4;
                    while (true) {
                        direction = SerflingMovement.DIRECTION_OFFSETS[routeIndex];
                        routeIndex++;
                        int candidatePath;
                        switch (direction) {
                        case 4:
                            candidatePath = originTile + map.getCounterB();
                            break;
                        case 8:
                            candidatePath = originTile + map.getCounterD();
                            break;
                        case 12:
                            candidatePath = originTile + map.getCounterF();
                            break;
                        case 16:
                            candidatePath = originTile + map.getCounterH();
                            break;
                        case 20:
                            candidatePath = originTile + map.getCounterJ();
                            break;
                        case 24:
                            candidatePath = originTile + map.getCounterL();
                            break;
                        default:
                            throw new IllegalStateException("Invalid direction offset: " + direction);
                        }
                        nextTile = candidatePath & map.getCounterA();
                        Tile2 candidateTile = map.getTileAt(nextTile);
                        if (candidateTile.getObjectType() == MapObjectType.NONE
                                && candidateTile.getStoneCount() == 0) {
                            int newMode = direction >>> 2;
                            // A successful alternative starts a detour: bit 3 is set when
                            // routeGroup and retryBucket differ in their lowest bit, which decides
                            // the row set later steps use.
                            if (BitOps.getBit(routeGroup ^ retryBucket, 0) != 0) {
                                newMode += 8;
                            }
                            // The counter is (6 - retryBucket) / 2 rounded down: 1 for the first
                            // two alternatives, 2 for the next two and 3 for the last, e.g.
                            // retryBucket 2 gives the code | 0x20.
                            int routeLength = IntOps.maskWord(IntOps.negateLowWord(retryBucket) + 6) >>> 1;
                            node.setHighB(newMode | (routeLength << 4));
                            found = true;
                        } else if (--retryBucket >= 0) {
                            continue;
                        }
                        if (!found) {
                            // Every entry of the row blocked: the node returns without moving and
                            // with highB untouched, so the next call recomputes the group from the
                            // same offset.
                            node.tag = 82;
                            node.setScore(127);
                            return;
                        }
                        break;
                    }
                }
            }

            // Codes 4 and 8 lower tagA, 16 and 20 raise it; 8 and 12 lower lowA, 20 and 24 raise
            // it. The step index is the difference of the 5-bit heights plus a base of 4, 13, 22,
            // 31, 40 or 49 for the six directions, giving each direction its own band of
            // stepDurations.
            switch (direction) {
            case 4: {
                node.setTagA(IntOps.maskByte(node.getTagA() - 1));
                Tile2 fromTile = map.getTileAt(originTile);
                Tile2 toTile = map.getTileAt(nextTile);
                int fromHeight = fromTile.getHeight() & 0x1f;
                fromTile.setStoneCount(0);
                // E.g. direction 12 from height 7 to height 9 gives 2 + 22 = 24.
                stepIndex = (toTile.getHeight() & 0x1f) - fromHeight;
                stepIndex += 4;
                break;
            }
            case 8: {
                node.setTagA(IntOps.maskByte(node.getTagA() - 1));
                node.setLowA(IntOps.maskByte(node.getLowA() - 1));
                Tile2 fromTile = map.getTileAt(originTile);
                Tile2 toTile = map.getTileAt(nextTile);
                int fromHeight = fromTile.getHeight() & 0x1f;
                fromTile.setStoneCount(0);
                stepIndex = (toTile.getHeight() & 0x1f) - fromHeight;
                stepIndex += 13;
                break;
            }
            case 12: {
                node.setLowA(IntOps.maskByte(node.getLowA() - 1));
                Tile2 fromTile = map.getTileAt(originTile);
                Tile2 toTile = map.getTileAt(nextTile);
                int fromHeight = fromTile.getHeight() & 0x1f;
                fromTile.setStoneCount(0);
                stepIndex = (toTile.getHeight() & 0x1f) - fromHeight;
                stepIndex += 22;
                break;
            }
            case 16: {
                node.setTagA(IntOps.maskByte(node.getTagA() + 1));
                Tile2 fromTile = map.getTileAt(originTile);
                Tile2 toTile = map.getTileAt(nextTile);
                int fromHeight = fromTile.getHeight() & 0x1f;
                fromTile.setStoneCount(0);
                stepIndex = (toTile.getHeight() & 0x1f) - fromHeight;
                stepIndex += 31;
                break;
            }
            case 20: {
                node.setTagA(IntOps.maskByte(node.getTagA() + 1));
                node.setLowA(IntOps.maskByte(node.getLowA() + 1));
                Tile2 fromTile = map.getTileAt(originTile);
                Tile2 toTile = map.getTileAt(nextTile);
                int fromHeight = fromTile.getHeight() & 0x1f;
                fromTile.setStoneCount(0);
                stepIndex = (toTile.getHeight() & 0x1f) - fromHeight;
                stepIndex += 40;
                break;
            }
            case 24: {
                node.setLowA(IntOps.maskByte(node.getLowA() + 1));
                Tile2 fromTile = map.getTileAt(originTile);
                Tile2 toTile = map.getTileAt(nextTile);
                int fromHeight = fromTile.getHeight() & 0x1f;
                fromTile.setStoneCount(0);
                stepIndex = (toTile.getHeight() & 0x1f) - fromHeight;
                stepIndex += 49;
                break;
            }
            default:
                throw new IllegalStateException("Invalid direction offset: " + direction);
            }
            // The timer holds the node's tile index, so the next pass and later calls start from
            // the reached tile, which now carries node.size as its mark.
            node.setTimer(nextTile);
            Tile2 reachedTile = map.getTileAt(nextTile);
            reachedTile.setStoneCount(node.size);
        } while (!node.addScore(SerflingTasks.stepDurations[IntOps.maskByte(stepIndex)]));
        // tag keeps the index of the last step taken.
        node.tag = IntOps.maskByte(stepIndex);
    }
}
