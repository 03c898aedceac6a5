package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.ObjectCategory;
import net.syretra.game.serflings.message.BuildFlagMessage;
import net.syretra.game.serflings.message.FlagMessage;
import net.syretra.game.serflings.message.RemoveBuildingMessage;
import net.syretra.game.serflings.message.RemoveFlagMessage;
import net.syretra.game.serflings.message.RemoveRoadMessage;

/**
 * Production chains of a one-player free game (see FreeGameTest): woodcutter and sawmill turn trees
 * into planks, the stonecutter brings stones, the forester's seedlings grow into trees that the
 * woodcutter cuts, a geologist sent to a flag leaves resource signs, the farm's corn goes through
 * mill and bakery, the fisherman catches fish and the stone and gold mines dig. Every site gets
 * built, none keeps a failed request for a serf while the castle could meet it, and each producer
 * goes on producing. Runs in its own process.
 */
class ProductionChainTest {
    @TempDir
    Path dir;

    @Test
    void woodAndStoneChainsRunAndSitesGetBuilt() throws Exception {
        run("wood");
    }

    @Test
    void foodChainsFeedTheMines() throws Exception {
        run("food");
    }

    @Test
    void aWorkerWhoseSawmillIsDemolishedWhileHeSawsLeavesItsTileForARoad() throws Exception {
        run("demolished");
    }

    @Test
    void goodsBoundForARemovedFlagAreNotDeliveredAtTheFlagThatGetsItsNumber() throws Exception {
        run("renumbered");
    }

    @Test
    void aFlagLeftWithOneRoadIsRemovedWithItsRoadAndTheGoodsBoundForItGoBack() throws Exception {
        run("alone");
    }

