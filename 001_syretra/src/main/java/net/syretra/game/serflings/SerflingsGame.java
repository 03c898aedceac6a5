/*
 * Runs the game on top of GameEngine: init loads the archive, palettes, sprites, sounds, unlock
 * bits, font, audio settings, display and mods, then shows the intro screen. On each engine cycle,
 * handleInput serves the global hotkeys, update drains pending network packets and advances the
 * game one turn, render draws the debug overlay, and postRender draws the game itself. Every
 * player command, local or remote, arrives as a CommandPacket in onMessage, which applies it to
 * the shared GameState through the static BitMask.cellData views. setGame builds those views for a
 * new game, and stopGameInternal drops them, closes the session and returns to the menu. Static
 * fields hold the single instance, screen size, map scale and unlock bits for other classes.
 */
package net.syretra.game.serflings;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.syretra.engine.core.GameEngine;
import net.syretra.engine.core.Platform;
import net.syretra.core.audio.AudioManager;
import net.syretra.engine.core.data.Scrambler;
import net.syretra.engine.platform.display.ScreenMode;
import net.syretra.engine.core.display.RenderMode;
import net.syretra.image.OffsetBitmap;
import net.syretra.ui.widget.window.WindowManager;
import net.syretra.bitmapfont.BitmapFont;
import net.syretra.bitmapfont.MappedBitmapFont;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorController;
import net.syretra.cursor.CursorListener;
import net.syretra.engine.core.network.Connection;
import net.syretra.engine.core.network.NetworkManager;
import net.syretra.network.packet.CommandPacket;
import net.syretra.network.packet.Packet;
import net.syretra.messages.Messages;
import net.syretra.util.BitOps;
import net.syretra.game.serflings.api.mod.Mod;
import net.syretra.game.serflings.api.mod.audio.MusicProvider;
import net.syretra.game.serflings.view.ArchiveLoader;
import net.syretra.game.serflings.assets.AnimationLoader;
import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.game.serflings.assets.ImageExporter;
import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.assets.ResourceHolder;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.sound.MusicController;
import net.syretra.game.serflings.sound.MusicExporter;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffects;
import net.syretra.game.serflings.sound.SoundExporter;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.action.BitMask;
import net.syretra.game.serflings.action.BoxType;
import net.syretra.game.serflings.action.ActionBoxPainter;
import net.syretra.game.serflings.action.BuildTool;
import net.syretra.game.serflings.action.CellData;
import net.syretra.game.serflings.action.CellInfo;
import net.syretra.game.serflings.action.ControllerWrapper;
import net.syretra.game.serflings.action.GameStateFacade;
import net.syretra.game.serflings.action.MapView;
import net.syretra.game.serflings.logic.action.RoadPlanner;
import net.syretra.game.serflings.action.ToolbarPanel;
import net.syretra.game.serflings.action.ZoneInfo;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.map.ViewNavigator;
import net.syretra.game.serflings.message.AttackKnightsMessage;
import net.syretra.game.serflings.message.AttackTargetMessage;
import net.syretra.game.serflings.message.BooleanPairMessage;
import net.syretra.game.serflings.message.BuildBuildingMessage;
import net.syretra.game.serflings.message.BuildFlagMessage;
import net.syretra.game.serflings.message.CastleKnightsMessage;
import net.syretra.game.serflings.message.CoalGoldsmelterMessage;
import net.syretra.game.serflings.message.CoalSteelsmelterMessage;
import net.syretra.game.serflings.message.CoalWeaponsmithMessage;
import net.syretra.game.serflings.message.FastForwardMessage;
import net.syretra.game.serflings.message.FlagMessage;
import net.syretra.game.serflings.message.FocusBuildingMessage;
import net.syretra.game.serflings.message.FoodCoalMineMessage;
import net.syretra.game.serflings.message.FoodGoldMineMessage;
import net.syretra.game.serflings.message.FoodIronMineMessage;
import net.syretra.game.serflings.message.FoodStoneMineMessage;
import net.syretra.game.serflings.message.InventoryResourceModeMessage;
import net.syretra.game.serflings.message.InventorySelectionMessage;
import net.syretra.game.serflings.message.InventorySerfModeMessage;
import net.syretra.game.serflings.message.InventorySwapMessage;
import net.syretra.game.serflings.message.ItemListMessage;
import net.syretra.game.serflings.message.KnightActionMessage;
import net.syretra.game.serflings.message.KnightOccupationMessage;
import net.syretra.game.serflings.message.PlanksBoatbuilderMessage;
import net.syretra.game.serflings.message.PlanksConstructionMessage;
import net.syretra.game.serflings.message.PlanksToolmakerMessage;
import net.syretra.game.serflings.message.PlayerRequestMessage;
import net.syretra.game.serflings.message.PlayerStatusMessage;
import net.syretra.game.serflings.message.QuitMessage;
import net.syretra.game.serflings.message.RemoveBuildingMessage;
import net.syretra.game.serflings.message.RemoveFlagMessage;
import net.syretra.game.serflings.message.RemoveRoadMessage;
import net.syretra.game.serflings.message.ResetCoalWheatMessage;
import net.syretra.game.serflings.message.ResetFoodMessage;
import net.syretra.game.serflings.message.ResetInventoryPrioritiesMessage;
import net.syretra.game.serflings.message.ResetPlanksSteelMessage;
import net.syretra.game.serflings.message.ResetToolPrioritiesMessage;
import net.syretra.game.serflings.message.ResetTransportPrioritiesMessage;
import net.syretra.game.serflings.message.SendStrongestMessage;
import net.syretra.game.serflings.message.SerfToKnightRateMessage;
import net.syretra.game.serflings.message.ShortPairMessage;
import net.syretra.game.serflings.message.SpeedMessage;
import net.syretra.game.serflings.message.StartAttackMessage;
import net.syretra.game.serflings.message.SteelToolmakerMessage;
import net.syretra.game.serflings.message.SteelWeaponsmithMessage;
import net.syretra.game.serflings.message.ToolPriorityMessage;
import net.syretra.game.serflings.message.TrainKnightsMessage;
import net.syretra.game.serflings.message.TransportSelectionMessage;
import net.syretra.game.serflings.message.TransportSwapMessage;
import net.syretra.game.serflings.message.WheatMillMessage;
import net.syretra.game.serflings.message.WheatPigfarmMessage;
import net.syretra.game.serflings.mod.ModLoader;
import net.syretra.game.serflings.display.GraphicsMode;
import net.syretra.game.serflings.archive.SavegameReader;
import net.syretra.game.serflings.menu.IntroScreen;
import net.syretra.game.serflings.menu.MainMenuScreen;
import net.syretra.game.serflings.freegame.CodeTable;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.screen.ViewStack;

/**
 * Registered as a cursor listener in init; of the cursor callbacks only onZoom does any work, the
 * others are empty.
 */
public final class SerflingsGame extends GameEngine implements CursorListener
{

	/** The current window mode. */
	private static ScreenMode windowMode = ScreenMode.WINDOWED;

	/** The currently set screen width. */
	public static int screenWidth = 800;
	/** The currently set screen height. */
	public static int screenHeight = 600;

	/** The currently set render scale. */
	public static int mapScale = 2;

	/**
	 * Network channel that stopGame passes to session.host and sendChat passes to session.join, so
	 * hosting and joining use the same value.
	 */
	private static int channelId = 10596;

	/** The instance of the game. */
	private static SerflingsGame instance;

	/** The file used for unlocks. */
	private static final Path saveFile = Paths.get("serflings.gs");

	/** The unlock bits. */
	private static byte[] unlockBits;

	/** Whether everything that can be unlocked is unlocked. */
	public static boolean allUnlocked;

	/**
	 * ViewStack built over the engine input in init; onMessage opens the start-attack box through
	 * it, and onZoom refuses to zoom while its getCurrentMission is non-null.
	 */
	private ViewStack soundManager;

	/**
	 * Built in init from the sprite font tables and used for every text line in render; it stays
	 * null until init has run, which also holds for getFont.
	 */
	private MappedBitmapFont font;

	/**
	 * Null until setGame runs and again after stopGameInternal, which is why update, postRender
	 * and onZoom check it before use; onMessage reads it without a check.
	 */
	public GameContext game;

	/**
	 * Created for each game in setGame with a view of screenWidth/mapScale by
	 * screenHeight/mapScale; update cancels its road on the back key, and onMessage clears
	 * awaitingRoad after each road packet.
	 */
	public BuildTool camera;

	/**
	 * Toolbar pushed onto viewStack in setGame; update opens panel 4 through it, and onMessage
	 * shows player status with it.
	 */
	public ToolbarPanel hud;

	/**
	 * Set in setGame to player 0 in an online game with exactly one human slot and to
	 * session.getLocalId() otherwise; render reads its selected tile and index.
	 */
	public CityState localPlayer;

	/**
	 * Entry of BitMask.cellData.playerViews at localPlayer's index, chosen in setGame and returned
	 * by getLocalView.
	 */
	public GameStateFacade localView;

	/** Further control sets, created without bindings. */
	private ControlBindings[] controlSets;

	/**
	 * setGame resets this to 0 for each new game; other classes read and change it through
	 * getFrameSkip and setFrameSkip.
	 */
	private int frameSkip;
	/**
	 * Set to 7 by setGame for each new game.
	 */
	private int frameLimit;

