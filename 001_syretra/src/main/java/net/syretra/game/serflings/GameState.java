/*
 * Holds the whole serializable state of one game: resource counters, view and cursor settings,
 * per-player records and fixed-size pools of regions, serf states, buildings and inventories. The
 * int constructor sizes each pool from ObjectLimits for the map size. It fills every slot with an
 * object that carries its index and gives each pool a bitmap. units, serfs and flags share arrays
 * with players, regions and cities, so a write through either name is seen through both. Random
 * values come from rngState through Mixer2.
 */
package net.syretra.game.serflings;

import java.io.Serializable;
import java.util.UUID;

import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.savegame.model.SaveVersion;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.map.TileType;
import net.syretra.util.BitWidth;

public final class GameState implements Serializable {

	public GameSetup config;

	/**
	 * RNG state
	 */
	public int[] rngState = new int[3];

	public TileGrid map;

	public int mapWidth;
	public int mapHeight;

	public int turnCount;
	public int gold;
	public int food;
	public int wood;
	public int stone;
	public int iron;
	public int population;
	public int happiness;
	public int army;
	public int coal;
	public int tools;

	public int[] playerScores = new int[4];
	public int[] savedRngState = new int[3];

	public int gameSpeed;
	public int savedGameSpeed;
	public int gameTick;

	public TileType difficulty = TileType.NONE;
	public BuildType selectedBuild = BuildType.NONE;

	public int cursorX;
	public int cursorY;

	public int scrollX;
	public int scrollY;

	public int tickCount;
	public int lives;

	public int selectedPlayer;
	public int viewMode;
	public int zoomLevel;
	public int messageCount;
	public int eventTimer;
	public int knightMorale;
	public int goldDeposit;
	public int mapGoldTotal;
	public int playerCount;

	public CityState[] players = new CityState[4];
	/** The same table under the name most callers use; players is never reassigned. */
	public final CityState[] units = players;

	public int unitCount;
	public byte[] mapData;
	public TileData[] regions;

	public int regionCount;
	public byte[] occupancy;
	public SerfState[] cities;

	public int cityCount;
	public byte[] roadData;
	public Building[] roads;

	/** The same tables under the names some callers use: serfs = regions, flags = cities. */
	public TileData[] serfs;
	public SerfState[] flags;

	public int bridgeCount;
	public byte[] buildingData;
	public BuildingInventory[] buildings;

	public SaveVersion events;

	/** Game tick, advanced once per simulation step. */
	public int tick;
	/** Index of the player that won or lost, read by the win conditions; 65535 while undecided. */
	public int deaths = 65535;
	public int eventCount;
	public int flagCount;
	public int castleCount;
	public int kills;
	public int mines;
	public int farms;
	public int score;
	public int seed;
	public int selectedUnit;
	public int speed;
	public int towerCount;
	public int wallCount;
	public int zoom;
	public int time;
	public int newRoadCount;
	/** Highest number of stocks a player may hold. */
	public int stockCount;
	public int[] playerGold = new int[3];

	/** The live game that runs this state (fast-forward steps it). */
	public transient GameContext simulation;

	public int updateCounter;
	public int saveCounter;
	public int objectCounter;
	public int lastSaveTick;

	/**
	 * Each new instance gets a random identifier; because field initializers do not run during
	 * Java deserialization, a restored state keeps the identifier that was written.
	 */
	public UUID uuid = UUID.randomUUID();
	public int wordSize;

	private int wordMask;

	/**
	 * Leaves sizing to the int constructor, using config.maxPlayers as its argument, and stores
	 * config only after the pools exist.
	 */
	public GameState(final GameSetup config) {
		this(config.maxPlayers);
		this.config = config;
	}

	public GameState(final int mapSize) {
		// Each limit sets both a pool's array length and the byte length of its bitmap below.
		int regionLimit = ObjectLimits.maxRegions(mapSize);
		int serfLimit = ObjectLimits.maxSerfs(mapSize);
		int buildingLimit = ObjectLimits.maxBuildings(mapSize);
		int inventoryLimit = ObjectLimits.maxInventories(mapSize);
		regions = new TileData[regionLimit];
		for (int index = 0; index < regions.length; index++) {
			regions[index] = new TileData(index);
		}
		cities = new SerfState[serfLimit];
		for (int index = 0; index < cities.length; index++) {
			cities[index] = new SerfState(index);
		}
		roads = new Building[buildingLimit];
		for (int index = 0; index < roads.length; index++) {
			roads[index] = new Building(index);
		}
		serfs = regions;
		flags = cities;
		// The player table always has four entries, whatever the map size.
		for (int index = 0; index < players.length; index++) {
			players[index] = new CityState(index);
		}
		buildings = new BuildingInventory[inventoryLimit];
		for (int index = 0; index < buildings.length; index++) {
			buildings[index] = new BuildingInventory(index);
		}
		// bitmaps with one bit per slot, padded to whole 32-bit words
		mapData = new byte[((regionLimit >>> 3) & 0xfffc) + 4];
		occupancy = new byte[((serfLimit >>> 3) & 0xfffc) + 4];
		roadData = new byte[((buildingLimit >>> 3) & 0xfffc) + 4];
		buildingData = new byte[((inventoryLimit >>> 3) & 0xfffc) + 4];
		// Map sizes above 8 use 4-byte words with the DWORD mask; sizes of 8 and below use 2-byte
		// words with the WORD mask.
		if (mapSize > 8) {
			wordSize = 4;
			wordMask = BitWidth.DWORD.getMask();
			return;
		}
		wordSize = 2;
		wordMask = BitWidth.WORD.getMask();
	}

	/**
	 * Draws from this state's own rngState, which is separate from the static state in
	 * SeededRandom.
	 */
	public final int nextRandom() {
		return Mixer2.mix(rngState);
	}

}
