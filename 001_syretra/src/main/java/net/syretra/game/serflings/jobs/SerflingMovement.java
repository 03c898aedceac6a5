/*
 * Advances one serfling walking over open terrain. Its remaining offset to the target is kept in
 * tagA/lowA and its last direction in highB. A free neighbour is picked from DIRECTION_OFFSETS,
 * and the serfling's tag and score are set from a height-dependent step duration. When a step
 * brings both offsets to zero, highB is set to 8, and the next call runs the profession's arrival
 * code. That code may start a work task, deliver a good through loadCarriedGood, or hand the
 * serfling to path walking at a flag. If all six neighbours are blocked, the probe chain starting
 * at probeEastPath looks for a neighbour to swap places with, and linkWalkingPath does the swap
 * while keeping tile serfling indices and positions in step.
 */
package net.syretra.game.serflings.jobs;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

/**
 * Generic serfling movement and good-loading logic.
 */
public final class SerflingMovement {

    /**
     * Rows of eight entries: six direction codes (4..24) in the order they are
     * tried, padded with two zeros.
     */
    public static final int[] DIRECTION_OFFSETS = new int[]{12, 8, 4, 24, 20, 16, 0,
            0, 16, 12, 8, 4, 24, 20, 0, 0, 20, 16, 12, 8, 4, 24, 0, 0, 24, 20, 16, 12,
            8, 4, 0, 0, 4, 24, 20, 16, 12, 8, 0, 0, 8, 4, 24, 20, 16, 12, 0, 0, 20, 24,
            4, 8, 12, 16, 0, 0, 24, 4, 8, 12, 16, 20, 0, 0, 4, 8, 12, 16, 20, 24, 0, 0,
            8, 12, 16, 20, 24, 4, 0, 0, 12, 16, 20, 24, 4, 8, 0, 0, 16, 20, 24, 4, 8, 12,
            0, 0, 24, 20, 4, 16, 8, 12, 0, 0, 20, 24, 16, 4, 12, 8, 0, 0, 20, 16, 24, 12,
            4, 8, 0, 0, 16, 20, 12, 24, 8, 4, 0, 0, 16, 12, 20, 8, 24, 4, 0, 0, 12, 16, 8,
            20, 4, 24, 0, 0, 12, 8, 16, 4, 20, 24, 0, 0, 8, 12, 4, 16, 24, 20, 0, 0, 8, 4,
            12, 24, 16, 20, 0, 0, 4, 8, 24, 12, 20, 16, 0, 0, 4, 24, 8, 20, 12, 16, 0, 0,
            24, 4, 20, 8, 16, 12, 0, 0};