	/**
	 * Asks for a pause by sending a BooleanPairMessage; the pause itself happens only when
	 * onMessage handles the packet, where the forced variant also locks the pause. With no
	 * connection from NetworkManager nothing is sent and the request is dropped.
	 */
	public static void requestPause(boolean message)
	{
		final Connection connection = NetworkManager.getConnection();
		if (connection != null)
		{
			NetworkManager.send(new BooleanPairMessage(true, message));
		}
	}

	/**
	 * Counterpart of requestPause that sends the resume variant; update calls it with false when
	 * the pause key is pressed while activeSpeed is 0.
	 */
	public static void requestResume(boolean message)
	{
		final Connection connection = NetworkManager.getConnection();
		if (connection != null)
		{
			NetworkManager.send(new BooleanPairMessage(false, message));
		}
	}

	/**
	 * Cycled by the toggleOverlay key in handleInput from DISABLED to VISIBLE_EXTENDED, then
	 * VISIBLE_BASE, then back to DISABLED; render draws the overlay only while isVisible holds.
	 */
	public Visibility overlayMode = Visibility.DISABLED;

	/** Whether a quit message was received. */
	private boolean readyToStart = false;

	/** Whether the engine is to exit once the quit message was received. */
	private boolean restartPending = false;

	/** The timer for the screenshot. */
	private int screenshotTimer;

	/**
	 * Created once by openMenu and reused afterwards; updateMenu and onNewGameRequested
	 * dereference it, so openMenu must have run before either is called.
	 */
	private MainMenuScreen menu;

	/**
	 * postRender clears this after drawing a running game.
	 */
	public static boolean needsRedraw;

	/**
	 * Hands GameEngine the JAVA2D render mode and a ControlBindings with the default bindings,
	 * fixes the tick rate and stores the instance for getInstance.
	 */
	public SerflingsGame()
	{
		super(RenderMode.JAVA2D, new ControlBindings());
		// render turns ticks into seconds with ticksPerSecond but into milliseconds with the
		// literal 50, so the overlay timer stays consistent only while both are 50.
		super.ticksPerSecond = 50;

		instance = this;
	}

	/**
	 * Initializes the game engine.
	 */
	@Override
	protected final void init()
	{
		// The config is needed for the whole of init: it gives the archive path, language,
		// volumes, window size, screen number and sound and music switches.
		final GameConfig config = ConfigManager.getConfig();

		// register message tags
		Packet.register(50, BooleanPairMessage.class);
		// Each tag number maps one message class to the wire format; every peer has to register
		// the same table, otherwise a packet from one side is read as a different message on the
		// other.
		Packet.register(51, SpeedMessage.class);
		Packet.register(60, QuitMessage.class);
		Packet.register(100, RemoveFlagMessage.class);
		Packet.register(101, BuildBuildingMessage.class);
		Packet.register(102, BuildFlagMessage.class);
		Packet.register(103, ItemListMessage.class);
		Packet.register(104, ShortPairMessage.class);
		Packet.register(110, RemoveRoadMessage.class);
		Packet.register(111, RemoveBuildingMessage.class);
		Packet.register(112, FocusBuildingMessage.class);
		Packet.register(120, FlagMessage.class);
		Packet.register(130, InventorySerfModeMessage.class);
		Packet.register(131, InventoryResourceModeMessage.class);
		Packet.register(140, AttackTargetMessage.class);
		Packet.register(141, AttackKnightsMessage.class);
		Packet.register(142, StartAttackMessage.class);
		Packet.register(150, PlayerStatusMessage.class);
		Packet.register(151, PlayerRequestMessage.class);
		Packet.register(152, FastForwardMessage.class);
		Packet.register(200, ResetFoodMessage.class);
		Packet.register(201, FoodStoneMineMessage.class);
		Packet.register(202, FoodCoalMineMessage.class);
		Packet.register(203, FoodIronMineMessage.class);
		Packet.register(204, FoodGoldMineMessage.class);
		Packet.register(210, ResetPlanksSteelMessage.class);
		Packet.register(211, PlanksConstructionMessage.class);
		Packet.register(212, PlanksBoatbuilderMessage.class);
		Packet.register(213, PlanksToolmakerMessage.class);
		Packet.register(214, SteelToolmakerMessage.class);
		Packet.register(215, SteelWeaponsmithMessage.class);
		Packet.register(220, ResetCoalWheatMessage.class);
		Packet.register(221, CoalSteelsmelterMessage.class);
		Packet.register(222, CoalGoldsmelterMessage.class);
		Packet.register(223, CoalWeaponsmithMessage.class);
		Packet.register(224, WheatPigfarmMessage.class);
		Packet.register(225, WheatMillMessage.class);
		Packet.register(230, ResetToolPrioritiesMessage.class);
		Packet.register(231, ToolPriorityMessage.class);
		Packet.register(240, ResetTransportPrioritiesMessage.class);
		Packet.register(241, TransportSelectionMessage.class);
		Packet.register(242, TransportSwapMessage.class);
		Packet.register(250, ResetInventoryPrioritiesMessage.class);
		Packet.register(251, InventorySelectionMessage.class);
		Packet.register(252, InventorySwapMessage.class);
		Packet.register(260, KnightOccupationMessage.class);
		Packet.register(270, SerfToKnightRateMessage.class);
		Packet.register(271, KnightActionMessage.class);
		Packet.register(272, SendStrongestMessage.class);
		Packet.register(273, TrainKnightsMessage.class);
		Packet.register(274, CastleKnightsMessage.class);

		// initialize other control sets
		controlSets = new ControlBindings[] { new ControlBindings(false) };

		// random seed
		long seed = System.currentTimeMillis();
		// With Settings.fixedSeed the seed is a constant, so SeededRandom and the menu code table
		// that openMenu draws from it repeat from run to run.
		if (Settings.fixedSeed)
		{
			seed = 1487200266L;
		}
		// Seeding has to happen here, before openMenu can call SeededRandom.next for the code
		// table.
		SeededRandom.seed(seed);

		// load resources of the game
		try
		{
			// Every loader below reads ResourceHolder.resources, so a failed archive read ends
			// init with an unchecked exception instead of continuing without data.
			ResourceHolder.resources = ArchiveLoader.load(config.spaFile);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Error loading resources", e);
		}

		// load palettes
		ImageExporter.loadPalettes(ResourceHolder.resources);
		// Palettes must be loaded first because every scheme color below is an index into
		// Palettes.gamePalette; only transparent is not a palette entry but Integer.MIN_VALUE, and
		// textShadow reuses base.
		ColorScheme.base = Palettes.gamePalette[1];
		ColorScheme.transparent = Integer.MIN_VALUE;
		ColorScheme.text = Palettes.gamePalette[31];
		ColorScheme.textShadow = ColorScheme.base;
		ColorScheme.textDim = Palettes.gamePalette[30];
		ColorScheme.accent = Palettes.gamePalette[67];
		ColorScheme.accentDark = Palettes.gamePalette[75];
		ColorScheme.accentLight = Palettes.gamePalette[76];
		ColorScheme.title = Palettes.gamePalette[113];
		ColorScheme.warning = Palettes.gamePalette[110];
		ColorScheme.notice = Palettes.gamePalette[127];
		ColorScheme.muted = Palettes.gamePalette[119];

		// load sprites and sounds
		AnimationLoader.loadAnimations(ResourceHolder.resources);
		// Sprites have to be loaded before the font and cursor further down, as both are built
		// from Sprites fields.
		SpriteLoader.loadResources(ResourceHolder.resources);
		SoundExporter.loadSounds(ResourceHolder.resources);
		MusicExporter.loadMusic(ResourceHolder.resources);

		// load unlocks
		unlockBits = new byte[] { 0, 0, 0, 0 };
		// All four bytes start at zero, so a missing, unreadable or rejected save file leaves
		// every level locked.
		if (Files.exists(saveFile))
		{
			try
			{
				final byte[] data = decodeUnlock(Files.readAllBytes(saveFile));
				// The decoded data is taken only if it is exactly four bytes long with bit 0 of
				// the first byte and bit 7 of the fourth byte clear; any other result keeps the
				// zeros, and read errors are swallowed by the catch below.
				if (data.length == 4 && (data[0] & (1 << 0)) == 0x00 && (data[3] & (1 << 7)) == 0x00)
				{
					unlockBits[0] = data[0];
					unlockBits[1] = data[1];
					unlockBits[2] = data[2];
					unlockBits[3] = data[3];
				}
			}
			catch (IOException e)
			{
				// ignore wrong unlocks
			}
		}
		// Evaluated once after loading and again after each unlock; it can only set allUnlocked to
		// true, never back to false.
		checkAllUnlocked();
		// A nonzero Settings.unlockLevel unlocks that one level, and unlockAllUpTo n unlocks
		// levels 1 through n; both go through unlock, so they are also written to the save file.
		if (Settings.unlockLevel != 0)
		{
			unlock(Settings.unlockLevel);
		}
		if (Settings.unlockAllUpTo != 0)
		{
			for (int i = 1; i <= Settings.unlockAllUpTo; i++)
			{
				unlock(i);
			}
		}

		// load messages
		Messages.setLocale(config.language.getCode(), Arrays.toString(Sprites.fontCharacters));

		// Needs the sprites loaded above, as characters, image and metrics all come from Sprites.
		font = new MappedBitmapFont(Sprites.fontCharacters, Sprites.fontImage, Sprites.fontMetrics, new Point(-1, -1));

		// initialize sound manager
		soundManager = new ViewStack(input);

		// initialize cursor
		ui.getCursor().addListener(this);
		// The hotspot is the image center with integer division, so a 16 by 16 cursor points at
		// (8, 8) and a 15 by 15 one at (7, 7).
		ui.getCursor().setImage(Sprites.cursor, new Point(Sprites.cursor.width / 2, Sprites.cursor.height / 2));

		// initialize sound
		audio.getSound().setVolume(config.soundVolume.floatValue());
		// Volumes are applied before the switches below, so muting sound or pausing music when the
		// config disables them is separate from the stored volume levels.
		audio.getMusic().setVolume(config.musicVolume.floatValue());
		audio.setMasterVolume(config.masterVolume.floatValue());
		if (!config.sound)
		{
			audio.getSound().mute();
		}
		if (!config.music)
		{
			audio.getMusic().pause();
		}

		// initialize window
		display.setTitle("Serflings Remake Project");
		// Size and screen number come from the config that render keeps updated, so the last
		// window size and monitor return on the next start.
		display.setSize(new Dimension(config.screenWidth.intValue(), config.screenHeight.intValue()));
		// game is still null here, so applyScale only sets mapScale and the display scale;
		// applyDisplayMode then picks fullscreen or windowed from the config.
		applyScale();
		display.setScreen(ConfigManager.getConfig().screenNumber.intValue());
		applyDisplayMode();

		// initialize mods
		for (final Mod mod : (List<Mod>)ModLoader.loadMods(new File("mods")))
		{
			// Only the first mod, in the order ModLoader returns them, that offers a music
			// provider is used; the break ends the search there.
			final MusicProvider musicProvider = mod.getMusicProvider();
			if (musicProvider != null)
			{
				MusicController.setProvider(musicProvider);
				break;
			}
		}

		// start main music
		MusicController.playMain();

		// show the first screen
		screens.show(new IntroScreen());
	}

