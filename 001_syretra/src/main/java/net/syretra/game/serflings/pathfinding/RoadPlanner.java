/*
 * Keeps the flag network: each flag owns a node slot in gameState.cities, tracked by the occupancy
 * bitmap (eight slots per byte, the first in bit 7) and by regionCount, one past the highest slot
 * in use. placeRoad claims a slot through reservePathSlot, marks the tile as a flag and stores the
 * slot in the tile's amount. connectRoad reads that slot back to remove the flag, join the roads
 * at its lowest and highest directions into one, dismiss surplus carriers, clear targets and
 * requests naming it, and free the slot. updateRoads and offerGoods each handle every 32nd slot
 * group or inventory per call, picked by the phase in gameState.happiness, and search
 * breadth-first over open roads, stamping the nodes they visit.
 */
package net.syretra.game.serflings.pathfinding;

import java.util.Arrays;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.building.RoutePlanner;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.PathTools;
import net.syretra.game.serflings.map.PlacementType;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.view.BaseRecord;
import net.syretra.game.serflings.view.CountRecord;
import net.syretra.game.serflings.view.PayloadRecord;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;
import net.syretra.util.IntOps;

/**
 * All members are static and work on the GameState passed in, whose cities array holds one
 * SerfState per node slot.
 */
public final class RoadPlanner {
    /**
     * Read in pairs per good code: stepTable[good*2] is the bit tested in a flag's stock mask and
     * stepTable[good*2+1] picks the group, 0 for stockA scored by stockB, 1 for blocked scored by
     * priority. A bit of -1 means the good has no such bit; updateRoads then asks
     * RoutePlanner.findRoute for its destination, and offerGoods never offers it.
     */
    private static int[] stepTable = {-1, -1, 0, 0, 3, 0, 0, 0, 4, 0, 5, 0, 0, 0, 5, 1, 1, 0, -1, -1, 4, 1, 1, 1, 2, 1, 2, 0, 0,
            1, 3, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Claims the lowest free node slot, where slot 8k+i is bit 7-i of occupancy byte k. Returns a
     * PayloadRecord of kind 0 with the slot number and its zeroed SerfState, or kind -1 when no
     * slot below cities.length is free. Example: bytes 0xFF then 0xE0 yield slot 11, and byte 1
     * becomes 0xF0.
     */
    public static PayloadRecord reservePathSlot(GameState gameState) {
        int cityIndex = 0;
        boolean found = false;
        byte occupiedBits = -1;
        int byteIndex = 0;
        int slotNumber = 0;
        while (true) {
            occupiedBits = gameState.occupancy[byteIndex];
            byteIndex++;
            // A byte of 0xFF has all eight slots taken and is skipped in one step; once the
            // skipped slots reach cities.length the scan gives up with no result.
            if (IntOps.maskByte(occupiedBits) == IntOps.maskByte(-1)) {
                cityIndex += 8;
                slotNumber += 8;
                if (slotNumber >= gameState.cities.length) {
                    break;
                }
            } else {
                found = true;
                break;
            }
        }
        if (!found) {
            return new PayloadRecord(-1);
        }
        // Walks from bit 7 downwards to the first clear bit, which exists because the byte is not
        // 0xFF; slotNumber and cityIndex advance together and stay equal.
        int bit = 7;
        while (BitOps.getBit(occupiedBits, bit) != 0) {
            bit--;
            slotNumber++;
            cityIndex++;
        }
        // The last byte can cover slots past the end of cities, so a clear bit there still means
        // no slot is free.
        if (slotNumber >= gameState.cities.length) {
            return new PayloadRecord(-1);
        }
        int updatedBits = BitOps.setBit(occupiedBits, bit);
        // byteIndex was already advanced past the byte just read, hence the -1.
        gameState.occupancy[byteIndex - 1] = (byte) updatedBits;
        // A slot taken right at the top raises regionCount by one; a slot reused below it leaves
        // the count alone. connectRoad lowers it again when the top slot is freed.
        if (slotNumber == gameState.regionCount) {
            gameState.regionCount++;
        }
        // Zeroes these counters, slot arrays and deliveries, which a flag that held this slot
        // before may have left set.
        SerfState serfState = gameState.cities[cityIndex];
        serfState.visitStamp = 0;
        serfState.kind = 0;
        serfState.flags = 0;
        serfState.level = 0;
        serfState.distance = 0;
        Arrays.fill(serfState.cargoSlots, 0);
        Arrays.fill(serfState.inputSlots, 0);
        serfState.stockA = 0;
        serfState.stockB = 0;
        serfState.blocked = 0;
        serfState.priority = 0;
        Arrays.fill(serfState.deliveries, 0);
        return new PayloadRecord(0, slotNumber, serfState);
    }

    /**
     * Removes the flag on tile (x, y): a serf standing there may be marked lost, the roads leaving
     * at the lowest and highest direction bits are traced and joined into one road between their
     * far flags, carriers past the new limit are dismissed, targets and goods naming the flag or
     * the road's ends are cleared, and the flag's node slot is freed.
     */
    public static void connectRoad(GameState gameState, int x, int y) {
        int rowStart = y << gameState.map.getWidthShift();
        int position = rowStart + x;
        int doubled = position + position;
        // The tile index is four times the map position. Example with widthShift 6: x 3, y 2 give
        // position 131 and tileIndex 524. placeRoad uses the same form.
        int tileIndex = doubled + doubled;
        Tile2 tile = gameState.map.getTile(tileIndex);
        // The stone count is read here as an index into regions; 0 means no serf stands on the
        // tile.
        int serfIndex = tile.getStoneCount();
        if (serfIndex != 0) {
            TileData serf = gameState.regions[serfIndex];
            SerflingTask kind = serf.getKind();
            // Serfs entering or leaving a building are marked lost only through highB. A walking
            // serf is lost at once when no road leaves the flag; other serfs keep their task.
            if (kind != SerflingTask.BUILDING_FINISH && kind != SerflingTask.LEAVING_BUILDING && kind != SerflingTask.WALKING_AWAY_FROM_BUILDING) {
                if (kind == SerflingTask.WALKING_PATH && (tile.getFlags() & 0x3f) == 0) {
                    serf.setKind(SerflingTask.BEEING_LOST);
                }
            } else {
                serf.setHighB(SerflingTask.BEEING_LOST.getCode());
            }
        }
        // The tile's amount is the node slot placeRoad stored there; it is read again below before
        // being cleared.
        GameContext.releaseUnit(gameState.units, tile.getAmount());
        // Bits 0 to 5 of the tile flags mark the directions in which a road leaves the flag; with
        // none set there is no road to join.
        int flags = tile.getFlags() & 0x3f;
        if (flags != 0) {
            // firstDirection is the lowest road bit. tracePath follows that road to its far flag
            // and fills the Region: width is that flag's node, height the road's direction there,
            // x a value summed into the new capacity, y the carrier count and serfs their indices
            // in regions.
            int firstDirection;
            for (firstDirection = 0; BitOps.getBit(flags, firstDirection) == 0; firstDirection++) {
            }
            Region region = new Region();
            PathTools.tracePath(gameState, tileIndex, firstDirection, region);
            // Counts down from 5 to the highest set road bit; flags is non-zero here, so it stops
            // before going below 0.
            int lastDirection = 5;
            while (BitOps.getBit(flags, lastDirection) == 0 && --lastDirection >= 0) {
            }
            Region region2 = new Region();
            PathTools.tracePath(gameState, tileIndex, lastDirection, region2);
            // start and end are the far flags' nodes; the removed flag drops out from between
            // them.
            SerfState start = gameState.cities[region.width];
            SerfState end = gameState.cities[region2.width];
            int startDirection = region.height;
            int endDirection = region2.height;
            // Bits 3 to 5 of deliveries[d] (mask 56) get the direction the road has at the other
            // end, so each end knows the other's entry direction; the mask 199 keeps bits 0 to 2,
            // 6 and 7.
            start.deliveries[startDirection] = (start.deliveries[startDirection] & 199) | (endDirection << 3);
            end.deliveries[endDirection] = (startDirection << 3) | (end.deliveries[endDirection] & 199);
            // neighbours[d] names the node at the road's far end by its slotType, which the
            // searches use as an index into cities.
            start.neighbours[startDirection] = end.slotType;
            end.neighbours[endDirection] = start.slotType;
            // Bit d of distance opens the road to searches; it is cleared here and set again only
            // if the joined road keeps at least one carrier.
            start.distance = BitOps.clearBit(start.distance, startDirection);
            end.distance = BitOps.clearBit(end.distance, endDirection);
            // cargoSlots[d] packs the road: bits 4 to 6 index PathTools.limits for the most
            // carriers allowed, and bits 0 to 3, ORed in below, hold the carriers on it.
            int capacity = PathTools.capacityFor(region.x + region2.x);
            start.cargoSlots[startDirection] = capacity;
            end.cargoSlots[endDirection] = capacity;
            int limit = PathTools.limits[capacity >>> 4];
            // Carriers of both old roads now serve the joined one.
            int carrierCount = region.y + region2.y;
            if (carrierCount != 0) {
                start.distance = BitOps.setBit(start.distance, startDirection);
                end.distance = BitOps.setBit(end.distance, endDirection);
                // Example: 2 and 3 carriers with a limit of 3 give excess 2; both carriers of the
                // first road are dismissed, since its list is emptied first, and carrierCount
                // becomes 3.
                if (limit < carrierCount) {
                    // dismiss the carriers beyond the road's limit
                    int excess = carrierCount - limit;
                    carrierCount = limit;
                    int carrierIndex = 0;
                    boolean done = false;
                    if (region.y != 0) {
                        while (true) {
                            TileData carrier = gameState.regions[region.serfs[carrierIndex]];
                            carrierIndex++;
                            // An idle carrier turning active is only marked lost. Any other gets
                            // highB 255, and a good it holds in tagA goes to cancelCargo with the
                            // destination node read from lowA and lowB as a little-endian word.
                            if (carrier.getKind() == SerflingTask.IDLE_BECOMING_ACTIVE) {
                                carrier.setKind(SerflingTask.IDLE_BECOMING_LOST);
                            } else {
                                carrier.setHighB(255);
                                int cargo = carrier.getTagA();
                                if (cargo != 0) {
                                    carrier.setTagA(0);
                                    GameContext.cancelCargo(gameState, cargo, BitOps.fromBytesLittleEndian(new int[]{carrier.getLowA(), carrier.getLowB()}));
                                }
                            }
                            // Stops once excess reaches 0. When the first road's carriers run out
                            // first, carrierIndex restarts at 0 for region2's list, unless region2
                            // has no carriers.
                            if (--excess == 0) {
                                done = true;
                            } else {
                                region.y--;
                                if (region.y != 0) {
                                    continue;
                                }
                            }
                            if (!done) {
                                carrierIndex = 0;
                                if (region2.y == 0) {
                                    done = true;
                                }
                            }
                            break;
                        }
                    }
                    if (!done) {
                        // Same dismissal over the second road's carriers until excess is used up
                        // or its count reaches 0.
                        do {
                            TileData carrier = gameState.regions[region2.serfs[carrierIndex]];
                            carrierIndex++;
                            if (carrier.getKind() == SerflingTask.IDLE_BECOMING_ACTIVE) {
                                carrier.setKind(SerflingTask.IDLE_BECOMING_LOST);
                            } else {
                                carrier.setHighB(255);
                                int cargo = carrier.getTagA();
                                if (cargo != 0) {
                                    carrier.setTagA(0);
                                    GameContext.cancelCargo(gameState, cargo, BitOps.fromBytesLittleEndian(new int[]{carrier.getLowA(), carrier.getLowB()}));
                                }
                            }
                            if (--excess == 0) {
                                break;
                            }
                            region2.y--;
                        } while (region2.y != 0);
                    }
                }
                // The kept count, at most the limit, goes into the low bits of both ends' cargo
                // slots.
                start.cargoSlots[startDirection] |= carrierCount;
                end.cargoSlots[endDirection] |= carrierCount;
            }
            // Serfs whose target (node in lowA/lowB, direction in tagA) is either end of the
            // joined road get target node 0 and tagA 254: serfs staying inside a stock, walking a
            // path or leaving an inventory always, and serfs leaving or walking away from a
            // building only when highB is 2.
            int startNode = region.width;
            int startSlot = region.height;
            int endNode = region2.width;
            int endSlot = region2.height;
            // mapData has one bit per unit, the first in bit 7 of byte 0 as in occupancy; the loop
            // runs unitCount times and checks only units whose bit is set.
            int remaining = gameState.unitCount;
            if (--remaining >= 0) {
                int unitIndex = 0;
                int flagByte = 0;
                int flagBit = 7;
                do {
                    TileData unit = gameState.regions[unitIndex];
                    SerflingTask unitKind = unit.getKind();
                    // Both ends are compared by node and direction, so a serf headed for another
                    // road at the same flag keeps its target.
                    if (BitOps.getBit(gameState.mapData[flagByte], flagBit) != 0
                            && (startNode == BitOps.fromBytesLittleEndian(new int[]{unit.getLowA(), unit.getLowB()}) && startSlot == unit.getTagA()
                            || endNode == BitOps.fromBytesLittleEndian(new int[]{unit.getLowA(), unit.getLowB()}) && endSlot == unit.getTagA())) {
                        if (unitKind != SerflingTask.STAYING_INSIDE_STOCK && unitKind != SerflingTask.WALKING_PATH && unitKind != SerflingTask.LEAVING_INVENTORY) {
                            if ((unitKind == SerflingTask.WALKING_AWAY_FROM_BUILDING || unitKind == SerflingTask.LEAVING_BUILDING) && unit.getHighB() == 2) {
                                unit.setTagA(254);
                                int[] splitBytes = BitOps.splitBytes(0);
                                unit.setLowA(splitBytes[0]);
                                unit.setLowB(splitBytes[1]);
                            }
                        } else {
                            unit.setTagA(254);
                            int[] splitBytes = BitOps.splitBytes(0);
                            unit.setLowA(splitBytes[0]);
                            unit.setLowB(splitBytes[1]);
                        }
                    }
                    // After bit 0 comes bit 7 of the next byte.
                    if (--flagBit < 0) {
                        flagBit = 7;
                        flagByte++;
                    }
                    unitIndex++;
                } while (--remaining >= 0);
            }
        }
        // Bit 7 of the tile flags is the flag marker placeRoad set.
        tile.setFlags(BitOps.clearBit(tile.getFlags(), 7));
        int amount = tile.getAmount();
        // Second pass over the same unit bitmap: units whose target node equals the removed flag's
        // slot get the same reset as above, whatever their tagA holds.
        int remaining = gameState.unitCount;
        if (--remaining >= 0) {
            int flagByte = 0;
            int unitIndex = 0;
            int flagBit = 7;
            do {
                if (BitOps.getBit(gameState.mapData[flagByte], flagBit) != 0) {
                    TileData unit = gameState.regions[unitIndex];
                    SerflingTask unitKind = unit.getKind();
                    if (amount == BitOps.fromBytesLittleEndian(new int[]{unit.getLowA(), unit.getLowB()})) {
                        if (unitKind != SerflingTask.STAYING_INSIDE_STOCK && unitKind != SerflingTask.WALKING_PATH && unitKind != SerflingTask.LEAVING_INVENTORY) {
                            if ((unitKind == SerflingTask.WALKING_AWAY_FROM_BUILDING || unitKind == SerflingTask.LEAVING_BUILDING) && unit.getHighB() == 2) {
                                unit.setTagA(254);
                                int[] splitBytes = BitOps.splitBytes(0);
                                unit.setLowA(splitBytes[0]);
                                unit.setLowB(splitBytes[1]);
                            } else if (unitKind == SerflingTask.TRANSPORTING_GOOD) {
                                // the good carried loses its destination: the next flag plans it again
                                unit.setLowWord(0);
                            }
                        } else {
                            unit.setTagA(254);
                            int[] splitBytes = BitOps.splitBytes(0);
                            unit.setLowA(splitBytes[0]);
                            unit.setLowB(splitBytes[1]);
                        }
                    }
                }
                if (--flagBit < 0) {
                    flagBit = 7;
                    flagByte++;
                }
                unitIndex++;
            } while (--remaining >= 0);
        }
        // The removed flag's node; its slot number is still in amount after the tile is cleared.
        SerfState flagNode = gameState.cities[amount];
        // Keeps only bit 7 of the object data, dropping the flag object code placeRoad wrote.
        tile.setObjectData(tile.getObjectData() & 128);
        tile.setAmount(0);
        int slot = 7;
        // Each non-zero input slot of the flag, 7 down to 0, is handed to cancelCargo with the
        // destination held in ioBuffer for that slot.
        do {
            int cargo;
            if ((cargo = flagNode.inputSlots[slot]) != 0) {
                GameContext.cancelCargo(gameState, cargo, flagNode.ioBuffer[slot]);
            }
        } while (--slot >= 0);
        // Goods bound for the removed flag, waiting at other flags or in an inventory's queue, lose
        // that destination and are planned again, so a flag that gets the number later never
        // receives them.
        for (SerfState other : gameState.cities) {
            for (int waiting = 0; waiting < 8; waiting++) {
                if (other.inputSlots[waiting] != 0 && other.ioBuffer[waiting] == amount) {
                    other.ioBuffer[waiting] = 0;
                }
            }
        }
        for (BuildingInventory inventory : gameState.buildings) {
            // requests[q] pairs with inputs[q], the way offerGoods fills them; the good stays
            // queued with its request cleared.
            for (int queued = 0; queued < 2; queued++) {
                if (inventory.inputs[queued] != Good.NONE && inventory.requests[queued] == amount) {
                    inventory.requests[queued] = 0;
                }
            }
        }
        // slotType is the flag's own slot; its bit sits in byte slot >>> 3 at bit (slot & 7) ^ 7,
        // the reverse of reservePathSlot. Example: slot 11 clears bit 4 of byte 1.
        int slotType;
        if ((slotType = flagNode.slotType) != 0) {
            // free the slot's occupancy bit
            int word = IntOps.lowWord(slotType);
            int byteOffset = IntOps.withLowWord(word, IntOps.lowWord(word) >>> 3);
            int occupancyIndex = IntOps.lowWord(byteOffset);
            int withSlot = IntOps.withLowWord(byteOffset, IntOps.lowWord(slotType));
            int inByte = IntOps.withLowWord(withSlot, IntOps.lowWord(withSlot) & 7);
            int bitIndex = IntOps.withLowWord(inByte, IntOps.lowWord(inByte) ^ 7);
            byte[] occupancy = gameState.occupancy;
            occupancy[occupancyIndex] = (byte) BitOps.clearBit(occupancy[occupancyIndex], IntOps.maskByte(bitIndex));
            int current = IntOps.lowWord(slotType);
            int following = IntOps.withLowWord(current, IntOps.lowWord(current) + 1);
            // Only freeing the top slot lowers regionCount: each step drops it by one and moves to
            // the previous slot's bit (bitIndex + 1, wrapping from 8 to bit 0 of the byte before)
            // until a taken slot is found. Example: regionCount 12, slot 11 freed, slot 10 taken:
            // the count ends at 11.
            if (IntOps.lowWord(following) == gameState.regionCount) {
                // shrink the used range down to the last occupied slot
                do {
                    gameState.regionCount--;
                    // With no slot left in use the method ends here, before reading below byte 0.
                    if (gameState.regionCount == 0) {
                        return;
                    }
                    bitIndex = IntOps.withLowWord(bitIndex, IntOps.lowWord(bitIndex) + 1);
                    if (IntOps.lowWord(bitIndex) == 8) {
                        bitIndex = 0;
                        occupancyIndex--;
                    }
                } while (BitOps.getBit(gameState.occupancy[occupancyIndex], IntOps.maskByte(bitIndex)) == 0);
            }
        }
    }

    /**
     * Sets a flag on the tile at cityState's position: reserves a node slot, stores cityState's
     * index in it with setCargoType, writes the flag object and marker bit 7 into the tile, and
     * records the slot in the tile's amount, which connectRoad later reads to find the node. With
     * no free slot nothing changes.
     */
    public static void placeRoad(GameState gameState, CityState cityState) {
        PayloadRecord reservedSlot = reservePathSlot(gameState);
        if (reservedSlot.kind < 0) {
            return;
        }
        SerfState serfState = (SerfState) reservedSlot.payload;
        int slotNumber = reservedSlot.value;
        serfState.setCargoType(cityState.getIndex());
        // Same tile index form as connectRoad: four times (y << widthShift) + x.
        int rowStart = cityState.getY() << gameState.map.getWidthShift();
        int position = rowStart + cityState.getX();
        int doubled = position + position;
        int tileIndex = doubled + doubled;
        Tile2 tile = gameState.map.getTile(tileIndex);
        // Clears the object code but keeps bit 7, then ORs in the FLAG code.
        tile.setObjectData(tile.getObjectData() & 128);
        tile.setObjectData(tile.getObjectData() | MapObjectType.FLAG.getCode());
        tile.setFlags(BitOps.setBit(tile.getFlags(), 7));
        GameContext.refreshTile(gameState.map, tileIndex);
        tile.setAmount(slotNumber);
        // Other placement types stop at the bare flag; PATH goes on to build a path from it.
        if (cityState.getPlacementType() != PlacementType.PATH) {
            return;
        }
        PathTools.buildPath(gameState, cityState.getX(), cityState.getY());
    }

    /**
     * Handles one phase of node slots per call. For each flag in use it counts the directions its
     * goods already took; when bit 7 of level marks it for replanning, it gives each waiting good
     * a destination or a first road; last it updates which roads are open to searches and asks for
     * carriers.
     */
    public static void updateRoads(GameState gameState) {
        int startGroup;
        // The phase comes from gameState.happiness; 32 or more does nothing.
        if ((startGroup = gameState.happiness) >= 32) {
            return;
        }
        // Group g covers slots 32g to 32g+31 and occupancy bytes 4g to 4g+3. Example: phase 3
        // starts with slots 96 to 127 in bytes 12 to 15, then slots 1120 to 1151 in bytes 140 to
        // 143.
        int slotBase = startGroup << 5;
        int cityBase = slotBase;
        int doubledGroup = startGroup + startGroup;
        int byteIndex = doubledGroup + doubledGroup;
        do {
            // The pass stops at regionCount, which reservePathSlot and connectRoad keep one past
            // the highest slot in use.
            if (slotBase >= gameState.regionCount) {
                return;
            }
            // assemble the 32 occupancy bits of this group
            int pair = IntOps.withLowByte(gameState.occupancy[byteIndex] << 8, gameState.occupancy[byteIndex + 1]);
            int rotated = BitOps.rotate(pair, 16, BitWidth.DWORD.getBits());
            int withThird = IntOps.withLowByte(rotated, gameState.occupancy[byteIndex + 2]);
            int shiftedWord = IntOps.withLowWord(withThird, withThird << 8);
            int groupMask;
            // groupMask is byte0 << 24 | byte1 << 16 | byte2 << 8 | byte3, so bit 31 is the
            // group's first slot and bit 0 its last, the bit order of reservePathSlot; an empty
            // group is skipped.
            if ((groupMask = IntOps.withLowByte(shiftedWord, gameState.occupancy[byteIndex + 3])) != 0) {
                int cityIndex = cityBase;
                int slotIndex = slotBase;
                // bit runs from 31 down to 0 while slotIndex and cityIndex step up from the
                // group's first slot.
                int bit = 31;
                do {
                    if (BitOps.getBit(groupMask, bit) != 0) {
                        // The routing code below reuses slotBase, groupMask, bit, byteIndex and
                        // cityBase as scratch, so they are saved here and restored after this
                        // flag.
                        int savedSlotBase = slotBase;
                        int savedMask = groupMask;
                        int savedBit = bit;
                        int savedByteIndex = byteIndex;
                        int savedCityBase = cityBase;
                        SerfState entry = gameState.cities[cityIndex];
                        // claimed counts, per direction, the goods already sent that way, in unary
                        // layers of one byte: the first good for direction d sets bit d, a second
                        // d+8, a third d+16, a fourth or more d+24.
                        int claimed = 0;
                        int slot = 7;
                        int scratch;
                        do {
                            // Bits 5 to 7 of an input slot hold the good's direction plus one, so
                            // after the decrement -1 means it has none yet.
                            scratch = entry.inputSlots[slot] >>> 5;
                            if (--scratch >= 0) {
                                int inFirst = BitOps.getBit(claimed, scratch);
                                claimed = BitOps.setBit(claimed, scratch);
                                if (inFirst != 0) {
                                    int layerBit = scratch;
                                    layerBit += 8;
                                    int inSecond = BitOps.getBit(claimed, layerBit);
                                    claimed = BitOps.setBit(claimed, layerBit);
                                    if (inSecond != 0) {
                                        layerBit += 8;
                                        int inThird = BitOps.getBit(claimed, layerBit);
                                        claimed = BitOps.setBit(claimed, layerBit);
                                        if (inThird != 0) {
                                            layerBit += 8;
                                            claimed = BitOps.setBit(claimed, layerBit);
                                        }
                                    }
                                }
                            }
                        } while (--slot >= 0);
                        // one byte of claimed directions per layer
                        int lowMask = IntOps.maskByte(claimed);
                        int nextWord = IntOps.withLowWord(claimed, claimed >>> 8);
                        int secondMask = IntOps.maskByte(nextWord);
                        int rotatedClaims = BitOps.rotate(nextWord, 16, BitWidth.DWORD.getBits());
                        int thirdMask = IntOps.maskByte(rotatedClaims);
                        int fourthMask = IntOps.maskByte(IntOps.withLowWord(rotatedClaims, rotatedClaims >>> 8));
                        int usedSlots = 0;
                        // Bit 7 of level marks the flag for replanning. It is cleared first, and
                        // each branch below that leaves a good without a road sets it again, so a
                        // later pass retries; usedSlots is counted only on such passes.
                        if (BitOps.isBitSet(entry.level, 7)) {
                            entry.level = BitOps.clearBit(entry.level, 7);
                            int slotNo = 7;
                            do {
                                SerfState owner = gameState.cities[cityIndex];
                                int slotValue = owner.inputSlots[slotNo];
                                if (slotValue != 0) {
                                    usedSlots++;
                                    // Bits 5 to 7 clear: the good has no road yet. priorityStop
                                    // holds its destination node, 0 when it has none.
                                    if ((slotValue & 224) == 0) {
                                        int savedSlotNo = slotNo;
                                        int savedSlotIndex = slotIndex;
                                        int savedCityIndex = cityIndex;
                                        int target;
                                        if ((target = owner.priorityStop[slotNo]) == 0) {
                                            // The good's code is in bits 0 to 4 and picks its pair
                                            // in stepTable.
                                            int cargo = owner.inputSlots[slotNo] & 31;
                                            int tableIndex = cargo + cargo;
                                            groupMask = 0;
                                            int wantedBit = stepTable[tableIndex];
                                            int searching = 0;
                                            int fresh = 0;
                                            int toggle = 0;
                                            int frontier = 0;
                                            // Two ring arrays of 1000 entries. A ring stops
                                            // growing once found reaches 994, leaving room for the
                                            // six neighbours one node can still add, up to index
                                            // 999.
                                            SerfState[] current = new SerfState[1000];
                                            SerfState[] next = new SerfState[1000];
                                            // A good without a stock bit gets its destination from
                                            // RoutePlanner.findRoute: on success the count is
                                            // stored and the flag is marked for a later pass; on
                                            // failure the good falls through to the open-road
                                            // choice below.
                                            if (wantedBit == -1) {
                                                CountRecord route = RoutePlanner.findRoute(gameState, owner);
                                                BaseRecord result = route;
                                                int count = route.count;
                                                if (result.kind != -1) {
                                                    owner.priorityStop[slotNo] = count;
                                                    owner.level = BitOps.setBit(owner.level, 7);
                                                    slotNo = savedSlotNo;
                                                    slotIndex = savedSlotIndex;
                                                    cityIndex = savedCityIndex;
                                                } else {
                                                    searching = 1;
                                                }
                                            } else {
                                                // For a good with a stock bit, groupMask takes its
                                                // group, and the search starting from the owner
                                                // looks for the flag with the highest score among
                                                // those holding that bit.
                                                groupMask = stepTable[tableIndex + 1];
                                                // slotIndex holds the search stamp and bit the best score while searching
                                                int[] stamp = GameContext.nextSearchStamp(gameState);
                                                slotIndex = stamp[0];
                                                toggle = stamp[1];
                                                owner.visitStamp = slotIndex;
                                                current[0] = owner;
                                                frontier = 0;
                                                bit = 0;
                                                searching = 1;
                                                fresh = 1;
                                            }
                                            if (searching != 0) {
                                                if (fresh == 0) {
                                                    slotNo = savedSlotNo;
                                                    slotIndex = savedSlotIndex;
                                                    cityIndex = savedCityIndex;
                                                }
                                                int resolved = 0;
                                                while (true) {
                                                    SerfState node = gameState.cities[cityIndex];
                                                    int found;
                                                    if (fresh != 0) {
                                                        fresh = 0;
                                                        SerfState best = null;
                                                        int exhausted = 0;
                                                        // breadth-first search, one ring of neighbours per round
                                                        do {
                                                            SerfState[] from = current;
                                                            int read = 0;
                                                            SerfState[] to = next;
                                                            cityIndex = 0;
                                                            // toggle flips every round, so current and next take
                                                            // turns as the ring read and the ring written.
                                                            if ((toggle ^= 0xffffffff) == 0) {
                                                                SerfState[] swap = from;
                                                                from = to;
                                                                read = 0;
                                                                to = swap;
                                                                cityIndex = 0;
                                                            }
                                                            // slotNo counts the ring down from frontier, which
                                                            // is the ring's size minus one, the same convention
                                                            // as found.
                                                            slotNo = frontier;
                                                            found = -1;
                                                            do {
                                                                SerfState visited = from[read];
                                                                read++;
                                                                // probe is distance shifted left so that bits 5, 4,
                                                                // 3, 2, 1 and 0 in turn land on bit 7 of the low
                                                                // byte, tested by isByteNegative; these open-road
                                                                // bits are checked in the order UP, UP_LEFT, LEFT,
                                                                // DOWN, DOWN_RIGHT, RIGHT.
                                                                int probe = visited.distance + visited.distance;
                                                                probe += probe;
                                                                if (IntOps.isByteNegative(probe)) {
                                                                    SerfState neighbour = gameState.cities[visited.neighbours[Direction.UP.getIndex()]];
                                                                    // A node is stamped when first seen, so it is queued
                                                                    // and scored at most once per search.
                                                                    if (slotIndex != neighbour.visitStamp) {
                                                                        neighbour.visitStamp = slotIndex;
                                                                        to[cityIndex] = neighbour;
                                                                        cityIndex++;
                                                                        found++;
                                                                        // Group 0 tests stockA and scores by stockB; group 1
                                                                        // tests blocked and scores by priority. A score must
                                                                        // beat bit, which starts at 0, so a score of 0 never
                                                                        // wins.
                                                                        int stock = groupMask == 0 ? neighbour.stockA : neighbour.blocked;
                                                                        if (BitOps.getBit(stock, wantedBit) != 0) {
                                                                            int score = groupMask == 0 ? neighbour.stockB : neighbour.priority;
                                                                            if (bit < score) {
                                                                                bit = score;
                                                                                best = neighbour;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                probe += probe;
                                                                if (IntOps.isByteNegative(probe)) {
                                                                    SerfState neighbour = gameState.cities[visited.neighbours[Direction.UP_LEFT.getIndex()]];
                                                                    if (slotIndex != neighbour.visitStamp) {
                                                                        neighbour.visitStamp = slotIndex;
                                                                        to[cityIndex] = neighbour;
                                                                        cityIndex++;
                                                                        found++;
                                                                        int stock = groupMask == 0 ? neighbour.stockA : neighbour.blocked;
                                                                        if (BitOps.getBit(stock, wantedBit) != 0) {
                                                                            int score = groupMask == 0 ? neighbour.stockB : neighbour.priority;
                                                                            if (bit < score) {
                                                                                bit = score;
                                                                                best = neighbour;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                probe += probe;
                                                                if (IntOps.isByteNegative(probe)) {
                                                                    SerfState neighbour = gameState.cities[visited.neighbours[Direction.LEFT.getIndex()]];
                                                                    if (slotIndex != neighbour.visitStamp) {
                                                                        neighbour.visitStamp = slotIndex;
                                                                        to[cityIndex] = neighbour;
                                                                        cityIndex++;
                                                                        found++;
                                                                        int stock = groupMask == 0 ? neighbour.stockA : neighbour.blocked;
                                                                        if (BitOps.getBit(stock, wantedBit) != 0) {
                                                                            int score = groupMask == 0 ? neighbour.stockB : neighbour.priority;
                                                                            if (bit < score) {
                                                                                bit = score;
                                                                                best = neighbour;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                probe += probe;
                                                                if (IntOps.isByteNegative(probe)) {
                                                                    SerfState neighbour = gameState.cities[visited.neighbours[Direction.DOWN.getIndex()]];
                                                                    if (slotIndex != neighbour.visitStamp) {
                                                                        neighbour.visitStamp = slotIndex;
                                                                        to[cityIndex] = neighbour;
                                                                        cityIndex++;
                                                                        found++;
                                                                        int stock = groupMask == 0 ? neighbour.stockA : neighbour.blocked;
                                                                        if (BitOps.getBit(stock, wantedBit) != 0) {
                                                                            int score = groupMask == 0 ? neighbour.stockB : neighbour.priority;
                                                                            if (bit < score) {
                                                                                bit = score;
                                                                                best = neighbour;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                probe += probe;
                                                                if (IntOps.isByteNegative(probe)) {
                                                                    SerfState neighbour = gameState.cities[visited.neighbours[Direction.DOWN_RIGHT.getIndex()]];
                                                                    if (slotIndex != neighbour.visitStamp) {
                                                                        neighbour.visitStamp = slotIndex;
                                                                        to[cityIndex] = neighbour;
                                                                        cityIndex++;
                                                                        found++;
                                                                        int stock = groupMask == 0 ? neighbour.stockA : neighbour.blocked;
                                                                        if (BitOps.getBit(stock, wantedBit) != 0) {
                                                                            int score = groupMask == 0 ? neighbour.stockB : neighbour.priority;
                                                                            if (bit < score) {
                                                                                bit = score;
                                                                                best = neighbour;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                if (IntOps.isByteNegative(scratch = probe + probe)) {
                                                                    SerfState neighbour = gameState.cities[visited.neighbours[Direction.RIGHT.getIndex()]];
                                                                    if (slotIndex != neighbour.visitStamp) {
                                                                        neighbour.visitStamp = slotIndex;
                                                                        to[cityIndex] = neighbour;
                                                                        cityIndex++;
                                                                        found++;
                                                                        int stock = groupMask == 0 ? neighbour.stockA : neighbour.blocked;
                                                                        if (BitOps.getBit(stock, wantedBit) != 0) {
                                                                            int score = groupMask == 0 ? neighbour.stockB : neighbour.priority;
                                                                            if (bit < score) {
                                                                                bit = score;
                                                                                best = neighbour;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            } while (found < 994 && --slotNo >= 0);
                                                            // found still -1 means this ring added no node: the
                                                            // reachable network is exhausted.
                                                            frontier = found;
                                                            if (IntOps.isByteNegative(found)) {
                                                                exhausted = 1;
                                                                break;
                                                            }
                                                            // Once a candidate is known, the bar rises by a
                                                            // quarter plus one each ring, so a farther flag wins
                                                            // only with a clearly higher score, and the search
                                                            // ends when the bar passes 255. Example: best 100
                                                            // gives bars 126, 158, 198, 248, then 311 ends it.
                                                            scratch = bit;
                                                            if (bit != 0) {
                                                                scratch >>>= 2;
                                                                scratch++;
                                                                bit += scratch;
                                                            }
                                                        } while (bit <= 255);
                                                        // A best flag is taken either when the bar passed
                                                        // 255 or when the rings ran out after a candidate
                                                        // was seen (bit not 0); with bit 0 and no rings
                                                        // left, the loop ends unresolved.
                                                        do {
                                                            if (exhausted == 0) {
                                                                // The chosen flag's score is halved when odd and
                                                                // zeroed when even: 7 becomes 3, 6 becomes 0.
                                                                int score = groupMask == 0 ? best.stockB : best.priority;
                                                                boolean odd = BitOps.isBitSet(score, 0);
                                                                int halved = score >>> 1;
                                                                if (!odd) {
                                                                    halved = 0;
                                                                }
                                                                if (groupMask == 0) {
                                                                    best.stockB = halved;
                                                                } else {
                                                                    best.priority = halved;
                                                                }
                                                                // The building reached through the flag's UP_LEFT
                                                                // neighbour entry counts one more request in the
                                                                // good's group.
                                                                Building building = gameState.roads[best.neighbours[Direction.UP_LEFT.getIndex()]];
                                                                if (groupMask == 0) {
                                                                    building.requests[0]++;
                                                                } else {
                                                                    building.requests[1]++;
                                                                }
                                                                // The chosen flag's slotType becomes the good's
                                                                // destination; its road is picked on a later pass,
                                                                // as level bit 7 is set.
                                                                scratch = best.slotType;
                                                                slotNo = savedSlotNo;
                                                                slotIndex = savedSlotIndex;
                                                                cityIndex = savedCityIndex;
                                                                node = gameState.cities[cityIndex];
                                                                found = slotNo;
                                                                node.priorityStop[found] = scratch;
                                                                node.level = BitOps.setBit(node.level, 7);
                                                                resolved = 1;
                                                                break;
                                                            }
                                                            exhausted = 0;
                                                        } while (bit != 0);
                                                        // Nothing found: RoutePlanner.findRoute is tried
                                                        // from the flag; when that fails too, the loop comes
                                                        // round again to the open-road choice.
                                                        if (resolved == 0) {
                                                            slotNo = savedSlotNo;
                                                            slotIndex = savedSlotIndex;
                                                            cityIndex = savedCityIndex;
                                                            CountRecord route = RoutePlanner.findRoute(gameState, node);
                                                            BaseRecord result = route;
                                                            found = route.count;
                                                            if (result.kind == -1) {
                                                                continue;
                                                            }
                                                        }
                                                    } else {
                                                        // No open road leaves the flag: the good waits and
                                                        // the flag is marked for a later pass.
                                                        if ((found = node.distance & 0x3f) == 0) {
                                                            node.level = BitOps.setBit(node.level, 7);
                                                            resolved = 1;
                                                        } else {
                                                            // The start direction is the low three bits of
                                                            // scratch, with 6 mapped to 0 and 7 to 3; the scan
                                                            // steps down from there, wrapping from 0 to 5, to
                                                            // the first open road.
                                                            int direction;
                                                            if ((direction = scratch & 7) >= 6) {
                                                                direction -= 6;
                                                                if (direction != 0) {
                                                                    direction += 2;
                                                                }
                                                            }
                                                            while (BitOps.getBit(found, direction) == 0) {
                                                                if (--direction < 0) {
                                                                    direction = 5;
                                                                }
                                                            }
                                                            // Bit 7 of deliveries[d] marks a good waiting for
                                                            // pickup on that road, with its input slot in bits 0
                                                            // to 2; a road already marked keeps its good.
                                                            if (!IntOps.isByteNegative(node.deliveries[direction])) {
                                                                node.deliveries[direction] |= slotNo;
                                                                int[] deliveries = node.deliveries;
                                                                deliveries[direction] = BitOps.setBit(deliveries[direction], 7);
                                                            }
                                                            // The good records its road as direction plus one in
                                                            // bits 5 to 7. Example: direction 3 adds 4 << 5 =
                                                            // 128.
                                                            direction++;
                                                            scratch = direction << 5;
                                                            node.inputSlots[slotNo] |= scratch;
                                                            resolved = 1;
                                                        }
                                                    }
                                                    // With a route from findRoute, its count becomes the
                                                    // good's destination and the flag is marked for a
                                                    // later pass.
                                                    if (resolved == 0) {
                                                        SerfState home = gameState.cities[cityIndex];
                                                        bit = slotNo;
                                                        home.priorityStop[bit] = found;
                                                        home.level = BitOps.setBit(home.level, 7);
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            // A good with a destination but no road: the search
                                            // tags each node with the first road taken from the
                                            // owner to reach it (kind), so the goal's kind names
                                            // the road to send the good on.
                                            SerfState[] current = new SerfState[1000];
                                            SerfState[] next = new SerfState[1000];
                                            int[] stamp = GameContext.nextSearchStamp(gameState);
                                            slotIndex = stamp[0];
                                            int toggle = stamp[1];
                                            owner.visitStamp = slotIndex;
                                            // The owner's kind is the UP value, marking it as the
                                            // start.
                                            owner.kind = Direction.UP.getValue();
                                            // pending holds the owner's open roads not yet queued.
                                            int pending = owner.distance & 0x3f;
                                            int queued = 0;
                                            bit = -1;
                                            int blocked;
                                            // The owner's neighbours are queued by how many goods
                                            // already use their road: open roads with none first,
                                            // then one (lowMask ^ secondMask), two, three, and
                                            // four or more last. Nodes keep the tag of whichever
                                            // road reached them first, so at equal depth the less
                                            // used road wins.
                                            if ((blocked = (lowMask ^ 0x3f) & pending) != 0) {
                                                int[] state = collectNeighbours(gameState, pending, groupMask, -1, blocked, slotIndex, owner, current, 0);
                                                scratch = state[0];
                                                pending = state[1];
                                                groupMask = state[2];
                                                bit = state[3];
                                                slotIndex = state[5];
                                                queued = state[6];
                                            }
                                            if (pending != 0) {
                                                int changed;
                                                scratch = secondMask;
                                                if ((changed = lowMask ^ scratch) != 0) {
                                                    int[] state = collectNeighbours(gameState, pending, groupMask, bit, changed, slotIndex, owner, current, queued);
                                                    scratch = state[0];
                                                    pending = state[1];
                                                    groupMask = state[2];
                                                    bit = state[3];
                                                    slotIndex = state[5];
                                                    queued = state[6];
                                                }
                                                if (pending != 0) {
                                                    scratch = thirdMask;
                                                    if ((changed = secondMask ^ scratch) != 0) {
                                                        int[] state = collectNeighbours(gameState, pending, groupMask, bit, changed, slotIndex, owner, current, queued);
                                                        scratch = state[0];
                                                        pending = state[1];
                                                        groupMask = state[2];
                                                        bit = state[3];
                                                        slotIndex = state[5];
                                                        queued = state[6];
                                                    }
                                                    if (pending != 0) {
                                                        scratch = fourthMask;
                                                        if ((changed = thirdMask ^ scratch) != 0) {
                                                            int[] state = collectNeighbours(gameState, pending, groupMask, bit, changed, slotIndex, owner, current, queued);
                                                            scratch = state[0];
                                                            pending = state[1];
                                                            groupMask = state[2];
                                                            bit = state[3];
                                                            slotIndex = state[5];
                                                            queued = state[6];
                                                        }
                                                        if (pending != 0) {
                                                            if (fourthMask == 0) {
                                                                collectNeighbours(gameState, pending, groupMask, bit, fourthMask, slotIndex, owner, current, queued);
                                                                return;
                                                            }
                                                            int[] state = collectNeighbours(gameState, pending, groupMask, bit, fourthMask, slotIndex, owner, current, queued);
                                                            scratch = state[0];
                                                            groupMask = state[2];
                                                            bit = state[3];
                                                            slotIndex = state[5];
                                                        }
                                                    }
                                                }
                                            }
                                            // levelCount is the first ring's size minus one; -1
                                            // means no neighbour was queued.
                                            int levelCount = bit;
                                            if (bit != -1) {
                                                SerfState goal = gameState.cities[target];
                                                int reached = 0;
                                                int found;
                                                // search outwards until the target node is stamped
                                                do {
                                                    SerfState[] from = current;
                                                    int read = 0;
                                                    SerfState[] to = next;
                                                    cityIndex = 0;
                                                    if ((toggle ^= 0xffffffff) == 0) {
                                                        SerfState[] swap = from;
                                                        from = to;
                                                        read = 0;
                                                        to = swap;
                                                        cityIndex = 0;
                                                    }
                                                    slotNo = levelCount;
                                                    bit = 994;
                                                    found = -1;
                                                    do {
                                                        SerfState visited = from[read];
                                                        read++;
                                                        int probe = visited.distance + visited.distance;
                                                        probe += probe;
                                                        if (IntOps.isByteNegative(probe)) {
                                                            SerfState neighbour = gameState.cities[visited.neighbours[Direction.UP.getIndex()]];
                                                            if (slotIndex != neighbour.visitStamp) {
                                                                neighbour.visitStamp = slotIndex;
                                                                // The first-road tag passes from each node to the
                                                                // nodes it reaches.
                                                                neighbour.kind = visited.kind;
                                                                to[cityIndex] = neighbour;
                                                                cityIndex++;
                                                                found++;
                                                            }
                                                        }
                                                        probe += probe;
                                                        if (IntOps.isByteNegative(probe)) {
                                                            SerfState neighbour = gameState.cities[visited.neighbours[Direction.UP_LEFT.getIndex()]];
                                                            if (slotIndex != neighbour.visitStamp) {
                                                                neighbour.visitStamp = slotIndex;
                                                                neighbour.kind = visited.kind;
                                                                to[cityIndex] = neighbour;
                                                                cityIndex++;
                                                                found++;
                                                            }
                                                        }
                                                        probe += probe;
                                                        if (IntOps.isByteNegative(probe)) {
                                                            SerfState neighbour = gameState.cities[visited.neighbours[Direction.LEFT.getIndex()]];
                                                            if (slotIndex != neighbour.visitStamp) {
                                                                neighbour.visitStamp = slotIndex;
                                                                neighbour.kind = visited.kind;
                                                                to[cityIndex] = neighbour;
                                                                cityIndex++;
                                                                found++;
                                                            }
                                                        }
                                                        probe += probe;
                                                        if (IntOps.isByteNegative(probe)) {
                                                            SerfState neighbour = gameState.cities[visited.neighbours[Direction.DOWN.getIndex()]];
                                                            if (slotIndex != neighbour.visitStamp) {
                                                                neighbour.visitStamp = slotIndex;
                                                                neighbour.kind = visited.kind;
                                                                to[cityIndex] = neighbour;
                                                                cityIndex++;
                                                                found++;
                                                            }
                                                        }
                                                        probe += probe;
                                                        if (IntOps.isByteNegative(probe)) {
                                                            SerfState neighbour = gameState.cities[visited.neighbours[Direction.DOWN_RIGHT.getIndex()]];
                                                            if (slotIndex != neighbour.visitStamp) {
                                                                neighbour.visitStamp = slotIndex;
                                                                neighbour.kind = visited.kind;
                                                                to[cityIndex] = neighbour;
                                                                cityIndex++;
                                                                found++;
                                                            }
                                                        }
                                                        if (IntOps.isByteNegative(scratch = probe + probe)) {
                                                            SerfState neighbour = gameState.cities[visited.neighbours[Direction.RIGHT.getIndex()]];
                                                            if (slotIndex != neighbour.visitStamp) {
                                                                neighbour.visitStamp = slotIndex;
                                                                neighbour.kind = visited.kind;
                                                                to[cityIndex] = neighbour;
                                                                cityIndex++;
                                                                found++;
                                                            }
                                                        }
                                                    } while (found < 994 && --slotNo >= 0);
                                                    // Stops as soon as the goal carries this search's
                                                    // stamp, or when a ring adds nothing and found stays
                                                    // -1.
                                                    if (slotIndex == goal.visitStamp) {
                                                        reached = 1;
                                                        break;
                                                    }
                                                    levelCount = found;
                                                } while (!IntOps.isWordNegative(found));
                                                int finished = 0;
                                                // An unreached goal, or one whose kind is still the
                                                // UP start value, ends in cancellation: the good
                                                // goes to cancelCargo with its destination, the
                                                // destination is cleared and the flag is marked for
                                                // a later pass.
                                                do {
                                                    if (reached == 0) {
                                                        int restoredSlot = savedSlotNo;
                                                        slotIndex = savedSlotIndex;
                                                        cityIndex = savedCityIndex;
                                                        SerfState home = gameState.cities[cityIndex];
                                                        GameContext.cancelCargo(gameState, home.inputSlots[restoredSlot], home.priorityStop[restoredSlot]);
                                                        slotNo = restoredSlot;
                                                        home.priorityStop[restoredSlot] = 0;
                                                        home.level = BitOps.setBit(home.level, 7);
                                                        finished = 1;
                                                        break;
                                                    }
                                                    reached = 0;
                                                } while ((groupMask = goal.kind) == Direction.UP.getValue());
                                                if (finished == 0) {
                                                    slotNo = savedSlotNo;
                                                    slotIndex = savedSlotIndex;
                                                    cityIndex = savedCityIndex;
                                                    SerfState home = gameState.cities[cityIndex];
                                                    int delivery;
                                                    // If the road has no waiting good, this one is
                                                    // marked. Otherwise the city's priorities decide:
                                                    // the queued good is replaced when its priority
                                                    // value is lower than the new good's. Good codes
                                                    // start at 1, hence the -1 when indexing.
                                                    if (!IntOps.isByteNegative(delivery = home.deliveries[groupMask])) {
                                                        home.deliveries[groupMask] |= slotNo;
                                                        int[] deliveries = home.deliveries;
                                                        deliveries[groupMask] = BitOps.setBit(deliveries[groupMask], 7);
                                                    } else {
                                                        int cityNumber = home.getCityIndex();
                                                        CityState city = gameState.units[cityNumber];
                                                        int queuedCargo = home.inputSlots[delivery & 7] & 31;
                                                        scratch = home.inputSlots[slotNo] & 31;
                                                        if (city.priorities[queuedCargo - 1] < city.priorities[scratch - 1]) {
                                                            home.deliveries[groupMask] &= 0xf8;
                                                            home.deliveries[groupMask] |= slotNo;
                                                        }
                                                    }
                                                    // Direction plus one goes into bits 5 to 7 of the
                                                    // input slot.
                                                    groupMask++;
                                                    groupMask <<= 5;
                                                    home.inputSlots[slotNo] |= groupMask;
                                                }
                                                // Resumes the slot loop with the next lower input
                                                // slot.
                                                continue;
                                            }
                                            // No neighbour was queued: the good waits and the flag
                                            // is marked for a later pass.
                                            slotNo = savedSlotNo;
                                            slotIndex = savedSlotIndex;
                                            cityIndex = savedCityIndex;
                                            SerfState home = gameState.cities[cityIndex];
                                            home.level = BitOps.setBit(home.level, 7);
                                        }
                                    }
                                }
                            } while (--slotNo >= 0);
                        }
                        SerfState node = gameState.cities[cityIndex];
                        // roads starts from distance bits 0 to 6, with bit 7 cleared for this
                        // pass; the road bits are updated below.
                        int roads = node.distance & 0x7f;
                        // Bits 0 to 5 of flags select the roads checked. Bit 7 of active is set
                        // when seven or more input slots hold goods, which is counted only on a
                        // replanning pass.
                        int active = node.flags & 0x3f;
                        if (usedSlots >= 7) {
                            active = BitOps.setBit(active, 7);
                        }
                        int dir = 5;
                        do {
                            if (BitOps.getBit(active, dir) != 0) {
                                int skip = 0;
                                int keep = 0;
                                int emptied = 0;
                                int cargo;
                                // cargoSlots[d] bits 0 to 3 count the carriers and bits 4 to 6
                                // index PathTools.limits; a road with bit 7 set is not asked for
                                // carriers.
                                if (!IntOps.isByteNegative(cargo = node.cargoSlots[dir])) {
                                    int original = cargo;
                                    int full = 0;
                                    // A road with carriers is skipped unless three or more goods
                                    // go its way (thirdMask), and asks for none when its count
                                    // equals the limit; a road with no carrier asks as well.
                                    if ((cargo &= 15) != 0) {
                                        if (BitOps.getBit(thirdMask, dir) == 0) {
                                            skip = 1;
                                        } else {
                                            int limitIndex = (original & 112) >>> 4;
                                            if (PathTools.limits[limitIndex] == cargo) {
                                                full = 1;
                                            }
                                        }
                                    }
                                    // Bit 7 of roads stops further requests once one has failed
                                    // in this pass; the flag's next pass asks again.
                                    if (skip == 0 && full == 0 && !IntOps.isByteNegative(roads)) {
                                        // Bit d of level chooses findCarrierRoute, otherwise
                                        // findFerryRoute; a negative result sets bit 7 of roads.
                                        if (BitOps.getBit(node.level, dir) != 0) {
                                            int findCarrierRoute = SerflingTasks.findCarrierRoute(gameState, node, dir);
                                            if (findCarrierRoute < 0) {
                                                roads = BitOps.setBit(roads, 7);
                                            }
                                        } else {
                                            int findFerryRoute = SerflingTasks.findFerryRoute(gameState, node, dir);
                                            if (findFerryRoute < 0) {
                                                roads = BitOps.setBit(roads, 7);
                                            }
                                        }
                                    }
                                } else if (BitOps.getBit(thirdMask, dir) == 0) {
                                    emptied = 1;
                                }
                                // Bit d of roads is set for a skipped road and for a road with
                                // cargo bit 7, fewer than three goods and a non-zero carrier
                                // count. Other roads keep their bit, except that a road neither
                                // skipped nor emptied loses it when seven or more slots are in
                                // use.
                                if (skip == 0) {
                                    if (emptied == 0) {
                                        if (IntOps.isByteNegative(active)) {
                                            roads = BitOps.clearBit(roads, dir);
                                        }
                                        keep = 1;
                                    } else {
                                        if ((cargo & 15) == 0) {
                                            keep = 1;
                                        }
                                    }
                                }
                                if (keep == 0) {
                                    roads = BitOps.setBit(roads, dir);
                                }
                            }
                        } while (--dir >= 0);
                        // The updated open-road bits go back to distance, and the saved loop state
                        // is restored.
                        node.distance = roads;
                        slotBase = savedSlotBase;
                        groupMask = savedMask;
                        bit = savedBit;
                        byteIndex = savedByteIndex;
                        cityBase = savedCityBase;
                    }
                    slotIndex++;
                    cityIndex++;
                } while (--bit >= 0);
            }
            // Jumps 32 groups ahead to the next group of this phase: 128 occupancy bytes and 1024
            // slots.
            byteIndex += 128;
            cityBase += 1024;
            slotBase += 1024;
        } while (slotBase <= 65535);
    }

    /**
     * Queues the owner's neighbours on the roads in mask, from direction 5 down to 0. Each such
     * road's bit is cleared from pending; an unstamped neighbour is stamped, tagged with that
     * direction in kind and appended at queued. Returns {-1, pending, last direction handled (or
     * the one passed in when mask is empty), count, mask, stamp, queued}; count is the number
     * queued minus one.
     */
    private static int[] collectNeighbours(GameState gameState, int pending, int direction, int count, int mask, int stamp, SerfState serfState, SerfState[] queue, int queued) {
        int dir = 5;
        do {
            if (BitOps.getBit(mask, dir) != 0) {
                pending = BitOps.clearBit(pending, dir);
                direction = dir;
                SerfState neighbour = gameState.cities[serfState.neighbours[direction]];
                if (stamp != neighbour.visitStamp) {
                    neighbour.visitStamp = stamp;
                    neighbour.kind = dir;
                    queue[queued] = neighbour;
                    queued++;
                    count++;
                }
            }
        } while (--dir >= 0);
        return new int[]{dir, pending, direction, count, mask, stamp, queued};
    }

    /**
     * Inventories send goods out to the flags that ask for them: each inventory of this tick's
     * slice (the same 0..31 phase as updateRoads) with a free place in its out list (inputs, which
     * its carrier empties) looks over the open roads (distance bits) from its flag for the nearest
     * flag that asks for a good it holds, by the stock bit and score of stepTable, the highest
     * score first among equally near ones. The good leaves the stock for that flag, its building
     * counts it as incoming, and the request is halved as for a good routed from a flag.
     */
    public static void offerGoods(GameState gameState) {
        // index steps by 32 from the phase. Example: phase 5 visits inventories 5, 37, 69 and so
        // on below bridgeCount.
        for (int index = gameState.happiness; index < gameState.bridgeCount; index += 32) {
            BuildingInventory inventory = gameState.buildings[index];
            // free is the first empty out place, 0 or 1, or -1 when both hold a good.
            int free = inventory.inputs[0] == Good.NONE ? 0 : inventory.inputs[1] == Good.NONE ? 1 : -1;
            // buildingData has one bit per inventory, the first in bit 7: inventory 10 is bit 5 of
            // byte 1. Inventories with a clear bit or no free place are skipped.
            if (BitOps.getBit(gameState.buildingData[index >>> 3], 7 - (index & 7)) == 0 || free < 0) {
                continue;
            }
            // stockLimit is used as the node slot the search starts from.
            SerfState start = gameState.cities[inventory.stockLimit];
            SerfState[] ring = {start};
            // A fresh stamp marks the nodes seen in this search only.
            int stamp = GameContext.nextSearchStamp(gameState)[0];
            start.visitStamp = stamp;
            SerfState best = null;
            int bestGood = 0;
            int bestScore = 0;
            // Each round scans one ring, so the first ring holding any candidate decides; the
            // search also ends when a ring adds no new node.
            while (best == null && ring.length > 0) {
                // Each flag adds at most six neighbours, so six times the ring's size is room
                // enough.
                SerfState[] next = new SerfState[ring.length * 6];
                int count = 0;
                for (SerfState flag : ring) {
                    // The start flag itself is never a candidate. counters[good - 1] is the
                    // inventory's stock of a good code, and pairs with bit -1 are passed over. A
                    // later flag must score strictly higher, so ties keep the flag scored first.
                    for (int good = 1; flag != start && good * 2 + 1 < stepTable.length; good++) {
                        int bit = stepTable[good * 2];
                        int group = stepTable[good * 2 + 1];
                        int score = group == 0 ? flag.stockB : flag.priority;
                        if (bit >= 0 && good <= inventory.counters.length && inventory.counters[good - 1] > 0
                                && BitOps.getBit(group == 0 ? flag.stockA : flag.blocked, bit) != 0 && score > bestScore) {
                            best = flag;
                            bestGood = good;
                            bestScore = score;
                        }
                    }
                    for (int direction = 0; direction < 6; direction++) {
                        SerfState neighbour = gameState.cities[flag.neighbours[direction]];
                        // Only roads whose distance bit is set are followed.
                        if (BitOps.getBit(flag.distance, direction) != 0 && neighbour.visitStamp != stamp) {
                            neighbour.visitStamp = stamp;
                            next[count++] = neighbour;
                        }
                    }
                }
                // Trims the next ring to the nodes actually added.
                ring = Arrays.copyOf(next, count);
            }
            if (best == null) {
                continue;
            }
            // inputs[free] and requests[free] stay paired, and the request holds the target flag's
            // slotType; connectRoad clears such a request when that flag is removed.
            int group = stepTable[bestGood * 2 + 1];
            inventory.counters[bestGood - 1]--;
            inventory.inputs[free] = Good.findById(bestGood);
            inventory.requests[free] = best.slotType;
            gameState.roads[best.neighbours[Direction.UP_LEFT.getIndex()]].requests[group]++;
            // Odd scores are halved and even ones zeroed, as in updateRoads: 9 becomes 4, 8
            // becomes 0.
            int halved = BitOps.isBitSet(bestScore, 0) ? bestScore >>> 1 : 0;
            if (group == 0) {
                best.stockB = halved;
            } else {
                best.priority = halved;
            }
        }
    }
}