    private void run(String part) throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 400, ProductionChainTest.class, part);
        assertEquals(0, result.exit(), result.output());
    }

    private static final List<Building> sites = new ArrayList<>();
    /** Goods put out by the buildings so far (the statistics' per-period counts, summed up). */
    private static final int[] produced = new int[26];
    private static final int[] period = new int[26];
    /** Tiles where the forester set a seedling, and those of them that later held a grown or a felled tree. */
    private static final Set<Integer> seeded = new HashSet<>(), grown = new HashSet<>(), felled = new HashSet<>();
    /** Ticks the longest and the current run of a site with a failed request that the castle could meet. */
    private static int stalled, stall;

    /**
     * Part "wood": woodcutter, geologist, sawmill, stonecutter and forester; part "food": fisherman,
     * farm, mill, bakery and the stone and gold mines they feed (the castle's picks serve two mines).
     */
    public static void main(String[] args) throws Exception {
        start();
        int castle = state.roads[1].owner;
        flags.add(step(castle, Direction.DOWN_RIGHT));
        int[] castleGoods = state.buildings[state.roads[1].encodePosition()].counters;
        int[] made = state.players[0].goodCounts;
        if (args[0].equals("demolished")) {
            demolished(castle);
        }
        if (args[0].equals("renumbered")) {
            renumbered(castle);
        }
        if (args[0].equals("alone")) {
            alone(castle);
        }
        boolean wood = args[0].equals("wood");
        int mountainFlag = 0;
        int signs = 0;
        // what each producer puts out; the farm's corn shows in flour and bread beyond what the
        // castle's own corn and flour make
        String[] what;
        int[][] output;
        int[] good;
        int[] before;
        if (wood) {
            sites.add(build(BuildingType.WOODCUTTER, castle, false, site -> count(site, ObjectCategory.TREE) > 2));
            mountainFlag = mountainFlag(castle);
            signs = count(mountainFlag, ObjectCategory.SIGN);
            // the flag box offers the geologist once a carrier serves the flag's road
            for (int i = 0; i < 20 && GameContext.findFreeCell(game.game, state.flags[map.getTileAt(mountainFlag).getAmount()]) < 0; i++) {
                turns(500);
            }
            send(new FlagMessage(mountainFlag));
            sites.add(build(BuildingType.SAWMILL, castle, false, site -> true));
            sites.add(build(BuildingType.STONECUTTER, castle, false, site -> count(site, ObjectCategory.STONES) > 2));
            sites.add(build(BuildingType.FORESTER, castle, false, site -> true));
            what = new String[] { "sawmill", "stonecutter", "woodcutter" };
            output = new int[][] { produced, made, made };
            good = new int[] { Good.TIMBER.getIndex(), Good.STONES.getIndex(), Good.TRUNK.getIndex() };
            before = new int[3];
        } else {
            int corn = castleGoods[Good.CORN.getIndex()];
            int flour = castleGoods[Good.FLOUR.getIndex()];
            sites.add(build(BuildingType.FISHERMAN, castle, false, site -> terrain(site, 0, 4) > 3));
            sites.add(build(BuildingType.FARMER_CORN, castle, false, site -> true));
            sites.add(build(BuildingType.WINDMILL, castle, false, site -> true));
            sites.add(build(BuildingType.BAKERY, castle, false, site -> true));
            // the mines go where the deposits are (kind 4 stone, 1 gold)
            sites.add(build(BuildingType.STONE_MINE, castle, true, site -> deposits(site, 4) > 2));
            sites.add(build(BuildingType.GOLD_MINE, castle, true, site -> deposits(site, 1) > 2));
            what = new String[] { "fisherman", "farm", "mill", "bakery", "stone mine", "gold mine" };
            output = new int[][] { made, made, produced, produced, produced, produced };
            good = new int[] { Good.FISH.getIndex(), Good.CORN.getIndex(), Good.FLOUR.getIndex(), Good.BREAD.getIndex(),
                    Good.STONES.getIndex(), Good.GOLD_ORE.getIndex() };
            before = new int[] { 0, 0, corn, corn + flour, 0, 0 };
        }
        for (int minute = 0; minute < 60 && sites.stream().anyMatch(Building::isBroken); minute++) {
            play(3000);
        }
        check(sites.stream().noneMatch(Building::isBroken), "sites finished");
        for (String round : new String[] { "produces", "goes on producing" }) {
            for (int minute = 0; minute < 100 && (notYet(output, good, before) >= 0
                    || wood && (felled.isEmpty() || count(mountainFlag, ObjectCategory.SIGN) <= signs)); minute++) {
                play(3000);
            }
            int missing = notYet(output, good, before);
            StringBuilder counts = new StringBuilder();
            for (int i = 0; i < good.length; i++) {
                counts.append(' ').append(what[i]).append(' ').append(before[i] = output[i][good[i]]);
            }
            check(missing < 0, (missing < 0 ? "every producer" : what[missing]) + " " + round + " by tick " + state.tick + ":" + counts);
        }
        if (wood) {
            check(!grown.isEmpty(), "the forester's seedlings grow into trees");
            check(!felled.isEmpty(), "the woodcutter fells the forester's trees");
            check(count(mountainFlag, ObjectCategory.SIGN) > signs, "geologist leaves signs");
        }
        check(stalled < 2000, "no site keeps a failed request the castle could meet (longest " + stalled + " ticks)");
        System.exit(0);
    }

    /**
     * The sawmill is demolished while its worker saws on its tile: he is lost and leaves the tile,
     * and a road laid over it carries the goods of a new site behind it; trunks that were on their
     * way to the sawmill are dropped at its flag.
     */
    private static void demolished(int castle) {
        Building sawmill = build(BuildingType.SAWMILL, castle, false, site -> true);
        int site = sawmill.owner;
        int siteFlag = step(site, Direction.DOWN_RIGHT);
        TileData worker = null;
        while (worker == null && state.tick < 60000) {
            turns(1);
            int id = map.getTileAt(site).getSerfIndex();
            worker = id != 0 && state.serfs[id].getKind() == SerflingTask.SAWING ? state.serfs[id] : null;
        }
        check(worker != null, "the sawmill's worker saws at tick " + state.tick);
        send(new RemoveBuildingMessage(site));
        int removed = state.tick;
        // the road is laid once the sawmill is gone, while trunks bound for it are still on their way
        while ((map.getTileAt(worker.getPosition()) == map.getTileAt(site) || object(site) != MapObjectType.NONE)
                && state.tick < removed + 10000) {
            turns(100);
        }
        check(map.getTileAt(worker.getPosition()) != map.getTileAt(site), "the worker (" + worker.getKind()
                + ") has left the tile by tick " + state.tick + ", demolished at tick " + removed);
        // the new site's only road ends at the sawmill's flag, over its tile
        flags.clear();
        flags.add(siteFlag);
        Building building = build(BuildingType.WOODCUTTER, site, false, at -> {
            List<Direction> road = route(step(at, Direction.DOWN_RIGHT), siteFlag);
            return !road.isEmpty() && road.get(road.size() - 1) == Direction.DOWN_RIGHT;
        });
        for (int minute = 0; minute < 10 && building.isBroken(); minute++) {
            turns(3000);
        }
        check(!building.isBroken(), "the site behind the sawmill's tile finished at tick " + state.tick);
        System.exit(0);
    }

    /**
     * A site's road and then the site are removed while goods bound for its flag wait at another
     * flag: the flag goes, and a new flag joined by road on its tile takes its number. The goods are
     * planned again; none is delivered at the new flag.
     */
    private static void renumbered(int castle) {
        Building site = boundSite(castle);
        int siteFlag = step(site.owner, Direction.DOWN_RIGHT);
        int number = map.getTileAt(siteFlag).getAmount();
        send(new RemoveRoadMessage(roadFrom(siteFlag)));
        send(new RemoveBuildingMessage(site.owner));
        check(object(siteFlag) == MapObjectType.NONE, "the site and its flag are removed");
        flags.remove(Integer.valueOf(siteFlag));
        send(new BuildFlagMessage(siteFlag));
        check(connect(siteFlag, false) >= 0 && map.getTileAt(siteFlag).getAmount() == number, "a new flag joined by road takes the number");
        for (int tick = 0; tick < 10000; tick++) {
            turns(1);
            for (TileData serf : state.serfs) {
                if (serf.getKind() == SerflingTask.DELIVERING_GOOD && serf.getLowWord() == number) {
                    check(false, "a good is delivered at the new flag at tick " + state.tick);
                }
            }
        }
        System.exit(0);
    }

    /**
     * A site is removed while goods bound for its flag wait at the castle flag, then its flag, left
     * with one road: the road goes with the flag, and the goods go back into the castle.
     */
    private static void alone(int castle) {
        // a second road at the castle flag: goods with no destination leave by it and come back in
        mountainFlag(castle);
        Building site = boundSite(castle);
        int siteFlag = step(site.owner, Direction.DOWN_RIGHT);
        int next = roadFrom(siteFlag);
        send(new RemoveBuildingMessage(site.owner));
        send(new RemoveFlagMessage(siteFlag));
        check(object(siteFlag) == MapObjectType.NONE && (map.getTileAt(siteFlag).getFlags() & 0x3f) == 0
                && (map.getTileAt(next).getFlags() & 0x3f) == 0, "the flag and its road are removed");
        for (int tick = 0; tick < 20000 && waiting(); tick++) {
            turns(1);
        }
        check(!waiting(), "the goods at the flags have gone back into the castle by tick " + state.tick);
        System.exit(0);
    }

    /** Whether a good waits at a flag. */
    private static boolean waiting() {
        return Arrays.stream(state.flags).anyMatch(flag -> Arrays.stream(flag.inputSlots).anyMatch(slot -> slot != 0));
    }

    /** A sawmill site three or more road steps from the flags so far, once goods bound for its flag wait at another flag. */
    private static Building boundSite(int castle) {
        Building site = build(BuildingType.SAWMILL, castle, false, at -> connect(step(at, Direction.DOWN_RIGHT), true) >= 3);
        int number = map.getTileAt(step(site.owner, Direction.DOWN_RIGHT)).getAmount();
        while (!bound(number) && state.tick < 60000) {
            turns(1);
        }
        check(bound(number), "goods bound for the site's flag " + number + " wait at another flag at tick " + state.tick);
        return site;
    }

    /** The first tile of the flag's road (not its building's link). */
    private static int roadFrom(int flag) {
        int road = 0;
        while ((map.getTileAt(flag).getFlags() & (1 << road)) == 0 || road == Direction.UP_LEFT.getIndex()) {
            road++;
        }
        return step(flag, Direction.fromIndex(road));
    }

    /** Whether a good bound for the flag number waits at another flag. */
    private static boolean bound(int number) {
        for (int flag = 1; flag < state.flags.length; flag++) {
            for (int slot = 0; slot < 8 && flag != number; slot++) {
                if (state.flags[flag].inputSlots[slot] != 0 && state.flags[flag].ioBuffer[slot] == number) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first producer that has put out no more than before, or -1. */
    private static int notYet(int[][] output, int[] good, int[] before) {
        for (int i = 0; i < good.length; i++) {
            if (output[i][good[i]] <= before[i]) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the game tick by tick, reading the goods put out, the forester's trees and the sites' requests. */
    private static void play(int ticks) {
        BuildingInventory castle = state.buildings[state.roads[1].encodePosition()];
        for (int tick = 1; tick <= ticks; tick++) {
            turns(1);
            int[] counts = state.players[0].producedGoods;
            for (int i = 0; i < produced.length; i++) {
                // the statistics take the period's counts and start again from 0
                produced[i] += counts[i] >= period[i] ? counts[i] - period[i] : counts[i];
                period[i] = counts[i];
            }
            if (tick % 100 != 0) {
                continue;
            }
            for (int p = 0; p < map.getObjects().length; p++) {
                int code = map.getObjects()[p].getObjectData() & 0x7f;
                if (code == MapObjectType.FIR_SMALL.getCode() || code == MapObjectType.TREE_SMALL.getCode()) {
                    seeded.add(p);
                } else if (seeded.contains(p) && code >= MapObjectType.TREE_ANIMATION_1.getCode() && code <= MapObjectType.FIR_ANIMATION_8.getCode()) {
                    grown.add(p);
                } else if (grown.contains(p) && code >= MapObjectType.FIR_CUT_STEP_1.getCode() && code <= MapObjectType.TREE_CUT_STEP_5.getCode()) {
                    felled.add(p);
                }
            }
            boolean free = castle.freeCount > 0;
            boolean canBuild = castle.getCount(SerflingProfession.CONSTRUCTION_WORKER) != 0 || free && castle.counters[Good.HAMMER.getIndex()] > 0;
            boolean canLevel = castle.getCount(SerflingProfession.GRADER) != 0 || free && castle.counters[Good.SHOVEL.getIndex()] > 0;
            stall = canBuild && canLevel && sites.stream().anyMatch(site -> site.isBroken() && (site.settings & 4) != 0) ? stall + 100 : 0;
            stalled = Math.max(stalled, stall);
        }
    }

    /** A flag near the castle with mountain terrain around it, joined by road. */
    private static int mountainFlag(int castle) {
        int[] at = map.getCoords(castle);
        for (int r = 2; r < 12; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    int flag = map.indexFromCoords((at[0] + dx) & (map.getWidth() - 1), (at[1] + dy) & (map.getHeightRows() - 1));
                    if (object(flag) != MapObjectType.NONE || terrain(flag, 11, 15) < 4 || connect(flag, true) < 0) {
                        continue;
                    }
                    send(new BuildFlagMessage(flag));
                    if (object(flag) == MapObjectType.FLAG && connect(flag, false) >= 0) {
                        System.out.println("mountain flag at " + flag);
                        return flag;
                    }
                }
            }
        }
        throw new IllegalStateException("no flag near mountains");
    }

}
