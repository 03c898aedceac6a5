package net.syretra.game.serflings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.syretra.engine.core.network.NetworkManager;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.message.ItemListMessage;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;

/**
 * Drives a one-player free game as the menu starts it (SerflingsGame.startNewGame) inside a test's own
 * process (see GameProcess): its commands go through the session's turns (NetworkManager.send, the
 * one-player loopback, SerflingsGame.onMessage) and every update runs a turn of the simulation.
 */
final class GameDriver {
    static SerflingsGame game;
    static GameState state;
    static TileGrid map;
    /** Player 1's kind in the game start() starts (none, or a computer player to fight). */
    static PlayerKind opponent = PlayerKind.NONE;
    /** Player 1's strength (0..40: its castle's starting goods) in the game start() starts. */
    static int opponentStrength = 20;

    private GameDriver() {
    }

    /** Starts the free game: player 0 human, player 1 the opponent, the others absent. */
    static void start() throws Exception {
        // as with -sgdev98rnd: no draws that depend on timing, so a run repeats itself
        Launcher.randomMode = true;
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
            slot.kind = i == 0 ? PlayerKind.HUMAN : i == 1 ? opponent : PlayerKind.NONE;
            slot.level = 20;
            slot.strength = i == 1 ? opponentStrength : 20;
            setup.players.add(slot);
        }
        game.startNewGame(setup);
        state = game.game.state;
        map = state.map;
    }

    /** A free small or large building site a road of four or more steps away from the castle. */
    static int findSite(int castle, int castleFlag) {
        int[] at = map.getCoords(castle);
        CityState player = state.players[RoadBuilder.ownerOf(map.getTileAt(castle))];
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

    /** The shortest way over the free land of from's owner, from a flag to the target position. */
    static List<Direction> route(int from, int to) {
        int owner = RoadBuilder.ownerOf(map.getTileAt(from));
        Map<Integer, Integer> back = new HashMap<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(from));
        back.put(from, -1);
        while (!queue.isEmpty() && !back.containsKey(to)) {
            int at = queue.poll();
            for (Direction direction : Direction.DIRECTIONS_SUBSET) {
                int next = step(at, direction);
                boolean free = next == to || object(next) == MapObjectType.NONE && (map.getTileAt(next).getFlags() & 0x7f) == 0
                        && RoadBuilder.ownerOf(map.getTileAt(next)) == owner;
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

    static void sendRoad(int start, List<Direction> steps, int end) {
        Direction[] items = steps.toArray(new Direction[0]);
        send(RoadBuilder.ownerOf(map.getTileAt(start)), new ItemListMessage(start, items.length, end, items, items.length, false));
    }

    static void send(net.syretra.network.packet.CommandPacket command) {
        NetworkManager.send(command);
        turns(3);
    }

    /** A command of player 0 through the session; of player 1 as the session hands on a peer's (onMessage). */
    static void send(int player, net.syretra.network.packet.CommandPacket command) {
        if (player == 0) {
            send(command);
        } else {
            game.onMessage(player, command);
            turns(3);
        }
    }

    static void turns(int count) {
        for (int i = 0; i < count; i++) {
            game.update();
        }
    }

    static int step(int position, Direction direction) {
        return (position + map.counterFor(direction)) & map.getCounterA();
    }

    static MapObjectType object(int position) {
        return map.getTileAt(position).getObjectType();
    }

    static void check(boolean condition, String what) {
        System.out.println((condition ? "ok: " : "FAILED: ") + what);
        if (!condition) {
            System.exit(1);
        }
    }
}