    /**
     * Per-tick step of a serfling walking over open terrain: picks the next
     * free neighbour tile towards the target, moves onto it, and hands over to
     * the profession's work task once the target is reached.
     */
    public static void updateSerfling(GameState ctx, TileData serfling) {
        // tagA and lowA are the remaining x and y offsets as signed bytes (255 stands for −1).
        // lowB and highA hold a second offset pair, with lowB 0x80 meaning there is none. highB
        // packs the last direction code divided by 4 in bits 0–2, a row-family flag in bit 3 and a
        // counter in bits 4–7.
        TileGrid mp = ctx.map;
        int ticksUntilNextMove;
        // Each pass moves the serfling one tile. The loop takes another step in the same call for
        // as long as addScore, given that step's duration, returns false.
        do {
            boolean advancedOk = false;
            boolean fadeOut = false;
            int highB;
            int directionRow;
            // With bit 3 of highB clear, bits 0–2 hold the last code divided by 4 (1–6), and
            // subtracting 1 selects table rows 0–5. A value of 0 sets fadeOut instead, so the
            // ratio-based pick below chooses the direction.
            if (BitOps.getBit(highB = serfling.getHighB(), 3) == 0) {
                if ((directionRow = highB & 7) == 0) {
                    fadeOut = true;
                } else {
                    --directionRow;
                }
            } else {
                // Bit 3 set with bits 0–2 zero matches the value 8 that a step writes when both
                // offsets reach zero, so this branch runs once the serfling stands on its target.
                if ((directionRow = highB & 7) == 0) {
                    TileData sv = serfling;
                    GameState ctx2 = ctx;
                    TileGrid mp2 = ctx.map;
                    // Each kind decides what arriving means. Branches that still find a second
                    // pair (lowB != 0x80) first copy it into tagA/lowA, making it the next leg. If
                    // the work cannot start, lowB 0x80 with highA, highB and score 0 makes the
                    // next call re-pick a direction for that leg. Carrier-like kinds and the kinds
                    // listed near the end break straight to the flag checks after the switch.
                    switch (sv.getElementKind()) {
                        case CARRIER:
                        case FERRYMAN:
                        case GRADER:
                        case CONSTRUCTION_WORKER:
                        case CARRIER_INVENTORY:
                        case JOINER:
                        case MINE_WORKER:
                        case STEEL_WORKER:
                            break;
                        case WOODCUTTER:
                            // In these arrival branches getTimer() is passed to getTileAt, so it
                            // is used as a map position.
                            if (sv.getLowB() != 0x80) {
                                sv.setTagA(sv.getLowB());
                                sv.setLowA(sv.getHighA());

                                Tile2 t = mp2.getTileAt(sv.getTimer());
                                // Only object codes from TREE_ANIMATION_1 to FIR_ANIMATION_8 count
                                // as a tree. lowB ends as the masked complement of 0 for codes
                                // below FIR_ANIMATION_1 and stays 0 for the fir codes. tag 116 and
                                // score 1023 go with the switch to CUTTING_TREE.
                                if (t.getObjectType().getCode() >= MapObjectType.TREE_ANIMATION_1.getCode() && t.getObjectType().getCode() <= MapObjectType.FIR_ANIMATION_8.getCode()) {
                                    sv.setLowB(0);
                                    sv.setHighA(0);
                                    if (t.getObjectType().getCode() < MapObjectType.FIR_ANIMATION_1.getCode()) {
                                        sv.setLowB(IntOps.maskByte(~sv.getLowB()));
                                    }

                                    sv.tag = 116;
                                    sv.setScore(1023);
                                    sv.setKind(SerflingTask.CUTTING_TREE);
                                    return;
                                } else {
                                    // No tree here: the reset sends the serfling along the leg
                                    // just loaded into tagA/lowA. Arriving again with lowB 0x80
                                    // and highA 0, it takes the else-if branch below and goes back
                                    // without a good.
                                    sv.setLowB(0x80);
                                    sv.setHighA(0);
                                    sv.setHighB(0);
                                    sv.setScore(0);
                                    return;
                                }
                            } else if (!(IntOps.isByteNegative(sv.getHighA()))) {
                                if (sv.getHighA() != 0) {
                                    loadCarriedGood(ctx2, sv, Good.TRUNK);
                                }

                                sv.setTagA(0);
                                SerflingTasks.walkToBuilding(ctx2, sv);
                                return;
                            }
                            break;
                        case STONECUTTER:
                            if (sv.getLowB() != 0x80) {    //respective path returned a free slot
                                sv.setTagA(sv.getLowB());
                                sv.setLowA(sv.getHighA());
                                int pos = sv.getPosition();
                                Tile2 t = mp2.getTileAt(pos);

                                // The stones are looked for on the up-left neighbour, wrapped with
                                // indexMask like every neighbour lookup. That tile must hold no
                                // serfling and carry a code from STONES_REMAINING_8 to
                                // STONES_REMAINING_1.
                                int stonesPos = (pos + mp2.upLeftOffset()) & mp2.indexMask();
                                Tile2 stones = mp2.getTileAt(stonesPos);
                                if (stones.getSerflingIndex() == 0 &&
                                        stones.getObjectType().getCode() >= MapObjectType.STONES_REMAINING_8.getCode() &&
                                        stones.getObjectType().getCode() <= MapObjectType.STONES_REMAINING_1.getCode()) {
                                    // The serfling moves onto the stones tile here. Both tile
                                    // indices and its position are changed together, so each
                                    // occupied tile keeps naming its serfling.
                                    t.setSerflingIndex(0);
                                    stones.setSerflingIndex(sv.size);
                                    sv.setPosition(stonesPos);

                                    // Heights are the low five bits of ownerAndHeight. The
                                    // duration index adds 40, the same base an up-left step uses
                                    // below. From height 10 to 12 it is 40 + 2 = 42, stored in
                                    // tag, with stepDurations[42] as score and a quarter of that
                                    // value in highWord.
                                    int fromHeight = t.getOwnerAndHeight() & 31;
                                    int toHeight = stones.getOwnerAndHeight() & 31;
                                    int heightDiff = toHeight - fromHeight;
                                    heightDiff = 40 + heightDiff;
                                    sv.tag = IntOps.maskByte(heightDiff);
                                    int stepTime = SerflingTasks.stepDurations[IntOps.maskByte(heightDiff)];
                                    sv.setScore(stepTime);
                                    sv.setHighWord(stepTime >>> 2);
                                    sv.setLowB(0);
                                    sv.setKind(SerflingTask.CUTTING_STONE);
                                    return;
                                } else {
                                    // Stones gone or the tile is taken: the same reset as for a
                                    // missing tree, so the serfling walks the loaded leg and
                                    // returns empty.
                                    sv.setLowB(0x80);
                                    sv.setHighA(0);
                                    sv.setHighB(0);
                                    sv.setScore(0);
                                    return;
                                }
                            } else if (!(IntOps.isByteNegative(sv.getHighA()))) {
                                if (sv.getHighA() != 0) {
                                    loadCarriedGood(ctx2, sv, Good.STONES);
                                }

                                sv.setTagA(0);
                                SerflingTasks.walkToBuilding(ctx2, sv);
                                return;
                            }
                            break;
                        case FORESTER:
                            // A forester plants only where the tile at getTimer() has no object.
                            // tag 121 and score 191 go with the switch to PLANTING_TREE.
                            if (sv.getLowB() != 0x80) {    //respective path returned a free slot
                                sv.setTagA(sv.getLowB());
                                sv.setLowA(sv.getHighA());

                                Tile2 t = mp2.getTileAt(sv.getTimer());
                                if (t.getObjectType() != MapObjectType.NONE) {
                                    sv.setLowB(0x80);
                                    sv.setHighA(0);
                                    sv.setHighB(0);
                                    sv.setScore(0);
                                    return;
                                } else {
                                    sv.setHighA(0);
                                    sv.tag = 121;
                                    sv.setScore(191);
                                    sv.setKind(SerflingTask.PLANTING_TREE);
                                    return;
                                }
                            } else if (!(IntOps.isByteNegative(sv.getHighA()))) {
                                // The forester carries nothing back, so it goes to walkToBuilding
                                // without loadCarriedGood.
                                sv.setTagA(0);
                                SerflingTasks.walkToBuilding(ctx2, sv);
                                return;
                            }
                            break;
                        case FISHERMAN:
                            if (sv.getLowB() != 0x80) {    //respective path returned a free slot
                                sv.setTagA(sv.getLowB());
                                sv.setLowA(sv.getHighA());
                                int pos = sv.getPosition();
                                Tile2 t = mp2.getTileAt(pos);
                                // Unlike the other professions, the fisherman tests its own
                                // position. Any of the low six flag bits being set there refuses
                                // fishing.
                                int terrainBits = t.getFlags() & 63;
                                boolean fishInWater = false;
                                if (terrainBits != 0) {
                                    sv.setLowB(0x80);
                                    sv.setHighA(0);
                                    sv.setHighB(0);
                                    sv.setScore(0);
                                    return;
                                }

                                // The water test reads terrain bits 2–3 of the own tile and bits
                                // 6–7 of neighbours. If the own tile has bits 2–3 clear and the
                                // up-left tile has bits 6–7 set, tag 132 is chosen at once.
                                // Otherwise fishInWater requires a second pair of tiles to pass,
                                // which yields tag 131.
                                terrainBits = t.getTerrain() & 12;
                                if (terrainBits != 0) {
                                    fishInWater = true;
                                } else {
                                    // pos becomes the up-left tile plus the down-right offset, and
                                    // the left-neighbour test below starts from that position.
                                    int upLeftPos = (pos + mp2.upLeftOffset()) & mp2.indexMask();
                                    t = mp2.getTile(upLeftPos);
                                    terrainBits = t.getTerrain() & 192;
                                    pos = (upLeftPos + mp2.downRightOffset()) & mp2.indexMask();
                                    mp2.getTile(pos);
                                    if (terrainBits == 0) {
                                        fishInWater = true;
                                    } else {
                                        sv.tag = 132;
                                    }
                                }

                                if (fishInWater) {
                                    // In the second test, the left neighbour of pos must have
                                    // terrain bits 2–3 clear. The tile four positions on from that
                                    // neighbour and then one row up must have bits 6–7 set.
                                    int leftPos = (pos + mp2.leftOffset()) & mp2.indexMask();
                                    t = mp2.getTile(leftPos);
                                    terrainBits = t.getTerrain() & 12;
                                    if (terrainBits != 0) {
                                        sv.setLowB(0x80);
                                        sv.setHighA(0);
                                        sv.setHighB(0);
                                        sv.setScore(0);
                                        return;
                                    }

                                    leftPos += 4;
                                    t = mp2.getTile(((leftPos & mp2.indexMask()) + mp2.upOffset()) & mp2.indexMask());
                                    terrainBits = t.getTerrain() & 192;
                                    if (terrainBits == 0) {
                                        sv.setLowB(0x80);
                                        sv.setHighA(0);
                                        sv.setHighB(0);
                                        sv.setScore(0);
                                        return;
                                    } else {
                                        sv.tag = 131;
                                    }
                                }

                                // Both accepted cases start FISHING with score 767. lowB, highA
                                // and highB are all cleared here, highB included.
                                sv.setLowB(0);
                                sv.setHighA(0);
                                sv.setHighB(0);
                                sv.setScore(767);
                                sv.setKind(SerflingTask.FISHING);
                                return;
                            } else if (!(IntOps.isByteNegative(sv.getHighA()))) {
                                if (sv.getHighA() != 0) {
                                    loadCarriedGood(ctx2, sv, Good.FISH);
                                }

                                sv.setTagA(0);
                                SerflingTasks.walkToBuilding(ctx2, sv);
                                return;
                            }
                            break;
                        case FARMER_CORN:
                            if (sv.getLowB() != 0x80) {    //respective path returned a free slot
                                sv.setTagA(sv.getLowB());
                                sv.setLowA(sv.getHighA());
                                Tile2 t = mp2.getTileAt(sv.getTimer());
                                // Harvestable corn is CORN_GROW_STEP_6_HARVESTABLE or a code from
                                // CORN_HARVESTABLE_1 to CORN_HARVESTABLE_6, which gives tag 136,
                                // lowB 1 and score 1983. Otherwise the tile must have no object
                                // and its low six flag bits clear, which gives tag 135, lowB 0 and
                                // score 1471. Both start FARMING.
                                if (t.getObjectType() != MapObjectType.CORN_GROW_STEP_6_HARVESTABLE && (t.getObjectType().getCode() < MapObjectType.CORN_HARVESTABLE_1.getCode() || t.getObjectType().getCode() > MapObjectType.CORN_HARVESTABLE_6.getCode())) {
                                    if (t.getObjectType() != MapObjectType.NONE) {
                                        sv.setLowB(0x80);
                                        sv.setHighA(0);
                                        sv.setHighB(0);
                                        sv.setScore(0);
                                        return;
                                    }

                                    int flagBits = t.getFlags() & 63;
                                    if (flagBits != 0) {
                                        sv.setLowB(0x80);
                                        sv.setHighA(0);
                                        sv.setHighB(0);
                                        sv.setScore(0);
                                        return;
                                    } else {
                                        sv.tag = 135;
                                        sv.setLowB(0);
                                        sv.setScore(1471);
                                    }
                                } else {
                                    sv.tag = 136;
                                    sv.setLowB(1);
                                    sv.setScore(1983);
                                }

                                sv.setHighA(0);
                                sv.setKind(SerflingTask.FARMING);
                                return;
                            } else if (!(IntOps.isByteNegative(sv.getHighA()))) {
                                if (sv.getHighA() != 0) {
                                    loadCarriedGood(ctx2, sv, Good.CORN);
                                }

                                sv.setTagA(0);
                                SerflingTasks.walkToBuilding(ctx2, sv);
                                return;
                            }
                            break;
                        case GEOLOGIST:
                            if (sv.getLowB() != 0x80) {    //respective path returned a free slot
                                sv.setTagA(sv.getLowB());
                                sv.setLowA(sv.getHighA());

                                Tile2 t = mp2.getTileAt(sv.getTimer());
                                // The soil sample needs an object-free tile at getTimer(); tag 141
                                // and score 783 go with TAKING_SOIL_SAMPLE.
                                if (t.getObjectType() == MapObjectType.NONE) {
                                    sv.setLowB(0);
                                    sv.tag = 141;
                                    sv.setScore(783);
                                    sv.setKind(SerflingTask.TAKING_SOIL_SAMPLE);
                                    return;
                                } else {
                                    sv.setLowB(0x80);
                                    sv.setHighA(0);
                                    sv.setHighB(0);
                                    sv.setScore(0);
                                    return;
                                }
                            } else if (!IntOps.isByteNegative(sv.getHighA())) {
                                // On return the geologist does not use walkToBuilding. The tile at
                                // getTimer() must be a FLAG owned by the serfling's owner, and the
                                // geologist then searches the next sample position. Any mismatch
                                // leaves it BEEING_LOST.
                                Tile2 t = mp2.getTileAt(sv.getTimer());
                                if (t.getObjectType() != MapObjectType.FLAG) {
                                    sv.setKind(SerflingTask.BEEING_LOST);
                                    sv.setTagA(0);
                                    sv.setScore(0);
                                    return;
                                }

                                // The tile owner is bits 5–6 of ownerAndHeight and the serfling's
                                // owner is bits 0–1 of flags. Example: 0x4A gives (0x4A & 0x60)
                                // >>> 5 = 2.
                                int tileOwner = t.getOwnerAndHeight() & 0x60;
                                tileOwner >>>= 5;
                                int owner = sv.flags & 3;
                                if (tileOwner != owner) {
                                    sv.setKind(SerflingTask.BEEING_LOST);
                                    sv.setTagA(0);
                                    sv.setScore(0);
                                    return;
                                }

                                sv.setKind(SerflingTask.SEARCHING_POSITION_FOR_SOIL_SAMPLE);
                                sv.setScore(0);
                                return;
                            }
                            break;
                        case KNIGHT_GRADE_1:
                        case KNIGHT_GRADE_2:
                        case KNIGHT_GRADE_3:
                        case KNIGHT_GRADE_4:
                        case KNIGHT_GRADE_5:
                            // A knight that still has a second pair switches to conquering with
                            // score 0. Without one it falls through to the flag checks.
                            if (sv.getLowB() != 0x80) {    //respective path returned a free slot
                                sv.setKind(SerflingTask.KNIGHT_CONQUERING_BUILDING);
                                sv.setScore(0);
                                return;
                            }
                            break;
                        case NO_PROFESSION:
                        case FARMER_PIGS:
                        case BUTCHER:
                        case MILLER:
                        case BAKER:
                        case DOCKER:
                        case TOOL_MAKER:
                        case SMITH:
                            break;
                        default:
                            // Any kind not listed is reported through Assert.fail, and the
                            // serfling is left unchanged for this call.
                            Assert.fail("Invalid type for serfling:" + sv.getElementKind(), false);
                            return;
                    }

                    // These flag checks are shared by every kind that breaks out of the switch.
                    // The tile at getTimer() needs bit 7 of its flags set, its SerfState from
                    // ctx.cities needs a non-zero level in the low six bits, and the owner must
                    // match. Any failure gives BEEING_LOST with tagA and score 0.
                    Tile2 flagTile = mp2.getTileAt(sv.getTimer());
                    if (!(IntOps.isByteNegative(flagTile.getFlags()))) {
                        sv.setKind(SerflingTask.BEEING_LOST);
                        sv.setTagA(0);
                        sv.setScore(0);
                        return;
                    } else {
                        int cityFromTile = flagTile.getFlagIndex();
                        SerfState flagState = ctx2.cities[cityFromTile];
                        int levelBits = flagState.level & 63;
                        if (levelBits == 0) {
                            sv.setKind(SerflingTask.BEEING_LOST);
                            sv.setTagA(0);
                            sv.setScore(0);
                            return;
                        }

                        // The expected pattern is bit 7 plus the owner in bits 5–6. Owner 2 gives
                        // (2 + 4) << 5 = 192 (0xC0), compared with ownerAndHeight & 0xE0.
                        int ownerBits = sv.flags & 3;
                        ownerBits += 4;
                        ownerBits <<= 5;
                        int tileOwnerBits = flagTile.getOwnerAndHeight() & 0xE0;
                        if (ownerBits != tileOwnerBits) {
                            sv.setKind(SerflingTask.BEEING_LOST);
                            sv.setTagA(0);
                            sv.setScore(0);
                            return;
                        } else {
                            // Passing every check hands the serfling to path walking with tagA 254
                            // and both words and the score cleared.
                            sv.setKind(SerflingTask.WALKING_PATH);
                            sv.setTagA(254);
                            sv.setLowWord(0);
                            sv.setHighWord(0);
                            sv.setScore(0);
                            return;
                        }
                    }
                }
                // With bit 3 set, stored direction bits 1–6 select rows 6–11, the table's second
                // rotation family.
                directionRow += 5;
            }

            int fromPos;
            int tileNeighbourIndex;
            int what;
            chooseStep:
            {
                // Without fadeOut, the previous direction steers the search. With fadeOut, control
                // goes straight to the ratio-based pick.
                if (!fadeOut) {
                    // The tile straight ahead when the target lies on one of the six axes
                    int straightPos = -1;
                    int dx;
                    // Only six offset pairs are one step from the target: (0, 1), (0, −1), (1, 0),
                    // (−1, 0), (1, 1) and (−1, −1). For these, straightPos is the matching
                    // neighbour; for any other pair it stays −1 and the target check is skipped.
                    if ((dx = serfling.getTagA()) == 0) {
                        int dy;
                        if ((dy = serfling.getLowA()) == 1) {
                            straightPos = (serfling.getPosition() + mp.downOffset()) & mp.indexMask();
                        } else if (dy == 255) {
                            straightPos = (serfling.getPosition() + mp.upOffset()) & mp.indexMask();
                        }
                    } else {
                        int dy;
                        if ((dy = serfling.getLowA()) == 0) {
                            if (dx == 1) {
                                straightPos = (serfling.getPosition() + 4) & mp.indexMask();
                            } else if (dx == 255) {
                                straightPos = (serfling.getPosition() + mp.leftOffset()) & mp.indexMask();
                            }
                        } else if (dy == dx) {
                            if (dx == 1) {
                                straightPos = (serfling.getPosition() + mp.downRightOffset()) & mp.indexMask();
                            } else if (dx == 255) {
                                straightPos = (serfling.getPosition() + mp.upLeftOffset()) & mp.indexMask();
                            }
                        }
                    }

                    if (straightPos != -1) {
                        Tile2 straightTile = mp.getTileAt(straightPos);
                        // The target tile has flag bit 6 set, so it cannot be entered. A
                        // non-knight with a second pair adds that pair to the remaining offset
                        // (byte-masked), clears it and highB, and waits this call with tag 82 and
                        // score 127, then heads for the end of that leg. A knight, or a serfling
                        // without a second pair, becomes BEEING_LOST.
                        if (BitOps.getBit(straightTile.getFlags(), 6) != 0) {
                            if (serfling.getKind() != SerflingTask.KNIGHT_WALKING_OPEN && serfling.getLowB() != 0x80) {
                                serfling.setTagA(IntOps.maskByte(serfling.getTagA() + serfling.getLowB()));
                                serfling.setLowA(IntOps.maskByte(serfling.getLowA() + serfling.getHighA()));
                                serfling.setLowB(0);
                                serfling.setHighA(0);
                                serfling.setHighB(0);
                                serfling.tag = 82;
                                serfling.setScore(127);
                                return;
                            }

                            serfling.setKind(SerflingTask.BEEING_LOST);
                            serfling.setTagA(0);
                            serfling.setScore(0);
                            return;
                        }

                        // A knight with a second pair does not step onto an occupied target; it
                        // waits. Clearing highB makes the next call re-pick through fadeOut.
                        if (serfling.getKind() == SerflingTask.KNIGHT_WALKING_OPEN && serfling.getLowB() != 0x80 && straightTile.getSerflingIndex() != 0) {
                            serfling.setHighB(0);
                            serfling.tag = 82;
                            serfling.setScore(127);
                            return;
                        }
                    }

                    // Up to six tries are made along the chosen row. In both families the third
                    // entry is the previous direction: with last code 4 (bits 1), row 0 reads 12,
                    // 8, 4, 24, 20, 16 and row 6 reads 20, 24, 4, 8, 12, 16. Each row is eight
                    // entries wide, so it starts at directionRow * 8.
                    int attempts = 5;
                    int bitCount = directionRow << 3;
                    fromPos = serfling.getPosition();

                    do {
                        tileNeighbourIndex = DIRECTION_OFFSETS[bitCount];
                        bitCount++;
                        int target;
                        switch (tileNeighbourIndex) {
                            case 4:
                                target = fromPos + mp.rightOffset();
                                break;
                            case 8:
                                target = fromPos + mp.downRightOffset();
                                break;
                            case 12:
                                target = fromPos + mp.downOffset();
                                break;
                            case 16:
                                target = fromPos + mp.leftOffset();
                                break;
                            case 20:
                                target = fromPos + mp.upLeftOffset();
                                break;
                            case 24:
                                target = fromPos + mp.upOffset();
                                break;
                            default:
                                throw new IllegalStateException("Invalid direction offset: " + tileNeighbourIndex);
                        }

                        what = target & mp.indexMask();
                        Tile2 candidate = mp.getTileAt(what);
                        if (BitOps.getBit(candidate.getFlags(), 6) == 0 && candidate.getSerflingIndex() == 0) {
                            // attempts is 5, 4, 3, 2, 1, 0 on tries one to six, so after
                            // subtracting 3 it is 2, 1, 0, −1, −2, −3. A free tile found on try
                            // one or two lowers highB by 32 or 16, try three leaves it alone, and
                            // tries four to six raise it by 16, 32 or 48.
                            attempts -= 3;
                            if (attempts != 0) {
                                if (attempts >= 0) {
                                    int waitTicks = attempts << 4;
                                    // Taking highB below zero resets it to 0 but still takes the
                                    // step. With bits 0–3 now clear, the next call picks by ratio
                                    // through fadeOut.
                                    if (serfling.getHighB() - waitTicks < 0) {
                                        serfling.setHighB(0);
                                        advancedOk = true;
                                        break;
                                    }

                                    serfling.setHighB(serfling.getHighB() - waitTicks);
                                } else {
                                    int waitTicks = IntOps.maskWord(IntOps.negateLowWord(attempts) << 4);
                                    // Pushing highB past 255 rejects this candidate. highB is
                                    // reset and fadeOut passes the choice to the ratio-based pick
                                    // in this same pass.
                                    if (serfling.getHighB() + waitTicks > 255) {
                                        serfling.setHighB(0);
                                        fadeOut = true;
                                        break;
                                    }

                                    serfling.setHighB(serfling.getHighB() + waitTicks);
                                }
                            }

                            // Bits 3–7 are kept, and bits 0–2 record the chosen code divided by 4
                            // (4 gives 1, 24 gives 6) so the next call can pick its row.
                            serfling.setHighB(serfling.getHighB() & 0xF8);
                            serfling.setHighB(serfling.getHighB() | tileNeighbourIndex >>> 2);
                            advancedOk = true;
                            break;
                        }
                    } while (--attempts >= 0);

                    if (!fadeOut) {
                        if (!(advancedOk)) {
                            // All six are blocked: the direction bits and bit 3 are cleared,
                            // leaving only the counter, and the probe chain may swap places with a
                            // neighbour.
                            serfling.setHighB(serfling.getHighB() & 0xF0);
                            probeEastPath(ctx, serfling);
                            return;
                        }
                        // A free tile was found, so the ratio pick is skipped and the step below
                        // is taken.
                        break chooseStep;
                    }
                }

                // Pick the direction row from the signs and ratio of the remaining offsets
                int destinationDir = 12;
                int dx;
                // Rows 12–23 are chosen by quadrant and by whether one offset is at least twice
                // the other. For dx 3, dy 5: 12 + 6 = 18, then 19 because 5 ≥ 3 and 5 < 6; row 19
                // starts with code 8, the step that lowers both. For dx 6, dy 2 the result is 21,
                // starting with code 4. For dx −4, dy −4 it is 13, starting with code 20, which
                // raises both.
                if (IntOps.isByteNegative(dx = serfling.getTagA())) {
                    int absX = IntOps.negateLowByte(dx);
                    int dy;
                    if (IntOps.isByteNegative(dy = serfling.getLowA())) {
                        int absY = IntOps.negateLowByte(dy);
                        if (absY >= absX) {
                            if (absY < absX + absX) {
                                ++destinationDir;
                            }
                        } else {
                            destinationDir += 2;
                            if (absY + absY < absX) {
                                ++destinationDir;
                            }
                        }
                    } else {
                        destinationDir = destinationDir + 4;
                        if (dy >= absX) {
                            ++destinationDir;
                        }
                    }
                } else {
                    destinationDir = destinationDir + 6;
                    int dy;
                    if (IntOps.isByteNegative(dy = serfling.getLowA())) {
                        int absY = IntOps.negateLowByte(dy);
                        destinationDir = destinationDir + 4;
                        if (absY >= dx) {
                            ++destinationDir;
                        }
                    } else if (dy >= dx) {
                        if (dy < dx + dx) {
                            ++destinationDir;
                        }
                    } else {
                        destinationDir = destinationDir + 2;
                        if (dy + dy < dx) {
                            ++destinationDir;
                        }
                    }
                }

                // Only the first six entries of the row are used: entry 0 here, and entries 1–5 by
                // the retry loop below.
                int tableIndex = destinationDir << 3;
                fromPos = serfling.getPosition();
                tileNeighbourIndex = DIRECTION_OFFSETS[tableIndex];
                tableIndex++;
                int target;
                switch (tileNeighbourIndex) {
                    case 4:
                        target = fromPos + mp.rightOffset();
                        break;
                    case 8:
                        target = fromPos + mp.downRightOffset();
                        break;
                    case 12:
                        target = fromPos + mp.downOffset();
                        break;
                    case 16:
                        target = fromPos + mp.leftOffset();
                        break;
                    case 20:
                        target = fromPos + mp.upLeftOffset();
                        break;
                    case 24:
                        target = fromPos + mp.upOffset();
                        break;
                    default:
                        throw new IllegalStateException("Invalid direction offset: " + tileNeighbourIndex);
                }

                // If entry 0 is free it is taken at once and highB is not rewritten. Both ways
                // into this pick leave bits 0–3 of highB at zero, so unless this step reaches the
                // target, the next call picks by ratio again.
                what = target & mp.indexMask();
                Tile2 firstTile = mp.getTileAt(what);
                // The best direction is blocked by flag bit 6 or by another serfling. Before the
                // rest of the row is tried, the one-step-to-target case is checked again, since
                // the target itself may be what blocks.
                if (BitOps.getBit(firstTile.getFlags(), 6) != 0 || firstTile.getSerflingIndex() != 0) {
                    int sidePos = -1;
                    int sideDx;
                    if ((sideDx = serfling.getTagA()) == 0) {
                        int sideDy;
                        if ((sideDy = serfling.getLowA()) == 1) {
                            sidePos = (serfling.getPosition() + mp.downOffset()) & mp.indexMask();
                        } else if (sideDy == 255) {
                            sidePos = (serfling.getPosition() + mp.upOffset()) & mp.indexMask();
                        }
                    } else {
                        int sideDy;
                        if ((sideDy = serfling.getLowA()) == 0) {
                            if (sideDx == 1) {
                                sidePos = (serfling.getPosition() + 4) & mp.indexMask();
                            } else if (sideDx == 255) {
                                sidePos = (serfling.getPosition() + mp.leftOffset()) & mp.indexMask();
                            }
                        } else if (sideDy == sideDx) {
                            if (sideDx == 1) {
                                sidePos = (serfling.getPosition() + mp.downRightOffset()) & mp.indexMask();
                            } else if (sideDx == 255) {
                                sidePos = (serfling.getPosition() + mp.upLeftOffset()) & mp.indexMask();
                            }
                        }
                    }

                    if (sidePos != -1) {
                        Tile2 sideTile = mp.getTileAt(sidePos);
                        // The same retargeting as above, except the score is set to 0 and tag is
                        // left as it is.
                        if (BitOps.getBit(sideTile.getFlags(), 6) != 0) {
                            if (serfling.getKind() != SerflingTask.KNIGHT_WALKING_OPEN && serfling.getLowB() != 0x80) {
                                serfling.setTagA(IntOps.maskByte(serfling.getTagA() + serfling.getLowB()));
                                serfling.setLowA(IntOps.maskByte(serfling.getLowA() + serfling.getHighA()));
                                serfling.setLowB(0);
                                serfling.setHighA(0);
                                serfling.setHighB(0);
                                serfling.setScore(0);
                                return;
                            }

                            serfling.setKind(SerflingTask.BEEING_LOST);
                            serfling.setTagA(0);
                            serfling.setScore(0);
                            return;
                        }

                        // A knight with a second pair facing an occupied target waits, unless the
                        // occupant walks a path or carries a good. Then highA counts the waits,
                        // and only when it reaches 10 is the occupant handled below.
                        if (serfling.getKind() == SerflingTask.KNIGHT_WALKING_OPEN && serfling.getLowB() != 0x80
                                && sideTile.getSerflingIndex() != 0) {
                            TileData other = ctx.regions[sideTile.getSerflingIndex()];
                            if (other.getKind() != SerflingTask.WALKING_PATH
                                    && other.getKind() != SerflingTask.TRANSPORTING_GOOD) {
                                serfling.tag = 82;
                                serfling.setScore(127);
                                return;
                            }

                            serfling.setHighA(IntOps.maskByte(serfling.getHighA() + 1));
                            if (serfling.getHighA() != 10) {
                                serfling.tag = 82;
                                serfling.setScore(127);
                                return;
                            }

                            serfling.setHighA(0);
                            if (other.getKind() == SerflingTask.TRANSPORTING_GOOD) {
                                // A carrier is removed only while its tile's flags byte has bit 7
                                // set. Otherwise the knight waits again with highA back at 0, so
                                // ten more waits are needed.
                                if (!IntOps.isByteNegative(sideTile.getFlags())) {
                                    serfling.tag = 82;
                                    serfling.setScore(127);
                                    return;
                                }

                                if (other.getHighB() != 255) {
                                    // Take the carried good off the counters of both flags of the path
                                    int pathDir = (byte) other.getHighA();
                                    // The carrier's highA is the path direction as a signed byte,
                                    // with negative values offset by 6, so −2 becomes 4. When its
                                    // highB is 255 this adjustment is skipped.
                                    if (pathDir < 0) {
                                        pathDir += 6;
                                    }

                                    SerfState flagState = ctx.cities[sideTile.getFlagIndex()];
                                    flagState.pathGoodCounts[pathDir]--;
                                    // A flag's level bit for a direction is cleared once the low
                                    // four bits of that direction's good count reach 0.
                                    if ((flagState.pathGoodCounts[pathDir] & 0xf) == 0) {
                                        flagState.level = BitOps.clearBit(flagState.level, pathDir);
                                    }

                                    // The far end is found through neighbourFlags[pathDir], and
                                    // its own direction for this path comes from bits 3–5 of
                                    // pathInfo[pathDir].
                                    int reverseDir = (flagState.pathInfo[pathDir] & 0x38) >>> 3;
                                    SerfState otherFlag = ctx.cities[flagState.neighbourFlags[pathDir]];
                                    otherFlag.pathGoodCounts[reverseDir]--;
                                    if ((otherFlag.pathGoodCounts[reverseDir] & 0xf) == 0) {
                                        otherFlag.level = BitOps.clearBit(otherFlag.level, reverseDir);
                                    }
                                }
                            }

                            // Even after releaseSerf the knight does not move in this call; it
                            // waits with tag 82 and score 127.
                            GameContext.releaseSerf(ctx, other);
                            serfling.tag = 82;
                            serfling.setScore(127);
                            return;
                        }
                    }

                    // Entries 1–5 are tried with retries going from 4 down to 0. On the first free
                    // tile, highB is rebuilt: bits 0–2 get the code divided by 4, bit 3 is set
                    // when destinationDir and retries differ in parity, and bits 4–5 get (6 −
                    // retries) >>> 1. That is 1, 1, 2, 2, 3 for entries one to five.
                    int retries = 4;
                    while (true) {
                        tileNeighbourIndex = DIRECTION_OFFSETS[tableIndex];
                        tableIndex++;
                        int next;
                        switch (tileNeighbourIndex) {
                            case 4:
                                next = fromPos + mp.rightOffset();
                                break;
                            case 8:
                                next = fromPos + mp.downRightOffset();
                                break;
                            case 12:
                                next = fromPos + mp.downOffset();
                                break;
                            case 16:
                                next = fromPos + mp.leftOffset();
                                break;
                            case 20:
                                next = fromPos + mp.upLeftOffset();
                                break;
                            case 24:
                                next = fromPos + mp.upOffset();
                                break;
                            default:
                                throw new IllegalStateException("Invalid direction offset: " + tileNeighbourIndex);
                        }

                        what = next & mp.indexMask();
                        Tile2 candidate = mp.getTileAt(what);
                        if (BitOps.getBit(candidate.getFlags(), 6) == 0 && candidate.getSerflingIndex() == 0) {
                            int directionBits = tileNeighbourIndex >>> 2;
                            // Example: destinationDir 19 with retries 4 gives 19 ^ 4 = 23, which
                            // has bit 0 set. Bit 3 is therefore set, and the next call takes its
                            // row from 6–11.
                            if (BitOps.getBit(destinationDir ^ retries, 0) != 0) {
                                directionBits += 8;
                            }

                            serfling.setHighB(directionBits
                                    | (IntOps.maskWord(IntOps.negateLowWord(retries) + 6) >>> 1) << 4);
                            advancedOk = true;
                        } else if (--retries >= 0) {
                            continue;
                        }

                        // All six are blocked: the probe chain takes over. Unlike the first
                        // search, highB is not masked here.
                        if (!advancedOk) {
                            probeEastPath(ctx, serfling);
                            return;
                        }
                        break;
                    }
                }
            }

            // Step onto the chosen tile and derive the walking duration from the height difference
            switch (tileNeighbourIndex) {
                // Code 4 lowers tagA by one. highB becomes 8 only when this step brings both
                // offsets to zero, and the next call reads that as arrival.
                case 4: {
                    serfling.setTagA(IntOps.maskByte(serfling.getTagA() - 1));
                    if (serfling.getTagA() == 0 && serfling.getLowA() == 0) {
                        serfling.setHighB(8);
                    }

                    // The old tile's index is cleared before the new one is set below. The
                    // duration index is the height difference plus a base per code (4, 13, 22, 31,
                    // 40, 49 for codes 4 to 24). A code-4 step from height 10 to 13 gives 3 + 4 =
                    // 7.
                    Tile2 fromTile = mp.getTileAt(fromPos);
                    Tile2 toTile = mp.getTileAt(what);
                    int fromHeight = fromTile.getOwnerAndHeight() & 0x1F;
                    fromTile.setSerflingIndex(0);
                    int toHeight = toTile.getOwnerAndHeight() & 0x1F;
                    ticksUntilNextMove = toHeight - fromHeight;
                    ticksUntilNextMove += 4;
                    break;
                }
                case 8: {
                    // Code 8 lowers both offsets. The zero test on tagA only decides whether lowA
                    // is checked for arrival; lowA is decremented either way.
                    serfling.setTagA(IntOps.maskByte(serfling.getTagA() - 1));
                    if (serfling.getTagA() == 0) {
                        serfling.setLowA(IntOps.maskByte(serfling.getLowA() - 1));
                        if (serfling.getLowA() == 0) {
                            serfling.setHighB(8);
                        }
                    } else {
                        serfling.setLowA(IntOps.maskByte(serfling.getLowA() - 1));
                    }

                    Tile2 fromTile = mp.getTileAt(fromPos);
                    Tile2 toTile = mp.getTileAt(what);
                    int fromHeight = fromTile.getOwnerAndHeight() & 0x1F;
                    fromTile.setSerflingIndex(0);
                    int toHeight = toTile.getOwnerAndHeight() & 0x1F;
                    ticksUntilNextMove = toHeight - fromHeight;
                    ticksUntilNextMove += 13;
                    break;
                }
                case 12: {
                    // Code 12 changes only lowA, lowering it by one.
                    serfling.setLowA(IntOps.maskByte(serfling.getLowA() - 1));
                    if (serfling.getLowA() == 0 && serfling.getTagA() == 0) {
                        serfling.setHighB(8);
                    }

                    Tile2 fromTile = mp.getTileAt(fromPos);
                    Tile2 toTile = mp.getTileAt(what);
                    int fromHeight = fromTile.getOwnerAndHeight() & 0x1F;
                    fromTile.setSerflingIndex(0);
                    int toHeight = toTile.getOwnerAndHeight() & 0x1F;
                    ticksUntilNextMove = toHeight - fromHeight;
                    ticksUntilNextMove += 22;
                    break;
                }
                case 16: {
                    // Code 16 mirrors code 4: tagA rises by one.
                    serfling.setTagA(IntOps.maskByte(serfling.getTagA() + 1));
                    if (serfling.getTagA() == 0 && serfling.getLowA() == 0) {
                        serfling.setHighB(8);
                    }

                    Tile2 fromTile = mp.getTileAt(fromPos);
                    Tile2 toTile = mp.getTileAt(what);
                    int fromHeight = fromTile.getOwnerAndHeight() & 0x1F;
                    fromTile.setSerflingIndex(0);
                    int toHeight = toTile.getOwnerAndHeight() & 0x1F;
                    ticksUntilNextMove = toHeight - fromHeight;
                    ticksUntilNextMove += 31;
                    break;
                }
                case 20: {
                    // Code 20 mirrors code 8: both offsets rise by one.
                    serfling.setTagA(IntOps.maskByte(serfling.getTagA() + 1));
                    if (serfling.getTagA() == 0) {
                        serfling.setLowA(IntOps.maskByte(serfling.getLowA() + 1));
                        if (serfling.getLowA() == 0) {
                            serfling.setHighB(8);
                        }
                    } else {
                        serfling.setLowA(IntOps.maskByte(serfling.getLowA() + 1));
                    }

                    Tile2 fromTile = mp.getTileAt(fromPos);
                    Tile2 toTile = mp.getTileAt(what);
                    int fromHeight = fromTile.getOwnerAndHeight() & 0x1F;
                    fromTile.setSerflingIndex(0);
                    int toHeight = toTile.getOwnerAndHeight() & 0x1F;
                    ticksUntilNextMove = toHeight - fromHeight;
                    ticksUntilNextMove += 40;
                    break;
                }
                case 24: {
                    // Code 24 mirrors code 12: only lowA rises.
                    serfling.setLowA(IntOps.maskByte(serfling.getLowA() + 1));
                    if (serfling.getLowA() == 0 && serfling.getTagA() == 0) {
                        serfling.setHighB(8);
                    }

                    Tile2 fromTile = mp.getTileAt(fromPos);
                    Tile2 toTile = mp.getTileAt(what);
                    int fromHeight = fromTile.getOwnerAndHeight() & 0x1F;
                    fromTile.setSerflingIndex(0);
                    int toHeight = toTile.getOwnerAndHeight() & 0x1F;
                    ticksUntilNextMove = toHeight - fromHeight;
                    ticksUntilNextMove += 49;
                    break;
                }
                default:
                    throw new IllegalStateException("Invalid direction offset: " + tileNeighbourIndex);
            }

            // Position and the new tile's index are set together. The index written is the
            // serfling's size, the same value other code reads back through ctx.regions.
            serfling.setPosition(what);
            mp.getTile(what).setSerflingIndex(serfling.size);
        } while (!serfling.addScore(SerflingTasks.stepDurations[IntOps.maskByte(ticksUntilNextMove)]));

        // After the final step, tag keeps that step's duration index masked to a byte, the same
        // form the arrival branches and linkWalkingPath store.
        serfling.tag = IntOps.maskByte(ticksUntilNextMove);
    }

