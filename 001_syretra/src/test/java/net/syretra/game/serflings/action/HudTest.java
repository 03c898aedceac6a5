/*
 * Drives the running game's in-game interface through java.awt.Robot, as a player would, inside a
 * separate process that the JUnit method starts and whose printed output it checks. main first
 * reaches a free game from the main menu, then runs a long chain of steps: each step sends a key,
 * click or wheel turn and polls a condition on the game, the camera or the window stack, printing
 * OK or FAIL. The static fields robot, canvas, g, cx and cy are set once in main and shared by
 * every helper. pos, find and tile all need g, cx and cy, so the helpers that use them only work
 * once the game has started. Helper coordinates are unscaled picture pixels that move multiplies
 * by mapScale.
 */
package net.syretra.game.serflings.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.BuildType;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameProcess;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.TileType;
import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.game.serflings.menu.MainMenuScreen;
import net.syretra.game.serflings.screens.GroundAnalysisDialog;
import net.syretra.game.serflings.screens.InventoryDialog;
import net.syretra.game.serflings.screens.MinimapScreen;
import net.syretra.screens.ScreenSystem;
import net.syretra.ui.widget.window.WindowManager;

/**
 * The in-game interface driven like a player (needs an X server): a free game started from the
 * main menu, then the toolbar keys, map clicks on the castle, a flag, a site, a finished guard room
 * and an enemy castle, the box buttons and the commands they send. It runs in its own process,
 * since the engine exists once per process; each step prints OK or FAIL.
 */
class HudTest {
    @TempDir
    Path dir;

