package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.action.BitMask;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.message.BuildBuildingMessage;
import net.syretra.game.serflings.message.BuildFlagMessage;
import net.syretra.game.serflings.message.CastleKnightsMessage;
import net.syretra.game.serflings.message.InventorySerfModeMessage;
import net.syretra.game.serflings.message.PlayerRequestMessage;
import net.syretra.game.serflings.message.RemoveBuildingMessage;
import net.syretra.game.serflings.message.RemoveFlagMessage;
import net.syretra.game.serflings.message.RemoveRoadMessage;
import net.syretra.game.serflings.screen.MessageType;

/**
 * A one-player free game as the menu starts it (SerflingsGame.startNewGame), driven by the game's
 * own commands: each goes through the session's turns (NetworkManager.send, the one-player
 * loopback, SerflingsGame.onMessage) and every update runs a turn of the simulation. It runs in
 * its own process (the engine exists once per process), with the stand-in data.
 */
class FreeGameTest {
    @TempDir
    Path dir;

    @Test
    void commandsPlaceAndRemoveFlagsBuildingsAndRoadsAsTheRulesSay() throws Exception {
        run("commands");
    }

    @Test
    void serfsBuildASiteConnectedByRoadToTheCastle() throws Exception {
        run("economy");
    }

    @Test
    void aSiteWhoseRoadIsRemovedUnderItsBuilderAndLaidAgainIsBuilt() throws Exception {
        run("relaid");
    }

    @Test
    void theTimerCallsAfterItsTimeAndCanBeSetAgain() throws Exception {
        run("timer");
    }

    @Test
    void serfsReleasedFromTheCastleFleeToFreeTiles() throws Exception {
        run("released");
    }

