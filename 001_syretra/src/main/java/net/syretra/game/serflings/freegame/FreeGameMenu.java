/*
 * Runs the free-game setup screen: map size, a map seed shown as four editable four-digit codes,
 * and four player slots, each with an image button, an on/off button, an optional mouse-setting or
 * transfer button and three vertical sliders. Player values live in shared PlayerData objects (two
 * humans, four computer entries), and applyModeToSlots binds each slot to one of them for the
 * current mode; writeToButtons and readFromButtons copy values between that data and the slot
 * widgets. getState and setState convert the screen to and from a GameSetup, and connect sends
 * that setup to the network game. For network multiplayer, the screen first shows only the local,
 * host and client choices until one is picked.
 */
package net.syretra.game.serflings.freegame;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.syretra.image.OffsetBitmap;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.gui.widget.Activation;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.gui.widget.Orientation;
import net.syretra.gui.widget.Slider;
import net.syretra.ui.widget.window.WindowManager;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorView;
import net.syretra.messages.Messages;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;
import net.syretra.util.RandomUtil;
import net.syretra.game.serflings.GameStage;
import net.syretra.game.serflings.Launcher;
import net.syretra.game.serflings.SeededRandom;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.action.ToolbarPanel;
import net.syretra.game.serflings.setup.ControlType;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerData;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;