    /**
     * Passes only if the child printed the final "OK all steps" line and no FAIL line; the exit
     * code is not asserted, so both strings carry the verdict.
     */
    @Test
    void boxesOpenActAndClose() throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result r = GameProcess.runMain(dir, 300, HudTest.class);
        assertTrue(r.output().contains("OK all steps"), r.output());
        assertFalse(r.output().contains("FAIL"), r.output());
    }

    /**
     * The robot sends the operating system's input, canvas is the game's drawing surface in the
     * first frame, g is the running game, and (cx, cy) are the map coordinates that pos treats as
     * (0, 0).
     */
    private static Robot robot;
    private static Canvas canvas;
    private static SerflingsGame g;
    private static int cx, cy;

    public static void main(String[] args) throws Exception {
        net.syretra.Main.main(args);
        robot = new Robot();
        // expect polls for up to 30 seconds here, which covers the window opening and the intro
        // appearing.
        expect("intro", () -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing() && ScreenSystem.getCurrent() instanceof IntroScreen);
        step("main menu", () -> key(KeyEvent.VK_SPACE), () -> ScreenSystem.getCurrent() instanceof MainMenuScreen);
        canvas = find(Frame.getFrames()[0]);
        MainMenuScreen menu = (MainMenuScreen) ScreenSystem.getCurrent();
        // Each click moves the button's game type on by one, so the loop clicks until the
        // reflectively read field prints SINGLEPLAYER; it has no upper bound.
        while (!"SINGLEPLAYER".equals(String.valueOf(get(menu, "gameType")))) {
            click((net.syretra.ui.widget.LayoutBox) get(menu, "gameTypeButton"));
        }
        step("free game", () -> click((net.syretra.ui.widget.LayoutBox) get(menu, "startButton")),
                () -> SerflingsGame.getInstance().game != null && SerflingsGame.getInstance().camera != null);
        g = SerflingsGame.getInstance();
        // The position selected when the game starts becomes the origin of every relative tile
        // offset below.
        int[] c = g.game.state.map.getCoords(BuildTool.getSelectedPosition());
        cx = c[0];
        cy = c[1];
        // The building view at the origin is taken as the castle; the step waits until it reports
        // passable.
        CellInfo castle = BitMask.cellData.buildingViews[BitMask.getObjectIndex(pos(0, 0))];
        expect("castle built", castle::isPassable);
        // Every later check compares against a fixed state, so the game is paused first and the
        // step waits until activeSpeed reads 0.
        step("paused", () -> key(KeyEvent.VK_P), () -> g.game.activeSpeed == 0);

        // the wheel keeps the tile below the mouse in place: after zooming in there a click selects it
        double zoom = g.game.zoom;
        // The picture point of tile (3, 2) at the starting zoom, by the same formula as tile(): x
        // offset (3*32 - 2*16) = 64 and y offset 2*20 = 40, times zoom / mapScale; at zoom 1 and
        // mapScale 2 that is 32 and 20 pixels from the centre.
        int mx = canvas.getWidth() / SerflingsGame.mapScale / 2 + (int) ((3 * 32 - 2 * 16) * zoom / SerflingsGame.mapScale),
                my = canvas.getHeight() / SerflingsGame.mapScale / 2 + (int) (2 * 20 * zoom / SerflingsGame.mapScale);
        // with an action box or a dialog open the wheel doesn't zoom, over the map or the window
        step("box open", () -> key(KeyEvent.VK_4), () -> box() == BoxType.BOX_STAT_SELECT);
        // With the statistics box open, one wheel turn at a corner and one over (mx, my); neither
        // may change the zoom, which is checked after both dialogs are closed.
        for (int[] at : new int[][] { { 20, 20 }, { mx, my } }) {
            move(at[0], at[1]);
            robot.mouseWheel(-1);
        }
        step("box closed", () -> key(KeyEvent.VK_ESCAPE), () -> box() == null);
        step("dialog open", () -> key(KeyEvent.VK_3), () -> WindowManager.getTop() instanceof MinimapScreen);
        for (int[] at : new int[][] { { 20, 20 }, { mx, my } }) {
            move(at[0], at[1]);
            robot.mouseWheel(-1);
        }
        step("dialog closed", () -> key(KeyEvent.VK_3), () -> WindowManager.getTop() == null);
        // One wheel notch towards the user must raise the zoom; the next expectation requires
        // exactly zoom + 0.5, which shows the four earlier turns had no effect.
        step("zoomed in", () -> { move(mx, my); robot.mouseWheel(-1); }, () -> g.game.zoom > zoom);
        expect("no zoom while a box or dialog was open", () -> g.game.zoom == zoom + 0.5);
        // The point (mx, my) was computed at the old zoom, so selecting tile (3, 2) there shows
        // the tile under the mouse stayed in place while zooming.
        step("tile below the mouse kept", () -> click(mx, my), () -> BuildTool.getSelectedPosition() == pos(3, 2));
        // The click may have opened a build box for the tile; it is closed so the next steps start
        // with no box.
        if (box() != null) {
            key(KeyEvent.VK_ESCAPE);
        }
        step("zoomed out", () -> { move(mx, my); robot.mouseWheel(1); }, () -> g.game.zoom == zoom);

        // toolbar keys and Escape
        step("statistics", () -> key(KeyEvent.VK_4), () -> box() == BoxType.BOX_STAT_SELECT);
        // boxClick coordinates are relative to the open box's content, here the first entry of the
        // statistics selection.
        step("STAT_1", () -> boxClick(24, 28), () -> box() == BoxType.BOX_STAT_1);
        step("closed", () -> key(KeyEvent.VK_ESCAPE), () -> WindowManager.getTop() == null);
        step("minimap", () -> key(KeyEvent.VK_3), () -> WindowManager.getTop() instanceof MinimapScreen);
        step("minimap closed", () -> key(KeyEvent.VK_3), () -> WindowManager.getTop() == null);
        // (px, py) is the top-left of a 352-pixel-wide bar centred at the bottom, 40 pixels from
        // the bottom edge. For a canvas 1280 wide at mapScale 2, px = (640 - 352) / 2 = 144, and
        // the statistics button centre px + 64 + 3*48 + 16 lands at 368.
        int px = (canvas.getWidth() / SerflingsGame.mapScale - 352) / 2, py = canvas.getHeight() / SerflingsGame.mapScale - 40;
        step("statistics button", () -> click(px + 64 + 3 * 48 + 16, py + 20), () -> box() == BoxType.BOX_STAT_SELECT);
        // A second click on the same button must close the box it opened.
        step("statistics button closes", () -> click(px + 64 + 3 * 48 + 16, py + 20), () -> box() == null);

        // castle: resources, serfs, modes, transport data
        step("castle box", () -> open(0, 0), () -> box() == BoxType.BOX_CASTLE_RES);
        // The same box point (104, 136) pages on from resources to serfs to resource modes, and a
        // third click opens the inventory dialog.
        step("castle serfs", () -> boxClick(104, 136), () -> box() == BoxType.BOX_CASTLE_SERF);
        step("resource modes", () -> boxClick(104, 136), () -> box() == BoxType.BOX_RESDIR);
        step("inventory", () -> boxClick(104, 136), () -> WindowManager.getTop() instanceof InventoryDialog);
        step("inventory closed", () -> key(KeyEvent.VK_ESCAPE), () -> WindowManager.getTop() == null);

        // settings: an adjust goes through its command into the player's record
        step("settings", () -> key(KeyEvent.VK_5), () -> box() == BoxType.BOX_SETT_SELECT);
        step("SETT_1", () -> boxClick(24, 24), () -> box() == BoxType.BOX_SETT_1);
        // The slider click has to travel through its command into the local player's
        // inputPriorities; the step compares entry 9 with 33 * 1310.
        step("food to stone mines", () -> boxClick(72, 25), () -> g.localPlayer.inputPriorities[9] == 33 * 1310);
        step("back to settings", () -> boxClick(120, 136), () -> box() == BoxType.BOX_SETT_SELECT);
        step("settings closed", () -> boxClick(120, 136), () -> box() == null);

        // a guard room on a free spot: build box, site box, finished defenders box
        int[] s = find(BuildType.SMALL, BuildType.LARGE);
        step("build box", () -> tile(s[0], s[1]), () -> BuildTool.getSelectedPosition() == pos(s[0], s[1])
                && (box() == BoxType.BOX_BASIC_BLD || box() == BoxType.BOX_BASIC_BLD_FLIP));
        // Placing the building closes the box, and the local player's tile type then reads
        // BUILDING.
        step("guard room placed", () -> boxClick(96, 26), () -> box() == null && g.localPlayer.getTileType() == TileType.BUILDING);
        step("site box", () -> open(s[0], s[1]), () -> box() == BoxType.BOX_ORDERED_BLD);
        step("site box closed", () -> boxClick(120, 136), () -> box() == null);
        // The reference is kept so the demolish step further on can inspect the same building
        // after its view changes.
        net.syretra.game.serflings.building.Building guardRoom = BitMask.cellData.buildingViews[BitMask.getObjectIndex(pos(s[0], s[1]))].building;
        // Before this the double click opens the site box; with setBroken(false) the same double
        // click opens the defenders box.
        guardRoom.setBroken(false);
        step("defenders box", () -> open(s[0], s[1]), () -> box() == BoxType.BOX_DEFENDERS);
        step("defenders box closed", () -> boxClick(120, 136), () -> box() == null);

        // a finished lumberjack shows its stock; a finished mine, where the land has room, its output
        int[] l = find(BuildType.SMALL, BuildType.LARGE);
        step("build box again", () -> tile(l[0], l[1]), () -> BuildTool.getSelectedPosition() == pos(l[0], l[1])
                && (box() == BoxType.BOX_BASIC_BLD || box() == BoxType.BOX_BASIC_BLD_FLIP));
        step("lumberjack placed", () -> boxClick(16, 70), () -> box() == null && g.localPlayer.getTileType() == TileType.BUILDING);
        BitMask.cellData.buildingViews[BitMask.getObjectIndex(pos(l[0], l[1]))].building.setBroken(false);
        step("building stock box", () -> open(l[0], l[1]), () -> box() == BoxType.BOX_BLD_STOCK);
        step("building stock box closed", () -> boxClick(120, 136), () -> box() == null);
        // The trailing null lets find return null, so the mine steps are skipped when no mine spot
        // exists near the castle.
        int[] m = find(BuildType.MINE, null);
        if (m != null) {
            step("mine box", () -> tile(m[0], m[1]), () -> BuildTool.getSelectedPosition() == pos(m[0], m[1]) && box() == BoxType.BOX_MINE_BUILDING);
            step("mine placed", () -> boxClick(32, 40), () -> box() == null && g.localPlayer.getTileType() == TileType.BUILDING);
            BitMask.cellData.buildingViews[BitMask.getObjectIndex(pos(m[0], m[1]))].building.setBroken(false);
            step("mine output box", () -> open(m[0], m[1]), () -> box() == BoxType.BOX_MINE_OUTPUT);
            step("mine output box closed", () -> boxClick(120, 136), () -> box() == null);
        }

        // a road from the guard room's flag to the castle's flag, then taken away again
        int[] flag = { s[0] + 1, s[1] + 1 }, castleFlag = flagOf(0, 0);
        step("flag box", () -> open(flag[0], flag[1]), () -> box() == BoxType.BOX_TRANSPORT_INFO);
        step("flag box closed", () -> key(KeyEvent.VK_ESCAPE), () -> box() == null);
        step("road mode", () -> key(KeyEvent.VK_1), () -> g.camera.buildingPath);
        // The step passes when road mode has ended and exactly two of the low six path bits of the
        // guard room's flag are set.
        step("auto path road", () -> tile(castleFlag[0], castleFlag[1]), () -> !g.camera.buildingPath
                && Integer.bitCount(g.game.state.map.getTileAt(pos(flag[0], flag[1])).getPaths() & 0x3f) == 2);
        // The six offsets are indexed like the path bits, so the lowest set bit that survives the
        // mask picks a road direction; bit 0, for example, gives middle = flag + (1, 0).
        int[][] dirs = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 } };
        int bit = Integer.numberOfTrailingZeros(g.game.state.map.getTileAt(pos(flag[0], flag[1])).getPaths() & 0x2f);
        int[] middle = { flag[0] + dirs[bit][0], flag[1] + dirs[bit][1] };
        step("road selected", () -> tile(middle[0], middle[1]), () -> g.localPlayer.getTileType() == TileType.PATH);
        // With a road tile selected, key 2 removes the road, and the step waits for the middle
        // tile's six path bits to clear.
        step("road removed", () -> key(KeyEvent.VK_2), () -> (g.game.state.map.getTileAt(pos(middle[0], middle[1])).getPaths() & 0x3f) == 0);

        // demolish the guard room; a flag placed alone is taken away again
        step("guard room selected", () -> open(s[0], s[1]), () -> box() == BoxType.BOX_DEFENDERS);
        step("guard room box closed", () -> key(KeyEvent.VK_ESCAPE), () -> box() == null);
        step("demolish box", () -> key(KeyEvent.VK_2), () -> box() == BoxType.BOX_DEMOLISH);
        // The building reference kept earlier shows that the demolish command reached the building
        // itself.
        step("guard room burns", () -> boxClick(64, 53), () -> box() == null && (guardRoom.settings & 0x20) != 0);
        // Only one kind with no trailing null is passed, so find throws when no flag spot exists.
        int[] f = find(BuildType.FLAG);
        step("flag spot", () -> tile(f[0], f[1]), () -> BuildTool.getSelectedPosition() == pos(f[0], f[1]));
        // Key 1 places a flag on the selected tile and key 2 takes it away again.
        step("flag placed", () -> key(KeyEvent.VK_1), () -> g.game.state.map.getTileAt(pos(f[0], f[1])).getObjectType() == MapObjectType.FLAG);
        step("flag removed", () -> key(KeyEvent.VK_2), () -> g.game.state.map.getTileAt(pos(f[0], f[1])).getObjectType() != MapObjectType.FLAG);

        // ground analysis on a free tile
        int[] free = find(BuildType.SMALL, BuildType.LARGE);
        step("free tile", () -> tile(free[0], free[1]), () -> BuildTool.getSelectedPosition() == pos(free[0], free[1]) && box() != null);
        step("build box closed", () -> key(KeyEvent.VK_ESCAPE), () -> box() == null);
        step("ground analysis", () -> key(KeyEvent.VK_2), () -> WindowManager.getTop() instanceof GroundAnalysisDialog);
        step("ground analysis closed", () -> key(KeyEvent.VK_2), () -> WindowManager.getTop() == null);

        // message button: the notification opens and the view jumps to the message's place and back
        GameContext.postMessage(g.localPlayer, 1, pos(3, 3));
        step("notification", () -> click(px + 46, py + 8), () -> WindowManager.getTop() instanceof NotificationPanel && g.camera.getPosition() == pos(3, 3));
        step("back from notification", () -> click(px + 46, py + 32), () -> WindowManager.getTop() == null && g.camera.getPosition() == pos(0, 0));
        step("timer", () -> click(px + 306, py + 3), () -> g.localPlayer.hasRequest());

        // an enemy castle offers the attack
        for (int i = 1; i < BitMask.cellData.buildingViews.length; i++) {
            CellInfo e = BitMask.cellData.buildingViews[i];
            if (e.building.owner != 0 && e.getBuildingType() == net.syretra.game.serflings.building.BuildingType.CASTLE
                    && e.getType() != g.localPlayer.getPlayerIndex()) {
                g.camera.moveTo(e.building.owner);
                // tile(0, 0) clicks the centre of the view, which moveTo has just moved.
                step("attack box", () -> tile(0, 0), () -> box() == BoxType.BOX_START_ATTACK);
                step("attack box closed", () -> boxClick(120, 136), () -> box() == null);
                break;
            }
        }
        // the view scrolls with the arrow keys
        int view = g.camera.getPosition();
        // Any change of the camera position counts, so a single Right arrow press is enough.
        step("scrolled", () -> key(KeyEvent.VK_RIGHT), () -> g.camera.getPosition() != view);
        System.out.println("OK all steps");
        System.exit(0);
    }

    /** The flag of the building at (dx, dy). */
    private static int[] flagOf(int dx, int dy) {
        // The flag is looked for first one tile right and one down from the building, then
        // straight below it.
        for (int[] d : new int[][] { { 1, 1 }, { 0, 1 } }) {
            if (g.game.state.map.getTileAt(pos(dx + d[0], dy + d[1])).getObjectType() == MapObjectType.FLAG) {
                return new int[] { dx + d[0], dy + d[1] };
            }
        }
        throw new IllegalStateException("no flag");
    }

    /** A free tile near the castle where one of the given kinds can be built; a last null kind allows none. */
    private static int[] find(BuildType... kinds) {
        // The search runs over rings d = 2 to 7, nine offsets each, and returns the first spot
        // whose tile is EMPTY and whose build type is one of the kinds. Selecting each spot is how
        // its tile and build type are read, so the selection ends on the last spot tried.
        for (int d = 2; d < 8; d++) {
            for (int[] s : new int[][] { { d, 0 }, { 0, d }, { d, d }, { -d, 0 }, { 0, -d }, { -d, -d }, { d, 1 - d }, { 1 - d, d }, { -d, 1 } }) {
                BuildTool.selectPosition(pos(s[0], s[1]));
                if (g.localPlayer.getTileType() == TileType.EMPTY && java.util.Arrays.asList(kinds).contains(g.localPlayer.getBuildType())) {
                    return s;
                }
            }
        }
        // When nothing matches, a null last kind makes the result null; otherwise find throws.
        if (kinds[kinds.length - 1] == null) {
            return null;
        }
        throw new IllegalStateException("no spot for " + java.util.Arrays.toString(kinds));
    }

    /**
     * Turns an offset from the origin (cx, cy) into a map index.
     */
    private static int pos(int dx, int dy) {
        return g.game.state.map.indexFromCoords(cx + dx, cy + dy);
    }

    /**
     * The type of the action box now open, or null when none is open.
     */
    private static BoxType box() {
        return g.getSoundManager().getCurrentMission();
    }

    /**
     * Like Runnable, but lets the Robot and sleep calls throw checked exceptions.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Does the player's action and waits for its effect. On a busy machine a frame can outlast a
     * short press, so an action without effect is done again, up to three times, before the step fails.
     */
    private static void step(String step, Action action, BooleanSupplier done) throws Exception {
        // Each attempt waits up to 100 * 50 ms = 5 s; after three attempts, expect waits 30 s more
        // and then fails the process.
        for (int i = 0; i < 3; i++) {
            action.run();
            for (int j = 0; j < 100; j++) {
                if (done.getAsBoolean()) {
                    System.out.println("OK " + step);
                    return;
                }
                Thread.sleep(50);
            }
        }
        expect(step, done);
    }

    /**
     * Polls 600 * 50 ms = 30 s. On failure it prints the top window and, once g is set, the open
     * box, then exits with status 1, which ends all later steps.
     */
    private static void expect(String step, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (done.getAsBoolean()) {
                System.out.println("OK " + step);
                return;
            }
            Thread.sleep(50);
        }
        System.out.println("FAIL " + step + ": window " + WindowManager.getTop() + (g == null ? "" : ", box " + box()));
        System.exit(1);
    }

    /** Clicks the map tile at (dx, dy) tiles from the castle while the view is centred there. */
    private static void tile(int dx, int dy) throws Exception {
        tile(dx, dy, 1);
    }

    /** Double-clicks the map tile at (dx, dy), as tile does. */
    private static void open(int dx, int dy) throws Exception {
        tile(dx, dy, 2);
    }

    /**
     * A tile's picture offset from the view centre is (dx*32 - dy*16, dy*20), scaled by zoom /
     * mapScale. For dx = 2, dy = 2 at zoom 1 and mapScale 2 that is (16, 20).
     */
    private static void tile(int dx, int dy, int clicks) throws Exception {
        double f = g.game.zoom / SerflingsGame.mapScale;
        click(canvas.getWidth() / SerflingsGame.mapScale / 2 + (int) ((dx * 32 - dy * 16) * f),
                canvas.getHeight() / SerflingsGame.mapScale / 2 + (int) (dy * 20 * f), clicks);
    }

    /** Clicks a point of the open box's content. */
    private static void boxClick(int x, int y) throws Exception {
        // The open window's offsetX and offsetY are read reflectively, and 8 pixels are added to
        // reach the box's content area.
        Object box = WindowManager.getTop();
        click((Integer) get(box, "offsetX") + 8 + x, (Integer) get(box, "offsetY") + 8 + y);
    }

    private static void click(net.syretra.ui.widget.LayoutBox b) throws Exception {
        // Clicks the centre of the layout box's outer rectangle.
        click(b.getOuter().x + b.getOuter().width / 2, b.getOuter().y + b.getOuter().height / 2);
    }

    /** Clicks a point of the game's picture (in unscaled pixels). */
    private static void click(int x, int y) throws Exception {
        click(x, y, 1);
    }

    /** Clicks a point the given times, a double click within the system's double-click time. */
    private static void click(int x, int y, int clicks) throws Exception {
        move(x, y);
        // A single click is held for 250 ms, so a slow frame still sees the press. A double click
        // uses 60 ms gaps so both presses fall within the double-click time, then waits 300 ms
        // afterwards.
        for (int i = 0; i < clicks; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            Thread.sleep(clicks == 1 ? 250 : 60);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            Thread.sleep(clicks == 1 ? 300 : 60);
        }
        Thread.sleep(clicks == 1 ? 0 : 300);
    }

    private static void move(int x, int y) throws Exception {
        // Unscaled picture pixels are multiplied by mapScale and added to the canvas's screen
        // location; the pause gives the pointer event time to arrive.
        Point p = canvas.getLocationOnScreen();
        robot.mouseMove(p.x + x * SerflingsGame.mapScale, p.y + y * SerflingsGame.mapScale);
        Thread.sleep(100);
    }

    private static void key(int code) throws Exception {
        // Holding the key for 300 ms lets at least one frame see it pressed.
        robot.keyPress(code);
        Thread.sleep(300);
        robot.keyRelease(code);
        Thread.sleep(300);
    }

    private static Object get(Object o, String name) throws Exception {
        // Walks up the class chain until one class declares the field, and rethrows
        // NoSuchFieldException once the top class has been checked.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static Canvas find(Container c) {
        // Depth-first search that returns the first Canvas found in the component tree, or null if
        // there is none.
        for (Component x : c.getComponents()) {
            Canvas r = x instanceof Canvas ? (Canvas) x : x instanceof Container ? find((Container) x) : null;
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