    /**
     * First of the neighbour probes run when every direction is blocked: tries to
     * swap places with a serfling on the tile to the right, then falls through to
     * the next neighbour.
     */
    private static void probeEastPath(GameState ctx, TileData serfling) {
        // Tests the tile at position + 4, the tile a code-4 step enters. An empty tile passes to
        // probeNorthPath. A neighbour there qualifies for a swap if it walks open terrain
        // (WALKING_OPEN, KNIGHT_WALKING_OPEN or WALKING_OPEN_STONECUTTER) while waiting with tag
        // 82, or if it is on a path (WALKING_PATH or TRANSPORTING_GOOD) with highA 253. Anything
        // else passes on.
        TileGrid mp = ctx.map;
        int t = serfling.getPosition();
        int tt = t + 4;
        tt &= mp.indexMask();
        Tile2 t2 = mp.getTileAt(tt);
        int regionIndex = t2.getSerflingIndex();
        if (regionIndex == 0) {
            probeNorthPath(ctx, serfling, tt, t);
        } else {
            TileData sv = ctx.regions[regionIndex];
            linked:
            {
                if (sv.getKind() != SerflingTask.WALKING_PATH && sv.getKind() != SerflingTask.TRANSPORTING_GOOD) {
                    if (sv.tag == 82) {
                        walkingOpen:
                        {
                            if (sv.getKind() == SerflingTask.WALKING_OPEN || sv.getKind() == SerflingTask.KNIGHT_WALKING_OPEN || sv.getKind() == SerflingTask.WALKING_OPEN_STONECUTTER) {
                                break walkingOpen;
                            }

                            probeNorthPath(ctx, serfling, tt, t);
                            return;
                        }

                        // The open-terrain neighbour moves the opposite way, as in a code-16 step.
                        // Its tagA rises by one, with the same arrival marking as a normal step.
                        sv.setTagA(IntOps.maskByte(sv.getTagA() + 1));
                        if (sv.getTagA() == 0 && sv.getLowA() == 0) {
                            sv.setHighB(8);
                        }
                        break linked;
                    }

                    probeNorthPath(ctx, serfling, tt, t);
                    return;
                }

                // 253 read as a signed byte is −3, which the +6 rule in updateSerfling decodes as
                // direction 3. After the swap its highA holds 0.
                if (sv.getHighA() != 253) {
                    probeNorthPath(ctx, serfling, tt, t);
                    return;
                }

                sv.setHighA(0);
            }

            // The blocked serfling's own offsets change as for a code-4 step.
            serfling.setTagA(IntOps.maskByte(serfling.getTagA() - 1));
            if (serfling.getTagA() == 0 && serfling.getLowA() == 0) {
                serfling.setHighB(8);
            }

            // 31 is the neighbour's base and 58 is this serfling's base; linkWalkingPath adds each
            // one's height change to its base.
            linkWalkingPath(mp, sv, serfling, tt, 31, 58, t);
        }
    }

