package net.syretra.game.serflings.freegame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syretra.image.OffsetBitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.cursor.CursorView;
import net.syretra.messages.Messages;
import net.syretra.game.serflings.Launcher;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.scenario.ScenarioTable;
import net.syretra.game.serflings.setup.ControlType;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerData;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.SetupBuffer;

/**
 * Main menu screen used to choose which tutorial level to play.
 *
 * <p>Shows the tutorial title, the selected level number, buttons for the
 * previous/next level and one block per player slot.
 */
public final class TutorialMenu extends BaseScreen {

    /** Current tutorial level (1-based), used to find the scenario entry. */
    private int tutorialLevel;
    /** Button that advances to the next tutorial level. */
    private Button nextButton;
    /** Button that returns to the previous tutorial level. */
    private Button previousButton;
    /** The four tutorial players shown as slots. */
    private ArrayList players = new ArrayList();

    /**
     * Creates the menu bound to the shared mouse state and button panel.
     */
    public TutorialMenu(MouseState mouse, ButtonPanel panel) {
        // Delegates to the private constructor; its extra argument is not used.
        this(mouse, panel, 1);
    }

    private TutorialMenu(MouseState mouse, ButtonPanel panel, int ignored) {
        super(mouse, panel);
        // The navigation buttons go on the panel passed in, while the per-slot buttons below go on
        // uiManager.
        this.nextButton = panel.addClickListener(new Button("mainmenu-tutorial-next", Sprites.barnImage));
        this.previousButton = panel.addClickListener(new Button("mainmenu-tutorial-previous", Sprites.millImage));
        // Always four slots. setLevel expects no scenario to list more player entries than this.
        for (int i = 0; i < 4; i++) {
            int playerNumber = i + 1;
            TutorialPlayer tutorialPlayer = new TutorialPlayer();
            // Button ids carry the 1-based slot number, e.g. "mainmenu-tutorial-player-image-3"
            // for slot index 2.
            tutorialPlayer.imageButton = this.uiManager.addClickListener(
                    new Button("mainmenu-tutorial-player-image-" + playerNumber, PlayerImage.NONE.getImage()));
            tutorialPlayer.tutorialState = new PlayerData();
            tutorialPlayer.playerSetting = PlayerColor.forPlayer(playerNumber);
            // The image button is created hidden and stays hidden in this class.
            tutorialPlayer.imageButton.setVisible(false);
            // Only the first (human) player gets a mouse mode toggle.
            if (playerNumber == 1) {
                // The initial mode comes from the shared options flag, so a mode chosen elsewhere
                // carries over.
                if (this.options.mouseBoth) {
                    tutorialPlayer.mouseMode = ControlType.MOUSE_BOTH;
                } else {
                    tutorialPlayer.mouseMode = ControlType.MOUSE_LEFT;
                }
                tutorialPlayer.mouseSettingButton = this.uiManager.addClickListener(
                        new Button("mainmenu-tutorial-player-mousesetting-" + playerNumber, tutorialPlayer.mouseMode.getImage()));
            }
            // List order is slot order. getState and render rely on index 0 being the human
            // player.
            this.players.add(tutorialPlayer);
        }
        // Loads the first scenario into the slots before the screen is ever shown.
        setLevel(1);
        // Input stays disabled until onModeChanged enables it.
        deactivate();
    }

    /**
     * Builds the game setup for the current tutorial level from the scenario
     * entry and the four player slots.
     */
	@Override
    public final GameSetup getState() {
        GameSetup info = new GameSetup();
        // tutorialLevel must lie between 1 and the scenario count, or this index goes out of
        // bounds.
        SetupBuffer setup = ScenarioTable.campaignScenarios[this.tutorialLevel - 1];
        info.mode = GameType.TUTORIAL;
        // mapId carries the scenario's count. setState passes it back to setLevel, so the level
        // survives a save and restore.
        info.mapId = setup.count;
        info.maxPlayers = 3;
        info.startPositions = setup.values;
        List playerList = info.players;
        Iterator it = this.players.iterator();
        while (it.hasNext()) {
            TutorialPlayer tutorialPlayer = (TutorialPlayer)it.next();
            // toPlayerConfig reads the sliders first, so each entry reflects the current slider
            // positions.
            playerList.add(tutorialPlayer.toPlayerConfig());
        }
        return info;
    }

    /**
     * Applies a previously saved {@link GameSetup}, restoring the tutorial
     * level from the setup's map ID.
     */
	@Override
    public final void setState(GameSetup setup) {
        this.setLevel(setup.mapId);
    }

