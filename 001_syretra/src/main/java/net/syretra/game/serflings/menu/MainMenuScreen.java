/*
 * Lays out fixed buttons around the center of the area inside the border sprites, and hands
 * mode-specific controls, mouse input, keys and typed characters to one BaseScreen menu chosen by
 * the current GameType. The game-type button cycles that mode. Start asks the menu whether it is
 * available, then fires the start-game button, which launches a new game from the menu's setup. A
 * loaded save puts the screen into a pending state held in session, where the menu is overlaid and
 * only start and cancel react. completeLevel moves the mission or tutorial menu on to the next
 * map.
 */
package net.syretra.game.serflings.menu;

import java.util.ArrayList;
import java.util.HashMap;

import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.screens.Screen;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.ui.widget.window.WindowManager;
import net.syretra.cursor.CursorView;
import net.syretra.messages.Messages;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.Launcher;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.Visibility;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.freegame.BaseScreen;
import net.syretra.game.serflings.freegame.CodeTable;
import net.syretra.game.serflings.freegame.FreeGameMenu;
import net.syretra.game.serflings.freegame.MissionMenu;
import net.syretra.game.serflings.freegame.MouseState;
import net.syretra.game.serflings.freegame.TutorialMenu;
import net.syretra.game.serflings.savegame.listener.LoadListener;
import net.syretra.game.serflings.savegame.model.SaveSlot;
import net.syretra.game.serflings.savegame.ui.LoadScreen;
import net.syretra.game.serflings.scenario.ScenarioTable;
import net.syretra.game.serflings.scenario.TextDecoder;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.screens.OptionsScreen;
import net.syretra.game.serflings.action.ToolbarPanel;

public final class MainMenuScreen extends Screen implements LoadListener {
    private Button gameTypeButton;
    private Button loadButton;
    private Button optionsButton;
    private Button startButton;
    private Button exitButton;
    private Button startCancelButton;
    private Button startGameButton;
    private ArrayList panels;
    /**
     * Each ButtonPanel is attached to this screen and handed to one menu; a single FreeGameMenu
     * instance serves SINGLEPLAYER, MULTIPLAYER and COMPUTER_ONLY.
     */
    private HashMap panelsByType;
    private BaseScreen activePanel;
    private MouseState state;

    private ToolbarPanel animator;

    /**
     * A loaded game waiting for confirmation; null means the normal menu is active.
     */
    private GameState session;

    private GameType gameType;

    public MainMenuScreen(final CodeTable codeTable) {
        this.animator = new ToolbarPanel(false);
        this.panels = new ArrayList();
        this.gameType = GameType.MISSION;
        this.panelsByType = new HashMap();
        this.state = new MouseState();
        exitButton = (Button) attach(new Button("mainmenu-exit-game", Sprites.sunImage));
        startButton = (Button) attach(new Button("mainmenu-start", Sprites.moonImage));
        startCancelButton = (Button) attach(new Button("mainmenu-start-cancel", Sprites.chestImage));
        gameTypeButton = (Button) attach(new Button("mainmenu-game-type", GameType.MISSION.getScenario()));
        optionsButton = (Button) attach(new Button("mainmenu-options", Sprites.houseImage));
        loadButton = (Button) attach(new Button("mainmenu-load-game", Sprites.starImage));
        startGameButton = (Button) attach(new Button("mainmenu-start-game"));
        // Start-cancel stays disabled in drawContent and is enabled only in afterRender while a
        // loaded session waits.
        startCancelButton.setEnabled(false);
        startGameButton.setEnabled(false);
        ButtonPanel panel = new ButtonPanel();
        this.attach(panel);
        this.panels.add(panel);
        this.panelsByType.put(GameType.MISSION, new MissionMenu(this.state, panel));
        panel = new ButtonPanel();
        this.attach(panel);
        this.panels.add(panel);
        this.panelsByType.put(GameType.TUTORIAL, new TutorialMenu(this.state, panel));
        panel = new ButtonPanel();
        this.attach(panel);
        this.panels.add(panel);
        final FreeGameMenu _freeGameMenu = new FreeGameMenu(this.state, this.animator, panel, codeTable);
        this.panelsByType.put(GameType.SINGLEPLAYER, _freeGameMenu);
        this.panelsByType.put(GameType.MULTIPLAYER, _freeGameMenu);
        this.panelsByType.put(GameType.COMPUTER_ONLY, _freeGameMenu);
        // The mission menu is active first and is told its mode before any drawing.
        this.activePanel = (BaseScreen) this.panelsByType.get(this.gameType);
        this.activePanel.onModeChanged(this.gameType);
    }

