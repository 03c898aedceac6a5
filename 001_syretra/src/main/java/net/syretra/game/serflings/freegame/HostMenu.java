package net.syretra.game.serflings.freegame;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.syretra.image.OffsetBitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Button;
import net.syretra.ui.widget.window.WindowManager;
import net.syretra.cursor.CursorView;
import net.syretra.messages.Messages;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.savegame.listener.LoadListener;
import net.syretra.game.serflings.savegame.model.SaveSlot;
import net.syretra.game.serflings.savegame.ui.LoadScreen;
import net.syretra.game.serflings.setup.GameType;

/**
 * Dialog shown when the local player hosts an online game.
 *
 * <p>Choose map size, choose computer opponents or load a savegame, then wait
 * for a client to connect. Loading a savegame replaces the map and computer
 * player settings, so those controls are locked until the saved game is cleared.
 */
public final class HostMenu extends BaseScreen
        implements LoadListener {

    /**
     * The blink toggles every 600 ms. The dot moves only on every second toggle, so about every
     * 1.2 s.
     */
    private static final long WAITING_BLINK_MILLIS = 600L;

    /** Parent menu used for consistent close behaviour. */
    private FreeGameMenu controller;
    /** Starts hosting the game. */
    private Button hostButton;
    /** Opens the savegame browser. */
    private Button loadButton;
    /** Clears a loaded savegame and makes generated-map controls editable. */
    private Button resetButton;
    /** Number of computer-controlled opponents (0 to 2). */
    private int computerPlayers;
    /** Decreases the number of AI-controlled players. */
    private Button computerMinusButton;
    /** Increases the number of AI-controlled players. */
    private Button computerPlusButton;
    /** Current generated-map scale used when no savegame is loaded. */
    private int mapSize;
    /** Decreases the generated-map scale. */
    private Button mapMinusButton;
    /** Increases the generated-map scale up to the maximum map size. */
    private Button mapPlusButton;
    /** Closes the dialog. */
    private Button cancelButton;
    /** Timing state of the animated waiting ellipsis. */
    private long lastBlinkTime;
    private boolean blinkState;
    /** Optional failure message shown at the top of the menu. */
    private String errorMessage;
    /** True while the host is waiting for a client connection. */
    private boolean waiting;
    /** Current animation frame of the waiting ellipsis. */
    private int dotFrame;
    /** Loaded savegame state. Non-null means a save is loaded. */
    private GameState savegameConfig;
    /** Raw bytes of the loaded savegame file. */
    private byte[] savegameBytes;

    /**
     * Creates the online-host setup dialog and its savegame controls.
     */
    public HostMenu(FreeGameMenu controller) {
        // The host starts with no computer opponents and map size 3.
        this.computerPlayers = 0;
        this.mapSize = 3;
        this.dotFrame = 1;

        this.controller = controller;
        this.hostButton = (Button) this.addWidget(
                new Button("dialog-network-host-confirm", Sprites.bombImage));
        this.hostButton.setPosition(8, 137);
        this.loadButton = (Button) this.addWidget(
                new Button("dialog-network-host-load", SpriteLoader.getSprite(
                        SpriteId.SAVEGAME_LOAD.getFirstId())));
        this.loadButton.setPosition(56, 137);
        this.resetButton = (Button) this.addWidget(
                new Button("dialog-network-host-reset-load", SpriteLoader.getSprite(
                        SpriteId.ICON_BACK.getFirstId())));
        this.resetButton.setPosition(64, 99);
        this.computerMinusButton = (Button) this.addWidget(
                new Button("dialog-network-host-computerplayer-decrease", SpriteLoader.getSprite(
                        SpriteId.ICON_MINUS.getFirstId())));
        this.computerMinusButton.setPosition(44, 62);
        this.computerPlusButton = (Button) this.addWidget(
                new Button("dialog-network-host-computerplayer-increase", SpriteLoader.getSprite(
                        SpriteId.ICON_PLUS.getFirstId())));
        this.computerPlusButton.setPosition(85, 62);
        this.mapMinusButton = (Button) this.addWidget(
                new Button("dialog-network-host-mapsize-decrease", SpriteLoader.getSprite(
                        SpriteId.ICON_MINUS.getFirstId())));
        this.mapMinusButton.setPosition(44, 102);
        this.mapPlusButton = (Button) this.addWidget(
                new Button("dialog-network-host-mapsize-increase", SpriteLoader.getSprite(
                        SpriteId.ICON_PLUS.getFirstId())));
        this.mapPlusButton.setPosition(85, 102);
        this.cancelButton = (Button) this.addWidget(
                new Button("dialog-network-host-cancel", Sprites.cancelImage));
        this.cancelButton.setPosition(120, 137);
    }

    /**
     * Advances the waiting ellipsis animation while waiting for a client.
     */
    @Override
    protected final void drawContent(CursorView cursor) {
        // Runs only while waiting. The timer is not reset when waiting begins, so the first toggle
        // can happen at once.
        if (this.waiting && System.currentTimeMillis() - this.lastBlinkTime > WAITING_BLINK_MILLIS) {
            this.lastBlinkTime = System.currentTimeMillis();
            this.blinkState = !this.blinkState;
            // Advances only when the blink turns off, and cycles through frames 1 to 5.
            if (!this.blinkState) {
                ++this.dotFrame;
                if (this.dotFrame > 5) {
                    this.dotFrame = 1;
                }
            }
        }
    }

    /**
     * Paints the host settings, the error message or the waiting state, and
     * enables only the buttons that fit the current state.
     */
    @Override
    protected final void paintContent(OffsetBitmap frame) {
        BitmapFont font = SerflingsGame.getInstance().getFont();
        // The layout comes first so the texts drawn after it are not covered.
        this.drawLayout(frame, Sprites.soldierFrames[0]);
        int line = 0;

        for (String text : Messages.split(Messages.get("menu.network.host.title", new Object[0]))) {
            this.drawTitle(font, frame, text, line, ColorScheme.textColor, 0, true);
            ++line;
        }
        // An error message wins over both waiting and setup. All controls except cancel are
        // disabled, so the user can only close the dialog.
        if (this.errorMessage != null && !this.errorMessage.isEmpty()) {
            ++line;
            for (String text : Messages.split(this.errorMessage)) {
                this.drawTitle(font, frame, text, line, ColorScheme.errorColor, 0, true);
                ++line;
            }
            this.hostButton.setEnabled(false);
            this.loadButton.setEnabled(false);
            this.resetButton.setEnabled(false);
            this.computerMinusButton.setEnabled(false);
            this.computerPlusButton.setEnabled(false);
            this.mapMinusButton.setEnabled(false);
            this.mapPlusButton.setEnabled(false);
            return;
        }
        // While waiting, setup and load controls are locked. Cancel stays enabled.
        if (this.waiting) {
            ++line;
            ++line;
            for (String text : Messages.split(Messages.get("menu.network.host.waiting", new Object[0]))) {
                this.drawTitle(font, frame, text, line, ColorScheme.textColor, 0, true);
                ++line;
            }
            String dots;
            // Frames 1 to 5 move a single dot across five columns. Any other value shows all three
            // dots.
            switch (this.dotFrame) {
                case 1: {
                    dots = ".    ";
                    break;
                }
                case 2: {
                    dots = " .   ";
                    break;
                }
                case 3: {
                    dots = "  .  ";
                    break;
                }
                case 4: {
                    dots = "   . ";
                    break;
                }
                case 5: {
                    dots = "    .";
                    break;
                }
                default: {
                    dots = ". . .";
                }
            }
            this.drawTitle(font, frame, dots, line, ColorScheme.textColor, 0, true);
            this.hostButton.setEnabled(false);
            this.loadButton.setEnabled(false);
            this.resetButton.setEnabled(false);
            this.computerMinusButton.setEnabled(false);
            this.computerPlusButton.setEnabled(false);
            this.mapMinusButton.setEnabled(false);
            this.mapPlusButton.setEnabled(false);
            return;
        }
        this.hostButton.setEnabled(true);
        this.loadButton.setEnabled(true);
        // A loaded save fixes the map and opponents, so those controls are disabled until reset is
        // pressed.
        if (this.savegameConfig != null) {
            // Saves of any type other than multiplayer get an extra notice line.
            if (this.savegameConfig.config.mode != GameType.MULTIPLAYER) {
                this.drawTitle(font, frame, Messages.get("menu.network.host.coop", new Object[0]), 5, Palettes.gamePalette[123], 0, true);
            }
            this.drawTitle(font, frame, Messages.get("menu.network.host.gameLoaded", new Object[0]), 7, ColorScheme.textColor, 0, true);
            this.resetButton.setEnabled(true);
            this.computerMinusButton.setEnabled(false);
            this.computerPlusButton.setEnabled(false);
            this.mapMinusButton.setEnabled(false);
            this.mapPlusButton.setEnabled(false);
            return;
        }
        this.resetButton.setEnabled(false);
        // Controls are placed by fixed coordinates in the constructor, so these line steps must
        // stay in line with those positions.
        ++line;
        this.drawTitle(font, frame, Messages.get("menu.network.host.aiPlayers", new Object[0]), line, ColorScheme.textColor, 0, true);
        ++line;
        this.computerMinusButton.setEnabled(true);
        this.drawLabel(font, frame, String.valueOf(this.computerPlayers), line, 7, ColorScheme.textColor, 0, true);
        this.computerPlusButton.setEnabled(true);
        ++line;
        ++line;
        ++line;
        this.drawTitle(font, frame, Messages.get("menu.network.host.mapSize", new Object[0]), line, ColorScheme.textColor, 0, true);
        ++line;
        this.mapMinusButton.setEnabled(true);
        this.drawLabel(font, frame, String.valueOf(this.mapSize), line, 7, ColorScheme.textColor, 0, true);
        this.mapPlusButton.setEnabled(true);
    }

    /**
     * Switches the dialog into the waiting state.
     */
    public final void setWaiting() {
        this.waiting = true;
    }

    /**
     * Displays a failure message above the setup controls.
     */
    public final void setErrorMessage(String message) {
        this.errorMessage = message;
        // An error ends waiting and restarts the ellipsis at frame 1 for the next attempt.
        this.waiting = false;
        this.dotFrame = 1;
    }

    /**
     * Routes all host dialog buttons to their operation.
     */
    @Override
    public final void onClick(Button button) {
        if (button == this.cancelButton) {
            this.controller.shutdown();
            return;
        }
        if (button == this.loadButton) {
            LoadScreen loadDialog = new LoadScreen(this);
            // The load browser closes itself when done and reports back through onLoaded or
            // onLoadFailed.
            loadDialog.enableLegacyFormat(true);
            loadDialog.enableCloseOnDone(true);
            WindowManager.initialize(loadDialog);
            return;
        }
        if (button == this.resetButton) {
            // Config and bytes are cleared together, so a non-null config always comes with its
            // bytes.
            this.savegameConfig = null;
            this.savegameBytes = null;
            return;
        }
        if (button == this.hostButton) {
            this.controller.hostNetworkGame();
            return;
        }
        if (button == this.computerMinusButton) {
            // The opponent count stays between 0 and 2.
            if (this.computerPlayers > 0) {
                this.computerPlayers--;
            }
            return;
        }
        if (button == this.computerPlusButton) {
            if (this.computerPlayers < 2) {
                this.computerPlayers++;
            }
            return;
        }
        if (button == this.mapMinusButton) {
            // The map size never drops below 1.
            if (this.mapSize > 1) {
                this.mapSize--;
            }
            return;
        }
        if (button == this.mapPlusButton
                && this.mapSize < RoadBuilder.maxMapSize) {
            this.mapSize++;
        }
    }

    /**
     * Uses Escape as the dialog's cancel shortcut.
     */
    @Override
    public final void onScroll(int keyCode) {
        // 27 is the Escape key code. It closes the dialog in every state, including while waiting.
        if (keyCode == 27) {
            this.controller.shutdown();
        }
    }

    /**
     * Reads the selected savegame file fully into memory.
     */
    @Override
    public final void onLoaded(SaveSlot slot, GameState state) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // try-with-resources closes the file even if reading fails part way.
            try (InputStream stream = new BufferedInputStream(Files.newInputStream(slot.file))) {
                int read;
                byte[] chunk = new byte[1024];
                // Copies 1 KiB chunks until end of stream (-1). The last chunk is usually shorter.
                while ((read = stream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                buffer.flush();
            }
            // Both fields are set only after the whole file has been read. On an IOException the
            // previous selection stays.
            this.savegameBytes = buffer.toByteArray();
            this.savegameConfig = state;
        } catch (IOException exception) {
            // Read failures are only printed. No error message is shown in the dialog.
            exception.printStackTrace();
        }
    }

    /**
     * Discards any selected save after a load failure.
     */
    @Override
    public final void onLoadFailed() {
        this.savegameConfig = null;
        this.savegameBytes = null;
    }

    /**
     * Exposes the loaded savegame state for the connection layer.
     */
    public final GameState getSavegameConfig() {
        return this.savegameConfig;
    }

    /**
     * Exposes raw loaded save bytes for the connection layer.
     */
    public final byte[] getSavegameData() {
        return this.savegameBytes;
    }

    /**
     * Exposes the host's selected computer-opponent count.
     */
    public final int getComputerPlayerCount() {
        return this.computerPlayers;
    }

    /**
     * Exposes the host's selected generated-map size.
     */
    public final int getMapSize() {
        return this.mapSize;
    }
}
