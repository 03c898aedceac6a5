package net.syretra.game.serflings;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.syretra.game.serflings.map.PlacementType;
import net.syretra.game.serflings.map.TileType;
import net.syretra.util.BitOps;

/**
 * One player's record: the economy (counters per good, building and profession, priorities,
 * military, statistics) and the player's interface cursor. A savegame holds four of them, each in
 * a block of {@link #SIZE} bytes that {@link #readCity} and {@link #write} share.
 */
public final class CityState implements Serializable {

	/** Bytes per player block in a savegame. */
	public static final int SIZE = 8628;
	/** Samples of the history rings: ProductionStatsDialog reads terrainMap as a ring of 120. */
	public static final int HISTORY = 120;

	/** The player number 0..3; every getter of the player number reads this one field. */
	public int index;

	// interface cursor
	public int x;
	public int y;
	public int mode;
	public int score;
	public TileType tileType = TileType.NONE;
	public BuildType buildType = BuildType.NONE;
	public PlacementType placementType = PlacementType.NONE;
	public int pathBits;
	public boolean busy;
	public boolean analysisDisabled;
	public int selectedBuilding;
	public int selectedIndex;
	public int selectedInventory;
	public int selectedTransport;
	public int brush;
	public int cursor;
	public int filter;
	public int frame;
	public int gridSize;
	public int layer;
	public int marker;
	public int overlayMode;
	public int priority;
	public int rotation;
	public int speed;
	public int tint;
	public int volume;
	public int zoom;

	// flags: bit 3 has a castle, bit 6 active, bit 7 a computer player
	public int flags;
	public int cityFlags;
	public int policyBits;
	public int level;
	public int[] options = new int[4];

	// economy counters, indexed by BuildingType/Good/SerflingProfession index or appeal code
	/** Finished buildings per type (a castle aside); BuildingCompletion counts them as built. */
	public int[] buildingCounts = new int[26];
	/** Building sites per type; BuildingCompletion counts them down as unbuilt. */
	public int[] brokenCounts = new int[26];
	public int[] built = buildingCounts;
	public int[] unbuilt = brokenCounts;
	/** The sites the statistics box marks beside each count of finished buildings. */
	public int[] pendingCounts = brokenCounts;
	public int[] productionCounts = new int[26];
	/** Goods the player's serfs gathered or made, per good (at most 255); also read as goodsStock. */
	public int[] goodCounts = new int[32];
	public int[] goodsStock = goodCounts;
	public int[] producedGoods = new int[32];
	public int[] professionCounts = new int[28];
	/** The serfs per profession as the statistics box reads them: the same table. */
	public int[] harvestCounts = professionCounts;
	public int[] workerCounts = new int[28];
	public int[] roadGrid = new int[26];
	public int[] blockedTiles = new int[26];
	public int[] objectCounts = new int[44];
	public int[] mapCounts = new int[44];
	public int[] overlayCounts = new int[44];
	public int[] landTable = new int[44];
	/** Last nonzero score per desirability factor, see appeal.DesirabilityFactors. */
	public int[] factorScores = new int[34];
	/** Rows category * 4 + time scale of percentages, rings of GameContext.STAT_RING samples. */
	public int[][] statistics = new int[16][HISTORY];
	/** Production history per good over {@link #HISTORY} samples of 0..255. */
	public int[][] terrainMap = new int[26][HISTORY];
	public int buildingScore;

	// distribution and priorities
	public int[] flagPriorities = new int[26];
	public int[] toolPriorities = new int[9];
	public int[] priorities = new int[26];
	public int[] militarySettings = new int[4];
	/** Input priorities of the production buildings, see the getters below. */
	public int[] inputPriorities = new int[14];
	public int supplyRatioA;
	public int supplyRatioB;
	public int serfToKnightRate;
	public int castleKnights;
	/** Knight morale, 4096 standing for 100%. */
	public int satisfaction;
	public int productionRate;

