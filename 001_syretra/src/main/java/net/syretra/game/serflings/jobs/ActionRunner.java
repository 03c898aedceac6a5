/*
 * Runs one job node through a cycle of states kept in tagA, paced by game ticks: elapsed ticks are
 * charged against the node's score, and the switch runs only when subtractScore returns true,
 * passing from state to state while addScore returns false. Along the way the node waits a random
 * time, takes one food unit from counters packed in its building's slots, flips bits 3 and 4 of
 * the building's settings, samples nearby tiles for a good whose type matches highA, shifts the
 * outcome into the building's capacity history and hands a found good to
 * SerflingTasks.putDownProduct. The building is always state.roads at the amount of the tile at
 * node.getTimer(), and that tile's stone count, which Walker treats as occupied when nonzero, is
 * set to node.size or 0.
 */
package net.syretra.game.serflings.jobs;

import java.util.ArrayList;
import java.util.List;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.Mixer2;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.building.WorldUpdater;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

public final class ActionRunner {
    //@formatter:off
    private static final int[] resourceCaps = new int[] {
        0xff, 
        Good.GOLD_ORE.getGoodId(), 
        Good.IRON_ORE.getGoodId(),
        Good.COAL.getGoodId(), 
        Good.STONES.getGoodId()
    };
    // @formatter:on