    /**
     * Sets the active tutorial level (1-based), clamped to the available
     * scenario count, and loads the scenario's player data into the slots.
     */
    private void setLevel(int levelNumber) {
        // Clamps out-of-range values instead of failing. For example, 0 becomes 1 and length + 1
        // becomes length.
        if (levelNumber <= 0) {
            levelNumber = 1;
        } else if (levelNumber > ScenarioTable.campaignScenarios.length) {
            levelNumber = ScenarioTable.campaignScenarios.length;
        }
        SetupBuffer setup = ScenarioTable.campaignScenarios[levelNumber - 1];
        // The stored level is the scenario's count field, not levelNumber. Navigation and
        // getState's index use this value.
        this.tutorialLevel = setup.count;
        List entries = setup.entries;
        // Slots past the scenario's entry count keep the data from the previously loaded level.
        for (int i = 0; i < entries.size(); i++) {
            PlayerData entry = (PlayerData)entries.get(i);
            TutorialPlayer tutorialPlayer = (TutorialPlayer)this.players.get(i);
            tutorialPlayer.tutorialState.copyFrom(entry);
        }
    }

    /**
     * Called when the game mode changes; re-enables input and reflects the
     * mouse-mode setting on the primary tutorial player.
     */
	@Override
    public final void onModeChanged(GameType mode) {
        // Only slot 0 follows the shared mouse setting. The other slots have no mouse-mode button.
        if (this.players.size() > 0) {
            TutorialPlayer tutorialPlayer = (TutorialPlayer)this.players.get(0);
            if (this.options.mouseBoth) {
                tutorialPlayer.mouseMode = ControlType.MOUSE_BOTH;
            } else {
                tutorialPlayer.mouseMode = ControlType.MOUSE_LEFT;
            }
        }
        this.uiManager.setEnabled(true);
    }

    /** Disables the UI manager (e.g., when another screen takes over). */
	@Override
    public final void deactivate() {
        this.uiManager.setEnabled(false);
    }

    /**
     * Ignores raw mouse input; all interaction goes through the buttons.
     */
	@Override
    public final void onMouseInput(CursorView cursor) {
    }

    /**
     * Routes button clicks: next/previous change the tutorial level, and the
     * mouse setting button toggles the first player's mouse mode.
     */
	@Override
    public final void onClick(Button button) {
        if (button == this.nextButton) {
            // Stops at the last scenario. There is no wrap-around in either direction.
            if (this.tutorialLevel < ScenarioTable.campaignScenarios.length) {
                this.setLevel(this.tutorialLevel + 1);
                return;
            }
            return;
        }
        if (button == this.previousButton) {
            if (this.tutorialLevel > 1) {
                this.setLevel(this.tutorialLevel - 1);
                return;
            }
            return;
        }
        Iterator it = this.players.iterator();
        while (it.hasNext()) {
            TutorialPlayer tutorialPlayer = (TutorialPlayer)it.next();
            if (button != tutorialPlayer.mouseSettingButton) continue;
            // Switching to both-button mode needs dev mode. Any other click forces left-only mode.
            if (tutorialPlayer.mouseMode == ControlType.MOUSE_LEFT && Launcher.devMode) {
                tutorialPlayer.mouseMode = ControlType.MOUSE_BOTH;
                // Writing the shared options keeps the choice for later screens and for
                // onModeChanged.
                this.options.mouseBoth = true;
                return;
            }
            tutorialPlayer.mouseMode = ControlType.MOUSE_LEFT;
            this.options.mouseBoth = false;
            return;
        }
    }

    /**
     * Renders the tutorial menu header (title, level number, navigation
     * buttons) and one {@code TutorialPlayer} block per slot. Level numbers
     * below 10 are padded with a leading space so the label stays aligned.
     */
	@Override
    public final void render(OffsetBitmap buffer, int x, int y) {
        BitmapFont font = SerflingsGame.getInstance().getFont();
        String levelText;
        // Pads one-digit levels to two characters, e.g. "7" becomes " 7", so the label stays the
        // same width.
        if ((levelText = String.valueOf(this.tutorialLevel)).length() < 2) {
            levelText = " " + levelText;
        }
        font.drawWithShadow(buffer, Messages.get("menu.tutorial", new Object[0]), x + 80, y + 68, ColorScheme.textColor, ColorScheme.shadowColor);
        font.drawWithShadow(buffer, Messages.get("menu.tutorial.level", levelText), x + 96, y + 84, ColorScheme.textColor, ColorScheme.shadowColor);
        this.nextButton.setPosition(x + 208, y + 64);
        this.previousButton.setPosition(x + 208, y + 80);
        for (int i = 0; i < this.players.size(); ++i) {
            // Slots are 80 pixels apart, e.g. slot index 3 is drawn at x + 240.
            this.renderPlayer(buffer, x + i * 80, y + 104, (TutorialPlayer)this.players.get(i), i);
        }
    }
}