	// military
	public int knightCount;
	public int militaryStrength;
	public int castleRecruitTimer;
	public int castleSettler;
	public int castleCount;
	public int guardCount;
	public int labour;
	public int materials;
	public int totalGoods;
	public int attackTarget;
	public int attackKnights;
	public int availableAttackers;
	public int[] attackersByDistance = new int[4];
	public int selectedAttackers;
	/** Old knight positions (x | row << 16), -1 when free. */
	public int[] positionSlots = {-1, -1, -1, -1, -1, -1, -1, -1};

	// economy scalars and caches
	public int cityX;
	public int cityY;
	public int woodcutterPos;
	public int sawmillPos;
	public int stonecutterPos;
	public int fishermanPos;
	public int flagIndex;
	public int serfIndex;
	public int lastIndex;
	public int lastUpdate;
	public int spreadFactor;
	public int stockLimit;
	public int stockTimer;
	public int goldTotal;
	public int gold;
	public int extraStones;
	public int extraTimber;
	public int weight;
	public int upgrades;
	public int maxSteps;
	public int inputDemand;
	public int outputDemand;
	public int assignedSerf;

	// messages and soil samples
	public int[] messageCodes = new int[64];
	public int[] messageData = new int[64];
	public int firstDepositSamples;
	public int secondDepositSamples;
	public int thirdDepositSamples;
	public int fourthDepositSamples;

	/** A request the player sent, kept until the simulation takes it; not saved. */
	public transient PlayerRequest request;

	public CityState(final int index) {
		this.index = index;
	}

	public final int getIndex() {
		return index;
	}

	public final int getPlayerIndex() {
		return index;
	}

	public final int getPlayerId() {
		return index;
	}

	public final int getNumber() {
		return index;
	}

	public final int getCityIndex() {
		return index;
	}

	public final int getCurrentPlayer() {
		return index;
	}

	/** The player number, stored into the owner bits (6..7) of the records this player creates. */
	public final int getSeed() {
		return index;
	}

	public final int getX() {
		return x;
	}

	public final void setX(final int x) {
		this.x = x;
	}

	public final int getY() {
		return y;
	}

	public final void setY(final int y) {
		this.y = y;
	}

	public final int getSelectedX() {
		return x;
	}

	public final int getSelectedY() {
		return y;
	}

	public final int getMode() {
		return mode;
	}

	public final void setMode(final int mode) {
		this.mode = mode;
	}

	public final TileType getTileType() {
		return tileType;
	}

	public final TileType getSelectedTileType() {
		return tileType;
	}

	public final void setTileType(final TileType tileType) {
		this.tileType = tileType;
	}

	public final BuildType getBuildType() {
		return buildType;
	}

	public final void setBuildType(final BuildType buildType) {
		this.buildType = buildType;
	}

	public final int getScore() {
		return score;
	}

	public final void setScore(final int score) {
		this.score = score;
	}

	public final PlacementType getPlacementType() {
		return placementType;
	}

	public final int getPathBits() {
		return pathBits;
	}

	public final boolean isBusy() {
		return busy;
	}

	public final boolean isAnalysisDisabled() {
		return analysisDisabled;
	}

	public final boolean hasCastle() {
		return BitOps.isBitSet(flags, 3);
	}

	public final boolean hasRequest() {
		return request != null;
	}

	public final void setRequest(final PlayerRequest request) {
		this.request = request;
	}

	public final int getFlags() {
		return flags;
	}

	public final void setFlags(final int flags) {
		this.flags = flags;
	}

	public final void setActive(final boolean active) {
		flags = BitOps.assignBit(flags, 6, active);
	}

	public final int[] landCounts() {
		return landTable;
	}

	public final void setBrush(final int brush) {
		this.brush = brush;
	}

	public final void setCursor(final int cursor) {
		this.cursor = cursor;
	}

	public final void setFilter(final int filter) {
		this.filter = filter;
	}

	public final void setFrame(final int frame) {
		this.frame = frame;
	}