	/**
	 * Decodes the unlock data.
	 * 
	 * @param data The unlock data.
	 * @return The decoded unlock data.
	 */
	private static byte[] decodeUnlock(final byte[] data)
	{
		// Null input gives null, while empty and odd-length input give an empty array, which init
		// rejects because it needs exactly four bytes.
		if (data == null)
		{
			return null;
		}

		final byte[] decoded = new byte[0];
		if (data.length == 0)
		{
			return decoded;
		}

		if (data.length % 2 != 0)
		{
			return decoded;
		}

		int pos = 0;
		// Each pair of input bytes yields one output byte, so an eight-byte file decodes to the
		// four unlock bytes.
		byte[] result = new byte[data.length / 2];
		for (int i = 0; i < data.length; i += 2)
		{
			byte first = data[i];
			byte second = data[i + 1];
			// temp joins the low nibble of the first byte with the high nibble of the second, lead
			// joins the high nibble of the first with the low nibble of the second, and both are
			// XORed with 0xAA; for 0x12, 0x34 this gives 0x23 ^ 0x14 ^ 0xAA = 0x9D.
			byte temp = (byte)(((first & 0x0000000F) << 4) | ((second & 0x000000F0) >>> 4));
			byte lead = (byte)((first & 0x000000F0) | (second & 0x0000000F));
			result[pos] = (byte)(temp ^ lead ^ 0xAA);
			pos++;
		}
		return result;
	}

	/** Checks if a specific level is unlocked. */
	public static boolean isUnlocked(int level)
	{
		// Levels outside 0 to 31 report as locked, since four bytes hold only 32 bits.
		if (level < 0 || level > 31)
		{
			return false;
		}
		int block = 0;
		// The loop computes level / 8 and level % 8 by subtraction; level 19 ends with block 2 and
		// bit 3.
		while (level >= 8)
		{
			block++;
			level -= 8;
		}
		// unlockBits is created in init, so calling this before init throws NullPointerException.
		return BitOps.getBit(unlockBits[block], level) == 1;
	}

	/** Unlock the specified level. */
	public static void unlock(int level)
	{
		// Out-of-range levels are ignored, and an already set level returns before any file write,
		// so repeated unlocks cost nothing.
		if (level < 0 || level > 31)
		{
			return;
		}
		if (isUnlocked(level))
		{
			return;
		}

		// Same block and bit split as in isUnlocked: level 9 sets bit 1 of the second byte.
		int block = 0;
		while (level >= 8)
		{
			block++;
			level -= 8;
		}
		// The result of setBit is cast back to byte before it is stored.
		unlockBits[block] = (byte)BitOps.setBit(unlockBits[block], level);

		try
		{
			// The whole four-byte array is rewritten through Scrambler after each new unlock; if
			// the write fails the bit stays set in memory but is lost at the next start, which
			// reads the old file.
			Files.write(saveFile, Scrambler.scramble(unlockBits));
		}
		catch (IOException e)
		{
			// ignore failing writes because these are no show stoppers
		}

		checkAllUnlocked();
	}

	/**
	 * Sets allUnlocked only when levels 1 through 30 are all set; levels 0 and 31 are not checked,
	 * and a false result leaves the flag as it was.
	 */
	private static void checkAllUnlocked()
	{
		boolean unlocked = true;
		for (int i = 1; i <= 30; i++)
		{
			if (!isUnlocked(i))
			{
				unlocked = false;
				break;
			}
		}
		if (unlocked)
		{
			allUnlocked = true;
		}
	}

	/**
	 * Built from Settings.version, while init sets the display title to a fixed text.
	 */
	@Override
	public final String getTitle()
	{
		return "Serflings " + Settings.version;
	}

	/**
	 * Handles the input of the game engine.
	 */
	@Override
	protected final void handleInput()
	{
		// Handles hotkeys that work on every screen, in or out of a game; the fullscreen and
		// graphics mode toggles save the config straight away.
		final GameConfig config = ConfigManager.getConfig();

		// check keys
		final ControlBindings cursor = (ControlBindings)ui.getControls();

		// check for display overlay mode
		if (cursor.toggleOverlay.isPressed())
		{
			switch (overlayMode)
			{
				case VISIBLE_EXTENDED:
					overlayMode = Visibility.VISIBLE_BASE;
					// Leaving extended mode also unfreezes the cursor, so a freeze made with
					// toggleCursorFreeze does not carry over into the other modes.
					ui.getCursor().setFrozen(false);
					break;
				case DISABLED:
					overlayMode = Visibility.VISIBLE_EXTENDED;
					break;
				default:
					overlayMode = Visibility.DISABLED;
					ui.getCursor().setFrozen(false);
					break;
			}
		}
		if (cursor.toggleCursorFreeze.isPressed())
		{
			// Freezing can only be toggled while the extended overlay is showing.
			if (overlayMode == Visibility.VISIBLE_EXTENDED)
			{
				ui.getCursor().setFrozen(!ui.getCursor().isFrozen());
			}
		}

		// toggle window mode
		if (cursor.toggleFullscreen.isPressed())
		{
			// The new value is saved before it is applied, so the next start opens in the same
			// mode.
			config.fullscreen = !config.fullscreen;
			ConfigManager.saveConfig();
			applyDisplayMode();
		}

		// toggle graphics mode
		if (cursor.toggleGraphicsMode.isPressed())
		{
			// Switches between VGA and SVGA; applyScale then reads the new mode's scale and passes
			// it to the display and to a running game's zoom.
			if (config.videoMode == GraphicsMode.VGA)
			{
				config.videoMode = GraphicsMode.SVGA;
			}
			else
			{
				config.videoMode = GraphicsMode.VGA;
			}
			ConfigManager.saveConfig();
			applyScale();
		}

		// toggle sound mute
		if (cursor.toggleSound.isPressed())
		{
			// Decides by the engine's current sound state rather than a stored flag, so it also
			// follows the mute that init applies when sound is disabled.
			if (AudioManager.getSound().isPaused())
			{
				SoundController.unmute();
			}
			else
			{
				SoundController.mute();
			}
		}

		// toggle music pause
		if (cursor.toggleMusic.isPressed())
		{
			if (AudioManager.getMusic().isPaused())
			{
				MusicController.resume();
			}
			else
			{
				MusicController.pause();
			}
		}

		// screenshot
		if (cursor.screenshot.wasReleased())
		{
			// wasReleased fires once per release; screenshotTimer then keeps the confirmation on
			// screen for 150 render calls, as render counts it down once per call.
			super.screenshot("serflings", Paths.get("screenshot"));
			screenshotTimer = 150;
		}

		// Runs once per input cycle on every screen, whether or not a game is running.
		RandomTicker.tick();
	}

	/**
	 * In fullscreen the static windowMode is used, WINDOWED unless changed, and otherwise
	 * ScreenMode.NONE; called by init and by the fullscreen hotkey.
	 */
	public final void applyDisplayMode()
	{
		final GameConfig config = ConfigManager.getConfig();
		if (config.fullscreen)
		{
			display.setMode(windowMode);
			return;
		}
		display.setMode(ScreenMode.NONE);
	}

	/**
	 * mapScale is static and also divides the panel size in setGame and the mouse math in onZoom;
	 * a running game's zoom is overwritten with the new scale, so any wheel zoom is reset.
	 */
	public final void applyScale()
	{
		final GameConfig config = ConfigManager.getConfig();
		mapScale = config.videoMode.getScale();
		super.display.setScale(mapScale);
		if (game != null)
		{
			game.zoom = mapScale;
		}
	}

