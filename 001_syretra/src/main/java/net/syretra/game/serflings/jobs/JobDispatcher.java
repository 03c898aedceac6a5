/*
 * Runs the per-tick step of a single serfling and, once its timing allows, starts the next task of
 * its profession. The serfling's building is found from its tile: the tile's amount indexes
 * state.roads, and that road's encodePosition() indexes state.buildings. Depending on the
 * profession, the serfling is either put back into that building's stock through returnToStock, or
 * given a working task, which often also resets the SerfState found at a neighbouring tile.
 * Knights go through updateGuard instead. updateGuard registers the knight with its building and,
 * only while settings bit 4 is still clear, posts a message, resets the neighbour state, calls
 * RoadBuilder.build and alerts every unit whose city coordinates dropped. All methods are static
 * and change only the GameState they are given.
 */
package net.syretra.game.serflings.jobs;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.logic.task.base.BuildingBuildingTask;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

/**
 * Holds no state of its own; each call reads and writes the GameState reached through its
 * arguments.
 */
public final class JobDispatcher {

    /**
     * Per-tick update of one serfling. The elapsed amount since its last update is derived from
     * tick, and the profession switch runs only once the score checks below let it through. A
     * serfling whose tile has no road, or whose building has settings bit 5 set, becomes lost
     * instead.
     */
    public static void updateSerfling(final GameContext context, final TileData data) {
        GameState state = context.state;
        TileGrid grid = state.map;
        // The tick is kept in mines and also stored in data.level, so the next call measures only
        // the ticks elapsed since this one.
        int mines = state.tick;
        int oldLevel = data.level;
        data.level = mines;
        // Masking the difference to a word keeps a wrapped tick from giving a negative
        // elapsed amount.
        if (!data.subtractScore(IntOps.maskWord(mines - oldLevel))) {
            // When subtractScore reports false, the serfling goes on only if its low word has
            // reached its score; otherwise it waits, though level has already moved to the current
            // tick.
            if (data.getLowWord() < data.getScore()) {
                return;
            }
        }
        // The serfling's timer holds its tile index. A tile amount of 0 means there is no building
        // to index in state.roads.
        Tile2 location = grid.getTileAt(data.getTimer());
        int roadIndex = location.getAmount();
        if (roadIndex == 0) {
            data.setKind(SerflingTask.BEEING_LOST);
            data.setTagA(0);
            data.setScore(0);
            return;
        }
        Building road = state.roads[roadIndex];
        if (BitOps.getBit(road.settings, 5) != 0) {
            data.setKind(SerflingTask.BEEING_LOST);
            data.setTagA(0);
            data.setScore(0);
            return;
        }
        // Every path past the checks starts with score equal to the low word. Cases that need
        // another value overwrite it, while the planning cases and default keep it.
        data.setScore(data.getLowWord());
        int roadIndex2;
        int level;
        BuildingType buildingType2;
        BuildingInventory building3;
        int tile;
        Tile2 location10;

        // Most professions first test tagA 0xfe, which puts the serfling into stock instead of
        // starting work. The break in those branches leaves the switch and so ends the method just
        // as return does.
        switch (data.getElementKind()) {
            case CARRIER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                roadIndex2 = location10.getAmount();
                road = state.roads[roadIndex2];
                building3 = state.buildings[road.encodePosition()];
                // A building takes one carrier only: if one is already registered, this serfling
                // is marked 0xfe and stocked.
                if (building3.carrier != null) {
                    data.setTagA(0xfe);
                    returnToStock(state, data);
                    break;
                }
                location10.setStoneCount(0);
                // The neighbour tile is tile plus counterD, ANDed with counterA so the index keeps
                // only the bits that mask allows. That tile's amount picks the SerfState to reset,
                // and every other case here uses the same step.
                int carrierOffset = tile + grid.getCounterD();
                int tile2 = carrierOffset & grid.getCounterA();
                Tile2 location11 = grid.getTileAt(tile2);
                int tag = location11.getAmount();
                SerfState city = state.cities[tag];
                // stockA starts at 192 (bits 7 and 6) and blocked at 128 (bit 7). Trademark bits
                // 2–3 clear stockA's bit 7 (192 → 64), and bits 0–1 clear blocked's bit 7 (128 →
                // 0).
                city.stockA = 192;
                city.blocked = 128;
                if ((building3.trademarks & 0x0C) != 0) {
                    city.stockA = BitOps.clearBit(city.stockA, 7);
                }
                if ((building3.trademarks & 0x03) != 0) {
                    city.blocked = BitOps.clearBit(city.blocked, 7);
                }
                // The serfling becomes the building's carrier. On later updates the
                // CARRIER_INVENTORY case restores the same task and score 63.
                data.setKind(SerflingTask.WAITING_RELEASE_GOOD);
                data.setScore(63);
                data.setElementKind(SerflingProfession.CARRIER_INVENTORY);
                building3.carrier = data;
                return;

            case FERRYMAN:
            {
                // A ferryman is stocked whatever tagA holds.
                returnToStock(state, data);
                return;
            }
            case GRADER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                // Digging starts with tagA 15, lowB 6 and highA 1, and lowA takes the building's
                // location.
                data.setKind(SerflingTask.DIGGING);
                data.setTagA(15);
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                roadIndex = location10.getAmount();
                road = state.roads[roadIndex];
                level = road.location;
                // Assert.fail is called for a location above 0xff, and lowA keeps only the low 8
                // bits of the value.
                if (level > 0xff) {
                    Assert.fail("Building level bigger than allowed at serfling", false);
                }
                data.setLowA(IntOps.maskByte(level));
                data.setLowB(6);
                data.setHighA(1);
                return;
            case CONSTRUCTION_WORKER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                // Construction starts with tag 98 and score 127, and highA is zeroed.
                data.setKind(SerflingTask.BUILDING_BUILDING);
                data.tag = 98;
                data.setScore(127);
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                int roadId = location10.getAmount();
                road = state.roads[roadId];
                // The task object comes from data.cursor. Its counter is reset to 1 and its word
                // is set to the road index of the building being worked on.
                BuildingBuildingTask task = data.cursor;
                task.setCounter(1);
                task.setWord(roadId);
                data.setHighA(0);
                // bit mask indexed by building type value
                if (BitOps.getBit(4850688, road.getType().getValue()) != 0) {
                    // When the type's bit is set in the mask, the task flag is raised and tag
                    // becomes 100 instead of 98.
                    task.setFlag(true);
                    data.tag = 100;
                }

                return;
            // A carrier already on duty skips the tagA test and only goes back to waiting with
            // score 63.
            case CARRIER_INVENTORY:
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                data.setKind(SerflingTask.WAITING_RELEASE_GOOD);
                data.setScore(63);
                return;

            // The planning cases (woodcutter, stonecutter, forester, fisherman, corn farmer) only
            // clear the tile's stone count and set the task, so score stays at the low word.
            case WOODCUTTER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                data.setKind(SerflingTask.PLANNING_CUT_TREE);
                return;

            case JOINER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                // The neighbour SerfState is reset (stockA 0, blocked 32, priority 0) only when
                // tagA is nonzero. tagA is cleared either way before sawing starts.
                if (data.getTagA() != 0) {
                    int tile3 = tile + grid.getCounterD();
                    int tile4 = tile3 & grid.getCounterA();
                    Tile2 location12 = grid.getTileAt(tile4);
                    int index7 = location12.getAmount();
                    SerfState city2 = state.cities[index7];
                    city2.stockA = 0;
                    city2.blocked = 32;
                    city2.priority = 0;
                }
                data.setKind(SerflingTask.SAWING);
                data.setTagA(0);
                return;
            case STONECUTTER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                data.setKind(SerflingTask.PLANNING_CUT_STONE);
                return;

            case FORESTER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                data.setKind(SerflingTask.PLANNING_PLANT_TREE);
                return;

            case MINE_WORKER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                int mineRoadIndex = location10.getAmount();
                road = state.roads[mineRoadIndex];
                buildingType2 = road.getType();
                // An intact stone mine sets bit 5 in its owner's CityState flags. The owner index
                // is data.flags & 3, so it is 0 to 3.
                if (!road.isBroken() && buildingType2 == BuildingType.STONE_MINE) {
                    CityState city3 = state.units[data.flags & 3];
                    city3.flags = BitOps.setBit(city3.flags, 5);
                }
                // directions is indexed by type value minus 5, so this needs a building type whose
                // value is at least 5; a lower value gives a negative index and an
                // ArrayIndexOutOfBoundsException.
                data.setHighA(RoadBuilder.directions[buildingType2.getValue() - 5]);
                if (data.getTagA() != 0) {
                    // With a nonzero tagA the building's settings get bit 4 set and bit 3 cleared
                    // before the neighbour gets stockA 1.
                    road.settings = BitOps.setBit(road.settings, 4);
                    road.settings = BitOps.clearBit(road.settings, 3);
                    int mineOffset = tile + grid.getCounterD();
                    int tile6 = mineOffset & grid.getCounterA();
                    Tile2 location13 = grid.getTileAt(tile6);
                    int index9 = location13.getAmount();
                    SerfState city4 = state.cities[index9];
                    city4.stockA = 1;
                    city4.blocked = 0;
                    city4.stockB = 0;
                }
                data.setKind(SerflingTask.MINING);
                data.setTagA(0);
                data.setLowA(0);
                data.setLowB(0);
                return;
            case STEEL_WORKER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                roadIndex2 = location10.getAmount();
                road = state.roads[roadIndex2];
                data.setLowB(0);
                // lowB ends as 0 for an intact STEEL_WORKER building and as 0xff (~0 cut to a
                // byte) otherwise. That choice makes blocked below 2 or 1.
                if (road.isBroken() || road.getType() != BuildingType.STEEL_WORKER) {
                    data.setLowB(IntOps.maskByte(~data.getLowB()));
                }
                if (data.getTagA() != 0) {
                    int tile3 = tile + grid.getCounterD();
                    int tile4 = tile3 & grid.getCounterA();
                    Tile2 location12 = grid.getTileAt(tile4);
                    int index7 = location12.getAmount();
                    SerfState city2 = state.cities[index7];
                    city2.stockA = 4;
                    city2.stockB = 0;
                    city2.blocked = 2;
                    if (data.getLowB() != 0) {
                        city2.blocked = 1;
                    }
                    city2.priority = 0;
                }
                data.setKind(SerflingTask.SMELTING);
                data.setTagA(0);
                return;
            case FISHERMAN:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                data.setKind(SerflingTask.PLANNING_FISHING);
                return;
            case FARMER_PIGS: {
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                // With tagA 0 the farmer starts FARMING_PIG with tagA 6 and score 0 and touches
                // neither building nor neighbour. Otherwise building slot 1 is set to 1, the
                // neighbour gets stockA 16, and the task starts with tagA 0 and the low-word
                // score.
                if (data.getTagA() == 0) {
                    data.setKind(SerflingTask.FARMING_PIG);
                    data.setTagA(6);
                    data.setScore(0);
                    return;
                }
                roadIndex2 = location10.getAmount();
                road = state.roads[roadIndex2];
                road.slots[1] = 1;
                int tile3 = tile + grid.getCounterD();
                int tile4 = tile3 & grid.getCounterA();
                Tile2 location12 = grid.getTileAt(tile4);
                int index7 = location12.getAmount();
                SerfState city2 = state.cities[index7];
                city2.stockA = 16;
                city2.blocked = 0;
                city2.stockB = 0;
                data.setKind(SerflingTask.FARMING_PIG);
                data.setTagA(0);
                return;
            }
            case BUTCHER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                // The producing cases share one pattern: a nonzero tagA resets the neighbour, then
                // the task starts with tagA 0. The butcher uses stockA 8, the miller 16, the baker
                // 32, the docker 2, the tool maker 2 with blocked 4, and the smith 4 with blocked
                // 4.
                if (data.getTagA() != 0) {
                    int tile3 = tile + grid.getCounterD();
                    int tile4 = tile3 & grid.getCounterA();
                    Tile2 location12 = grid.getTileAt(tile4);
                    int index7 = location12.getAmount();
                    SerfState city2 = state.cities[index7];
                    city2.stockA = 8;
                    city2.stockB = 0;
                    city2.blocked = 0;
                }
                data.setKind(SerflingTask.SLAUGHTERING);
                data.setTagA(0);
                return;
            case FARMER_CORN:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                data.setKind(SerflingTask.PLANNING_FARMING);
                return;
            case MILLER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                if (data.getTagA() != 0) {
                    int tile3 = tile + grid.getCounterD();
                    int tile4 = tile3 & grid.getCounterA();
                    Tile2 location12 = grid.getTileAt(tile4);
                    int index7 = location12.getAmount();
                    SerfState city2 = state.cities[index7];
                    city2.stockA = 16;
                    city2.blocked = 0;
                    city2.stockB = 0;
                }
                data.setKind(SerflingTask.GRINDING_FLOUR);
                data.setTagA(0);
                return;
            case BAKER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                if (data.getTagA() != 0) {
                    int tile3 = tile + grid.getCounterD();
                    int tile4 = tile3 & grid.getCounterA();
                    Tile2 location12 = grid.getTileAt(tile4);
                    int index7 = location12.getAmount();
                    SerfState city2 = state.cities[index7];
                    city2.stockA = 32;
                    city2.blocked = 0;
                    city2.stockB = 0;
                }
                data.setKind(SerflingTask.BAKING);
                data.setTagA(0);
                return;
            case DOCKER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                if (data.getTagA() != 0) {
                    int tile3 = tile + grid.getCounterD();
                    int tile4 = tile3 & grid.getCounterA();
                    Tile2 location12 = grid.getTileAt(tile4);
                    int index7 = location12.getAmount();
                    SerfState city2 = state.cities[index7];
                    city2.stockA = 2;
                    city2.blocked = 0;
                    city2.stockB = 0;
                }
                data.setKind(SerflingTask.BUILDING_BOAT);
                data.setTagA(0);
                return;
            case TOOL_MAKER:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                if (data.getTagA() != 0) {
                    int tile3 = tile + grid.getCounterD();
                    int tile4 = tile3 & grid.getCounterA();
                    Tile2 location12 = grid.getTileAt(tile4);
                    int index7 = location12.getAmount();
                    SerfState city2 = state.cities[index7];
                    city2.stockA = 2;
                    city2.stockB = 0;
                    city2.blocked = 4;
                    city2.priority = 0;
                }
                data.setKind(SerflingTask.MAKING_TOOL);
                data.setTagA(0);
                return;
            case SMITH:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                tile = data.getTimer();
                location10 = grid.getTileAt(tile);
                location10.setStoneCount(0);
                if (data.getTagA() != 0) {
                    int tile3 = tile + grid.getCounterD();
                    int tile4 = tile3 & grid.getCounterA();
                    Tile2 location12 = grid.getTileAt(tile4);
                    int index7 = location12.getAmount();
                    SerfState city2 = state.cities[index7];
                    city2.stockA = 4;
                    city2.stockB = 0;
                    city2.blocked = 4;
                    city2.priority = 0;
                }
                data.setKind(SerflingTask.FORGING);
                data.setTagA(0);
                return;
            case GEOLOGIST:
                if (data.getTagA() == 0xfe) {
                    returnToStock(state, data);
                    break;
                }
                // The geologist leaves the tile's stone count untouched and restarts with score 0.
                data.setKind(SerflingTask.SEARCHING_POSITION_FOR_SOIL_SAMPLE);
                data.setScore(0);
                return;
            case NO_PROFESSION: {
                // Unlike returnToStock, this path runs without a tagA test and raises the
                // inventory's freeCount before stocking the serfling.
                tile = data.getTimer();
                location10 = state.map.getTileAt(tile);
                location10.setStoneCount(0);
                int stockRoadIndex = location10.getAmount();
                road = state.roads[stockRoadIndex];
                BuildingInventory building = state.buildings[road.encodePosition()];
                building3 = building;
                building3.freeCount++;

                data.setTagA(0);
                data.setLowWord(0);
                data.setHighWord(building3.buildingId);
                data.setKind(SerflingTask.STAYING_INSIDE_STOCK);
                building3.addToStock(data);
                return;
            }
            // All five knight grades take the same path.
            case KNIGHT_GRADE_1:
                updateGuard(context, data);
                return;
            case KNIGHT_GRADE_2:
                updateGuard(context, data);
                return;
            case KNIGHT_GRADE_3:
                updateGuard(context, data);
                return;
            case KNIGHT_GRADE_4:
                updateGuard(context, data);
                return;
            case KNIGHT_GRADE_5:
                updateGuard(context, data);
                return;
            // For any other profession the task is unchanged, and only level and score were
            // updated above.
            default:
                break;
        }
    }

