package net.syretra.game.serflings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.syretra.engine.core.network.NetworkManager;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.ObjectCategory;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.message.BuildBuildingMessage;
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
    /** How many players from player 1 on (1..3) are of that kind. */
    static int opponents = 1;
    /** The opponents' strength (0..40: their castles' starting goods) in the game start() starts. */
    static int opponentStrength = 20;
    /** The kind of game start() starts (a mission as the menu offers it) and its map id (a tutorial's level). */
    static GameType mode = GameType.SINGLEPLAYER;
    static int mapId;
    /** The map size (maxPlayers; the menu offers 1..8, 0 the same map with smaller tables). */
    static int mapSize;
    /** The flags joined by road so far (the castle's first). */
    static final List<Integer> flags = new ArrayList<>();

    private GameDriver() {
    }

    /** Starts the free game: player 0 human, players 1..opponents the opponent, the others absent (or all computers). */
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
        setup.mode = mode;
        setup.mapId = mapId;
        setup.maxPlayers = mapSize;
        setup.startPositions = new int[] {11, 22, 33};
        for (int i = 0; i < 4; i++) {
            PlayerSlot slot = new PlayerSlot();
            slot.color = PlayerColor.values()[i];
            // a computer-only game (the menu's demo) has four computer players
            slot.kind = mode == GameType.COMPUTER_ONLY ? PlayerKind.COMPUTER : i == 0 ? PlayerKind.HUMAN : i <= opponents ? opponent : PlayerKind.NONE;
            slot.level = 20;
            slot.strength = i > 0 ? opponentStrength : 20;
            setup.players.add(slot);
        }
        if (mode == GameType.MISSION || mode == GameType.TUTORIAL) {
            // as the main menu's start button: its mission panel gives the setup (mission 1), or
            // the tutorial panel (game type clicked once) at the level its next button reaches
            game.openMenu();
            net.syretra.game.serflings.menu.MainMenuScreen menu = (net.syretra.game.serflings.menu.MainMenuScreen) GameProcess.field(game, "menu");
            for (int click = 0; mode == GameType.TUTORIAL && click < mapId; click++) {
                menu.onClick((net.syretra.gui.widget.Button) GameProcess.field(click == 0 ? menu : GameProcess.field(menu, "activePanel"),
                        click == 0 ? "gameTypeButton" : "nextButton"));
            }
            setup = ((net.syretra.game.serflings.freegame.BaseScreen) GameProcess.field(menu, "activePanel")).getState();
        }
        game.startNewGame(setup);
        state = game.game.state;
        map = state.map;
    }

    /** A free small or large building site a road of four or more steps away from the castle. */
    static int findSite(int castle, int castleFlag) {
        return site(castle, 3, 8, false, "building site", site -> route(step(site, Direction.DOWN_RIGHT), castleFlag).size() >= 4);
    }

    /** Builds a small building on a free site near the castle (with objects of the category near it) joined by road. */
    static Building build(BuildingType type, int castle, ObjectCategory near) {
        return build(type, castle, false, at -> near == null || count(at, near) > 2);
    }

    /** Builds on a free small or large site (a mine site with mine) near the castle that suits, joined by road. */
    static Building build(BuildingType type, int castle, boolean mine, java.util.function.IntPredicate suits) {
        int site = site(castle, 2, 10, mine, type.toString(), at -> suits.test(at)
                && connect(step(at, Direction.DOWN_RIGHT), true) >= 0 && placed(at, type));
        check(connect(step(site, Direction.DOWN_RIGHT), false) >= 0, type + " joined by road");
        System.out.println(type + " at " + site);
        return state.roads[map.getTileAt(site).getAmount()];
    }

    private static boolean placed(int site, BuildingType type) {
        send(new BuildBuildingMessage(site, type.getValue()));
        return object(site) == MapObjectType.BUILDING_SMALL || object(site) == MapObjectType.BUILDING_LARGE;
    }

    /** The first free small or large building site (a mine site with mine) in the rings from..to-1 around the castle that ok takes. */
    private static int site(int castle, int from, int to, boolean mine, String what, java.util.function.IntPredicate ok) {
        int[] at = map.getCoords(castle);
        CityState player = state.players[RoadBuilder.ownerOf(map.getTileAt(castle))];
        for (int r = from; r < to; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    player.setX((at[0] + dx) & (map.getWidth() - 1));
                    player.setY((at[1] + dy) & (map.getHeightRows() - 1));
                    RoadBuilder.apply(game.game, player);
                    int site = map.indexFromCoords(player.getX(), player.getY());
                    BuildType kind = player.getBuildType();
                    if ((mine ? kind == BuildType.MINE : kind == BuildType.SMALL || kind == BuildType.LARGE) && ok.test(site)) {
                        return site;
                    }
                }
            }
        }
        throw new IllegalStateException("no site for " + what);
    }

    /** The shortest road from the flag to one of the flags so far (-1: none); dry only measures it. */
    static int connect(int flag, boolean dry) {
        List<Direction> best = null;
        int target = -1;
        for (int other : flags) {
            List<Direction> road = route(flag, other);
            if (!road.isEmpty() && (best == null || road.size() < best.size())) {
                best = road;
                target = other;
            }
        }
        if (best == null || dry) {
            return best == null ? -1 : best.size();
        }
        Direction[] items = best.toArray(new Direction[0]);
        send(new ItemListMessage(flag, items.length, target, items, items.length, false));
        flags.add(flag);
        return best.size();
    }

    static int count(int position, ObjectCategory category) {
        int n = 0;
        int[] at = map.getCoords(position);
        for (int dy = -5; dy <= 5; dy++) {
            for (int dx = -5; dx <= 5; dx++) {
                int p = map.indexFromCoords((at[0] + dx) & (map.getWidth() - 1), (at[1] + dy) & (map.getHeightRows() - 1));
                n += object(p).getCategory() == category ? 1 : 0;
            }
        }
        return n;
    }

    /** The tiles around the position with a deposit of the kind (bits 5..7 of the low byte). */
    static int deposits(int position, int kind) {
        int n = 0;
        int[] at = map.getCoords(position);
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                n += map.getTileAt(map.indexFromCoords((at[0] + dx) & (map.getWidth() - 1),
                        (at[1] + dy) & (map.getHeightRows() - 1))).getLowByte() >>> 5 == kind ? 1 : 0;
            }
        }
        return n;
    }

    /** The tiles around the position whose terrain is from the first code up to the second. */
    static int terrain(int position, int from, int to) {
        int n = 0;
        int[] at = map.getCoords(position);
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                int terrain = map.getTileAt(map.indexFromCoords((at[0] + dx) & (map.getWidth() - 1),
                        (at[1] + dy) & (map.getHeightRows() - 1))).getTerrain();
                n += (terrain & 0xf) >= from && (terrain & 0xf) < to ? 1 : 0;
            }
        }
        return n;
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
