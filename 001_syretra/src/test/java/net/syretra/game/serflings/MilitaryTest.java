package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.cursor.CursorController;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.engine.platform.display.backend.awt.MouseInput;
import net.syretra.game.serflings.action.BoxType;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.message.AttackTargetMessage;
import net.syretra.game.serflings.message.BuildBuildingMessage;
import net.syretra.game.serflings.message.CastleKnightsMessage;
import net.syretra.game.serflings.message.KnightOccupationMessage;
import net.syretra.game.serflings.message.RemoveBuildingMessage;
import net.syretra.game.serflings.message.SendStrongestMessage;
import net.syretra.game.serflings.message.SerfToKnightRateMessage;
import net.syretra.game.serflings.message.SpeedMessage;
import net.syretra.game.serflings.message.StartAttackMessage;
import net.syretra.game.serflings.screens.MissionResultDialog;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.image.OffsetBitmap;

/**
 * Guard rooms connected by road to the castles in a free game (driven like FreeGameTest), player 1
 * a second player whose commands come as a peer's: knights armed from the stock occupy them and the
 * land grows; player 0's knights, with the morale their gold gives, win a guard room or the castle.
 */
class MilitaryTest {
    @TempDir
    Path dir;

    @Test
    void knightsOccupyABuiltGuardRoomAndTheLandGrows() throws Exception {
        run();
    }

    /** Attacks with all but one knight of the guard room until the enemy guard room changes owner. */
    @Test
    void anAttackTakesTheEnemyGuardRoomAndItsLand() throws Exception {
        run("room");
    }

    /**
     * Player 1 keeps its knights in its castle, so its guard room stays empty: the attack takes it,
     * and it stays standing as player 0's, with the land around it.
     */
    @Test
    void anAttackTakesAGuardRoomWithNoKnightAndItsLand() throws Exception {
        run("empty");
    }

    /**
     * The attack box open on player 1's guard room: its - button lowers the chosen knights and the
     * number it shows; the box closes when player 1 removes the guard room, the next frames paint.
     */
    @Test
    void theAttackBoxClosesWhenItsTargetIsRemoved() throws Exception {
        run("removed");
    }

    /**
     * Player 1 keeps one knight in its castle and has a woodcutter next to it: attacks kill the
     * defenders and take the castle, the woodcutter with its land goes, player 0 wins.
     */
    @Test
    void anAttackTakesTheEnemyCastle() throws Exception {
        run("castle");
    }

    /**
     * A computer-only game of four on the smallest map: every computer player lays its roads over
     * land (they get carriers), its lost serfs find home, and it mans a military building that
     * grows its land; no one loses land before it is attacked (claims across the map's edge).
     */
    @Test
    void computerPlayersManTheirMilitaryBuildingsAndTheirLandGrows() throws Exception {
        run("computers");
    }

    /**
     * Mission 1 as the menu starts it, against a computer player: player 0 spreads guard rooms, its
     * knights rise in grade at home, then its strongest take the computer's military buildings
     * until it holds 75% of the land and of the military strength (50 buildings in all): the game
     * is decided and the toolbar opens the result.
     */
    @Test
    void aMissionAgainstTheComputerIsDecidedByPlay() throws Exception {
        run("mission");
    }

    /**
     * A free game against two stronger computer players, the human building only a guard room and
     * keeping one knight in its castle: the computers' spare knights attack as the attack box sends
     * them, the owner is told of the attack on its manned guard room, its defenders fight, the
     * computers take the castle and the guard room; once the human has nothing left the game is
     * decided for the computer with the most land, and the result shows the game lost against the
     * computer and names the winner.
     */
    @Test
    void aComputerPlayerAttacksAndTheOwnerIsTold() throws Exception {
        run("computer");
    }

    /**
     * No serf is armed in the castle by the rate: the knight requests of three guard rooms are
     * answered one after another by arming free serfs, and each armed serf reaches his guard room
     * (a stale waiting slot sent the first one out again).
     */
    @Test
    void knightRequestsAnsweredByArmingFreeSerfsReachTheirGuardRooms() throws Exception {
        run("armed");
    }

    /**
     * More buildings than the inventory table has records (16 on this map): a click on player 1's
     * guard room numbered past them opens the attack box on it and the attack starts, and a double
     * click on player 0's own site numbered past them opens its box.
     */
    @Test
    void theBoxesOfABuildingNumberedPastTheInventoriesOpen() throws Exception {
        run("numbered");
    }