public final class FreeGameMenu
extends BaseScreen
{
    /**
     * Starts at 3; onClick keeps it between 1 and RoadBuilder.maxMapSize, and getState hands it
     * out as maxPlayers.
     */
    private int mapSize = 3;
    /**
     * Holds the three-word seed shown as the codes, plus the per-player tables that loadSettings
     * reads after calling generate().
     */
    private CodeTable setup;
    /**
     * True from a click inside nameBounds until confirmNames runs; meanwhile typed digits go into
     * playerNames and the input system stays suspended.
     */
    private boolean nameEditing;
    /**
     * Set again on every render, so the mouse hit test uses the last drawn box; before the first
     * render it is empty and no click can start editing.
     */
    private Rectangle nameBounds = new Rectangle();
    /**
     * Four codes currently shown and edited; each holds at most four characters, enforced by
     * onCharTyped.
     */
    private String[] playerNames;
    /**
     * Codes of the current seed; cancelling an edit copies them back into playerNames.
     */
    private String[] defaultNames;
    private long cursorBlinkStart;
    private boolean cursorVisible;
    private Button smallerMapButton;
    private Button biggerMapButton;
    private Button randomMapButton;
    private Button restoreSettingsButton;
    private Button localOnlyButton;
    private Button networkHostButton;
    private Button networkClientButton;
    /**
     * Holds only the sliders registered through addButton; every loop over it casts to Slider.
     */
    private ArrayList buttons = new ArrayList();
    private GameType mode = GameType.SINGLEPLAYER;
    private ToolbarPanel listener;
    private PlayerData humanPlayer1;
    private PlayerData humanPlayer2;
    /**
     * Four entries indexed by slot: applyModeToSlots gives slot i the entry at index i whenever
     * that slot is not a human slot.
     */
    private ArrayList computerPlayers = new ArrayList();
    private ArrayList playerSlots = new ArrayList();
    /**
     * loadSettings sets it true and any edit, new seed or confirmed code sets it false; while it
     * is true, mouse input and mode changes activate the listener's map button.
     */
    private boolean settingsChanged;
    /**
     * 0 means no network choice yet; the local-only button sets NetworkMode.LOCAL_ONLY, and
     * deactivate resets it to 0 so the choice is asked again.
     */
    private int networkState;
    private HostMenu hostMenu;
    private JoinMenu joinMenu;
    
    public FreeGameMenu( MouseState mouseSettings, ToolbarPanel listener, ButtonPanel paneler, CodeTable setup )  {
        this(mouseSettings, listener, paneler, setup, null);
    }
    
    /**
     * Creates the fixed buttons and the four slots, builds the codes and player data, and leaves
     * every widget disabled until onModeChanged enables the ones the mode needs.
     */
    private FreeGameMenu( MouseState mouseSettings, ToolbarPanel listener, ButtonPanel paneler, CodeTable setup, GameSetup gameSetup )
    {
        super(mouseSettings, paneler);
        this.listener = listener;
        this.setup = setup;
        smallerMapButton = paneler.paint(new Button("mainmenu-freegame-mapsizesmaller", 9, 9));
        biggerMapButton = paneler.paint(new Button("mainmenu-freegame-mapsizebigger", 21, 21));
        randomMapButton = paneler.paint(new Button("mainmenu-freegame-newrandommapvalues", 15, 8));
        restoreSettingsButton = paneler.paint(new Button("mainmenu-freegame-restoreplayersettings", 15, 21));
        localOnlyButton = paneler.paint(new Button("mainmenu-freegame-multiplayer-localonly", 220, 14));
        networkHostButton = paneler.paint(new Button("mainmenu-freegame-multiplayer-networkhost", 220, 14));
        networkClientButton = paneler.paint(new Button("mainmenu-freegame-multiplayer-networkclient", 220, 14));
        humanPlayer1 = createPlayer(1, PlayerKind.HUMAN);
        humanPlayer2 = createPlayer(2, PlayerKind.HUMAN);

        // All four computer entries start with kind NONE; loadSettings decides from the setup
        // tables which of them become COMPUTER.
        for( int i = 0; i < 4; i++ ) {
            computerPlayers.add(createPlayer(i + 1, PlayerKind.NONE));
        }
        for( int i = 0; i < 4; i++ ) {
            int number = i + 1;
            TutorialPlayer tutorialPlayer = new TutorialPlayer();
            tutorialPlayer.imageButton = uiManager.paint(new Button("mainmenu-freegame-player-image-" + number, PlayerImage.NONE.getIcon()));
            tutorialPlayer.playerSetting = PlayerColor.forPlayer(number);
            // Only slots 1 and 2 get a mouse-setting button, because only those slots can hold a
            // human player.
            if( number == 1 ) {
                tutorialPlayer.mouseMode = ControlType.MOUSE_LEFT;
                tutorialPlayer.mouseSettingButton = uiManager.paint(new Button("mainmenu-freegame-player-mousesetting-" + number, tutorialPlayer.mouseMode.getIcon()));
            } else if( number == 2 ) {
                tutorialPlayer.mouseMode = ControlType.MOUSE_RIGHT;
                tutorialPlayer.mouseSettingButton = uiManager.paint(new Button("mainmenu-freegame-player-mousesetting-" + number, tutorialPlayer.mouseMode.getIcon()));
            }
            tutorialPlayer.nameButton = uiManager.paint(new Button("mainmenu-freegame-player-activation-" + number, Sprites.toggleImages[1]));
            // Slots 2 to 4 get a transfer button; slot 1 has none.
            if( number > 1 ) {
                tutorialPlayer.extraButton = uiManager.paint(new Button("mainmenu-freegame-player-transfersettings-" + number, Sprites.transferImage));
            }
            // Sliders go through addButton so they land in buttons and report changes to
            // onSliderChange.
            tutorialPlayer.primarySelector = addButton(new Slider("mainmenu-freegame-player-intelligence-" + number, 4, 40, ColorScheme.intelligence, 0, 40, Orientation.VERTICAL));
            tutorialPlayer.secondarySelector = addButton(new Slider("mainmenu-freegame-player-stocks-" + number, 4, 40, ColorScheme.stocks, 0, 40, Orientation.VERTICAL));
            tutorialPlayer.tertiarySelector = addButton(new Slider("mainmenu-freegame-player-grothrate-" + number, 4, 40, ColorScheme.growthRate, 0, 40, Orientation.VERTICAL));
            playerSlots.add(tutorialPlayer);
        }
       
        // Codes must exist before anything draws them; loadSettings then fills the player data and
        // binds the slots, and deactivate disables everything, so the screen stays inert until it
        // is activated.
        resetMapNames(false);
        loadSettings();
        applyModeToSlots();
        deactivate();
    }

    private void resetMapNames( boolean random )
    {
        // With random set, all three seed words are replaced before re-encoding; without it, the
        // existing seed is only re-encoded.
        if( random ) {
            setup.seed[0] = SeededRandom.next();
            setup.seed[1] = SeededRandom.next();
            setup.seed[2] = SeededRandom.next();
        }
        // Encoded twice so the two arrays are separate objects and editing playerNames never
        // touches defaultNames.
        defaultNames = encodeMapNames(setup.seed);
        playerNames = encodeMapNames(setup.seed);
    }

    /**
     * The first human gets PLAYER_A and any other human gets PLAYER_B; every non-human starts as
     * AMALIE, which loadSettings may overwrite.
     */
    private static PlayerData createPlayer( int number, PlayerKind kind )
    {
        PlayerData player = new PlayerData();
        player.kind = kind;
        if( player.kind == PlayerKind.HUMAN ) {
            if( number == 1 ) {
                player.image = PlayerImage.PLAYER_A;
            } else {
                player.image = PlayerImage.PLAYER_B;
            }
        } else {
            player.image = PlayerImage.AMALIE;
        }
        return player;
    }

    /**
     * Binds each slot to the PlayerData for the current mode and pushes it to the widgets. In
     * SINGLEPLAYER only slot 0 is human, in MULTIPLAYER slots 0 and 1 are, and in COMPUTER_ONLY
     * all four slots show computer entries.
     */
    private void applyModeToSlots()
    {
        for( int i = 0; i < playerSlots.size(); i++ )
        {
            TutorialPlayer slot = (TutorialPlayer)playerSlots.get(i);
            if( i == 0 && (mode == GameType.SINGLEPLAYER || mode == GameType.MULTIPLAYER) ) {
                slot.tutorialState = humanPlayer1;
                if( mode == GameType.SINGLEPLAYER ) {
                    // In single-player, slot 0 uses both mouse buttons only if options.mouseBoth
                    // is set; in multiplayer, player 1 always has the left button and player 2 the
                    // right.
                    if( options.mouseBoth ) {
                        slot.mouseMode = ControlType.MOUSE_BOTH;
                    } else {
                        slot.mouseMode = ControlType.MOUSE_LEFT;
                    }
                } else {
                    slot.mouseMode = ControlType.MOUSE_LEFT;
                }
                // Human slots hide their first slider; only computer slots show it.
                slot.primarySelector.setVisible(false);
            } else if( i == 1 && mode == GameType.MULTIPLAYER) {
                slot.tutorialState = humanPlayer2;
                slot.mouseMode = ControlType.MOUSE_RIGHT;
                slot.primarySelector.setVisible(false);
            } else {
                slot.tutorialState = (PlayerData)computerPlayers.get(i);
                slot.mouseMode = null;
                slot.primarySelector.setVisible(true);
            }
            slot.writeToButtons();
        }
    }

    private void loadSettings()
    {
        // generate() must run first, since the loop reads the setup tables by slot index.
        setup.generate();
        for( int i = 0; i < computerPlayers.size(); i++ ) {
            PlayerData player = (PlayerData)computerPlayers.get(i);
            player.image = PlayerImage.fromCode(setup.sizes[i]);
            // A null image or NONE leaves the slot empty; any other image makes it a computer
            // player.
            if( player.image != null && player.image != PlayerImage.NONE ) {
                player.kind = PlayerKind.COMPUTER;
            } else {
                player.kind = PlayerKind.NONE;
            }
            player.level = setup.xOffsets[i];
            player.strength = setup.yOffsets[i];
            player.luck = setup.flags[i];
        }
        // Human level is fixed at 40 no matter what the tables hold; only strength and luck come
        // from setup.lows and setup.highs.
        humanPlayer1.level = 40;
        humanPlayer1.strength = setup.lows[0];
        humanPlayer1.luck = setup.highs[0];
        humanPlayer2.level = 40;
        humanPlayer2.strength = setup.lows[1];
        humanPlayer2.luck = setup.highs[1];
        // Rebinds the slots so the sliders show the reloaded values at once.
        applyModeToSlots();
        settingsChanged = true;
    }

    private Slider addButton( Slider slider )
    {
        buttons.add(slider);
        slider.addSliderListener(this);
        // Each slider starts PASSIVE and reports changes back to this screen.
        slider.setState(Activation.PASSIVE);
        return slider;
    }
    
    @Override
    public final GameSetup getState()
    {
        // Builds a new GameSetup with one PlayerSlot per slot, in slot order, taken from each
        // slot's current widget-backed state.
        GameSetup gameSetup = new GameSetup();
        gameSetup.mode = mode;
        gameSetup.maxPlayers = mapSize;
        // The seed array is shared, not copied: resetMapNames(true) and a confirmed code edit
        // write into it in place, so a setup returned earlier sees those writes.
        gameSetup.startPositions = setup.seed;
        List playerList = gameSetup.players;
        Iterator currentSlot = playerSlots.iterator();
        while( currentSlot.hasNext() ) {
            TutorialPlayer currentPlayer = (TutorialPlayer)currentSlot.next();
            PlayerSlot gameSlot = currentPlayer.toPlayerConfig();
            playerList.add(gameSlot);
        }
        return gameSetup;
    }
    
    @Override
    public final void setState( GameSetup gameSetup )
    {
        mode = gameSetup.mode;
        mapSize = gameSetup.maxPlayers;
        // Replaces the seed array and re-encodes the codes from it; a random reset is not applied.
        setup.seed = gameSetup.startPositions;
        resetMapNames(false);
        // Values are written into whatever PlayerData each slot was bound to by the last
        // applyModeToSlots, which may be a human or a computer entry, since the new mode is not
        // applied here.
        for( int i = 0; i < playerSlots.size(); i++ )
        {
            TutorialPlayer currentPlayer = (TutorialPlayer)playerSlots.get(i);
            // Slots past the end of the given player list are switched off.
            if( i >= gameSetup.players.size() ) {
                currentPlayer.tutorialState.kind = PlayerKind.NONE;
                continue;
            }
            PlayerSlot slot = (PlayerSlot)gameSetup.players.get(i);
            currentPlayer.tutorialState.kind = slot.kind;
            currentPlayer.tutorialState.image = slot.image;
            currentPlayer.tutorialState.level = slot.level;
            currentPlayer.tutorialState.strength = slot.strength;
            currentPlayer.tutorialState.luck = slot.luck;
            if( slot.position == null ) {
                currentPlayer.tutorialState.position = null;
            } else {
                // The position is cloned so later edits to the GameSetup do not move this slot's
                // player.
                currentPlayer.tutorialState.position = (Point)slot.position.clone();
            }
            currentPlayer.playerSetting = slot.color;
            currentPlayer.mouseMode = slot.control;
            currentPlayer.writeToButtons();
            // MOUSE_BOTH survives only in developer mode; this happens after writeToButtons, and
            // before the mouseBoth check below.
            if( currentPlayer.mouseMode == ControlType.MOUSE_BOTH && !Launcher.devMode ) {
                currentPlayer.mouseMode = ControlType.MOUSE_LEFT;
            }
            // Only a single-player human slot with both buttons turns options.mouseBoth on;
            // otherwise only slot 0 clears it, so a later slot cannot reset a value set by an
            // earlier one.
            if( mode == GameType.SINGLEPLAYER && currentPlayer.tutorialState.kind == PlayerKind.HUMAN && currentPlayer.mouseMode == ControlType.MOUSE_BOTH ) {
                options.mouseBoth = true;
            } else if( i == 0 ) {
                options.mouseBoth = false;
            }
        }
    }

    @Override
    public final void onModeChanged( GameType newMode )
    {
        // Any mode other than the three menu modes falls back to SINGLEPLAYER.
        if( newMode != GameType.SINGLEPLAYER && newMode != GameType.MULTIPLAYER && newMode != GameType.COMPUTER_ONLY ) {
            newMode = GameType.SINGLEPLAYER;
        }
        mode = newMode;
        applyModeToSlots();
        // Mirrors onMouseInput, so the map button reflects settingsChanged right after the mode
        // switch.
        if( settingsChanged ) {
            listener.activateMapButton();
        } else {
            listener.deactivateMapButton();
        }
        // Before a network choice, only the local, host and client buttons are enabled, and the
        // sliders keep their state.
        if( mode == GameType.MULTIPLAYER && networkState == 0 ) {
            uiManager.setEnabled(false);
            localOnlyButton.setEnabled(true);
            networkHostButton.setEnabled(true);
            networkClientButton.setEnabled(true);
            return;
        }
        // After a network choice, or outside multiplayer, the whole panel and all sliders are
        // enabled and the three choice buttons are hidden again.
        uiManager.setEnabled(true);
        Iterator button;
        localOnlyButton.setEnabled(false);
        networkHostButton.setEnabled(false);
        networkClientButton.setEnabled(false);
        for( button = buttons.iterator(); button.hasNext(); ((Slider)button.next()).setEnabled(true) ) {}
    }
    
    @Override
    public final void deactivate()
    {
        // Disables all sliders and panel widgets, and cancels an open code edit, restoring the
        // previous codes.
        Iterator sliderIter = buttons.iterator();
        while( sliderIter.hasNext() ) {
            Slider slider = (Slider)sliderIter.next();
            slider.setEnabled(false);
        }
        uiManager.setEnabled(false);
        listener.deactivateMapButton();
        if( nameEditing ) {
            confirmNames(false);
        }
        // Forces a new network choice the next time multiplayer is entered.
        networkState = 0;
    }

    // Packs the three seed words into four groups of four digits (1-8).
    private static String[] encodeMapNames( int[] seed )
    {
        // Regroups the six parts returned by splitBytes into four values of twelve bits, when each
        // part fits in eight bits, then writes each value as four octal digits shifted up by one.
        String[] results = new String[4];
        int seed0[] = BitOps.splitBytes(seed[0]);
        int seed0a = seed0[0];
        int seed0b = seed0[1];
        int seed1[] = BitOps.splitBytes(seed[1]);
        int seed1a = seed1[0];
        int seed1b = seed1[1];
        int seed2[] = BitOps.splitBytes(seed[2]);
        int seed2a = seed2[0];
        int seed2b = seed2[1];
        int[] actual = new int[4];
        // Value 0 gets all of the first part and the top four bits of the second; value 1 gets the
        // low four bits of the second part and all of the third; values 2 and 3 repeat this for
        // the remaining parts.
        actual[0] = seed0a << 4 | seed0b >>> 4;
        actual[1] = (seed0b & 0xf) << 8 | seed1a;
        actual[2] = seed1b << 4 | seed2a >>> 4;
        actual[3] = (seed2a & 0xf) << 8 | seed2b;
        StringBuilder sb = new StringBuilder(4);
        for( int i = 0; i < actual.length; i++ )
        {
            int seedValue = actual[i];
            // Since + binds tighter than &, each digit is (d + 49) & 0xf, where 49 & 0xf is 1, so
            // octal digit d becomes d + 1. For example, 291 gives the groups 0, 4, 4, 3 and the
            // string "1554".
            sb.append((seedValue >>> 8 >>> 1) + 49 & 0xf);
            sb.append((seedValue >>> 6 & 7) + 49 & 0xf);
            sb.append((seedValue >>> 3 & 7) + 49 & 0xf);
            sb.append((seedValue & 7) + 49 & 0xf);
            results[i] = sb.toString();
            // The builder is cleared so the next group starts empty.
            sb.delete(0, sb.length());
        }
        return results;
    }

    // Decodes the typed digit groups back into the seed words, or restores the previous codes.
    private void confirmNames( boolean confirmed )
    {
        // On confirm, every character must be a digit from 1 to 8; any other character turns the
        // call into a cancel, which restores defaultNames instead of changing the seed.
        nameEditing = false;
        int rawValues[] = new int[16];
        if( confirmed ) {
            try
            {
                for( int i = 0; i < playerNames.length; i++ )
                {
                    String nameText = playerNames[i];
                    for( int j = 0; j < nameText.length(); j++ )
                    {
                        int rawValue = Integer.parseInt(String.valueOf(nameText.charAt(j)));
                        if( rawValue <= 0 || rawValue > 8 ) {
                            throw new NumberFormatException("Illegal numeric value");
                        }
                        // The stride is playerNames.length, which is 4, matching the four
                        // characters per code that onKeyDown requires before confirming, so 16
                        // digits fill rawValues.
                        rawValues[i * playerNames.length + j] = rawValue;
                    }
                }
            } catch( NumberFormatException ex ) {
                confirmed = false;
            }
        }
        // Two passes of eight digits each build two 24-bit values: the first pass, from the first
        // two codes, is kept in stage, and the second, from the last two, stays in resultValue.
        if( confirmed ) {
            int stage = 0;
            int resultValue = 0;
            int i = 0;
            int rawIndex = 1;
            do
            {
                // Each digit minus one gives three bits, set from bit 23 downwards, so eight
                // digits fill bits 23 to 0; for example, digit 5 becomes 4 and sets only the
                // highest of its three bits.
                int pos = 23;
                do {
                    int actual = rawValues[i++];
                    actual--;
                    if( BitOps.getBit(actual, 2) != 0 ) {
                        resultValue = BitOps.setBit(resultValue, pos);
                    }
                    pos--;
                    if( BitOps.getBit(actual, 1) != 0 ) {
                        resultValue = BitOps.setBit(resultValue, pos);
                    }
                    pos--;
                    if( BitOps.getBit(actual, 0) != 0 ) {
                        resultValue = BitOps.setBit(resultValue, pos);
                    }
                    pos--;
                } while( pos >= 0 );
                if( rawIndex != 0 ) {
                    stage = resultValue;
                    resultValue = 0;
                }
                rawIndex--;
            } while( rawIndex >= 0 );
            // Each 24-bit value is split into its low byte, the byte from bits 8 to 15 (moved down
            // by the shift) and, after the 16-bit rotation, the byte from bits 16 to 23.
            int stageLow = stage & 0xff;
            int stageShifted = stage & ~0xffff | (stage & 0xffff) >>> 8;
            int stageMid = stageShifted & 0xff;
            int stageHigh = BitOps.rotateRight(stageShifted, 16, BitWidth.DWORD.getBits()) & 0xff;
            int resultLow = resultValue & 0xff;
            int resultShifted = resultValue & ~0xffff | (resultValue & 0xffff) >>> 8;
            int resultMid = resultShifted & 0xff;
            int resultHigh = BitOps.rotateRight(resultShifted, 16, BitWidth.DWORD.getBits()) & 0xff;
            // Mirrors the regrouping in encodeMapNames: the first 24 bits give both parts of seed
            // word 0 and the first part of word 1, and the last 24 bits give the second part of
            // word 1 and both parts of word 2.
            setup.seed[0] = BitOps.fromBytesLittleEndian(new int[] { stageHigh, stageMid });
            setup.seed[1] = BitOps.fromBytesLittleEndian(new int[] { stageLow, resultHigh });
            setup.seed[2] = BitOps.fromBytesLittleEndian(new int[] { resultMid, resultLow });
            settingsChanged = false;
            // Re-encodes from the new seed, so both code arrays show the normalized form of what
            // was typed.
            resetMapNames(false);
        } else {
            // A copy, so in-place edits of playerNames elements cannot reach defaultNames.
            playerNames = Arrays.copyOf(defaultNames, defaultNames.length);
        }
        // Undoes the InputSystem.suspend call made when editing began; this also runs when no edit
        // was open.
        InputSystem.enableFullInput();
    }
    
    @Override
    public final void onMouseInput( CursorView cursor )
    {
        // A release of cursor slot 1 inside the code box starts editing; a release anywhere else
        // cancels an open edit.
        if( cursor != null )
        {
            Point startPoint = cursor.getStartPoint();
            net.syretra.engine.core.input.Button button = cursor.getSlot(1);
            if( button != null && button.isJustReleased() )
            {
                // Half-open test: the right and bottom edges of nameBounds are outside.
                if( startPoint.x >= nameBounds.x && startPoint.y >= nameBounds.y && startPoint.x < nameBounds.x + nameBounds.width && startPoint.y < nameBounds.y + nameBounds.height )
                {
                    // Editing is blocked while multiplayer waits for a network choice and for
                    // network clients; an edit already open is not restarted.
                    if( (mode != GameType.MULTIPLAYER || networkState != 0 && networkState != NetworkMode.NETWORK_CLIENT) && !nameEditing ) {
                        nameEditing = true;
                        // Editing starts from four empty codes, and typed digits fill them in
                        // order.
                        playerNames = (new String[] {
                            "", "", "", ""
                        });
                        cursorVisible = true;
                        cursorBlinkStart = System.currentTimeMillis();
                        InputSystem.suspend();
                    }
                } else {
                    confirmNames(false);
                }
            }
        }
        // The text cursor toggles visibility each time more than 600 ms have passed since the last
        // toggle.
        if( nameEditing && System.currentTimeMillis() - cursorBlinkStart > 600L ) {
            cursorBlinkStart = System.currentTimeMillis();
            cursorVisible = !cursorVisible;
        }
        Iterator button;
        // Every slider gets the pointer each call, even when the cursor is null.
        for( button = buttons.iterator(); button.hasNext(); ((Slider)button.next()).handlePointer(cursor) ) {}
        if( settingsChanged ) {
            listener.activateMapButton();
            return;
        } else {
            listener.deactivateMapButton();
            return;
        }
    }
    
    /**
     * Closes every window, disconnects the game and drops both network menus, so a new host or
     * join click builds fresh ones.
     */
    public final void shutdown() {
        WindowManager.invalidateAll();
        SerflingsGame.getInstance().disconnect();
        hostMenu = null;
        joinMenu = null;
    }
    
    /**
     * Needs hostMenu, created by the host button; on an I/O failure the host menu shows an error
     * instead of staying in its waiting state.
     */
    public final void hostNetworkGame() {
        hostMenu.setWaiting();
        try {
            SerflingsGame.getInstance().sendTick();
        } catch( IOException e ) {
            e.printStackTrace();
            hostMenu.setErrorMessage(Messages.get("menu.network.host.createError"));
        }
    }
    
    /**
     * The menu is marked as waiting for the host only if sendChat returns without an exception.
     */
    public final void joinNetworkGame() {
        joinMenu.setConnecting();
        try {
            SerflingsGame.getInstance().sendChat(joinMenu.getHostAddress());
            joinMenu.setWaitingForHost(true);
        } catch( IOException e ) {
            e.printStackTrace();
            joinMenu.setErrorMessage(Messages.get("menu.network.join.connectError"));
        }
    }

    @Override
    public final void connect()
    {
        // A chosen savegame is sent as a loaded game, and the screen's own settings are then not
        // used.
        if( hostMenu.getSavegameConfig() != null ) {
            SerflingsGame.getInstance().sendGameStart(GameStage.GAME_LOADED, hostMenu.getSavegameData());
            return;
        }
        GameSetup gameSetup = getState();
        gameSetup.maxPlayers = hostMenu.getMapSize();
        // Slots 0 and 1 keep their kinds; slots 2 and 3 follow the host menu's computer count, and
        // any count other than 0, 1 or 2 leaves them as getState built them.
        switch( hostMenu.getComputerPlayerCount() )
        {
        case 0:
            ((PlayerSlot)gameSetup.players.get(2)).kind = PlayerKind.NONE;
            ((PlayerSlot)gameSetup.players.get(3)).kind = PlayerKind.NONE;
            break;

        case 1:
            ((PlayerSlot)gameSetup.players.get(2)).kind = PlayerKind.COMPUTER;
            ((PlayerSlot)gameSetup.players.get(3)).kind = PlayerKind.NONE;
            break;

        case 2:
            ((PlayerSlot)gameSetup.players.get(2)).kind = PlayerKind.COMPUTER;
            ((PlayerSlot)gameSetup.players.get(3)).kind = PlayerKind.COMPUTER;
            break;
        }
        Iterator slot;
        // Computer slots without an image get a random one; the upper bound is 11 rather than 10
        // only when everything is unlocked.
        for( slot = gameSetup.players.iterator(); slot.hasNext(); ) {
            PlayerSlot current = (PlayerSlot)slot.next();
            if( current.kind != PlayerKind.COMPUTER || current.image != PlayerImage.NONE ) {
                continue;
            }
            int randImage;
            if( SerflingsGame.allUnlocked ) {
                randImage = RandomUtil.randomUpTo(1, 11);
            } else {
                randImage = RandomUtil.randomUpTo(1, 10);
            }
            current.image = PlayerImage.fromCode(randImage);
        }

        // Network games override the slider values: humans get strength and luck 32, computers get
        // strength 16, level 8 and luck 16, and empty slots keep their values.
        for( slot = gameSetup.players.iterator(); slot.hasNext(); ) {
            PlayerSlot current = (PlayerSlot)slot.next();
            switch( current.kind )
            {
            case HUMAN:
                current.strength = 32;
                current.luck = 32;
                break;

            case COMPUTER:
                current.strength = 16;
                current.level = 8;
                current.luck = 16;
                break;
            }
        }

        SerflingsGame.getInstance().sendGameStart(GameStage.GAME_SETTINGS, gameSetup);
    }

    @Override
    public final void onClick( Button button )
    {
        // Local-only play enables the panel and sliders just as onModeChanged does after a network
        // choice.
        if( button == localOnlyButton )  {
            networkState = NetworkMode.LOCAL_ONLY;
            uiManager.setEnabled(true);
            localOnlyButton.setEnabled(false);
            networkHostButton.setEnabled(false);
            networkClientButton.setEnabled(false);
            Iterator buttonIter;
            for( buttonIter = buttons.iterator(); buttonIter.hasNext(); ((Slider)buttonIter.next()).setEnabled(true) ) {}
        } else if( button == networkHostButton ) {
            // Host and client buttons only open their windows; networkState is not changed here.
            hostMenu = new HostMenu(this);
            hostMenu.setVisible(true);
            WindowManager.initialize(hostMenu);
        } else if( button == networkClientButton ) {
            joinMenu = new JoinMenu(this);
            joinMenu.setVisible(true);
            WindowManager.initialize(joinMenu);
        } else if( button == smallerMapButton ) {
            // Map size stays between 1 and RoadBuilder.maxMapSize; clicks past either limit are
            // ignored.
            if( mapSize > 1 ) {
                mapSize--;
            }
        } else if( button == biggerMapButton ) {
            if( mapSize < RoadBuilder.maxMapSize ) {
                mapSize++;
            }
        } else if( button == randomMapButton ) {
            resetMapNames(true);
            settingsChanged = false;
        } else if( button == restoreSettingsButton ) {
            loadSettings();
        } else {
            for( int i = 0; i < playerSlots.size(); i++ )
            {
                TutorialPlayer currentPlayer = (TutorialPlayer)playerSlots.get(i);
                // Only computer slots can change image; clicking a human or empty slot's image
                // does nothing.
                if( button == currentPlayer.imageButton ) {
                    if( currentPlayer.tutorialState.kind != PlayerKind.COMPUTER ) {
                        break;
                    }
                    int code = currentPlayer.tutorialState.image.getCode();
                    // Cycles to the next image a computer player may use, wrapping around at the end.
                    while( true )
                    {
                        code++;
                        PlayerImage image = PlayerImage.fromCode(code);
                        // A code with no image wraps to 0, and the increment at the top of the
                        // loop then moves on to code 1.
                        if( image == null ) {
                            code = 0;
                            continue;
                        }
                        // Accepts computer images, plus NAMELESS only when everything is unlocked.
                        if( image.getKind() == PlayerKind.COMPUTER || image == PlayerImage.NAMELESS && SerflingsGame.allUnlocked ) {
                            currentPlayer.tutorialState.image = image;
                            break;
                        }
                    }
                    settingsChanged = false;
                    break;
                }
                // Toggles a slot between COMPUTER and NONE; human slots are left alone. A slot
                // switched on with no image gets AMALIE.
                if( button == currentPlayer.nameButton ) {
                    if( currentPlayer.tutorialState.kind == PlayerKind.COMPUTER ) {
                        currentPlayer.tutorialState.kind = PlayerKind.NONE;
                        settingsChanged = false;
                    } else if( currentPlayer.tutorialState.kind == PlayerKind.NONE ) {
                        currentPlayer.tutorialState.kind = PlayerKind.COMPUTER;
                        if( currentPlayer.tutorialState.image == PlayerImage.NONE ) {
                            currentPlayer.tutorialState.image = PlayerImage.AMALIE;
                        }
                        settingsChanged = false;
                    }
                    break;
                }
                // Only single-player slots that have a mouse mode can switch; LEFT moves to BOTH
                // only in developer mode, and every other click returns to LEFT.
                if( button == currentPlayer.mouseSettingButton ) {
                    if( mode != GameType.SINGLEPLAYER || currentPlayer.mouseMode == null ) {
                        break;
                    }
                    if( currentPlayer.mouseMode == ControlType.MOUSE_LEFT && Launcher.devMode ) {
                        currentPlayer.mouseMode = ControlType.MOUSE_BOTH;
                        options.mouseBoth = true;
                    } else {
                        currentPlayer.mouseMode = ControlType.MOUSE_LEFT;
                        options.mouseBoth = false;
                    }
                    break;
                }
                // Copies the values of the highest-numbered active slot to every player: strength
                // and luck to both humans, and level, strength and luck to all four computer
                // entries.
                if( button == currentPlayer.extraButton )
                {
                    PlayerData lastActiveSlot = null;
                    for( int j = playerSlots.size() - 1; j >= 0; j-- )
                    {
                        TutorialPlayer slot = (TutorialPlayer)playerSlots.get(j);
                        if( slot.tutorialState.kind != PlayerKind.NONE ) {
                            lastActiveSlot = slot.tutorialState;
                            break;
                        }
                    }
                    if( lastActiveSlot != null )
                    {
                        // Slider positions are read into the data first, so the source slot's
                        // latest slider values are the ones copied.
                        for( Iterator slotIter = playerSlots.iterator(); slotIter.hasNext(); ) {
                            TutorialPlayer slot = (TutorialPlayer)slotIter.next();
                            slot.readFromButtons();
                        }
                        humanPlayer1.strength = lastActiveSlot.strength;
                        humanPlayer1.luck = lastActiveSlot.luck;
                        humanPlayer2.strength = lastActiveSlot.strength;
                        humanPlayer2.luck = lastActiveSlot.luck;
                        for( Iterator computerIter = computerPlayers.iterator(); computerIter.hasNext(); )
                        {
                            PlayerData player = (PlayerData)computerIter.next();
                            player.level = lastActiveSlot.level;
                            player.strength = lastActiveSlot.strength;
                            player.luck = lastActiveSlot.luck;
                        }

                        // Pushes the copied values back into every slot's sliders.
                        for( Iterator slotIter = playerSlots.iterator(); slotIter.hasNext(); ) {
                            TutorialPlayer slot = (TutorialPlayer)slotIter.next();
                            slot.writeToButtons();
                        }

                        settingsChanged = false;
                        break;
                    }
                    break;
                }
            }

        }
    }

    @Override
    public final void onSliderChange( Slider slider )
    {
        // Only the slot that owns the moved slider re-reads its widgets; the other slots are
        // untouched.
        settingsChanged = false;
        Iterator currentSlot = playerSlots.iterator();
        do
        {
            if( !currentSlot.hasNext() ) {
                break;
            }
            TutorialPlayer currentPlayer = (TutorialPlayer)currentSlot.next();
            if( slider == currentPlayer.primarySelector || slider == currentPlayer.secondarySelector || slider == currentPlayer.tertiarySelector )
            {
                currentPlayer.readFromButtons();
                break;
            }
        } while( true );
    }

    @Override
    public final void render( OffsetBitmap g, int offsetX, int offsetY )
    {
        String curString;
        BitmapFont font = SerflingsGame.getInstance().getFont();
        
        // The header text depends on the mode and, in multiplayer, on whether the game is local or
        // networked.
        switch (mode) {
        case MULTIPLAYER:
            if( networkState == 0 ) {
                curString = "";
            } else if( networkState == NetworkMode.LOCAL_ONLY ) {
                curString = Messages.get("menu.player.multi", 2);
            } else {
                curString = Messages.get("menu.player.network");
            }
            break;
        case COMPUTER_ONLY: curString = Messages.get("menu.demo"); break;
        default: curString = Messages.get("menu.player.single", 1); break;
        }

        // While multiplayer waits for a network choice, or for clients, only the enabled choice
        // buttons are drawn, and the method returns before the codes and slots.
        if( mode == GameType.MULTIPLAYER && (networkState == 0 || networkState == NetworkMode.NETWORK_CLIENT) )
        {
            if( localOnlyButton.isEnabled() )
            {
                // The three choice buttons sit 24 pixels apart in one column.
                localOnlyButton.setPosition(offsetX + 50, offsetY + 114);
                g.fillRect(localOnlyButton.getPosX(), localOnlyButton.getPosY(), localOnlyButton.getWidth(), localOnlyButton.getHeight(), ColorScheme.background);
                g.drawRect(localOnlyButton.getPosX(), localOnlyButton.getPosY(), localOnlyButton.getWidth(), localOnlyButton.getHeight(), ColorScheme.foreground);
                String caption = Messages.get("menu.network.createLocal");
                // The caption is centred: with a width of 220 and a text width of 100, it starts
                // 60 pixels in.
                font.drawWithShadow(g, caption, localOnlyButton.getPosX() + (localOnlyButton.getWidth() - font.getTextWidth(caption)) / 2, localOnlyButton.getPosY() + (localOnlyButton.getHeight() - font.getCharHeight()) / 2, ColorScheme.foreground, ColorScheme.shadow);
            }
            if( networkHostButton.isEnabled() )
            {
                networkHostButton.setPosition(offsetX + 50, offsetY + 138);
                g.fillRect(networkHostButton.getPosX(), networkHostButton.getPosY(), networkHostButton.getWidth(), networkHostButton.getHeight(), ColorScheme.background);
                g.drawRect(networkHostButton.getPosX(), networkHostButton.getPosY(), networkHostButton.getWidth(), networkHostButton.getHeight(), ColorScheme.foreground);
                String caption = Messages.get("menu.network.createHost");
                font.drawWithShadow(g, caption, networkHostButton.getPosX() + (networkHostButton.getWidth() - font.getTextWidth(caption)) / 2, networkHostButton.getPosY() + (networkHostButton.getHeight() - font.getCharHeight()) / 2, ColorScheme.foreground, ColorScheme.shadow);
            }
            if( networkClientButton.isEnabled() )
            {
                networkClientButton.setPosition(offsetX + 50, offsetY + 162);
                g.fillRect(networkClientButton.getPosX(), networkClientButton.getPosY(), networkClientButton.getWidth(), networkClientButton.getHeight(), ColorScheme.background);
                g.drawRect(networkClientButton.getPosX(), networkClientButton.getPosY(), networkClientButton.getWidth(), networkClientButton.getHeight(), ColorScheme.foreground);
                String caption = Messages.get("menu.network.createClient");
                font.drawWithShadow(g, caption, networkClientButton.getPosX() + (networkClientButton.getWidth() - font.getTextWidth(caption)) / 2, networkClientButton.getPosY() + (networkClientButton.getHeight() - font.getCharHeight()) / 2, ColorScheme.foreground, ColorScheme.shadow);
            }
            return;
        }

        font.drawWithShadow(g, curString, offsetX + 80, offsetY + 64, ColorScheme.foreground, ColorScheme.shadow);
        // The map-size message may span several lines, drawn 10 pixels apart.
        String mapStrings[] = Messages.split(Messages.get("menu.mapsize", new Object[] { Integer.valueOf(mapSize) }));
        for( int i = 0; i < mapStrings.length; i++ ) {
            font.drawWithShadow(g, mapStrings[i], offsetX + 80, offsetY + 78 + i * 10, ColorScheme.foreground, ColorScheme.shadow);
        }
        g.draw(Sprites.iceImage, offsetX + 160, offsetY + 64);
        // The four map buttons are placed relative to the image drawn at (160, 64).
        smallerMapButton.setPosition(offsetX + 160 + 1, offsetY + 64 + 1);
        biggerMapButton.setPosition(offsetX + 160 + 2, offsetY + 64 + 10);
        randomMapButton.setPosition(offsetX + 160 + 24, offsetY + 64 + 1);
        restoreSettingsButton.setPosition(offsetX + 160 + 24, offsetY + 64 + 10);
        // The box is four characters wide plus 1, and four character heights plus 5; the code rows
        // are drawn 9 pixels apart.
        nameBounds.setBounds(offsetX + 208, (offsetY + 62) - 1, (font.getCharWidth() << 2) + 1, (font.getCharHeight() << 2) + 5);
        g.fillRect(nameBounds.x, nameBounds.y, nameBounds.width, nameBounds.height, ColorScheme.background);
        for( int i = 0; i < playerNames.length; i++ ) {
            font.drawWithShadow(g, playerNames[i], offsetX + 208, offsetY + 62 + i * 9, ColorScheme.foreground, ColorScheme.shadow);
        }
        if( nameEditing && cursorVisible )
        {
            // The cursor goes on the first code with fewer than four characters; if all are full,
            // it sits under the last character of the last code. For example, with codes "1234",
            // "12", "" and "", it is in row 1, two characters in.
            int cursorPosX = -1;
            for( int i = 0; i < playerNames.length; i++ ) {
                if( playerNames[i].length() < 4 ) {
                    cursorPosX = i;
                    break;
                }
            }
            if( cursorPosX == -1 ) {
                cursorPosX = playerNames.length - 1;
            }
            font.drawWithShadow(g, "_", offsetX + 208 + (playerNames[cursorPosX].length() < 4 ? playerNames[cursorPosX].length() : playerNames[cursorPosX].length() - 1) * font.getCharWidth(), offsetY + 62 + cursorPosX * 9, ColorScheme.foreground, ColorScheme.shadow);
        }
        for( int i = 0; i < playerSlots.size(); i++ ) {
            TutorialPlayer currentPlayer = (TutorialPlayer)playerSlots.get(i);
            // Slots are drawn side by side, 80 pixels apart.
            renderPlayer(g, offsetX + i * 80, offsetY + 104, currentPlayer, i);
        }
    }

    @Override
    public final boolean isAvailable() {
        // Also reports the screen as unavailable while it waits for a network choice, or for
        // network clients.
        if( mode == GameType.MULTIPLAYER && (networkState == 0 || networkState == NetworkMode.NETWORK_CLIENT) ) {
            return false;
        } else {
            return super.isAvailable();
        }
    }

    @Override
    public final void onKeyDown( int keyCode ) {
        // Key codes 8, 10 and 27 are backspace, enter and escape. Backspace removes the last
        // character of the last non-empty code; enter confirms only when all four codes are full
        // and otherwise cancels; escape cancels.
        if( nameEditing ) {
            if( keyCode == 8 ) {
                for( int i = playerNames.length - 1; i >= 0; i-- ) {
                    if( playerNames[i].length() <= 0 ) {
                        continue;
                    }
                    playerNames[i] = playerNames[i].substring(0, playerNames[i].length() - 1);
                    break;
                }

            } else if( keyCode == 10 ) {
                boolean confirmed = true;
                for( int i = 0; i < playerNames.length; i++ ) {
                    if( playerNames[i].length() < 4 ) {
                        confirmed = false;
                        break;
                    }
                }

                if( !confirmed ) {
                    confirmNames(false);
                } else {
                    confirmNames(true);
                }
            } else if( keyCode == 27 ) {
                confirmNames(false);
            }
        }
    }
    
    @Override
    public final void onCharTyped( char letter ) {
        // Only digits 1 to 8 are taken; each goes to the first code with fewer than four
        // characters, and digits typed after all four codes are full are dropped.
        if( nameEditing && Character.isDigit(letter) ) {
            int rawValue = Character.getNumericValue(letter);
            if( rawValue > 0 && rawValue <= 8 ) {
                for( int i = 0; i < playerNames.length; i++ ) {
                    if( playerNames[i].length() < 4 ) {
                        playerNames[i] += String.valueOf(letter);
                        break;
                    }
                }
            }
        }
    }
}
