package net.syretra.game.serflings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.engine.core.network.NetworkManager;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.message.BuildBuildingMessage;
import net.syretra.game.serflings.message.BuildFlagMessage;
import net.syretra.game.serflings.message.ItemListMessage;
import net.syretra.game.serflings.message.RemoveBuildingMessage;
import net.syretra.game.serflings.message.RemoveFlagMessage;
import net.syretra.game.serflings.message.RemoveRoadMessage;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;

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

    private void run(String job) throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 240, FreeGameTest.class, job);
        assertEquals(0, result.exit(), result.output());
    }

    private static SerflingsGame game;
    private static GameState state;
    private static TileGrid map;

    public static void main(String[] args) throws Exception {
        net.syretra.messages.Messages.addBundle("messages-serflings");
        GameConfig config = ConfigManager.getConfig();
        ConfigManager.applyDefaults(config = config == null ? new GameConfig() : config);
        ConfigManager.setConfig(config);
        game = new SerflingsGame();
        game.init();
        GameSetup setup = new GameSetup();
        setup.mode = GameType.SINGLEPLAYER;
        setup.startPositions = new int[] {11, 22, 33};
        for (int i = 0; i < 4; i++) {
            PlayerSlot slot = new PlayerSlot();
            slot.color = PlayerColor.values()[i];
            slot.kind = i == 0 ? PlayerKind.HUMAN : PlayerKind.NONE;
            slot.level = 20;
            slot.strength = 20;
            setup.players.add(slot);
        }
        game.startNewGame(setup);
        state = game.game.state;
        map = state.map;
        check(state.players[0].hasCastle(), "castle placed");
        int castle = state.roads[1].owner;
        int castleFlag = step(castle, Direction.DOWN_RIGHT);
        int site = findSite(castle, castleFlag);
        int siteFlag = step(site, Direction.DOWN_RIGHT);
        if (args[0].equals("commands")) {
            commands(castle, castleFlag, site, siteFlag);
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

    /** A free small or large building site a road of four or more steps away from the castle. */
    private static int findSite(int castle, int castleFlag) {
        int[] at = map.getCoords(castle);
        CityState player = state.players[0];
        for (int r = 3; r < 8; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    player.setX((at[0] + dx) & (map.getWidth() - 1));
                    player.setY((at[1] + dy) & (map.getHeightRows() - 1));
                    RoadBuilder.apply(game.game, player);
                    int site = map.indexFromCoords(player.getX(), player.getY());
                    if ((player.getBuildType() == BuildType.SMALL || player.getBuildType() == BuildType.LARGE)
                            && route(step(site, Direction.DOWN_RIGHT), castleFlag).size() >= 4) {
                        return site;
                    }
                }
            }
        }
        throw new IllegalStateException("no building site");
    }

    /** The shortest way over the player's free land from a flag to the target position. */
    private static List<Direction> route(int from, int to) {
        Map<Integer, Integer> back = new HashMap<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(from));
        back.put(from, -1);
        while (!queue.isEmpty() && !back.containsKey(to)) {
            int at = queue.poll();
            for (Direction direction : Direction.DIRECTIONS_SUBSET) {
                int next = step(at, direction);
                boolean free = next == to || object(next) == MapObjectType.NONE && (map.getTileAt(next).getFlags() & 0x7f) == 0
                        && RoadBuilder.ownerOf(map.getTileAt(next)) == 0;
                if (free && !back.containsKey(next)) {
                    back.put(next, direction.getIndex());
                    queue.add(next);
                }
            }
        }
        List<Direction> steps = new ArrayList<>();
        for (int at = back.containsKey(to) ? to : from; at != from; at = step(at, steps.get(0).opposite())) {
            steps.add(0, Direction.fromIndex(back.get(at)));
        }
        return steps;
    }

    private static void sendRoad(int start, List<Direction> steps, int end) {
        Direction[] items = steps.toArray(new Direction[0]);
        send(new ItemListMessage(start, items.length, end, items, items.length, false));
    }

    private static void send(net.syretra.network.packet.CommandPacket command) {
        NetworkManager.send(command);
        turns(3);
    }

    private static void turns(int count) {
        for (int i = 0; i < count; i++) {
            game.update();
        }
    }

    private static int step(int position, Direction direction) {
        return (position + map.counterFor(direction)) & map.getCounterA();
    }

    private static MapObjectType object(int position) {
        return map.getTileAt(position).getObjectType();
    }

    private static void check(boolean condition, String what) {
        System.out.println((condition ? "ok: " : "FAILED: ") + what);
        if (!condition) {
            System.exit(1);
        }
    }
}