    @Override
    protected final void drawContent(final OffsetBitmap bitmap) {
        int w = bitmap.width - (Sprites.soldierImage.width + Sprites.knightImage.width);
        int h = bitmap.height - (Sprites.flagImage.height + Sprites.archerImage.height);
        final int x = Sprites.soldierImage.width;
        final int y = Sprites.flagImage.height;
        final Sprite[] frames;
        // tile the background, cycling through the frames row by row
        if ((frames = Sprites.knightFrames).length != 0) {
            int index = 0;
            Bitmap image = frames[index];

            for (int iy = 0; iy < h; iy += image.height) {
                int th;
                // Tiles on the right and bottom edges are cut to the space that is left. Example:
                // with h = 100 and frames 32 high, rows start at 0, 32, 64 and 96, and the last
                // row is drawn 4 pixels high.
                if (iy + image.height > h) {
                    th = h - iy;
                } else {
                    th = image.height;
                }

                for (int ix = 0; ix < w; ix += image.width) {
                    int tw;
                    if (ix + image.width > w) {
                        tw = w - ix;
                    } else {
                        tw = image.width;
                    }

                    bitmap.drawPart(image, x + ix, y + iy, tw, th);
                }

                if (++index >= frames.length) {
                    index = 0;
                }

                image = frames[index];
            }
        }

        final int iw = Sprites.arrowImage.width;
        final int ih = Sprites.arrowImage.height;
        // dx and dy center a block the size of arrowImage in the inner area; the title and every
        // button are placed relative to this point, so they follow size changes.
        final int dx = x + (w - iw) / 2;
        final int dy = y + (h - ih) / 2;
        final BitmapFont font = SerflingsGame.getInstance().getFont();
        final String[] title = Messages.split("Serflings[|][|]Remake  Project");

        for (int row = 0; row < title.length; ++row) {
            // Each title line is offset horizontally by getCenteredOffset(line, 40) and stacked
            // one character height apart, starting two lines down.
            font.drawWithShadow(bitmap, title[row], dx + font.getCenteredOffset(title[row], 40),
                    dy + font.getIndent(0) + row * font.getCharHeight() + 2 * font.getCharHeight(),
                    ColorScheme.titleColor, ColorScheme.shadowColor);
        }

        // Button positions are set again on every draw, and the game-type button's image follows
        // the current mode.
        exitButton.setPosition(dx, dy + 16);
        startButton.setPosition(dx, dy + 64);
        loadButton.setPosition(dx + 288, dy + 64);
        optionsButton.setPosition(dx + 248, dy + 64);
        gameTypeButton.setPosition(dx + 40, dy + 64);
        gameTypeButton.setImage(gameType.getScenario());

        // With a loaded session, the load button is hidden and start-cancel takes its slot at dx +
        // 288; start is disabled here and enabled again in afterRender, which paints it above the
        // overlay.
        if (session == null) {
            loadButton.setVisible(true);
            startCancelButton.setPosition(dx, dy + 64);
            startButton.setEnabled(true);
            startCancelButton.setEnabled(false);
        } else {
            loadButton.setVisible(false);
            startCancelButton.setPosition(dx + 288, dy + 64);
            startButton.setEnabled(false);
            startCancelButton.setEnabled(false);
        }

        activePanel.render(bitmap, dx, dy);

        // The version line appears only when overlayMode is DISABLED, placed 18 pixels in from the
        // right edge and 50 above the bottom.
        if (SerflingsGame.getInstance().overlayMode == Visibility.DISABLED) {
            final String version = "Serflings " + Launcher.title;
            font.drawWithShadow(bitmap, version,
                    bitmap.width - font.getTextWidth(version) - 18, bitmap.height - 50,
                    ColorScheme.versionColor, ColorScheme.shadowColor);
        }
    }

    @Override
    protected final void afterRender(final OffsetBitmap bitmap) {
        // While a loaded game waits, the whole target is blended with the background color and
        // only start and start-cancel are laid out and painted again on top; the animator is
        // painted last in every case.
        if (session != null) {
            bitmap.blendRect(0, 0, bitmap.width, bitmap.height, ColorScheme.backgroundColor);
            startButton.setEnabled(true);
            startButton.layout(0, 0, false);
            startButton.paint(bitmap);
            startCancelButton.setEnabled(true);
            startCancelButton.layout(0, 0, false);
            startCancelButton.paint(bitmap);
        }

        animator.paint(bitmap);
    }

    @Override
    protected final void onPointerInput(final CursorView view) {
        // Mouse input reaches the menu only when no loaded game waits, while key and character
        // input below is forwarded in both states.
        if (session == null) activePanel.onMouseInput(view);
    }