    public static void execute(GameContext context, TileData node) {
        GameState state = context.state;
        var map = state.map;
        int currentTick = state.tick;
        // level holds the tick of the previous call and is updated before the early return, so the
        // same ticks are not charged twice.
        int timeDelta = currentTick - node.level;
        node.level = currentTick;
        if (!node.subtractScore(IntOps.maskWord(timeDelta))) {
            return;
        }
        while (true) {
            switch (node.getTagA()) {
            case 0:
                int randomValue = Mixer2.mix(state.rngState);
                // Only when the low three bits are zero (one value in eight) does the node go to
                // state 1; otherwise it skips to state 2. Bits 0 to 8 give a wait of 100 to 611,
                // e.g. low bits 0x0a5 give 165 + 100 = 265.
                int lowBits = randomValue & 0x07;
                if (lowBits == 0) {
                    node.setTagA(node.getTagA() + 1);
                } else {
                    node.setTagA(node.getTagA() + 2);
                }
                int delay = (randomValue & 0x1ff) + 100;
                if (node.addScore(delay)) {
                    return;
                }
                continue;
            case 1:
                Tile2 tile = map.getTileAt(node.getTimer());
                int buildingAddress = tile.getAmount();
                Building building = state.roads[buildingAddress];
                // The high nibble of slots[0] counts food units still wanted, and slots[1] packs
                // how many of them are fish (low nibble) and bread (high nibble); one unit is
                // taken per pass.
                int state1 = 0xf0 & building.slots[0];
                if (state1 != 0) {
                    node.setTagA(node.getTagA() + 1);
                    building.slots[0] = building.slots[0] - 0x10;
                    int wantedGoods = state1 >>> 4;
                    int selectedFish = building.slots[1] & 0x0f;
                    int selectedBread = (building.slots[1] & 0xf0) >>> 4;
                    // Ham is whatever the wanted count leaves after fish and bread, so it has no
                    // counter of its own; wanted 3 with fish 1 and bread 1 leaves ham 1. As
                    // wantedGoods is at least 1 here, a non-negative remainder means the list
                    // below is non-empty.
                    int selectedHam = wantedGoods - selectedFish - selectedBread;
                    // Fish and bread exceeding the wanted count resets both counters; no good is
                    // picked and the node leaves through the shared tail after the switch.
                    if (selectedHam < 0) {
                        building.slots[1] = 0;
                        break;
                    }
                    List<Good> availableGoods = new ArrayList<>();
                    if (selectedFish > 0) {
                        availableGoods.add(Good.FISH);
                    }
                    if (selectedBread > 0) {
                        availableGoods.add(Good.BREAD);
                    }
                    if (selectedHam > 0) {
                        availableGoods.add(Good.HAM);
                    }
                    // Pick one of the available food goods at random.
                    Good good;
                    if (availableGoods.size() > 1) {
                        double rnd = Mixer2.mix(state.rngState);
                        // A positive value is divided by ten until it is below one, then scaled by
                        // the list size: 4721 becomes 0.4721, times 3 candidates is 1.41, so index
                        // 1 is taken.
                        while (0 < (int)rnd) {
                            rnd /= 10;
                        }
                        rnd *= availableGoods.size();
                        good = availableGoods.get((int)rnd);
                    } else {
                        good = availableGoods.get(0);
                    }
                    switch (good) {
                    case FISH:
                        selectedFish--;
                        building.slots[1] = building.slots[1] & 0xf0 | selectedFish & 0x0f;
                        break;
                    case BREAD:
                        selectedBread--;
                        building.slots[1] = building.slots[1] & 0x0f | (selectedBread << 4) & 0xf0;
                        break;
                    case HAM:
                        break;
                    default:
                        throw new IllegalArgumentException("Illegal goods type: " + good);
                    }
                    break;
                }
                var landscapeStone = map.getTileAt(node.getTimer());
                landscapeStone.setStoneCount(node.size);
                node.tag = 98;
                if (!node.addScore(256)) {
                    node.setScore(255);
                }
                return;
            case 2:
                break;
            case 3:
                node.setTagA(node.getTagA() + 1);
                var tileB = map.getTileAt(node.getTimer());
                int buildingIndex = tileB.getAmount();
                var buildingB = state.roads[buildingIndex];
                buildingB.settings = BitOps.clearBit(buildingB.settings, 4);
                node.tag = 126;
                if (node.addScore(304)) {
                    return;
                }
                continue;
            case 4:
                node.setTagA(node.getTagA() + 1);
                Tile2 tileC = map.getTileAt(node.getTimer());
                tileC.setStoneCount(0);
                int buildingIndex1 = tileC.getAmount();
                var buildingC = state.roads[buildingIndex1];
                buildingC.settings = BitOps.setBit(buildingC.settings, 3);
            // State 4 falls through into the sampling code, taking tagA to 6; states 6 and 7
            // sample once more each, so at most three tries run before tagA reaches 8 unaided.
            case 5:
            case 6:
            case 7:
                node.setTagA(node.getTagA() + 1);
                int selectedGoodType = node.getTimer();
                int rng = Mixer2.mix(state.rngState);
                // Bits 2 to 6 of the random value pick one of 32 height-map entries, which is
                // added to the node's tile index as an offset and wrapped with counterA.
                int heightIndex = (rng & 0x7c) >>> 2;
                selectedGoodType += map.getHeightMap()[heightIndex];
                selectedGoodType = selectedGoodType & map.getCounterA();
                var targetTile = map.getTileAt(selectedGoodType);
                int amountOfGoods = targetTile.getLowByte();
                // The low byte packs a good type in its top three bits and an amount in its low
                // five; a match also needs an object code of 0 or one above the castle's.
                int goodType = amountOfGoods & 0xe0;
                goodType = goodType >>> 5;
                if (amountOfGoods != 0 && goodType == node.getHighA()) {
                    int objectCode = targetTile.getObjectType().getCode();
                    if (objectCode == 0 || objectCode > MapObjectType.BUILDING_CASTLE.getCode()) {
                        // E.g. 0x41 (type 2, amount 1) drops to 0x40, whose amount bits are zero,
                        // so the whole byte is cleared and the type goes with it.
                        targetTile.setLowByte(targetTile.getLowByte() - 1);
                        if ((targetTile.getLowByte() & 0x1f) == 0) {
                            targetTile.setLowByte(0);
                        }
                        // lowB, which states 9 and 10 test for nonzero, gets the matched type's
                        // entry of resourceCaps, and tagA jumps to 8, skipping any remaining
                        // tries.
                        node.setLowB(resourceCaps[goodType]);
                        node.setTagA(8);
                    }
                }
                if (node.addScore(1000)) {
                    return;
                }
                continue;
            case 8:
                node.setTagA(node.getTagA() + 1);
                var tileD = map.getTileAt(node.getTimer());
                tileD.setStoneCount(node.size);
                int buildingIndex2 = tileD.getAmount();
                var buildingD = state.roads[buildingIndex2];
                buildingD.settings = BitOps.clearBit(buildingD.settings, 3);
                node.tag = 127;
                node.setScore(303);
                return;
            case 9:
                node.setTagA(node.getTagA() + 1);
                Tile2 tileF = map.getTileAt(node.getTimer());
                int buildingIndex3 = tileF.getAmount();
                Building buildingE = state.roads[buildingIndex3];
                buildingE.settings = BitOps.setBit(buildingE.settings, 4);
                // capacity is a 16-bit history into which each pass shifts 1 when lowB is nonzero
                // and 0 otherwise; it equals 0x8000 only when the oldest of sixteen bits is 1 and
                // the fifteen after it are 0, and then the owning city is notified before that 1
                // drops out.
                if (buildingE.capacity == 32768) {
                    int xPos = buildingE.owner;
                    int cityIndex = buildingE.flags & 0x03;
                    CityState cityState = state.units[cityIndex];
                    if (BitOps.getBit(cityState.flags, 7) != 0) {
                        // x is the owner's bits under flagsA shifted right by 2, y its bits under
                        // counterY shifted by shift + 2; the flag is placed only when bit 7 of the
                        // city's flags is set.
                        int cityX = xPos;
                        cityX = cityX & map.getFlagsA();
                        cityX = cityX >>> 2;
                        int cityY = xPos;
                        cityY = cityY & map.getCounterY();
                        cityY = cityY >>> (map.getShift() + 2);
                        WorldUpdater.placeFlag(context, cityX, cityY);
                    }
                    // The message code is 32 per building type counted from STONE_MINE, plus 4:
                    // the type right after STONE_MINE posts 36.
                    int offset = (buildingE.getType().getValue() - BuildingType.STONE_MINE.getValue())
                            << 5;
                    GameContext.postMessage(cityState, offset + 4, buildingE.owner);
                }
                buildingE.capacity = IntOps.maskWord(buildingE.capacity << 1);
                if (node.getLowB() != 0) {
                    buildingE.capacity = buildingE.capacity + 1;
                }
                node.tag = 128;
                if (node.addScore(384)) {
                    return;
                }
                continue;
            case 10:
                Tile2 tileG = map.getTileAt(node.getTimer());
                tileG.setStoneCount(0);
                if (node.getLowB() == 0) {
                    node.setTagA(0);
                    node.setScore(0);
                    return;
                }
                node.setTagA(node.getLowB());
                node.setLowWord(0);
                node.setHighB(SerflingTask.PUTTING_DOWN_GOOD.getCode());
                SerflingTasks.putDownProduct(state, node);
                return;
            default:
                return;
            }
            // Shared tail for state 2 and for state 1 after a food unit: both reach tagA 3, since
            // state 1 already advanced to 2, then mark the tile with node.size and return with
            // score 383.
            node.setTagA(node.getTagA() + 1);
            Tile2 releasedTile = map.getTileAt(node.getTimer());
            releasedTile.setStoneCount(node.size);
            node.tag = 125;
            node.setScore(383);
            return;
        }
    }
}
