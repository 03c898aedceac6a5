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
import net.syretra.game.serflings.message.CastleKnightsMessage;
import net.syretra.game.serflings.message.ItemListMessage;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;

/**
 * A guard room connected by road to the castle in a one-player free game (driven like FreeGameTest):
 * after it is built a knight walks in, occupies it and the player's land grows.
 */
class MilitaryTest {
    @TempDir
    Path dir;

    @Test
    void aKnightOccupiesABuiltGuardRoomAndTheLandGrows() throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 240, MilitaryTest.class);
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
        // the castle takes in two knights (armed from its stock), then hands one back to its store
        send(new CastleKnightsMessage((byte) 1));
        send(new CastleKnightsMessage((byte) 1));
        turns(3000);
        send(new CastleKnightsMessage((byte) -1));
        send(new BuildBuildingMessage(site, BuildingType.GUARD_ROOM.getValue()));
        sendRoad(siteFlag, route(siteFlag, castleFlag), castleFlag);
        Building building = state.roads[map.getTileAt(site).getAmount()];
        int land = land();
        for (int minute = 0; minute < 15 && land() == land; minute++) {
            turns(3000);
        }
        check(!building.isBroken(), "guard room built");
        check(land() > land, "knight occupies it, land grows");
        System.exit(0);
    }

    private static int land() {
        int count = 0;
        for (int i = 0; i <= map.getCounterA(); i++) {
            count += RoadBuilder.ownerOf(map.getTileAt(i)) == 0 ? 1 : 0;
        }
        return count;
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