    /**
     * Deactivates the old menu before the new one gets onModeChanged; for the shared free-game
     * menu, both calls go to the same object.
     */
    private void render(final GameType gameType) {
        this.gameType = gameType;
        activePanel.deactivate();
        activePanel = (BaseScreen) panelsByType.get(gameType);
        activePanel.onModeChanged(gameType);
    }

    public final void refresh() {
        activePanel.connect();
    }

    /** Same as refresh. */
    public final void update() { refresh(); }

    @Override
    public final void onPressed(final int ch) {
        activePanel.onKeyDown(ch);
    }

    @Override
    public final void onTyped(final char ch) {
        activePanel.onCharTyped(ch);
    }

    @Override
    public final void onLoaded(final SaveSlot saveSlot, final GameState game) {
        // Switches to the menu for the loaded game's mode and copies its setup into it; the
        // pending state lasts until start or start-cancel is clicked.
        session = game;
        render(game.config.mode);
        activePanel.setState(game.config);
    }

    @Override
    public final void onLoadFailed() {
        session = null;
    }

    public final void completeLevel(final GameSetup setup) {
        if (setup.mode == GameType.MISSION) {
            // The finished map is unlocked unless amigaCheat is set. The mission menu then moves
            // to the next map, capped at 30, and difficulty is raised to at least the new map id.
            // Example: finishing map 5 gives map 6, difficulty at least 6, and a title from
            // skirmishScenarios[5], since map ids count from 1.
            if (!Launcher.amigaCheat) SerflingsGame.unlock(setup.mapId);
            render(GameType.MISSION);
            final GameSetup config = activePanel.getState();

            if (setup.mapId < 30) {
                config.mapId = setup.mapId + 1;
            } else {
                config.mapId = setup.mapId;
            }

            if (config.difficulty < config.mapId) {
                config.difficulty = config.mapId;
            }

            config.title = TextDecoder.decode(ScenarioTable.skirmishScenarios[config.mapId - 1].bytes);
            activePanel.setState(config);
        } else {
            // Modes other than mission and tutorial leave the menu unchanged; tutorials advance up
            // to map 6.
            if (setup.mode != GameType.TUTORIAL) return;
            render(GameType.TUTORIAL);
            final GameSetup config = activePanel.getState();

            if (setup.mapId < 6) {
                config.mapId = setup.mapId + 1;
            } else {
                config.mapId = setup.mapId;
            }

            activePanel.setState(config);
        }
    }

    /** Same as completeLevel. */
    public final void requestGame(final GameSetup setup) { completeLevel(setup); }

    @Override
    public final void onClick(final Button button) {
        if (session == null) {
            if (button == gameTypeButton) {
                // Cycles MISSION, TUTORIAL, SINGLEPLAYER, MULTIPLAYER, then COMPUTER_ONLY only in
                // preview mode; otherwise MULTIPLAYER falls through to default, and COMPUTER_ONLY
                // also returns to MISSION.
                switch (gameType) {
                    case MISSION:
                        render(GameType.TUTORIAL);
                        break;
                    case TUTORIAL:
                        render(GameType.SINGLEPLAYER);
                        break;
                    case SINGLEPLAYER:
                        render(GameType.MULTIPLAYER);
                        break;
                    case MULTIPLAYER:
                        if (Launcher.previewMode) {
                            render(GameType.COMPUTER_ONLY);
                            break;
                        }
                    default:
                        render(GameType.MISSION);
                }
            } else {
                if (button == optionsButton) {
                    final OptionsScreen options;
                    (options = new OptionsScreen()).setFocusable(true);
                    WindowManager.dispatchEvent(options);
                    return;
                }

                if (button == loadButton) {
                    final LoadScreen loadScreen;
                    (loadScreen = new LoadScreen(this)).setFocusable(true);
                    WindowManager.dispatchEvent(loadScreen);
                } else {
                    if (button == startButton) {
                        // Start does nothing unless the active menu reports it is available;
                        // otherwise it clicks startGameButton, whose branch below starts a new
                        // game from the menu's setup.
                        if (activePanel.isAvailable()) {
                            startGameButton.click();
                            return;
                        }

                        return;
                    }

                    if (button == startGameButton) {
                        SerflingsGame.getInstance().startNewGame(activePanel.getState());
                    } else {
                        if (button == exitButton) {
                            SerflingsGame.getInstance().requestExit();
                            return;
                        }

                        // Any other button is passed to the active menu.
                        activePanel.onClick(button);
                    }
                }
            }
        } else {
            // With a loaded game pending, start launches it and cancel drops it; both clear
            // session so the normal menu returns, and every other button is ignored.
            if (button == startButton) {
                SerflingsGame.getInstance().startLoadedGame(session);
                session = null;
                return;
            }

            if (button == startCancelButton) {
                session = null;
            }
        }
    }
}