	/**
	 * Updates the game engine.
	 */
	@Override
	protected final void update()
	{
		// A key on the intro switches screens on the window's thread; until the menu is shown there
		// is no game to update.
		if (game == null) return;
		// apply config options
		skipLoopSleep = Settings.skipSleep;

		// An online session that has lost its connection ends the game and opens the menu before
		// any packet is read.
		if (session.isOnline() && !NetworkManager.isConnected())
		{
			stopGameInternal();
			return;
		}

		// handle network packets
		try
		{
			// stateChangeAllowed is true only while packets are processed and the turn advances;
			// the finally block clears it again on an exception or on the early return.
			Assert.stateChangeAllowed = true;

			final Connection connection = NetworkManager.getConnection();
			if (connection.hasPending())
			{
				connection.processPending();

				// readyToStart is set when onMessage handles a QuitMessage; without one the game
				// advances one turn, so the game moves forward only in updates that had pending
				// packets.
				if (!readyToStart)
				{
					game.nextTurn();
				}
				else
				{
					// restartPending is set only by canExit; with it the engine exits, without it
					// the game is stopped and the menu opens.
					if (restartPending)
					{
						exit();
					}
					else
					{
						stopGameInternal();
					}
					return;
				}
			}
		}
		finally
		{
			Assert.stateChangeAllowed = false;
		}

		game.handleControls();

		// check keys
		final ControlBindings cursor = (ControlBindings)ui.getControls();

		// back key: cancel the road or open the panel
		if (cursor.back.isPressed())
		{
			// Back first cancels a road being drawn; only when none is in progress, and no capture
			// or drag is running, does it open panel 4.
			if (camera.buildingPath)
			{
				camera.cancelRoad();
			}
			else if (!input.isCapturing() && !input.isDragging())
			{
				hud.openPanel(4);
			}
		}

		// speed controls are only available outside online games or for the host
		if (!session.isOnline() || session.isHost())
		{
			// set pause
			if (cursor.pause.isPressed() && !game.pauseLocked)
			{
				// The key is ignored during a forced pause; the request goes out as a packet and
				// takes effect only when onMessage handles it.
				if (game.activeSpeed != 0)
				{
					requestPause(false);
				}
				else
				{
					requestResume(false);
				}
			}

			// raise speed
			if (cursor.speedUp.isPressed() && game.activeSpeed != 0)
			{
				// Speed doubles up to 64 and halves down to 1: from 32 the next step sends 64, at
				// 64 nothing is sent, and at 1 speed down sends nothing. None of these keys act
				// while paused, with activeSpeed 0.
				if (game.speed < 64)
				{
					NetworkManager.send(new SpeedMessage(game.speed << 1));
				}
			}

			// lower speed
			if (cursor.speedDown.isPressed() && game.activeSpeed != 0)
			{
				if (game.speed > 1)
				{
					NetworkManager.send(new SpeedMessage(game.speed / 2));
				}
			}

			// reset speed
			if (cursor.speedReset.isPressed() && game.activeSpeed != 0)
			{
				// Resetting sends speed 1 even if the speed is already 1.
				NetworkManager.send(new SpeedMessage(1));
			}
		}

		GameContext.tick();
	}