	public final void setGridSize(final int gridSize) {
		this.gridSize = gridSize;
	}

	public final void setLayer(final int layer) {
		this.layer = layer;
	}

	public final void setMarker(final int marker) {
		this.marker = marker;
	}

	public final void setOverlayMode(final int overlayMode) {
		this.overlayMode = overlayMode;
	}

	public final void setPriority(final int priority) {
		this.priority = priority;
	}

	public final void setRotation(final int rotation) {
		this.rotation = rotation;
	}

	public final void setSpeed(final int speed) {
		this.speed = speed;
	}

	public final void setTint(final int tint) {
		this.tint = tint;
	}

	public final void setVolume(final int volume) {
		this.volume = volume;
	}

	public final void setZoom(final int zoom) {
		this.zoom = zoom;
	}

	public final int getWindmillPriority() {
		return inputPriorities[0];
	}

	public final int getPigFarmPriority() {
		return inputPriorities[1];
	}

	public final int getBoatYardPriority() {
		return inputPriorities[2];
	}

	public final int getToolmakerPriorityA() {
		return inputPriorities[3];
	}

	public final int getToolmakerPriorityB() {
		return inputPriorities[4];
	}

	public final int getArmourerPriorityA() {
		return inputPriorities[5];
	}

	public final int getArmourerPriorityB() {
		return inputPriorities[6];
	}

	public final int getSteelWorkerPriority() {
		return inputPriorities[7];
	}

	public final int getGoldsmithPriority() {
		return inputPriorities[8];
	}

	public final int getStoneMinePriority() {
		return inputPriorities[9];
	}

	public final int getCoalMinePriority() {
		return inputPriorities[10];
	}

	public final int getOreMinePriority() {
		return inputPriorities[11];
	}

	public final int getGoldMinePriority() {
		return inputPriorities[12];
	}

	public final int getForesterOutput() {
		return inputPriorities[13];
	}

	/**
	 * Reads the block of player {@code index} at {@code offset}.
	 */
	public static CityState readCity(final int index, final ByteBuffer buffer, final int offset) {
		final CityState city = new CityState(index);
		city.transfer(buffer, offset, false);
		return city;
	}

	/**
	 * Writes this player's block at {@code offset}; the player number is implied by the position.
	 */
	public final void write(final ByteBuffer buffer, final int offset) {
		transfer(buffer, offset, true);
	}

