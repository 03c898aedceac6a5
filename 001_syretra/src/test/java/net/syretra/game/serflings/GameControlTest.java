package net.syretra.game.serflings;

import static net.syretra.game.serflings.GameProcess.*;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.action.BoxType;
import net.syretra.game.serflings.action.NotificationPanel;
import net.syretra.game.serflings.action.ToolbarPanel;
import net.syretra.game.serflings.menu.EndingScreen;
import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.game.serflings.menu.MainMenuScreen;
import net.syretra.game.serflings.screen.MessageType;
import net.syretra.game.serflings.screen.ViewStack;
import net.syretra.game.serflings.screens.MissionResultDialog;
import net.syretra.game.serflings.winconditions.WinConditionsWidget;
import net.syretra.screens.ScreenSystem;
import net.syretra.ui.widget.PositionedWidget;
import net.syretra.ui.widget.window.WindowManager;

/**
 * A one-player game started from the main menu (needs an X server): the win-condition widget
 * shows, a posted message opens on the message key and closes on a click, the pause and speed keys
 * go through the game's command messages and change the speed within its bounds, the ending screen
 * ends on a key into the quit box, a single click moves the result dialog on, and quitting from
 * the settings box asks for confirmation (twice for an unsaved game) and returns to the menu.
 */
class GameControlTest {
    @TempDir
    Path dir;

    @Test
    void pauseSpeedAndQuitWorkThroughTheCommands() throws Exception {
        GameProcess.writeData(dir);
        GameProcess.Result r = GameProcess.runMain(dir, 90, GameControlTest.class);
        assertEquals(0, r.exit(), r.output());
        assertTrue(r.output().contains("back in the menu"), r.output());
    }