    private static void probeNorthPath(GameState ctx, TileData serfling, int prevTimer, int ts) {
        // Adds the down offset to the tile tested by the previous probe. ts stays the serfling's
        // own tile through the whole chain. The offsets change as for a code-8 step for this
        // serfling and a code-20 step for an open-terrain neighbour. A path walker needs highA
        // 254, which becomes 1.
        TileGrid mp = ctx.map;
        int tt = prevTimer + mp.downOffset();
        tt &= mp.indexMask();
        Tile2 t2 = mp.getTileAt(tt);
        int regionIndex = t2.getSerflingIndex();
        if (regionIndex == 0) {
            probeSouthPath(ctx, serfling, tt, ts);
        } else {
            TileData sv = ctx.regions[regionIndex];
            linked:
            {
                if (sv.getKind() != SerflingTask.WALKING_PATH && sv.getKind() != SerflingTask.TRANSPORTING_GOOD) {
                    if (sv.tag == 82) {
                        walkingOpen:
                        {
                            if (sv.getKind() == SerflingTask.WALKING_OPEN || sv.getKind() == SerflingTask.KNIGHT_WALKING_OPEN || sv.getKind() == SerflingTask.WALKING_OPEN_STONECUTTER) {
                                break walkingOpen;
                            }

                            probeSouthPath(ctx, serfling, tt, ts);
                            return;
                        }

                        sv.setTagA(IntOps.maskByte(sv.getTagA() + 1));
                        if (sv.getTagA() == 0) {
                            sv.setLowA(IntOps.maskByte(sv.getLowA() + 1));
                            if (sv.getLowA() == 0) {
                                sv.setHighB(8);
                            }
                        } else {
                            sv.setLowA(IntOps.maskByte(sv.getLowA() + 1));
                        }
                        break linked;
                    }

                    probeSouthPath(ctx, serfling, tt, ts);
                    return;
                }

                if (sv.getHighA() != 254) {
                    probeSouthPath(ctx, serfling, tt, ts);
                    return;
                }

                sv.setHighA(1);
            }

            serfling.setTagA(IntOps.maskByte(serfling.getTagA() - 1));
            if (serfling.getTagA() == 0) {
                serfling.setLowA(IntOps.maskByte(serfling.getLowA() - 1));
                if (serfling.getLowA() == 0) {
                    serfling.setHighB(8);
                }
            } else {
                serfling.setLowA(IntOps.maskByte(serfling.getLowA() - 1));
            }

            linkWalkingPath(mp, sv, serfling, tt, 40, 67, ts);
        }
    }