	/**
	 * The one layout of the block, used in both directions: scalars and counters as 4-byte values,
	 * enums by their code, and the history tables as one unsigned byte per sample (the samples are
	 * percentages and per-period counts). The rest of the block stays zero.
	 */
	private void transfer(final ByteBuffer b, final int offset, final boolean out) {
		final Block k = new Block(b, offset, out);
		x = k.i(x); y = k.i(y); mode = k.i(mode); score = k.i(score);
		tileType = TileType.fromCode(k.i(tileType.getCode()), TileType.NONE);
		buildType = BuildType.fromValue(k.i(buildType.getValue()), BuildType.NONE);
		placementType = PlacementType.values()[k.i(placementType.ordinal())];
		pathBits = k.i(pathBits);
		busy = k.i(busy ? 1 : 0) != 0;
		analysisDisabled = k.i(analysisDisabled ? 1 : 0) != 0;
		selectedBuilding = k.i(selectedBuilding); selectedIndex = k.i(selectedIndex);
		selectedInventory = k.i(selectedInventory); selectedTransport = k.i(selectedTransport);
		brush = k.i(brush); cursor = k.i(cursor); filter = k.i(filter); frame = k.i(frame);
		gridSize = k.i(gridSize); layer = k.i(layer); marker = k.i(marker); overlayMode = k.i(overlayMode);
		priority = k.i(priority); rotation = k.i(rotation); speed = k.i(speed); tint = k.i(tint);
		volume = k.i(volume); zoom = k.i(zoom);
		flags = k.i(flags); cityFlags = k.i(cityFlags); policyBits = k.i(policyBits); level = k.i(level);
		k.a(options);
		k.a(buildingCounts); k.a(brokenCounts); k.a(built); k.a(unbuilt); k.a(pendingCounts);
		k.a(productionCounts); k.a(goodCounts); k.a(goodsStock); k.a(producedGoods);
		k.a(professionCounts); k.a(harvestCounts); k.a(workerCounts); k.a(roadGrid); k.a(blockedTiles);
		k.a(objectCounts); k.a(mapCounts); k.a(overlayCounts); k.a(landTable);
		buildingScore = k.i(buildingScore);
		k.a(flagPriorities); k.a(toolPriorities); k.a(priorities); k.a(militarySettings); k.a(inputPriorities);
		supplyRatioA = k.i(supplyRatioA); supplyRatioB = k.i(supplyRatioB);
		serfToKnightRate = k.i(serfToKnightRate); castleKnights = k.i(castleKnights);
		satisfaction = k.i(satisfaction); productionRate = k.i(productionRate);
		knightCount = k.i(knightCount);
		militaryStrength = k.i(militaryStrength); castleRecruitTimer = k.i(castleRecruitTimer);
		castleSettler = k.i(castleSettler); castleCount = k.i(castleCount); guardCount = k.i(guardCount);
		labour = k.i(labour); materials = k.i(materials); totalGoods = k.i(totalGoods);
		attackTarget = k.i(attackTarget); attackKnights = k.i(attackKnights);
		availableAttackers = k.i(availableAttackers); k.a(attackersByDistance);
		selectedAttackers = k.i(selectedAttackers); k.a(positionSlots);
		cityX = k.i(cityX); cityY = k.i(cityY); woodcutterPos = k.i(woodcutterPos); sawmillPos = k.i(sawmillPos);
		stonecutterPos = k.i(stonecutterPos); fishermanPos = k.i(fishermanPos); flagIndex = k.i(flagIndex);
		serfIndex = k.i(serfIndex); lastIndex = k.i(lastIndex); lastUpdate = k.i(lastUpdate);
		spreadFactor = k.i(spreadFactor); stockLimit = k.i(stockLimit); stockTimer = k.i(stockTimer);
		goldTotal = k.i(goldTotal); gold = k.i(gold); extraStones = k.i(extraStones); extraTimber = k.i(extraTimber);
		weight = k.i(weight); upgrades = k.i(upgrades); maxSteps = k.i(maxSteps);
		inputDemand = k.i(inputDemand); outputDemand = k.i(outputDemand);
		assignedSerf = k.i(assignedSerf);
		k.a(messageCodes); k.a(messageData);
		firstDepositSamples = k.i(firstDepositSamples); secondDepositSamples = k.i(secondDepositSamples);
		thirdDepositSamples = k.i(thirdDepositSamples); fourthDepositSamples = k.i(fourthDepositSamples);
		for (final int[] row : statistics) {
			k.s(row);
		}
		for (final int[] row : terrainMap) {
			k.s(row);
		}
		if (k.pos - offset > SIZE) {
			throw new IllegalStateException("Player block exceeds " + SIZE + " bytes");
		}
	}

	/** A cursor over one player block that either stores or loads each value it passes. */
	private static final class Block {
		private final ByteBuffer buffer;
		private final boolean out;
		private int pos;

		Block(final ByteBuffer buffer, final int pos, final boolean out) {
			this.buffer = buffer;
			this.pos = pos;
			this.out = out;
		}

		int i(final int value) {
			if (out) {
				buffer.putInt(pos, value);
			}
			final int result = buffer.getInt(pos);
			pos += 4;
			return result;
		}

		void a(final int[] values) {
			for (int n = 0; n < values.length; n++) {
				values[n] = i(values[n]);
			}
		}

		void s(final int[] values) {
			for (int n = 0; n < values.length; n++) {
				if (out) {
					buffer.put(pos, (byte) values[n]);
				}
				values[n] = buffer.get(pos) & 0xFF;
				pos++;
			}
		}
	}
}