	/**
	 * Renders the current state of the game engine.
	 */
	@Override
	protected final void render(final OffsetBitmap canvas)
	{
		// Window size is saved only in windowed mode and the screen number always, each only when
		// it differs from the config; every change is written at once.
		final GameConfig config = ConfigManager.getConfig();
		if (!display.getMode().isFullScreen())
		{
			// save window size
			final Dimension size = display.getSize();
			if (size.width != config.screenWidth.intValue() || size.height != config.screenHeight.intValue())
			{
				config.screenWidth = size.width;
				config.screenHeight = size.height;
				ConfigManager.saveConfig();
			}
		}

		// save screen number
		final int number = display.getScreen();
		if (number != config.screenNumber.intValue())
		{
			config.screenNumber = number;
			ConfigManager.saveConfig();
		}

		if (overlayMode.isVisible())
		{
			// count is the overlay's row counter: each row is drawn at y = count * 10, and the
			// bare count++ calls leave blank rows between groups.
			int count = 1;
			String gameTimer = "N/A";
			// A tick of -1, like a missing game, shows N/A.
			if (game != null && game.state.tick != -1)
			{
				// Tick 183275 gives 3665 seconds, shown as 1h 01m 05s, and 183275 % 50 * 20 = 500
				// ms.
				final int seconds = game.state.tick / ticksPerSecond;
				gameTimer = String.format("%dh %02dm %02ds %03dms (Tick: %d)", seconds / 3600, (seconds % 3600) / 60, (seconds % 60), game.state.tick % 50 * 20, game.state.tick);
			}
			font.draw(canvas, "Game timer: " + gameTimer, 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
			count++;
			font.draw(canvas, fps + " FPS - " + tickMillis + "ms Tick - " + renderMillis + "ms Render", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
			if (overlayMode == Visibility.VISIBLE_EXTENDED)
			{
				count++;
				final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
				final Runtime runtime = Runtime.getRuntime();
				font.draw(canvas, "System: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
				font.draw(canvas, "Java: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + " (" + System.getProperty("java.vm.name") + ")", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
				count++;
				// Both heap figures are divided by 1024 * 1024 and truncated to whole megabytes.
				font.draw(canvas, "RAM: " + ((runtime.maxMemory()) / (1024L * 1024L)) + "MB Max - " + ((runtime.totalMemory()) / (1024L * 1024L)) + "MB Used", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
				// getSystemLoadAverage is negative when the platform has no load average, and then
				// the load part is left out.
				font.draw(canvas, "CPU: " + runtime.availableProcessors() + " Available" + ((osBean == null || osBean.getSystemLoadAverage() < 0.0) ? "" : (" - " + osBean.getSystemLoadAverage() + " System Load")), 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
				count++;
				final CursorController inputMapper = InputSystem.getInputMapper();
				if (!inputMapper.isBlocked())
				{
					font.draw(canvas, "Mouse: Not available!", 16, count * 10, ColorScheme.text, ColorScheme.textShadow);
				}
				else
				{
					// This branch advances count after its first two rows only, and the count++
					// pair below adds the spacing before the map rows.
					font.draw(canvas, "Mouse: Available with " + (inputMapper.getMaxSlotIndex()) + " buttons", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
					font.draw(canvas, "Mouse position" + (inputMapper.isActive() ? " (frozen)" : "") + ": " + formatPoint(inputMapper.getStartPoint()) + " (System: " + formatPoint(inputMapper.getPosition()) + ")", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
					final Dimension delta = inputMapper.getDelta();
					font.draw(canvas, "Mouse delta: " + (delta == null ? "[Not available]" : ("[" + delta.width + ", " + delta.height + "]")), 16, count * 10, ColorScheme.text, ColorScheme.textShadow);
				}
				count++;
				count++;
				if (game != null)
				{
					final GameState gameState = game.state;
					final TileGrid grid = gameState.map;
					// The camera center is turned into map coordinates and then into both the
					// wrapped and the unwrapped map position for display.
					final int[] mapCoordinates = grid.toCoordinates(instance.camera.getCenterPosition());
					final int mapPosition = grid.toPosition(mapCoordinates[0], mapCoordinates[1]);
					final int unwrappedMapPosition = grid.toUnwrappedPosition(mapCoordinates[0], mapCoordinates[1]);
					font.draw(canvas, "Viewed map position: " + mapPosition + " (" + unwrappedMapPosition + ") (" + mapCoordinates[0] + "/" + mapCoordinates[1] + ")", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
					// Zoom is shown relative to mapScale: zoom 3.0 at scale 2 is shown as 150%.
					final int zoom = (int)(game.zoom / mapScale * 100.0);
					font.draw(canvas, "Zoom: " + zoom + "%", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
					count++;
					// The selected tile comes from localPlayer, so this part of the overlay needs
					// a game set up by setGame.
					final int mapPosition2 = grid.toPosition(localPlayer.getSelectedX(), localPlayer.getSelectedY());
					final int unwrappedMapPosition2 = grid.toUnwrappedPosition(localPlayer.getSelectedX(), localPlayer.getSelectedY());
					final Tile2 tile = grid.getTileAt(mapPosition2);
					font.draw(canvas, "Selected map position: " + mapPosition2 + " (" + unwrappedMapPosition2 + ") (" + localPlayer.getSelectedX() + "/" + localPlayer.getSelectedY() + ")", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
					font.draw(canvas, "Height: " + tile.getHeight(), 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
					font.draw(canvas, "Type (Down/Down Right): " + tile.getTypeDown() + "/" + tile.getTypeDownRight(), 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
					MapObjectType type = tile.getObject();
					String object = type.name();
					// Buildings are shown in full only with revealAll or when the tile is
					// highlighted and its getPathQuality equals the local player's index, the same
					// value the Owner row shows; otherwise only BUILDING or CONSTRUCTION_SITE
					// appears, and a finished building in the full view keeps its type name.
					if (type == MapObjectType.BUILDING_SMALL || type == MapObjectType.BUILDING_LARGE || type == MapObjectType.BUILDING_CASTLE)
					{
						final Building building = gameState.roads[tile.getAmount()];
						if (Settings.revealAll || (tile.isHighlighted() && tile.getPathQuality() == localPlayer.getIndex()))
						{
							if (building.isConstructionSite())
							{
								object = "CONSTRUCTION_SITE (" + type.name() + ")";
							}
						}
						else
						{
							if (building.isConstructionSite())
							{
								object = "CONSTRUCTION_SITE";
							}
							else
							{
								object = "BUILDING";
							}
						}
					}
					font.draw(canvas, "Object: " + object, 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
					if (!tile.isHighlighted())
					{
						font.draw(canvas, "Owner: -", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
					}
					else
					{
						// Owner status comes from the owner's flags: bit 6 clear shows INACTIVE,
						// bits 6 and 7 set show COMPUTER with the slot image name, and bit 6 alone
						// shows HUMAN. The number is drawn after the label in the first color of
						// the owner's palette.
						final int owner = tile.getPathQuality();
						final CityState ownerView = gameState.players[owner];
						final PlayerSlot slot = (PlayerSlot)gameState.config.players.get(owner);
						final boolean active = BitOps.isBitSet(ownerView.flags, 6);
						final boolean visible = BitOps.isBitSet(ownerView.flags, 7);
						font.draw(canvas, "Owner: ", 16, count * 10, ColorScheme.text, ColorScheme.textShadow);
						font.drawWithShadow(canvas, owner + " (" + (active ? (visible ? ("COMPUTER " + slot.image.name()) : "HUMAN") : "INACTIVE") + ")", 16 + font.getTextWidth("Owner: "), count * 10, slot.color.getPalette()[0], ColorScheme.textShadow);
						count++;
					}
					count++;
					// The details below use the same visibility rule as the building name above.
					if (Settings.revealAll || (tile.isHighlighted() && tile.getPathQuality() == localPlayer.getIndex()))
					{
						// A stone count of 0 means no settler; any other value is used as an index
						// into gameState.serfs.
						if (tile.getStoneCount() == 0)
						{
							font.draw(canvas, "Settler: -", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
						}
						else
						{
							final TileData settlerData = gameState.serfs[tile.getStoneCount()];
							font.draw(canvas, "Settler: " + settlerData.id + " (" + settlerData.getState() + ")", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
						}
						count++;
						if (type == MapObjectType.FLAG)
						{
							// For a flag, getAmount is an index into gameState.flags; for a
							// building it indexes gameState.roads.
							final SerfState serfData = gameState.flags[tile.getAmount()];
							font.drawWithShadow(canvas, "Flag: " + serfData.slotType, 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
							count++;
						}
						if (type == MapObjectType.BUILDING_SMALL || type == MapObjectType.BUILDING_LARGE || type == MapObjectType.BUILDING_CASTLE)
						{
							final Building building = gameState.roads[tile.getAmount()];
							font.drawWithShadow(canvas, "Building: " + building.typeId + " (" + building.getType() + ")", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
							// The assigned settler is shown only while bit 5 of the building flags
							// is clear; counter 0 shows a dash, and other values index
							// gameState.regions.
							if (!BitOps.isBitSet(building.flags, 5))
							{
								if (building.counter == 0)
								{
									font.draw(canvas, "Assigned settler: -", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
								}
								else
								{
									final TileData assignedData = gameState.regions[building.counter];
									font.draw(canvas, "Assigned settler: " + assignedData.id + " (" + assignedData.getState() + ")", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
								}
							}
							count++;
							// Only when links[0] is 0xFF is an inventory looked up, in
							// gameState.buildings at encodePosition().
							if (building.links[0] == 0xFF)
							{
								final BuildingInventory inventory = gameState.buildings[building.encodePosition()];
								font.drawWithShadow(canvas, "Inventory: " + inventory.buildingId, 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
								if (inventory.carrier == null)
								{
									font.draw(canvas, "Inventory carrier: -", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
								}
								else
								{
									font.draw(canvas, "Inventory carrier: " + inventory.carrier.id + " (" + inventory.carrier.getState() + ")", 16, count++ * 10, ColorScheme.text, ColorScheme.textShadow);
								}
							}
						}
					}
				}
			}

			// draw title
			final String title = "Serflings " + Settings.version;
			// Centered horizontally 50 pixels above the bottom edge, and drawn only while the
			// overlay is visible.
			font.draw(canvas, title, (canvas.width - font.getTextWidth(title)) / 2, canvas.height - 50, ColorScheme.title, ColorScheme.textShadow);
		}

		// draw screenshot message
		if (screenshotTimer > 0 && super.getScreenshotName() != null)
		{
			// Drawn at the same height as the overlay title, starting at x 18; the timer runs down
			// by one per render call.
			String screenshotMessage = Messages.get("screenshot.confirm.prefix", new Object[0]);
			font.draw(canvas, screenshotMessage + ": " + super.getScreenshotName(), 18, canvas.height - 50, ColorScheme.notice, ColorScheme.textShadow);
			screenshotTimer--;
		}
	}

	/**
	 * A null point shows as [Not available], so null getter results from the input mapper still
	 * produce an overlay row.
	 */
	private static String formatPoint(final Point point)
	{
		if (point == null)
		{
			return "[Not available]";
		}
		else
		{
			return "[" + point.x + ", " + point.y + "]";
		}
	}

	/**
	 * Draws the running game and lets it finish the frame; with no game nothing is drawn and
	 * needsRedraw keeps its value.
	 */
	@Override
	protected final void postRender(final OffsetBitmap canvas)
	{
		if (game == null) return;
		game.render(canvas);
		game.afterRender();
		needsRedraw = false;
	}

	/**
	 * Builds the context from the setup and marks the session started; the network path in
	 * onGameStart calls setGame without marking.
	 */
	public final void startNewGame(final GameSetup gameSettings)
	{
		setGame(new GameContext(gameSettings));
		session.markStarted();
	}

	/**
	 * Same as startNewGame but builds the context from a loaded state.
	 */
	public final void startLoadedGame(final GameState gameState)
	{
		setGame(new GameContext(gameState));
		session.markStarted();
	}

	/**
	 * The setup travels as toBytes, and onGameStart reads it back with GameSetup.fromBytes for the
	 * GAME_SETTINGS stage.
	 */
	public final void sendStartWithSettings(final GameStage stage, final GameSetup gameSettings)
	{
		sendGameStart(stage, gameSettings.toBytes());
	}

	/** Same as sendStartWithSettings. */
	public final void sendGameStart(final GameStage stage, final GameSetup gameSettings) { sendStartWithSettings(stage, gameSettings); }

	/**
	 * Receivers compare two hashes: the game name and the platform id with the -preview and
	 * -amigacheat suffixes, so peers whose preview or cheat settings differ reject the start in
	 * onGameStart.
	 */
	public final void sendGameStart(final GameStage stage, final byte[] objectToStart)
	{
		String version = Platform.getPlatformId();
		if (Settings.preview)
		{
			version += "-preview";
		}
		if (Settings.amigaCheat)
		{
			version += "-amigacheat";
		}
		session.startGame("serflings".hashCode(), version.hashCode(), Settings.version, stage.getCode(), objectToStart);
	}

	/**
	 * Calls session.host with the shared channelId; an IOException goes to the caller.
	 */
	public final void stopGame() throws IOException
	{
		session.host(channelId);
	}

	/** Same as stopGame: hosts the network session. */
	public final void sendTick() throws IOException { stopGame(); }

	/**
	 * Passes message to session.join together with the shared channelId; an IOException goes to
	 * the caller.
	 */
	public final void sendChat(final String message) throws IOException
	{
		session.join(message, channelId);
	}

	public final void disconnect()
	{
		session.close();
	}

	/**
	 * Rejects an unknown stage code first, then rebuilds the version string exactly as
	 * sendGameStart does; if either hash differs an IllegalStateException ends the start.
	 */
	@Override
	public final void onGameStart(final int gameHash, final int versionHash, final int stageCode, final byte[] objectData)
	{
		final GameStage stage = GameStage.fromCode(stageCode);
		if (stage == null)
		{
			throw new IllegalArgumentException("Invalid object for game start");
		}

		String version = Platform.getPlatformId();
		if (Settings.preview)
		{
			version += "-preview";
		}
		if (Settings.amigaCheat)
		{
			version += "-amigacheat";
		}
		if ("serflings".hashCode() == gameHash && version.hashCode() == versionHash)
		{
			switch (stage)
			{
				case NONE:
					throw new IllegalArgumentException("Missing object for game start");
				case GAME_SETTINGS:
					setGame(new GameContext(GameSetup.fromBytes(objectData)));
					return;
				// A loaded game arrives as a complete save stream; any read error is rethrown
				// wrapped in a RuntimeException.
				case GAME_LOADED:
					try
					{
						final SavegameReader reader = new SavegameReader(new ByteArrayInputStream(objectData));
						final GameState currentGame = reader.read();
						setGame(new GameContext(currentGame));
						return;
					}
					catch (Exception e)
					{
						throw new RuntimeException("Error loading game state", e);
					}
				default:
					throw new IllegalArgumentException("Object for game start not supported");
			}
		}
		throw new IllegalStateException("Game and version not matching for network game");
	}

	@Override
	public final void updateMenu()
	{
		// Requires openMenu to have created the menu.
		menu.update();
	}

	/**
	 * Resets the quit and exit flags, chooses the local player, rebuilds all BitMask.cellData
	 * views from the new state, creates the HUD and camera, and clears screens, input and UI so
	 * play starts without the menu.
	 */
	private void setGame(final GameContext game)
	{
		this.game = game;
		final GameState gameState = game.state;
		readyToStart = false;
		restartPending = false;

		// An online game with exactly one human slot counts as single player and uses player 0;
		// offline games and games with several humans use session.getLocalId(). onMessage repeats
		// this count to map the sender to a player.
		boolean singlePlayer = false;
		if (session.isOnline())
		{
			int humanCount = 0;
			final Iterator iterator = gameState.config.players.iterator();
			while (iterator.hasNext())
			{
				final PlayerSlot slot = (PlayerSlot)iterator.next();
				if (slot.kind == PlayerKind.HUMAN)
				{
					humanCount++;
				}
			}
			singlePlayer = (humanCount == 1);
		}
		if (singlePlayer)
		{
			localPlayer = gameState.players[0];
		}
		else
		{
			localPlayer = gameState.players[session.getLocalId()];
		}
		// cellData is static, so the previous game's views are replaced here; the four arrays
		// below are sized from the new state, while playerViews keeps the length CellData gives
		// it.
		BitMask.cellData = new CellData(gameState);
		BitMask.cellData.setActive(true);
		hud = new ToolbarPanel(true);
		super.viewStack.push(hud);
		frameSkip = 0;
		frameLimit = 7;

		// Panel size in map pixels from the static screen size: 800 by 600 at scale 2 gives 400 by
		// 300.
		final int panelWidth = screenWidth / mapScale;
		final int panelHeight = screenHeight / mapScale;
		camera = new BuildTool();
		camera.setViewSize(panelWidth, panelHeight);

		BitMask.cellData.serfViews = new ControllerWrapper[gameState.serfs.length];
		for (int index = 0; index < BitMask.cellData.serfViews.length; index++)
		{
			BitMask.cellData.serfViews[index] = new ControllerWrapper(gameState.serfs[index]);
		}
		BitMask.cellData.flagViews = new MapView[gameState.flags.length];
		for (int index = 0; index < BitMask.cellData.flagViews.length; index++)
		{
			BitMask.cellData.flagViews[index] = new MapView(gameState.flags[index]);
		}
		BitMask.cellData.buildingViews = new CellInfo[gameState.roads.length];
		for (int index = 0; index < BitMask.cellData.buildingViews.length; index++)
		{
			BitMask.cellData.buildingViews[index] = new CellInfo(gameState.roads[index], gameState.map);
		}
		BitMask.cellData.inventoryViews = new ZoneInfo[gameState.buildings.length];
		for (int index = 0; index < BitMask.cellData.inventoryViews.length; index++)
		{
			BitMask.cellData.inventoryViews[index] = new ZoneInfo(gameState.buildings[index]);
		}
		for (int index = 0; index < BitMask.cellData.playerViews.length; index++)
		{
			BitMask.cellData.playerViews[index] = new GameStateFacade(gameState.players[index]);
		}
		// Needs playerViews filled by the loop above.
		localView = BitMask.cellData.playerViews[localPlayer.getIndex()];

		// The camera is reset, centered on the castle and then refreshed, in that order.
		camera.resetView();
		camera.centerOnCastle();
		camera.refresh();

		screens.clear();
		input.reset();
		ui.reset();
	}

	/**
	 * Drops every per-game reference and clears the view stack, closes the session and opens the
	 * menu; BitMask.cellData keeps the old views until the next setGame.
	 */
	private void stopGameInternal()
	{
		game = null;
		localPlayer = null;
		camera = null;
		hud = null;
		localView = null;
		viewStack.clear();

		session.close();
		openMenu();
	}

	public final void onNewGameRequested(final GameSetup gameSettings)
	{
		// Requires openMenu to have created the menu.
		menu.requestGame(gameSettings);
	}

	/** Same as openMenu. */
	public final void showMenu() { openMenu(); }

	/** Same as onNewGameRequested. */
	public final void updateMenuSettings(final GameSetup gameSettings) { onNewGameRequested(gameSettings); }

	public final void openMenu()
	{
		// The menu and its code table are made only once; the table's three seeds come from
		// SeededRandom, so with a fixed seed the table repeats.
		if (menu == null)
		{
			final CodeTable codeTable = new CodeTable();
			codeTable.seed[0] = SeededRandom.next();
			codeTable.seed[1] = SeededRandom.next();
			codeTable.seed[2] = SeededRandom.next();
			codeTable.generate();
			menu = new MainMenuScreen(codeTable);
		}
		// Clearing screens, input and UI first drops game screens and held keys before the menu
		// shows.
		screens.clear();
		input.reset();
		ui.reset();
		screens.show(menu);
	}

	@Override
	public final void onMessage(final int playerId, final CommandPacket packet)
	{
		// The base class sees the packet first; game must be set, as its state is read at once.
		super.onMessage(playerId, packet);
		final GameState gameState = game.state;
		boolean singlePlayer = false;
		if (session.isOnline())
		{
			int humanCount = 0;
			final Iterator iterator = gameState.config.players.iterator();
			while (iterator.hasNext())
			{
				final PlayerSlot slot = (PlayerSlot)iterator.next();
				if (slot.kind == PlayerKind.HUMAN)
				{
					humanCount++;
				}
			}
			singlePlayer = (humanCount == 1);
		}
		// In an online single-human game, sender id 1 is mapped to player 0, matching setGame's
		// choice of player 0; ids outside the players array are ignored.
		final int playerIndex = (singlePlayer && playerId == 1) ? 0 : playerId;
		if (playerIndex < 0 || playerIndex >= gameState.players.length)
		{
			return;
		}
		final CityState player = gameState.players[playerIndex];
		final GameStateFacade playerView = BitMask.cellData.playerViews[player.getIndex()];

		if (packet instanceof QuitMessage)
		{
			// Only flags the quit; update acts on it after processPending returns.
			readyToStart = true;
			return;
		}
		if (packet instanceof BooleanPairMessage pauseMessage)
		{
			final GameContext context = game;
			final boolean pause = pauseMessage.isPause();
			// A forced pause saves activeSpeed in lockedSpeed and locks; only a forced resume
			// restores it. Normal pause and resume use pausedSpeed and are ignored while locked.
			// Example: at speed 4 a forced pause sets 0 and saves 4, a normal resume does nothing,
			// and a forced resume restores 4.
			if (pauseMessage.isForced())
			{
				if (pause && !context.pauseLocked)
				{
					context.lockedSpeed = context.activeSpeed;
					context.activeSpeed = 0;
					context.pauseLocked = true;
				}
				else if (!pause && context.pauseLocked)
				{
					context.activeSpeed = context.lockedSpeed;
					context.pauseLocked = false;
				}
			}
			else if (!context.pauseLocked)
			{
				if (pause && context.activeSpeed != 0)
				{
					context.pausedSpeed = context.activeSpeed;
					context.activeSpeed = 0;
				}
				else if (!pause && context.activeSpeed == 0)
				{
					context.activeSpeed = context.pausedSpeed;
				}
			}
			return;
		}
		if (packet instanceof SpeedMessage speedMessage)
		{
			// Taken as sent; update keeps the values it sends between 1 and 64.
			game.speed = speedMessage.getSpeed();
			return;
		}
		if (packet instanceof RemoveFlagMessage removeFlag)
		{
			BitMask.removeFlag(removeFlag.getPosition(), playerView);
			return;
		}
		if (packet instanceof BuildBuildingMessage buildMessage)
		{
			// addBuilding runs only when placeBuilding returns a positive result; the lambda looks
			// the building up by id in the world state's roads array.
			if (BitMask.placeBuilding(buildMessage.getPosition(), BuildingType.fromId(buildMessage.getBuildingType()), playerView) > 0)
			{
				GameWorld.addBuilding(player, buildMessage.getPosition(),
						id -> GameWorld.getState().roads[id]);
			}
			return;
		}
		if (packet instanceof BuildFlagMessage buildFlag)
		{
			BitMask.placeFlag(buildFlag.getPosition(), playerView);
			return;
		}
		if (packet instanceof ItemListMessage roadMessage)
		{
			// A road can bring a flag for its end; if that flag cannot be placed the whole road is
			// dropped, though awaitingRoad is still cleared below.
			boolean flagPlaced = true;
			if (roadMessage.hasFlag())
			{
				if (!BitMask.canPlaceFlag(roadMessage.getFlagPosition(), playerView))
				{
					flagPlaced = false;
				}
				else
				{
					BitMask.placeFlag(roadMessage.getFlagPosition(), playerView);
				}
			}
			if (flagPlaced)
			{
				final int start = roadMessage.getStart();
				final Direction[] directions = roadMessage.getDirections();
				final int length = roadMessage.getLength();
				if (length > 0)
				{
					final int[] endPosition = new int[1];
					final int[] blockedSegments = new int[1];
					// endPosition and blockedSegments are one-element arrays that checkRoad fills
					// as out values; the road is built only if the check succeeds and ends on a
					// flag.
					if (RoadPlanner.checkRoad(start, directions, length, playerView, false, endPosition, blockedSegments) > 0
							&& BitMask.isFlag(endPosition[0]))
					{
						final Tile2[] tiles = GameWorld.getState().map.getTiles();
						final Direction first = directions[0];
						final Direction last = directions[length - 1].opposite();
						int position = start;
						boolean complete = true;
						// Each step sets the direction bit on the current tile and the opposite
						// bit on the neighbor, so each segment is marked from both ends.
						for (int step = 0; step < length; step++)
						{
							final Direction direction = directions[step];
							final Direction back = direction.opposite();
							if (!RoadPlanner.canPass(position, direction))
							{
								// undo the already marked segments
								for (int undo = step - 1; undo >= 0; undo--)
								{
									final Direction undoDirection = directions[undo];
									final Direction undoBack = undoDirection.opposite();
									tiles[position].setPaths(tiles[position].getPaths() & ~BitMask.directionBit(undoBack.getIndex()));
									tiles[BitMask.neighbor(position, undoBack.getIndex())]
											.setPaths(tiles[BitMask.neighbor(position, undoBack.getIndex())].getPaths()
													& ~BitMask.directionBit(undoDirection.getIndex()));
									position = BitMask.neighbor(position, undoBack.getIndex());
								}
								complete = false;
								break;
							}
							tiles[position].setPaths(tiles[position].getPaths() | BitMask.directionBit(direction.getIndex()));
							tiles[BitMask.neighbor(position, direction.getIndex())]
									.setPaths(tiles[BitMask.neighbor(position, direction.getIndex())].getPaths()
											| BitMask.directionBit(back.getIndex()));
							position = BitMask.neighbor(position, direction.getIndex());
						}
						if (complete)
						{
							// link both end flags
							final MapView startFlag = RoadPlanner.getFlagView(BitMask.getObjectIndex(start));
							final MapView endFlag = RoadPlanner.getFlagView(BitMask.getObjectIndex(endPosition[0]));
							// Both end flags get the road direction in their path and road masks
							// and have it cleared from the wait mask; any blocked segment clears
							// the road bit again.
							endFlag.setPathMask(endFlag.flag.flags | BitMask.directionBit(last.getIndex()));
							endFlag.setRoadMask(endFlag.getRoadMask() | BitMask.directionBit(last.getIndex()));
							endFlag.setWaitMask(endFlag.flag.distance & ~BitMask.directionBit(last.getIndex()));
							startFlag.setPathMask(startFlag.flag.flags | BitMask.directionBit(first.getIndex()));
							startFlag.setRoadMask(startFlag.getRoadMask() | BitMask.directionBit(first.getIndex()));
							startFlag.setWaitMask(startFlag.flag.distance & ~BitMask.directionBit(first.getIndex()));
							if (blockedSegments[0] > 0)
							{
								endFlag.setRoadMask(endFlag.getRoadMask() & ~BitMask.directionBit(last.getIndex()));
								startFlag.setRoadMask(startFlag.getRoadMask() & ~BitMask.directionBit(first.getIndex()));
							}
							// The mask 0xc7 keeps bits 0 to 2 and 6 to 7 and the other end's
							// direction goes into bits 3 to 5: direction 2 stores 2 << 3 = 16.
							endFlag.setConnection(last.getIndex(), endFlag.getConnection(last.getIndex()) & 0xc7 | first.getIndex() << 3);
							startFlag.setConnection(first.getIndex(), startFlag.getConnection(first.getIndex()) & 0xc7 | last.getIndex() << 3);
							// Steps map to a category: 1 to 3 give 0, 4 to 5 give 1, 6 gives 2, 7
							// to 9 give 3, 10 to 12 give 4, 13 to 17 give 5, 18 to 23 give 6, 24
							// and up give 7; it is stored shifted left by 4, so length 8 stores
							// 48.
							final int lengthCategory = length >= 24 ? 7
									: length >= 18 ? 6
									: length >= 13 ? 5 : length >= 10 ? 4 : length >= 7 ? 3 : length >= 6 ? 2 : length >= 4 ? 1 : 0;
							endFlag.setLength(last.getIndex(), lengthCategory << 4);
							startFlag.setLength(first.getIndex(), lengthCategory << 4);
							// Each flag is linked to the other in its road direction, so the road
							// can be followed from either end.
							endFlag.getLinks().set(last.getIndex(), startFlag);
							startFlag.getLinks().set(first.getIndex(), endFlag);
						}
					}
				}
			}
			camera.awaitingRoad = false;
			return;
		}
		if (packet instanceof ShortPairMessage pairMessage)
		{
			// Scrolls the shared game view to the two values in the packet.
			ViewNavigator.scrollTo(game, pairMessage.getFirst(), pairMessage.getSecond());
			return;
		}
		if (packet instanceof RemoveRoadMessage removeRoad)
		{
			BitMask.demolishRoad(removeRoad.getPosition(), playerView);
			return;
		}
		if (packet instanceof RemoveBuildingMessage removeBuilding)
		{
			BitMask.demolishBuilding(removeBuilding.getPosition(), playerView);
			return;
		}
		if (packet instanceof FocusBuildingMessage focusMessage)
		{
			final int position = focusMessage.getPosition();
			// The view centers on the building only when selectBuilding returns a positive result.
			if (BitMask.selectBuilding(position, playerView) > 0)
			{
				final int[] coordinates = GameWorld.getState().map.toCoordinates(position);
				ViewNavigator.centerOn(instance.game, coordinates[0], coordinates[1]);
			}
			return;
		}
		if (packet instanceof FlagMessage flagMessage)
		{
			final MapView flagView = RoadPlanner.getFlagView(BitMask.getObjectIndex(flagMessage.getPosition()));
			GameContext.selectFlag(game, flagView.flag);
			return;
		}
		if (packet instanceof InventorySerfModeMessage serfMode)
		{
			// Building indexes outside buildingViews are ignored.
			if (serfMode.getBuilding() < 0 || serfMode.getBuilding() >= BitMask.cellData.buildingViews.length)
			{
				return;
			}
			final CellInfo buildingView = BitMask.cellData.buildingViews[serfMode.getBuilding()];
			final ZoneInfo inventoryView = BitMask.cellData.inventoryViews[buildingView.building.getInventoryIndex()];
			BitMask.setInventorySerfMode(inventoryView, serfMode.getMode());
			return;
		}
		if (packet instanceof InventoryResourceModeMessage resourceMode)
		{
			if (resourceMode.getBuilding() < 0 || resourceMode.getBuilding() >= BitMask.cellData.buildingViews.length)
			{
				return;
			}
			final CellInfo buildingView = BitMask.cellData.buildingViews[resourceMode.getBuilding()];
			final ZoneInfo inventoryView = BitMask.cellData.inventoryViews[buildingView.building.getInventoryIndex()];
			BitMask.setInventoryResourceMode(inventoryView, resourceMode.getMode());
			return;
		}
		if (packet instanceof ResetFoodMessage)
		{
			BitMask.resetFoodDistribution(playerView);
			return;
		}
		// Distribution values are stored through the player view setters as received, with no
		// range check here.
		if (packet instanceof FoodStoneMineMessage value)
		{
			playerView.setFoodStoneMine(value.getValue());
			return;
		}
		if (packet instanceof FoodCoalMineMessage value)
		{
			playerView.setFoodCoalMine(value.getValue());
			return;
		}
		if (packet instanceof FoodIronMineMessage value)
		{
			playerView.setFoodIronMine(value.getValue());
			return;
		}
		if (packet instanceof FoodGoldMineMessage value)
		{
			playerView.setFoodGoldMine(value.getValue());
			return;
		}
		if (packet instanceof ResetPlanksSteelMessage)
		{
			// One reset packet restores both the planks and the steel distributions.
			BitMask.resetPlanksDistribution(playerView);
			BitMask.resetSteelDistribution(playerView);
			return;
		}
		if (packet instanceof PlanksConstructionMessage value)
		{
			playerView.setPlanksConstruction(value.getValue());
			return;
		}
		if (packet instanceof PlanksBoatbuilderMessage value)
		{
			playerView.setPlanksBoatbuilder(value.getValue());
			return;
		}
		if (packet instanceof PlanksToolmakerMessage value)
		{
			playerView.setPlanksToolmaker(value.getValue());
			return;
		}
		if (packet instanceof SteelToolmakerMessage value)
		{
			playerView.setSteelToolmaker(value.getValue());
			return;
		}
		if (packet instanceof SteelWeaponsmithMessage value)
		{
			playerView.setSteelWeaponsmith(value.getValue());
			return;
		}
		if (packet instanceof ResetCoalWheatMessage)
		{
			// One reset packet restores both the coal and the wheat distributions.
			BitMask.resetCoalDistribution(playerView);
			BitMask.resetWheatDistribution(playerView);
			return;
		}
		if (packet instanceof CoalSteelsmelterMessage value)
		{
			playerView.setCoalSteelsmelter(value.getValue());
			return;
		}
		if (packet instanceof CoalGoldsmelterMessage value)
		{
			playerView.setCoalGoldsmelter(value.getValue());
			return;
		}
		if (packet instanceof CoalWeaponsmithMessage value)
		{
			playerView.setCoalWeaponsmith(value.getValue());
			return;
		}
		if (packet instanceof WheatPigfarmMessage value)
		{
			playerView.setWheatPigfarm(value.getValue());
			return;
		}
		if (packet instanceof WheatMillMessage value)
		{
			playerView.setWheatMill(value.getValue());
			return;
		}
		if (packet instanceof ResetToolPrioritiesMessage)
		{
			BitMask.resetToolPriorities(playerView);
			return;
		}
		if (packet instanceof ToolPriorityMessage toolPriority)
		{
			// Indexes outside the player's toolPriorities array are ignored.
			if (toolPriority.getIndex() < 0 || toolPriority.getIndex() >= playerView.player.toolPriorities.length)
			{
				return;
			}
			playerView.player.toolPriorities[toolPriority.getIndex()] = toolPriority.getValue();
			return;
		}
		if (packet instanceof ResetTransportPrioritiesMessage)
		{
			BitMask.resetTransportPriorities(playerView);
			return;
		}
		if (packet instanceof TransportSelectionMessage selection)
		{
			playerView.player.selectedTransport = selection.getValue();
			return;
		}
		if (packet instanceof TransportSwapMessage swap)
		{
			// Transport and inventory swaps both use moveSlot and differ only in the box type.
			ActionBoxPainter.moveSlot(playerView, BoxType.BOX_SETT_5, swap.getFirst(), swap.getSecond());
			return;
		}
		if (packet instanceof ResetInventoryPrioritiesMessage)
		{
			BitMask.resetInventoryPriorities(playerView);
			return;
		}
		if (packet instanceof InventorySelectionMessage selection)
		{
			playerView.player.selectedInventory = selection.getValue();
			return;
		}
		if (packet instanceof InventorySwapMessage swap)
		{
			ActionBoxPainter.moveSlot(playerView, BoxType.BOX_SETT_6, swap.getFirst(), swap.getSecond());
			return;
		}
		if (packet instanceof KnightOccupationMessage occupation)
		{
			BitMask.setKnightOccupation(playerView, occupation.getFirst(), occupation.getSecond(), occupation.getThird());
			return;
		}
		if (packet instanceof SerfToKnightRateMessage rate)
		{
			playerView.player.serfToKnightRate = rate.getValue();
			return;
		}
		if (packet instanceof KnightActionMessage knightAction)
		{
			// A result of 0 counts as refused; only the sender's own machine plays the deny or
			// confirm sound.
			if (GameContext.performKnightAction(gameState, player, knightAction.getValue()) == 0)
			{
				if (playerId == session.getLocalId())
				{
					SoundController.playSound(SoundEffects.deny);
				}
			}
			else if (playerId == session.getLocalId())
			{
				SoundController.play(SoundEffects.confirm);
			}
			return;
		}
		if (packet instanceof SendStrongestMessage strongest)
		{
			if (!strongest.isEnabled())
			{
				// Bit 1 of the player flags holds the send-strongest choice.
				playerView.player.flags = BitOps.clearBit(playerView.player.flags, 1);
				return;
			}
			playerView.player.flags = BitOps.setBit(playerView.player.flags, 1);
			return;
		}
		if (packet instanceof TrainKnightsMessage)
		{
			BitMask.trainKnights(playerView);
			return;
		}
		if (packet instanceof CastleKnightsMessage castleKnights)
		{
			if (castleKnights.getChange() == -1)
			{
				// Castle knights stay within 1 to 99; changes other than -1 and 1 are ignored.
				playerView.setCastleKnights(Math.max(1, playerView.player.castleKnights - 1));
				return;
			}
			if (castleKnights.getChange() == 1)
			{
				playerView.setCastleKnights(Math.min(playerView.player.castleKnights + 1, 99));
			}
			return;
		}
		if (packet instanceof AttackTargetMessage attackTarget)
		{
			final CellInfo target = BitMask.cellData.buildingViews[BitMask.getObjectIndex(attackTarget.getPosition())];
			playerView.state.attackTarget = target.building.typeId;
			int maxKnights = 0;
			// Caps the attack by target type at 3, 6, 12 or 20 knights; with 9 available attackers
			// against a watch tower the box starts at 6. Any other type goes to
			// BitMask.invalidState and leaves the cap at 0.
			switch (target.getMilitaryType())
			{
				case GUARD_ROOM:
					maxKnights = 3;
					break;
				case WATCH_TOWER:
					maxKnights = 6;
					break;
				case GARRISON:
					maxKnights = 12;
					break;
				case CASTLE:
					maxKnights = 20;
					break;
				default:
					BitMask.invalidState();
					break;
			}
			GameContext.prepareAttack(gameState, player, target.building.owner);
			playerView.setAttackKnights(Math.min(player.availableAttackers, maxKnights));
			// a computer player (flags bit 7) decides without the box
			if (playerId == session.getLocalId() && (player.flags & 0x80) == 0)
			{
				instance.soundManager.open(BoxType.BOX_START_ATTACK, 0);
			}
			return;
		}
		if (packet instanceof AttackKnightsMessage attackKnights)
		{
			final int action = attackKnights.getAction();
			final int[] byDistance = playerView.player.attackersByDistance;
			// -1 and 1 step down to 0 or up to the lesser of available attackers and 100; 11 to 14
			// take the sum of the first one to four attackersByDistance entries, so 12 with 2 and
			// 3 sets 5; other actions change nothing.
			if (action == -1)
			{
				playerView.setAttackKnights(Math.max(playerView.player.attackKnights - 1, 0));
			}
			else if (action == 1)
			{
				playerView.setAttackKnights(Math.min(playerView.player.attackKnights + 1, Math.min(playerView.player.availableAttackers, 100)));
			}
			else if (action == 11)
			{
				playerView.setAttackKnights(byDistance[0]);
			}
			else if (action == 12)
			{
				playerView.setAttackKnights(byDistance[0] + byDistance[1]);
			}
			else if (action == 13)
			{
				playerView.setAttackKnights(byDistance[0] + byDistance[1] + byDistance[2]);
			}
			else if (action == 14)
			{
				playerView.setAttackKnights(byDistance[0] + byDistance[1] + byDistance[2] + byDistance[3]);
			}
			return;
		}
		if (packet instanceof StartAttackMessage)
		{
			// selectedAttackers is read as one-based: 0 starts nothing, and otherwise index - 1 is
			// passed on.
			int index = player.selectedAttackers;
			if (--index >= 0)
			{
				GameContext.startAttack(gameState, player, index);
			}
			return;
		}
		if (packet instanceof PlayerStatusMessage)
		{
			// In a single-human online game the status is shown only for the local sender;
			// otherwise it is shown for every sender.
			if (!singlePlayer || playerId == session.getLocalId())
			{
				hud.showPlayerStatus(player, playerId == session.getLocalId());
			}
			return;
		}
		if (packet instanceof PlayerRequestMessage request)
		{
			// A new request is stored only when none is pending, so later ones are dropped until
			// the first is cleared.
			if (!player.hasRequest())
			{
				player.setRequest(new PlayerRequest(request.getFirst(), request.getSecond()));
			}
			return;
		}
		if (packet instanceof FastForwardMessage fastForward)
		{
			// Runs the simulation count times directly in a loop; a count of zero or less does
			// nothing.
			for (int remaining = fastForward.getCount(); remaining > 0; remaining--)
			{
				TickRunner.run(gameState.simulation);
			}
		}
	}

	public final int getFrameSkip()
	{
		return frameSkip;
	}

	public final void setFrameSkip(final int skip)
	{
		frameSkip = skip;
	}

	public final GameStateFacade getLocalView()
	{
		return localView;
	}

	@Override
	protected final boolean canExit()
	{
		// Only a connected host with a running game is kept from exiting: it sends QuitMessage and
		// sets restartPending, so update exits once the quit packet is processed. Everything else
		// may exit at once.
		final boolean canExit;
		if (game != null && NetworkManager.isConnected() && NetworkManager.isHosting())
		{
			NetworkManager.send(new QuitMessage());
			restartPending = true;
			canExit = false;
		}
		else
		{
			canExit = true;
		}
		return canExit;
	}

	/**
	 * Scroll and button callbacks are part of CursorListener but need no handling here.
	 */
	@Override
	public final void onScroll(int count)
	{
		// do nothing
	}

	@Override
	public final void onButtonUp(int slot)
	{
		// do nothing
	}

	@Override
	public final void onButtonDown(int slot)
	{
		// do nothing
	}

	@Override
	public final void onDragged(int slot)
	{
		// do nothing
	}

	@Override
	public final void onZoom(final double zoom)
	{
		// Each event moves zoom 0.5 in the wheel's direction, clamped to 1.0 to 8.0, so 2.0
		// becomes 2.5; nothing changes while a window is open or the view stack has a current
		// mission.
		if (game != null)
		{
			final GameContext context = game;
			// only zoom when no dialog or popup is open
			if (!WindowManager.hasWindows() && soundManager.getCurrentMission() == null)
			{
				final double oldZoom = context.zoom;
				context.zoom += zoom > 0.0 ? 0.5 : -0.5;
				if (context.zoom < 1.0)
				{
					context.zoom = 1.0;
				}
				if (context.zoom > 8.0)
				{
					context.zoom = 8.0;
				}
				final Point point;
				if (oldZoom != context.zoom && (point = InputSystem.getInputMapper().getStartPoint()) != null)
				{
					// keep the map position below the mouse in place
					final BuildTool view = instance.camera;
					// Keeps the map point under the mouse in place by scrolling the difference of
					// its map offset at the old and new zoom: x 100 at scale 2 gives 100 at zoom
					// 2.0 and 80 at 2.5, so scrollBy gets 20.
					final int oldX = (int)(point.x * mapScale / oldZoom);
					final int oldY = (int)(point.y * mapScale / oldZoom);
					view.scrollBy(oldX - (int)(point.x * mapScale / context.zoom), oldY - (int)(point.y * mapScale / context.zoom));
				}
			}
		}
	}

	public static SerflingsGame getInstance()
	{
		// Set by the constructor, so it is null before the game object exists.
		return instance;
	}

	public final ViewStack getSoundManager()
	{
		// Null until init has built it.
		return soundManager;
	}

	public final BitmapFont getFont()
	{
		return font;
	}

}