    public static void main(String[] args) throws Exception {
        net.syretra.Main.main(new String[0]);
        try {
            drive();
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void drive() throws Exception {
        await("intro", () -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing()
                && ScreenSystem.getCurrent() instanceof IntroScreen);
        ((IntroScreen) ScreenSystem.getCurrent()).onPressed(KeyEvent.VK_SPACE);
        await("menu", () -> ScreenSystem.getCurrent() instanceof MainMenuScreen);
        MainMenuScreen menu = (MainMenuScreen) ScreenSystem.getCurrent();
        press(menu, "gameTypeButton");
        press(menu, "gameTypeButton");
        press(menu, "startButton");
        SerflingsGame game = SerflingsGame.getInstance();
        await("game", () -> game.game != null && game.game.state.tick > 5);
        GameContext context = game.game;
        Robot robot = new Robot();
        Rectangle bounds = Frame.getFrames()[0].getBounds();
        robot.mouseMove(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);

        // The win-condition widget of the toolbar shows; a posted message opens on the message key.
        Field overlay = ToolbarPanel.class.getDeclaredField("overlay");
        overlay.setAccessible(true);
        await("win conditions", () -> widget(overlay, game.hud) != null && widget(overlay, game.hud).getWidth() > 0);
        GameContext.postMessage(game.localPlayer, MessageType.NEW_STOCK.getCode(), 0);
        key(robot, KeyEvent.VK_SPACE);
        await("notification", () -> WindowManager.getTop() instanceof NotificationPanel
                && game.localPlayer.messageCodes[0] == 0);
        Thread.sleep(300);
        check("notification shown", WindowManager.getTop() instanceof NotificationPanel);
        click(robot, 60, 60);
        await("notification closed", () -> !(WindowManager.getTop() instanceof NotificationPanel));

        key(robot, KeyEvent.VK_P);
        await("pause", () -> context.activeSpeed == 0);
        int steps = context.state.tick;
        Thread.sleep(300);
        check("no steps while paused", steps == context.state.tick);
        key(robot, KeyEvent.VK_EQUALS);
        Thread.sleep(300);
        check("no speed change while paused", context.speed == 1);
        key(robot, KeyEvent.VK_P);
        await("resume", () -> context.activeSpeed != 0 && context.state.tick > steps);

        for (int i = 0; i < 7; i++) {
            key(robot, KeyEvent.VK_EQUALS);
            Thread.sleep(150);
        }
        await("top speed", () -> context.speed == 64);
        key(robot, KeyEvent.VK_MINUS);
        await("slower", () -> context.speed == 32);
        key(robot, KeyEvent.VK_0);
        await("reset", () -> context.speed == 1);
        key(robot, KeyEvent.VK_MINUS);
        Thread.sleep(300);
        check("speed stays at least 1", context.speed == 1);

        // The ending screen, as the result dialog of the last mission opens it; a key ends it and
        // its callback opens the quit box, whose cancel button closes it.
        ViewStack boxes = game.getSoundManager();
        ScreenSystem.dispatchEvent(new EndingScreen(() -> boxes.openView(BoxType.BOX_QUIT_CONFIRM)));
        await("ending", () -> ScreenSystem.getCurrent() instanceof EndingScreen);
        Thread.sleep(500);
        key(robot, KeyEvent.VK_SPACE);
        await("quit box", () -> ScreenSystem.getCurrent() == null && boxes.getCurrentMission() == BoxType.BOX_QUIT_CONFIRM);
        click(robot, 90, 55);
        await("cancelled", () -> boxes.getCurrentMission() == null);

        // The result dialog, as the toolbar opens it at a game's end: a single click shows its text.
        MissionResultDialog result = new MissionResultDialog(context.state, game.localPlayer);
        boxes.push(result);
        await("result dialog", () -> WindowManager.getTop() == result);
        click(robot, 60, 60);
        await("result text", () -> (int) field(result, "phase") == 2);
        key(robot, KeyEvent.VK_SPACE);
        await("result closed", () -> boxes.getCurrentMission() == BoxType.BOX_QUIT_CONFIRM);
        click(robot, 90, 55);
        await("result: cancelled", () -> boxes.getCurrentMission() == null);

        // Quit from the settings box; the game has run, so it asks a second time.
        key(robot, KeyEvent.VK_5);
        await("settings box", () -> boxes.getCurrentMission() == BoxType.BOX_SETT_SELECT);
        click(robot, 6, 134);
        await("quit box", () -> boxes.getCurrentMission() == BoxType.BOX_QUIT_CONFIRM);
        click(robot, 20, 55);
        await("second confirmation", () -> boxes.getCurrentMission() == BoxType.BOX_NO_SAVE_QUIT_CONFIRM);
        check("still playing", game.game == context);
        click(robot, 20, 135);
        await("back in the menu", () -> game.game == null && ScreenSystem.getCurrent() instanceof MainMenuScreen);
        System.out.println("back in the menu");
    }

    private static WinConditionsWidget widget(Field overlay, ToolbarPanel hud) {
        try {
            return (WinConditionsWidget) overlay.get(hud);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Clicks at the point of the open box's content, as its hit tests count it, once the box is
     * drawn: a new box joins the window stack a step before its first frame centres it.
     */
    private static void click(Robot robot, int x, int y) throws InterruptedException {
        PositionedWidget box = (PositionedWidget) WindowManager.getTop();
        await("box drawn", () -> box.getOffsetX() > 0);
        Point origin = Frame.getFrames()[0].getComponent(0).getLocationOnScreen();
        robot.mouseMove(origin.x + (box.getOffsetX() + 8 + x) * SerflingsGame.mapScale,
                origin.y + (box.getOffsetY() + 8 + y) * SerflingsGame.mapScale);
        robot.delay(100);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.delay(200);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // The release's click event goes to the top window (onDragged); let it land, and the game's
        // next frames take it, before the next step opens another one.
        robot.waitForIdle();
        robot.delay(400);
    }

    private static void key(Robot robot, int key) {
        robot.keyPress(key);
        robot.delay(200);
        robot.keyRelease(key);
    }

    private static void check(String what, boolean ok) {
        if (!ok) {
            System.out.println("failed: " + what);
            System.exit(1);
        }
    }

}