    private static void probeSouthPath(GameState ctx, TileData serfling, int prevTimer, int ts) {
        // Adds the left offset to the previous probe's tile. The offsets change as for code 12 for
        // this serfling and code 24 for an open-terrain neighbour. A path walker needs highA 255,
        // which becomes 2.
        TileGrid mp = ctx.map;
        int tt = prevTimer + mp.leftOffset();
        tt &= mp.indexMask();
        Tile2 t2 = mp.getTileAt(tt);
        int regionIndex = t2.getSerflingIndex();
        if (regionIndex == 0) {
            probeWestPath(ctx, serfling, tt, ts);
        } else {
            TileData sv = ctx.regions[regionIndex];
            linked:
            {
                if (sv.getKind() != SerflingTask.WALKING_PATH && sv.getKind() != SerflingTask.TRANSPORTING_GOOD) {
                    if (sv.tag == 82) {
                        walkingOpen:
                        {
                            if (sv.getKind() == SerflingTask.WALKING_OPEN || sv.getKind() == SerflingTask.KNIGHT_WALKING_OPEN || sv.getKind() == SerflingTask.WALKING_OPEN_STONECUTTER) {
                                break walkingOpen;
                            }

                            probeWestPath(ctx, serfling, tt, ts);
                            return;
                        }

                        sv.setLowA(IntOps.maskByte(sv.getLowA() + 1));
                        if (sv.getLowA() == 0 && sv.getTagA() == 0) {
                            sv.setHighB(8);
                        }
                        break linked;
                    }

                    probeWestPath(ctx, serfling, tt, ts);
                    return;
                }

                if (sv.getHighA() != 255) {
                    probeWestPath(ctx, serfling, tt, ts);
                    return;
                }

                sv.setHighA(2);
            }

            serfling.setLowA(IntOps.maskByte(serfling.getLowA() - 1));
            if (serfling.getLowA() == 0 && serfling.getTagA() == 0) {
                serfling.setHighB(8);
            }

            linkWalkingPath(mp, sv, serfling, tt, 49, 76, ts);
        }
    }