    private void run(String job) throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 240, FreeGameTest.class, job);
        assertEquals(0, result.exit(), result.output());
    }


    public static void main(String[] args) throws Exception {
        start();
        check(state.players[0].hasCastle(), "castle placed");
        int castle = state.roads[1].owner;
        int castleFlag = step(castle, Direction.DOWN_RIGHT);
        int site = findSite(castle, castleFlag);
        int siteFlag = step(site, Direction.DOWN_RIGHT);
        if (args[0].equals("commands")) {
            commands(castle, castleFlag, site, siteFlag);
        } else if (args[0].equals("relaid")) {
            relaid(castleFlag, site, siteFlag);
        } else if (args[0].equals("released")) {
            released();
        } else if (args[0].equals("timer")) {
            timer(castle);
        } else {
            economy(castleFlag, site, siteFlag);
        }
        System.exit(0);
    }

    private static void commands(int castle, int castleFlag, int site, int siteFlag) {
        int flags = state.regionCount;
        send(new BuildFlagMessage(castle));
        check(object(castle) == MapObjectType.BUILDING_CASTLE && state.regionCount == flags, "no flag on the castle");
        send(new BuildBuildingMessage(site, BuildingType.WOODCUTTER.getValue()));
        Building building = state.roads[map.getTileAt(site).getAmount()];
        check(object(site) == MapObjectType.BUILDING_SMALL && building.getType() == BuildingType.WOODCUTTER
                && building.isBroken() && object(siteFlag) == MapObjectType.FLAG, "site with its flag");

        // a road over the castle is refused, one over free land joins the two flags
        List<Direction> blocked = route(siteFlag, castle);
        blocked.add(Direction.DOWN_RIGHT);
        sendRoad(siteFlag, blocked, castleFlag);
        check((map.getTileAt(siteFlag).getFlags() & 0x3f) == 1 << Direction.UP_LEFT.getIndex(), "blocked road refused");
        // so is one from the land onto the water and back (a ferry route is over water alone)
        int water = IntStream.range(0, map.getCounterA() + 1).filter(p -> BitMask.getZoneId(p) == 1 && BitMask.getPlayer(p) == 0
                && !route(siteFlag, p).isEmpty() && !route(p, castleFlag).isEmpty()).boxed()
                .min(Comparator.comparingInt(p -> route(siteFlag, p).size() + route(p, castleFlag).size())).get();
        List<Direction> wet = route(siteFlag, water);
        wet.addAll(route(water, castleFlag));
        sendRoad(siteFlag, wet, castleFlag);
        check((map.getTileAt(siteFlag).getFlags() & 0x3f) == 1 << Direction.UP_LEFT.getIndex(), "road over land and water refused");
        List<Direction> road = route(siteFlag, castleFlag);
        sendRoad(siteFlag, road, castleFlag);
        int middle = step(step(siteFlag, road.get(0)), road.get(1));
        check(state.cities[map.getTileAt(siteFlag).getAmount()].neighbours[road.get(0).getIndex()] == map.getTileAt(castleFlag).getAmount()
                && (map.getTileAt(middle).getFlags() & 0x3f) != 0, "road between the flags");

        // a flag on the road splits it, then goes again; the road and the building go on demand
        send(new BuildFlagMessage(middle));
        check(object(middle) == MapObjectType.FLAG && state.regionCount == flags + 2, "flag on the road");
        send(new RemoveFlagMessage(middle));
        check(object(middle) != MapObjectType.FLAG && (map.getTileAt(middle).getFlags() & 0x3f) != 0, "flag removed, road joined");
        send(new RemoveRoadMessage(middle));
        check((map.getTileAt(middle).getFlags() & 0x3f) == 0, "road removed");
        send(new RemoveBuildingMessage(site));
        check((building.settings & 0x20) != 0, "building burns");
        turns(2500);
        check(object(site) == MapObjectType.NONE, "building removed");
    }

    private static void economy(int castleFlag, int site, int siteFlag) {
        send(new BuildBuildingMessage(site, BuildingType.WOODCUTTER.getValue()));
        sendRoad(siteFlag, route(siteFlag, castleFlag), castleFlag);
        Building building = state.roads[map.getTileAt(site).getAmount()];
        int timber = state.buildings[state.roads[1].encodePosition()].counters[7];
        for (int minute = 0; minute < 10 && building.isBroken(); minute++) {
            turns(3000);
        }
        check(!building.isBroken(), "site finished by serfs");
        check(state.buildings[state.roads[1].encodePosition()].counters[7] < timber, "planks left the castle");
    }

    /** The road under the site's builder on his way goes and is laid again: the site sends for a builder again and is built. */
    private static void relaid(int castleFlag, int site, int siteFlag) {
        send(new BuildBuildingMessage(site, BuildingType.WOODCUTTER.getValue()));
        sendRoad(siteFlag, route(siteFlag, castleFlag), castleFlag);
        Building building = state.roads[map.getTileAt(site).getAmount()];
        int at = -1;
        while (at < 0 && state.tick < 5000) {
            turns(1);
            // the builder walks to the site's flag to enter the building behind it (tag A 255)
            for (int i = 1; i < state.unitCount; i++) {
                TileData serf = state.regions[i];
                int tile = serf.getTimer() & map.getCounterA();
                if (serf.getKind() == SerflingTask.WALKING_PATH && serf.getLowWord() == map.getTileAt(siteFlag).getAmount()
                        && serf.getTagA() == 255 && (map.getTileAt(tile).getFlags() & 0x3f) != 0 && object(tile) != MapObjectType.FLAG) {
                    at = tile;
                }
            }
        }
        check(at >= 0, "builder on the road at tick " + state.tick);
        send(new RemoveRoadMessage(at));
        sendRoad(siteFlag, route(siteFlag, castleFlag), castleFlag);
        for (int minute = 0; minute < 10 && building.isBroken(); minute++) {
            turns(3000);
        }
        check(!building.isBroken(), "site finished at tick " + state.tick);
    }

    /** The toolbar's timer calls to the view's position once its ticks have passed; then the next one can be set. */
    private static void timer(int position) {
        CityState player = state.players[0];
        int setAt = state.tick;
        send(new PlayerRequestMessage(500, map.wrapIndex(position)));
        check(player.hasRequest(), "the timer is set");
        while (player.messageCodes[0] == 0 && state.tick < setAt + 1000) {
            turns(1);
        }
        System.out.println("set at tick " + setAt + ", called at tick " + state.tick);
        check(state.tick >= setAt + 500 && player.messageCodes[0] == MessageType.CALL_TO_LOCATION.getCode()
                && player.messageData[0] == position, "the call to its position comes after 500 ticks");
        send(new PlayerRequestMessage(500, 0));
        check(player.hasRequest() && player.request.second == 0, "a second timer is set");
    }

    /** The castle set to release its serfs, its knights but one sent in: each flees to a tile that holds no object. */
    private static void released() {
        CityState player = state.players[0];
        // the knights box's buttons: five more knights in the castle, armed with its eight swords and shields
        for (int i = 0; i < 5; i++) {
            send(new CastleKnightsMessage((byte) 1));
        }
        while (player.knightCount < 8 && state.tick < 5000) {
            turns(1);
        }
        // the castle's box sends serf mode in 0, stop 1, out 2
        send(new InventorySerfModeMessage(1, 2));
        for (int i = 0; i < 7; i++) {
            send(new CastleKnightsMessage((byte) -1));
        }
        SerflingTask[] was = new SerflingTask[state.regions.length];
        int fled = 0;
        while (fled < 7 && state.tick < 10000) {
            turns(1);
            for (int i = 1; i < state.unitCount; i++) {
                TileData serf = state.regions[i];
                if (was[i] == SerflingTask.FLEEING && (serf.getKind() == SerflingTask.WALKING_OPEN || serf.getKind() == SerflingTask.KNIGHT_WALKING_OPEN)) {
                    // his walk's target lies tag A columns and low C rows from where he stands
                    int[] at = map.getCoords(serf.getPosition());
                    int target = map.indexFromCoords((at[0] + (byte) serf.getTagA()) & (map.getWidth() - 1),
                            (at[1] + (byte) serf.getLowC()) & (map.getHeightRows() - 1));
                    check(object(target) == MapObjectType.NONE, "serf " + i + " flees to a free tile (" + object(target) + ")");
                    fled++;
                }
                was[i] = serf.getKind();
            }
        }
        check(fled >= 7, fled + " serfs fled by tick " + state.tick);
    }
}