    /**
     * Clears the stone count at the serfling's tile and adds the serfling to its building's
     * inventory, with the building id in its high word, a zero low word, tagA 0 and the
     * STAYING_INSIDE_STOCK task. freeCount is left as it is.
     */
    private static void returnToStock(final GameState gameState, final TileData data) {
        TileGrid grid = gameState.map;
        Tile2 location2 = grid.getTileAt(data.getTimer());
        location2.setStoneCount(0);
        int tile2 = location2.getAmount();
        Building road2 = gameState.roads[tile2];
        BuildingInventory building = gameState.buildings[road2.encodePosition()];
        data.setHighWord(building.buildingId);
        data.setLowWord(0);
        data.setKind(SerflingTask.STAYING_INSIDE_STOCK);
        data.setTagA(0);
        building.addToStock(data);
    }

    /**
     * Stocks a knight marked 0xfe or marks it lost when settings bit 5 is set. Otherwise it
     * registers the knight with its building and picks the guarding task from the building's type.
     * The first knight while settings bit 4 is clear also triggers the message, neighbour reset,
     * road build and alerts.
     */
    private static void updateGuard(final GameContext context, final TileData data) {
        GameState state = context.state;
        if (data.getTagA() == 0xfe) {
            returnToStock(state, data);
            return;
        }
        TileGrid grid = state.map;
        int location = data.getTimer();
        Tile2 tile = grid.getTileAt(location);
        int roadIndex = tile.getAmount();
        Building road = state.roads[roadIndex];
        // A set bit 5 makes the knight lost with score 0, and the building is left unchanged.
        if (BitOps.getBit(road.settings, 5) != 0) {
            data.setScore(0);
            data.setKind(SerflingTask.BEEING_LOST);
            return;
        }

        tile.setStoneCount(0);
        // The building's previous counter value moves into the knight's high word, and the
        // knight's size takes its place in counter.
        data.setHighWord(road.counter);
        road.counter = data.size;
        // A manned building tells its owner of the next attacker (engageBuilding clears the bit);
        // every knight coming in, a defender back from a fight too, arms it again.
        road.capacity = BitOps.setBit(road.capacity, 0);
        // A castle knight counts towards the owner's knightCount and triggers no alert or road
        // build.
        if (road.slots[0] == 0xff) {
            data.setKind(SerflingTask.GUARDING_CASTLE);
            CityState city = state.units[road.flags & 3];
            data.setScore(6000);
            city.knightCount++;
            return;
        }
        // Outside the castle, each arriving knight adds 15 to slots[0].
        road.slots[0] += 15;
        BuildingType type = road.getType();

        // A broken guard room or watch tower falls through to the garrison branch, where
        // Assert.fail is called for any type other than GARRISON.
        if (!road.isBroken() && type == BuildingType.GUARD_ROOM) {
            data.setKind(SerflingTask.GUARDING_GUARD_ROOM);
        } else if (!road.isBroken() && type == BuildingType.WATCH_TOWER) {
            data.setKind(SerflingTask.GUARDING_WATCH_TOWER);
        } else {
            if (type != BuildingType.GARRISON) {
                Assert.fail("Invalid building type " + type + " for serfling state: " + SerflingTask.GUARDING_GARRISON, false);
            }
            data.setKind(SerflingTask.GUARDING_GARRISON);
        }
        // The three post types guard with score 6000, the same as the castle.
        data.setScore(6000);
        // The first knight to get here sets bit 4. The message, neighbour reset and road build
        // below then run again only after something clears that bit.
        if (BitOps.getBit(road.settings, 4) != 0) {
            return;
        }
        road.settings = BitOps.setBit(road.settings, 4);
        int buildingId;
        if (!road.isBroken() && type == BuildingType.GUARD_ROOM) {
            buildingId = 0;
        } else if (!road.isBroken() && type == BuildingType.WATCH_TOWER) {
            buildingId = 32;
        } else {
            if (type != BuildingType.GARRISON) {
                Assert.fail("Invalid building type " + type + " for message id: " + 64, false);
            }
            buildingId = 64;
        }
        // The message id is 6 plus 0, 32 or 64: 6 for a guard room, 38 for a watch tower and 70
        // for a garrison. It goes to players[road.flags & 3] with road.owner as its argument.
        int messageID = buildingId + 6;
        int buildingId2 = road.owner;
        int city2 = road.flags & 3;
        GameContext.postMessage(state.players[city2], messageID, buildingId2);
        int offsetTile = location + grid.getCounterD();
        int neighbourTile = offsetTile & grid.getCounterA();
        Tile2 location16 = grid.getTileAt(neighbourTile);
        int buildingId3 = location16.getAmount();
        SerfState city3 = state.cities[buildingId3];
        city3.stockA = 0;
        city3.blocked = 8;
        city3.priority = 0;

        // road.owner is split with the grid's masks into two parts, and the extra shift of 2
        // divides each part by 4 before both are passed to RoadBuilder.build.
        int top = (road.owner & grid.getFlagsA()) >>> 2;
        int left = (road.owner & grid.getCounterY()) >>> (grid.getShift() + 2);

        // remember every player's position to detect changes made by the build
        CityState[] units = state.units;
        // Both arrays are sized to units, so entry i holds the coordinates unit i had before the
        // build.
        final int[] topPositions = new int[units.length];
        final int[] leftPositions = new int[units.length];
        for (int i = 0; i < units.length; i++) {
            final CityState city4 = units[i];
            topPositions[i] = city4.cityX;
            leftPositions[i] = city4.cityY;
        }
        // The build may move any unit's cityX or cityY, and each unit is then compared with its
        // own snapshot.
        RoadBuilder.build(context, top, left);
        for (int i = 0; i < units.length; i++) {
            final CityState city4 = units[i];
            sendAlert(city4, data, topPositions[i], leftPositions[i]);
        }
    }

    /**
     * Posts at most one message to the unit, and only if one of its coordinates went down. No
     * message is posted when both stayed the same or grew.
     */
    private static void sendAlert(final CityState city4, final TileData data, final int topPositions, final int leftPositions) {

        int alert;
        if (city4.cityY >= leftPositions) {
            if (city4.cityX >= topPositions) {
                return;
            }
            // cityY held but cityX dropped, so the id is 8 plus 32 for each step of the knight's
            // owner index (data.flags & 3). For index 1 this gives 40.
            alert = 8 + (data.flags & 3) * 32;
        } else {
            // A lower cityY wins whatever cityX did. For owner index 2 the id is 9 + 64 = 73.
            alert = 9 + (data.flags & 3) * 32;
        }
        // The knight's tile (its timer) is passed with the message.
        GameContext.postMessage(city4, alert, data.getTimer());
    }

}