    private static void probeWestPath(GameState ctx, TileData serfling, int prevTimer, int ts) {
        // Adds the up-left offset to the previous probe's tile. The offsets change as for code 16
        // here and code 4 for the neighbour. A path walker needs highA 250, which becomes 3. The
        // bases 58 and 31 are the first probe's pair reversed.
        TileGrid mp = ctx.map;
        int tt = prevTimer + mp.upLeftOffset();
        tt &= mp.indexMask();
        Tile2 t2 = mp.getTileAt(tt);
        int regionIndex = t2.getSerflingIndex();
        if (regionIndex == 0) {
            probeNorthWestPath(ctx, serfling, tt, ts);
        } else {
            TileData sv = ctx.regions[regionIndex];
            linked:
            {
                if (sv.getKind() != SerflingTask.WALKING_PATH && sv.getKind() != SerflingTask.TRANSPORTING_GOOD) {
                    if (sv.tag == 82) {
                        walkingOpen:
                        {
                            if (sv.getKind() == SerflingTask.WALKING_OPEN || sv.getKind() == SerflingTask.KNIGHT_WALKING_OPEN || sv.getKind() == SerflingTask.WALKING_OPEN_STONECUTTER) {
                                break walkingOpen;
                            }

                            probeNorthWestPath(ctx, serfling, tt, ts);
                            return;
                        }

                        sv.setTagA(IntOps.maskByte(sv.getTagA() - 1));
                        if (sv.getTagA() == 0 && sv.getLowA() == 0) {
                            sv.setHighB(8);
                        }
                        break linked;
                    }

                    probeNorthWestPath(ctx, serfling, tt, ts);
                    return;
                }

                if (sv.getHighA() != 250) {
                    probeNorthWestPath(ctx, serfling, tt, ts);
                    return;
                }

                sv.setHighA(3);
            }

            serfling.setTagA(IntOps.maskByte(serfling.getTagA() + 1));
            if (serfling.getTagA() == 0 && serfling.getLowA() == 0) {
                serfling.setHighB(8);
            }

            linkWalkingPath(mp, sv, serfling, tt, 58, 31, ts);
        }
    }