    /** Runs main with the part's arguments in its own process on the stand-in data. */
    private void run(String... part) throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result result = GameProcess.runMain(dir, 240, MilitaryTest.class, part);
        assertEquals(0, result.exit(), result.output());
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("computers")) {
            computers();
        }
        if (args.length > 0 && args[0].equals("mission")) {
            mission();
        }
        if (args.length > 0 && args[0].equals("computer")) {
            computer();
        }
        if (args.length > 0 && args[0].equals("armed")) {
            armed();
        }
        if (args.length > 0 && args[0].equals("numbered")) {
            numbered();
        }
        opponent = args.length > 0 ? PlayerKind.HUMAN : PlayerKind.NONE;
        opponentStrength = 0; // two swords and shields, no gold
        start();
        for (int i = 0; i < 4 && args.length > 0; i++) {
            // one knight in each castle, more in player 0's guard room: the others go out (for an
            // empty guard room player 1 keeps them all in)
            send(i & 1, new CastleKnightsMessage((byte) ((i & 1) == 1 && args[0].equals("empty") ? 1 : -1)));
            send(new KnightOccupationMessage(i, 1, 2));
        }
        Building[] rooms = new Building[2];
        for (int player = 0; player < (args.length > 0 ? 2 : 1); player++) {
            check(state.players[player].hasCastle(), "castle placed");
            int castle = state.roads[player + 1].owner;
            int castleFlag = step(castle, Direction.DOWN_RIGHT);
            int site = findSite(castle, castleFlag);
            int siteFlag = step(site, Direction.DOWN_RIGHT);
            // in the castle game player 1 has a woodcutter: all its land is the castle's
            BuildingType type = player == 1 && args[0].equals("castle") ? BuildingType.WOODCUTTER : BuildingType.GUARD_ROOM;
            send(player, new BuildBuildingMessage(site, type.getValue()));
            sendRoad(siteFlag, route(siteFlag, castleFlag), castleFlag);
            rooms[player] = state.roads[map.getTileAt(site).getAmount()];
        }
        int land = land(0);
        for (int minute = 0; minute < 15 && land(0) == land; minute++) {
            turns(3000);
        }
        check(!rooms[0].isBroken(), "guard room built");
        check((rooms[0].slots[0] & 0xf0) != 0 && land(0) > land, "knights occupy it, land grows");
        if (args.length > 0 && args[0].equals("empty")) {
            takeEmpty(rooms);
        } else if (args.length > 0 && args[0].equals("removed")) {
            closeBox(rooms);
        } else if (args.length > 0) {
            attack(rooms, args[0].equals("castle"));
        }
        System.exit(0);
    }

    private static void takeEmpty(Building[] rooms) {
        int index = map.getTileAt(rooms[1].owner).getAmount();
        check(!rooms[1].isBroken() && (rooms[1].slots[0] & 0xff) == 0, "player 1's guard room is built, no knight in it or on the way");
        int land = land(1);
        for (int minute = 0; minute < 30 && (rooms[1].flags & 3) == 1; minute++) {
            turns(3000);
            if ((rooms[0].slots[0] & 0xf0) >= 0x20) {
                send(new AttackTargetMessage(rooms[1].owner));
                send(new StartAttackMessage());
            }
        }
        check((rooms[1].flags & 3) == 0, "player 0's knight takes it");
        // a building that is removed goes within 2,047 ticks
        turns(6000);
        check(map.getTileAt(rooms[1].owner).getAmount() == index && object(rooms[1].owner) == MapObjectType.BUILDING_SMALL
                && (rooms[1].flags & 3) == 0 && (rooms[1].settings & 0x20) == 0, "it stays standing, player 0's");
        check(RoadBuilder.ownerOf(map.getTileAt(rooms[1].owner)) == 0 && land(1) < land, "the land around it changes owner");
    }

    private static void closeBox(Building[] rooms) {
        net.syretra.ui.widget.window.WidgetStack windows = (net.syretra.ui.widget.window.WidgetStack) GameProcess.field(game.getSoundManager(), "stack");
        net.syretra.image.OffsetBitmap screen = new net.syretra.image.OffsetBitmap(640, 480);
        send(new AttackTargetMessage(rooms[1].owner));
        // a frame: the pointer pass opens what is pending, then the windows paint
        windows.onPointer(null);
        windows.onRender(screen);
        check(game.getSoundManager().getCurrentMission() == BoxType.BOX_START_ATTACK, "the attack box opens on player 1's guard room");
        // the player presses its - button (frames as GameEngine.run drives them): the number drawn
        // follows the chosen knights; the stand-in data draws all digits alike, so the one for the
        // count left gets its own colour
        int knights = state.players[0].attackKnights;
        int mark = 0xff123456;
        java.util.Arrays.fill(SpriteLoader.getSprite(SpriteId.NUMBERS.getFirstId() + knights - 1).pixels, mark);
        OffsetBitmap before = new OffsetBitmap(640, 480);
        OffsetBitmap after = new OffsetBitmap(640, 480);
        windows.onRender(before);
        CursorController pointer = InputSystem.getInputMapper();
        MouseInput mouse = (MouseInput) GameProcess.field(pointer, "device");
        java.awt.Component canvas = (java.awt.Component) GameProcess.field(mouse, "canvas");
        int x = windows.getTop().getOffsetX() + 48, y = windows.getTop().getOffsetY() + 128;
        mouse.mouseMoved(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
        mouse.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
        for (int frame = 0; frame < 4; frame++) {
            if (frame == 1) {
                mouse.mouseReleased(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
            pointer.update();
            InputSystem.getButtonManager().updateAll();
            windows.dispatchPointer(pointer.getSlotView());
            turns(1);
            windows.onRender(after);
        }
        check(state.players[0].attackKnights == knights - 1 && java.util.stream.IntStream.of(before.pixels).noneMatch(p -> p == mark)
                && java.util.stream.IntStream.of(after.pixels).anyMatch(p -> p == mark), "its - button lowers the knights, and the number shown with them");
        // frames in GameEngine.run's order (pointer, turn, render); player 1's removal comes in the
        // first turn, as the session hands on a peer's command in update
        for (int frame = 0; frame < 10; frame++) {
            windows.onPointer(null);
            if (frame == 0) {
                game.onMessage(1, new RemoveBuildingMessage(rooms[1].owner));
            }
            turns(1);
            windows.onRender(screen);
        }
        check(game.getSoundManager().getCurrentMission() == null, "its removal closes the box, the next frames paint");
    }

    private static void armed() throws Exception {
        start();
        send(new SerfToKnightRateMessage(0));
        int castle = state.roads[1].owner;
        flags.add(step(castle, Direction.DOWN_RIGHT));
        java.util.List<Building> rooms = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            rooms.add(build(BuildingType.GUARD_ROOM, castle, null));
        }
        for (int minute = 0; minute < 20 && !rooms.stream().allMatch(MilitaryTest::hasKnight); minute++) {
            turns(3000);
        }
        check(rooms.stream().allMatch(MilitaryTest::hasKnight), "every guard room has its armed serf by tick " + state.tick);
        System.exit(0);
    }

    /** Whether a knight stands in the finished building. */
    private static boolean hasKnight(Building room) {
        return !room.isBroken() && java.util.Arrays.stream(state.serfs)
                .anyMatch(serf -> serf.getElementKind() != null && serf.getElementKind().isKnight() && serf.getPosition() == room.owner);
    }

    private static void numbered() throws Exception {
        opponent = PlayerKind.HUMAN;
        start();
        int own = -1;
        for (int at = 0; at <= map.getCounterA() && state.cityCount <= state.buildings.length; at++) {
            own = buildable(at) && placedSite(at) ? at : own;
        }
        int castle = state.roads[2].owner;
        int site = findSite(castle, step(castle, Direction.DOWN_RIGHT));
        send(1, new BuildBuildingMessage(site, BuildingType.GUARD_ROOM.getValue()));
        int index = map.getTileAt(site).getAmount();
        check(map.getTileAt(own).getAmount() >= state.buildings.length && index > state.buildings.length,
                "player 0's site " + map.getTileAt(own).getAmount() + " and player 1's guard room " + index);
        net.syretra.ui.widget.window.WidgetStack windows = (net.syretra.ui.widget.window.WidgetStack) GameProcess.field(game.getSoundManager(), "stack");
        game.camera.click(site, false);
        turns(3);
        windows.onPointer(null);
        check(game.getSoundManager().getCurrentMission() == BoxType.BOX_START_ATTACK && state.players[0].attackTarget == index,
                "a click on it opens the attack box on it");
        send(new StartAttackMessage());
        game.camera.click(own, true);
        windows.onPointer(null);
        check(game.getSoundManager().getCurrentMission() == BoxType.BOX_ORDERED_BLD, "a double click on player 0's site opens its box");
        System.exit(0);
    }

    private static void attack(Building[] rooms, boolean castle) {
        int target = castle ? state.roads[2].owner : rooms[1].owner;
        int land = land(1);
        for (int minute = 0; minute < 30 && (castle ? state.players[1].hasCastle() : (rooms[1].flags & 3) == 1); minute++) {
            turns(3000);
            if ((rooms[0].slots[0] & 0xf0) >= 0x20) {
                send(new AttackTargetMessage(target));
                send(new StartAttackMessage());
            }
        }
        check(state.players[0].satisfaction == 5120 && state.players[1].satisfaction == 1024, "all the gold: morale 125% to 25%");
        check(castle ? !state.players[1].hasCastle() : (rooms[1].flags & 3) == 0, "the attack takes the building");
        check(land(1) < land, "player 1 loses land");
        int[] made = state.players[0].goodCounts;
        check(made[22] >= 0 && made[23] >= 0 && made[24] >= 0 && made[25] >= 0, "a lost fight costs a knight, no goods made");
        int[] knights = state.players[0].professionCounts;
        int strength = knights[22] + 2 * knights[23] + 4 * knights[24] + 8 * knights[25] + 16 * knights[26];
        check(strength > knights[22] + knights[23] + knights[24] + knights[25] + knights[26]
                && state.players[0].militaryStrength == strength, "promoted knights count 1 << grade in the military strength");
        if (castle) {
            // each defender that went out and back in was counted again, so none is left over
            check(state.players[1].knightCount == 0, "the castle counts its defenders");
            turns(TickRunner.STAT_TICKS);
            check(land(1) == 0 && state.deaths == 0, "player 1 lost everything: player 0 wins");
        }
    }

    private static void mission() throws Exception {
        mode = GameType.MISSION;
        start();
        int castle = state.roads[1].owner;
        flags.add(step(castle, Direction.DOWN_RIGHT));
        // one knight in the castle and in each military building, the strongest sent first
        for (int i = 0; i < 2; i++) {
            send(new CastleKnightsMessage((byte) -1));
        }
        send(new SendStrongestMessage(true));
        for (int group = 0; group < 4; group++) {
            send(new KnightOccupationMessage(group, 1, -4));
        }
        int built = 0;
        while (state.tick < 3000000 && state.deaths == TickRunner.UNDECIDED) {
            // a guard room next to the computer first, then two where the most free land lies
            built += built < 3 && guardRoom(built == 0) ? 1 : 0;
            boolean raised = state.tick >= 1500000;
            turns(10240);
            if (state.tick >= 1500000) {
                for (int group = 0; group < 4 && !raised; group++) {
                    send(new KnightOccupationMessage(group, 1, 4));
                }
                for (int i = 1; i < state.cityCount && raised; i++) {
                    // the buildings taken get a road for their knights
                    int flag = step(state.roads[i].owner, Direction.DOWN_RIGHT);
                    if (military(i, 0) && state.roads[i].getType() != BuildingType.CASTLE && !flags.contains(flag) && connect(flag, false) < 0) {
                        flags.add(flag);
                    }
                }
                // building sites up to 54 buildings in all
                for (int at = 0, more = 54 - state.players[0].cityY - state.players[1].cityY; at <= map.getCounterA() && more > 0; at++) {
                    if (buildable(at) && placedSite(at)) {
                        more--;
                    }
                }
                // the nearest of the computer's military buildings that knights can reach
                int target = -1;
                for (int i = 1; i < state.cityCount && raised; i++) {
                    if (military(i, 1) && !state.roads[i].isBroken() && attackers(state.roads[i].owner) > 0
                            && (target < 0 || distance(castle, state.roads[i].owner) < distance(castle, target))) {
                        target = state.roads[i].owner;
                    }
                }
                if (target >= 0) {
                    send(new AttackTargetMessage(target));
                    send(new StartAttackMessage());
                }
            }
        }
        for (int player = 0; player < 2; player++) {
            CityState city = state.players[player];
            System.out.println("player " + player + " land " + city.cityX + " buildings " + city.cityY + " military " + city.militaryStrength
                    + " at tick " + state.tick);
        }
        check(state.deaths == 0, "player 0 wins the mission");
        // a frame's pass over the toolbar (this harness runs no frames of its own)
        game.hud.handlePointer(null);
        Object boxes = GameProcess.field(game.getSoundManager(), "stack");
        check(((java.util.Collection<?>) GameProcess.field(boxes, "pending")).stream().anyMatch(box -> box instanceof MissionResultDialog),
                "the toolbar opens the result dialog");
        System.exit(0);
    }

    /** Builds a guard room joined by road where it claims the most free land (near: next to the computer). */
    private static boolean guardRoom(boolean near) {
        int best = -1;
        int most = 0;
        for (int at = 0; at <= map.getCounterA(); at++) {
            if (!buildable(at)) {
                continue;
            }
            int score = 0;
            for (int other = 0; other <= map.getCounterA() && !near; other++) {
                score += distance(at, other) <= 6 && (map.getTileAt(other).getPathData() & 0x80) == 0 ? 1 : 0;
            }
            int nearest = 99;
            for (int i = 1; i < state.cityCount && near; i++) {
                nearest = military(i, 1) ? Math.min(nearest, distance(at, state.roads[i].owner)) : nearest;
            }
            score = nearest < 99 ? 100 - nearest : score;
            if (score > most && connect(step(at, Direction.DOWN_RIGHT), true) >= 0) {
                best = at;
                most = score;
            }
        }
        if (best < 0 || most < 15) {
            return false;
        }
        send(new BuildBuildingMessage(best, BuildingType.GUARD_ROOM.getValue()));
        if (object(best) != MapObjectType.BUILDING_SMALL) {
            return false;
        }
        connect(step(best, Direction.DOWN_RIGHT), false);
        return true;
    }

    /** Whether player 0 may put a small or large building on the map position (the cursor tells). */
    private static boolean buildable(int at) {
        if (RoadBuilder.ownerOf(map.getTileAt(at)) != 0 || (map.getTileAt(at).getPathData() & 0x80) == 0) {
            return false;
        }
        int[] xy = map.getCoords(at);
        state.players[0].setX(xy[0]);
        state.players[0].setY(xy[1]);
        RoadBuilder.apply(game.game, state.players[0]);
        return state.players[0].getBuildType() == BuildType.SMALL || state.players[0].getBuildType() == BuildType.LARGE;
    }

    private static boolean placedSite(int at) {
        send(new BuildBuildingMessage(at, BuildingType.WOODCUTTER.getValue()));
        return object(at) == MapObjectType.BUILDING_SMALL;
    }

    /** Whether building i stands and is a military building of the player. */
    private static boolean military(int i, int player) {
        return (state.roadData[i >>> 3] & (0x80 >>> (i & 7))) != 0 && (state.roads[i].flags & 3) == player
                && state.roads[i].getType().isMilitary();
    }

    /** Player 0's knights that may attack the position: all but one of each finished military building in reach. */
    private static int attackers(int target) {
        int count = 0;
        for (int i = 1; i < state.cityCount; i++) {
            Building room = state.roads[i];
            if (military(i, 0) && room.getType() != BuildingType.CASTLE && !room.isBroken() && distance(room.owner, target) <= 28) {
                count += Math.max((room.slots[0] & 0xf0) >>> 4, 1) - 1;
            }
        }
        return count;
    }

    private static int distance(int from, int to) {
        int[] a = map.getCoords(from);
        int[] b = map.getCoords(to);
        return map.wrappedDistance(a[0], a[1], b[0], b[1]);
    }

    private static void computer() throws Exception {
        opponent = PlayerKind.COMPUTER;
        opponents = 2;
        opponentStrength = 40;
        mapSize = 2;
        start();
        // one knight in the castle
        for (int i = 0; i < 2; i++) {
            send(new CastleKnightsMessage((byte) -1));
        }
        int castle = state.roads[1].owner;
        int castleFlag = step(castle, Direction.DOWN_RIGHT);
        int site = findSite(castle, castleFlag);
        int siteFlag = step(site, Direction.DOWN_RIGHT);
        send(new BuildBuildingMessage(site, BuildingType.GUARD_ROOM.getValue()));
        sendRoad(siteFlag, route(siteFlag, castleFlag), castleFlag);
        Building room = state.roads[map.getTileAt(site).getAmount()];
        int[] knights = new int[3];
        int lost = -1;
        while (state.tick < 500000 && state.deaths == TickRunner.UNDECIDED) {
            turns(TickRunner.STAT_TICKS);
            // the most each had, once the counts are filled
            for (int player = 0; player < 3; player++) {
                knights[player] = Math.max(knights[player], knights(player));
            }
            lost = lost < 0 && !state.players[0].hasCastle() && land(0) == 0 ? state.tick : lost;
        }
        CityState human = state.players[0];
        check(java.util.stream.IntStream.range(0, human.messageCodes.length)
                .anyMatch(at -> (human.messageCodes[at] == 32 + 1 || human.messageCodes[at] == 64 + 1) && human.messageData[at] == room.owner),
                "player 0 is told that a computer attacks its guard room");
        check(knights(0) < knights[0] && (knights(1) < knights[1] || knights(2) < knights[2]), "the defenders fight: both sides lose knights");
        check((room.flags & 3) != 0 && !human.hasCastle(), "the computers take the guard room and the castle");
        System.out.println("player 0 lost everything at tick " + lost + ", decided at tick " + state.tick + " for player " + state.deaths);
        check(lost > 0 && state.tick <= lost + TickRunner.STAT_TICKS, "decided soon after player 0 has no castle and no land");
        check(state.deaths == (land(1) > land(2) ? 1 : 2), "the computer with the most land wins");
        game.hud.handlePointer(null);
        Object boxes = GameProcess.field(game.getSoundManager(), "stack");
        check(((java.util.Collection<?>) GameProcess.field(boxes, "pending")).stream().anyMatch(box -> box instanceof MissionResultDialog
                && GameProcess.field(box, "scene") == SpriteLoader.getSprite(SpriteId.SCENE_LOST_AGAINST_COMPUTER.getFirstId())
                && GameProcess.field(box, "winner") == ((net.syretra.game.serflings.setup.PlayerSlot) state.config.players.get(state.deaths)).color),
                "the result shows the game lost against the computer and names the winner");
        System.exit(0);
    }

    private static int knights(int player) {
        int[] counts = state.players[player].professionCounts;
        return counts[22] + counts[23] + counts[24] + counts[25] + counts[26];
    }

    private static void computers() throws Exception {
        mode = GameType.COMPUTER_ONLY;
        mapSize = 1;
        start();
        send(new SpeedMessage(64));
        int[] start = new int[4];
        int[] last = new int[4];
        boolean[] grown = new boolean[4];
        int done = 0;
        for (int player = 0; player < 4; player++) {
            start[player] = last[player] = land(player);
        }
        for (int cycle = 0; cycle < 300 && done < 4; cycle++) {
            turns(TickRunner.STAT_TICKS / 64);
            for (int player = 0; player < 4; player++) {
                // land goes only to an attacker (the owner is told of it), not with the buildings that claim it
                if (land(player) < last[player] && !told(player, 1)) {
                    check(false, "player " + player + " keeps its land at tick " + state.tick);
                }
                last[player] = land(player);
                if (!grown[player] && last[player] > start[player] && manned(player)) {
                    grown[player] = true;
                    done++;
                    System.out.println("player " + player + " land " + start[player] + " -> " + last[player] + " at tick " + state.tick);
                }
            }
        }
        check(done == 4, "every computer player mans a military building and its land grows");
        System.exit(0);
    }

    /** Whether a message of the type (MessageType code) was posted to the player. */
    private static boolean told(int player, int type) {
        return java.util.Arrays.stream(state.players[player].messageCodes).anyMatch(code -> (code & 31) == type);
    }

    /** Whether a finished military building of the player other than its castle has a knight inside. */
    private static boolean manned(int player) {
        for (int index = 1; index < state.cityCount; index++) {
            Building building = state.roads[index];
            if ((state.roadData[index >>> 3] & (0x80 >>> (index & 7))) != 0 && (building.flags & 3) == player
                    && building.getType().isMilitary() && building.getType() != BuildingType.CASTLE && !building.isBroken()
                    && (building.slots[0] & 0xf0) != 0) {
                return true;
            }
        }
        return false;
    }

    private static int land(int player) {
        int count = 0;
        for (int i = 0; i <= map.getCounterA(); i++) {
            count += RoadBuilder.ownerOf(map.getTileAt(i)) == player ? 1 : 0;
        }
        return count;
    }
}