    private static void probeNorthWestPath(GameState ctx, TileData serfling, int prevTimer, int ts) {
        // Adds the up offset to the previous probe's tile. The offsets change as for code 20 here
        // and code 8 for the neighbour. A path walker needs highA 251, which becomes 4.
        TileGrid mp = ctx.map;
        int tt = prevTimer + mp.upOffset();
        tt &= mp.indexMask();
        Tile2 t2 = mp.getTileAt(tt);
        int regionIndex = t2.getSerflingIndex();
        if (regionIndex == 0) {
            probeSouthEastPath(ctx, serfling, tt, ts);
        } else {
            TileData sv = ctx.regions[regionIndex];
            linked:
            {
                if (sv.getKind() != SerflingTask.WALKING_PATH && sv.getKind() != SerflingTask.TRANSPORTING_GOOD) {
                    if (sv.tag == 82) {
                        walkingOpen:
                        {
                            if (sv.getKind() == SerflingTask.WALKING_OPEN || sv.getKind() == SerflingTask.KNIGHT_WALKING_OPEN || sv.getKind() == SerflingTask.WALKING_OPEN_STONECUTTER) {
                                break walkingOpen;
                            }

                            probeSouthEastPath(ctx, serfling, tt, ts);
                            return;
                        }

                        sv.setTagA(IntOps.maskByte(sv.getTagA() - 1));
                        if (sv.getTagA() == 0) {
                            sv.setLowA(IntOps.maskByte(sv.getLowA() - 1));
                            if (sv.getLowA() == 0) {
                                sv.setHighB(8);
                            }
                        } else {
                            sv.setLowA(IntOps.maskByte(sv.getLowA() - 1));
                        }
                        break linked;
                    }

                    probeSouthEastPath(ctx, serfling, tt, ts);
                    return;
                }

                if (sv.getHighA() != 251) {
                    probeSouthEastPath(ctx, serfling, tt, ts);
                    return;
                }

                sv.setHighA(4);
            }

            serfling.setTagA(IntOps.maskByte(serfling.getTagA() + 1));
            if (serfling.getTagA() == 0) {
                serfling.setLowA(IntOps.maskByte(serfling.getLowA() + 1));
                if (serfling.getLowA() == 0) {
                    serfling.setHighB(8);
                }
            } else {
                serfling.setLowA(IntOps.maskByte(serfling.getLowA() + 1));
            }

            linkWalkingPath(mp, sv, serfling, tt, 67, 40, ts);
        }
    }

    private static void probeSouthEastPath(GameState ctx, TileData serfling, int prevTimer, int ts) {
        // Last probe: adds 4 to the previous probe's tile, and the offsets change as for code 24
        // here and code 12 for the neighbour. A path walker needs highA 252, which becomes 5. An
        // empty tile or a neighbour that does not qualify leaves the serfling waiting with tag 82
        // and score 127.
        TileGrid mp = ctx.map;
        int tt = prevTimer + 4;
        tt &= mp.indexMask();
        Tile2 t2 = mp.getTileAt(tt);
        int regionIndex = t2.getSerflingIndex();
        if (regionIndex == 0) {
            serfling.tag = 82;
            serfling.setScore(127);
        } else {
            TileData sv = ctx.regions[regionIndex];
            linked:
            {
                if (sv.getKind() != SerflingTask.WALKING_PATH && sv.getKind() != SerflingTask.TRANSPORTING_GOOD) {
                    if (sv.tag == 82) {
                        walkingOpen:
                        {
                            if (sv.getKind() == SerflingTask.WALKING_OPEN || sv.getKind() == SerflingTask.KNIGHT_WALKING_OPEN || sv.getKind() == SerflingTask.WALKING_OPEN_STONECUTTER) {
                                break walkingOpen;
                            }

                            serfling.tag = 82;
                            serfling.setScore(127);
                            return;
                        }

                        sv.setLowA(IntOps.maskByte(sv.getLowA() - 1));
                        if (sv.getLowA() == 0 && sv.getTagA() == 0) {
                            sv.setHighB(8);
                        }
                        break linked;
                    }

                    serfling.tag = 82;
                    serfling.setScore(127);
                    return;
                }

                if (sv.getHighA() != 252) {
                    serfling.tag = 82;
                    serfling.setScore(127);
                    return;
                }

                sv.setHighA(5);
            }

            serfling.setLowA(IntOps.maskByte(serfling.getLowA() + 1));
            if (serfling.getLowA() == 0 && serfling.getTagA() == 0) {
                serfling.setHighB(8);
            }

            linkWalkingPath(mp, sv, serfling, tt, 76, 49, ts);
        }
    }

    /**
     * Swaps two serflings between their tiles, sets their directions and
     * walking durations.
     */
    private static void linkWalkingPath(TileGrid mp, TileData other, TileData sv, int pathFrom, int offsetTix, int ownTagBase, int ts) {
        // sv moves to pathFrom and other to ts, and the two tiles swap serfling indices. t3 takes
        // t2's index before t2 is overwritten, so this order must stay.
        sv.setPosition(pathFrom);
        other.setPosition(ts);
        Tile2 t2 = mp.getTileAt(pathFrom);
        Tile2 t3 = mp.getTileAt(ts);
        t3.setSerflingIndex(t2.getSerflingIndex());
        t2.setSerflingIndex(sv.size);
        int otherHeightBits = t3.getOwnerAndHeight();
        int fromValue = t2.getOwnerAndHeight() & 31;
        int vFrom1 = otherHeightBits & 31;
        // heightDiff is the height at pathFrom minus that at ts, a climb for sv and a descent for
        // other. Each tag is the serfling's base plus its own height change, masked to a byte.
        // With heights 10 at ts and 12 at pathFrom and bases 31 and 58, sv gets 58 + 2 = 60 and
        // other 31 − 2 = 29.
        int heightDiff = fromValue - vFrom1;
        int bumpA = ownTagBase + IntOps.maskWord(heightDiff);
        int bumpB = offsetTix + IntOps.maskWord(IntOps.negateLowWord(heightDiff));
        other.tag = IntOps.maskByte(bumpB);
        sv.tag = IntOps.maskByte(bumpA);
        // stepForA is set on other and stepForB on sv, so each score matches the tag just set on
        // that same serfling.
        int stepForA = SerflingTasks.stepDurations[IntOps.maskByte(bumpB)];
        int stepForB = SerflingTasks.stepDurations[IntOps.maskByte(bumpA)];
        other.setScore(stepForA);
        sv.setScore(stepForB);
    }

    /**
     * Puts the good into the first free of the eight input slots at the tile's
     * flag, sets bit 7 of its level and counts the good for the serfling's
     * owner (capped at 255).
     */
    private static void loadCarriedGood(GameState ctx, TileData sv, Good good) {
        // The flag is reached through the tile at getTimer(), as in the arrival code, and its
        // SerfState entry in ctx.cities.
        Tile2 t = ctx.map.getTileAt(sv.getTimer());
        int regionIndex = t.getFlagIndex();
        SerfState cityState = ctx.cities[regionIndex];

        int slot = 0;
        int i = 7;
        boolean freeSlot = false;
        // Slots 0 to 7 are checked in order; i only counts the eight tries. If every slot is
        // taken, the method returns and the good is neither stored nor counted.
        do {
            if (cityState.inputSlots[slot] == 0) {
                freeSlot = true;
                break;
            }

            ++slot;
            --i;
        } while (i >= 0);

        if (!freeSlot) {
            return;
        }

        // Storing the good id also resets that slot's ioBuffer entry to 0, and level bit 7 is set.
        cityState.inputSlots[slot] = good.getGoodId();
        cityState.ioBuffer[slot] = 0;
        cityState.level = BitOps.setBit(cityState.level, 7);
        // Mirror the delivery into the player's good counter.
        int owner = sv.flags & 3;
        // The owner is bits 0–1 of flags. That owner's count for this good rises by one and is
        // held at 255.
        CityState player = ctx.units[owner];
        player.goodCounts[good.getIndex()] += 1;
        if (player.goodCounts[good.getIndex()] > 255) {
            player.goodCounts[good.getIndex()] = 255;
        }
    }
}
