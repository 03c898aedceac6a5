package net.syretra.game.serflings.map;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.Mixer2;
import net.syretra.game.serflings.TickRunner;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;

/**
 * Builds the world of a new game from the setup's code (startPositions) and map size
 * (maxPlayers): heights, terrain with water and mountains, trees, stones, fish in the water,
 * mineral deposits in the mountains, and a castle site for every player. Everything is drawn from
 * one random state seeded by the code, so the same code gives the same map on every side.
 */
public final class MapGenerator {

	/** Tiles between two points of the coarse height grid. */
	private static final int CELL = 8;

	private final int[] random = new int[3];
	/** The castle sites placed so far. */
	private final int[] siteX = new int[4];
	private final int[] siteY = new int[4];
	private int sites;

	private MapGenerator(final int[] code) {
		for (int index = 0; index < 3; index++) {
			random[index] = (code != null && index < code.length ? code[index] : index * 1000) & 0xffff;
		}
		// the first outputs are thrown away, as SeededRandom does
		for (int cycles = 100; cycles > 0; cycles--) {
			Mixer2.mix(random);
		}
	}

	private int next(final int bound) {
		return Mixer2.mix(random) % bound;
	}

	/** The state of a new game: map, random state and castle sites (city x, y). */
	public static GameState generate(final GameSetup setup) {
		final GameState state = new GameState(setup);
		final MapGenerator generator = new MapGenerator(setup.startPositions);
		final int widthBits = 5 + setup.maxPlayers / 2;
		final int heightBits = 5 + Math.max(setup.maxPlayers - 1, 0) / 2;
		state.map = createGrid(widthBits, heightBits);
		for (int index = 0; index < 3; index++) {
			state.rngState[index] = generator.next(0x10000);
		}
		state.deaths = TickRunner.UNDECIDED;
		// entry 0 of every table stands for "none" and is never handed out
		state.mapData[0] = (byte) 0x80;
		state.occupancy[0] = (byte) 0x80;
		state.roadData[0] = (byte) 0x80;
		state.buildingData[0] = (byte) 0x80;
		state.unitCount = 1;
		state.regionCount = 1;
		state.cityCount = 1;
		state.bridgeCount = 1;
		state.regions[0].reset();
		state.stockCount = 8;
		generator.landscape(state.map);
		int player = 0;
		for (final Object entry : setup.players) {
			if (player >= state.players.length) {
				break;
			}
			final PlayerSlot slot = (PlayerSlot) entry;
			if (slot.kind != PlayerKind.NONE && !generator.placeCastleSite(state, state.players[player], player)) {
				// no site of its own: the player stays out of the game
				slot.kind = PlayerKind.NONE;
			}
			player++;
		}
		lowerPeaks(state.map);
		return state;
	}

	/**
	 * An empty grid: map positions are ((y << shift) + x) * 4 with shift = widthBits; the masks
	 * and direction offsets are in the same units, and the spiral table lists map offsets.
	 */
	public static TileGrid createGrid(final int widthBits, final int heightBits) {
		final int width = 1 << widthBits;
		final int height = 1 << heightBits;
		final TileGrid grid = new TileGrid();
		grid.setWidthBits(widthBits);
		grid.setHeightRows(height);
		RoadPlanner.planRoads(grid);
		final Tile2[] tiles = new Tile2[width * height];
		for (int index = 0; index < tiles.length; index++) {
			tiles[index] = new Tile2();
			tiles[index].setIndex(index << 2);
		}
		grid.setObjects(tiles);
		grid.setHeights(new int[tiles.length]);
		return grid;
	}

	/** Heights 0..31 from a coarse random grid; terrain, trees, stones, fish and deposits by height. */
	private void landscape(final TileGrid grid) {
		final int width = grid.getWidth();
		final int height = grid.getHeightRows();
		final int cellsX = width / CELL;
		final int cellsY = height / CELL;
		final int[] coarse = new int[cellsX * cellsY];
		final int[] deposit = new int[coarse.length];
		for (int index = 0; index < coarse.length; index++) {
			coarse[index] = next(32);
			deposit[index] = 1 + next(4);
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int cx = x / CELL;
				final int cy = y / CELL;
				final int fx = x % CELL;
				final int fy = y % CELL;
				final int a = coarse[cy * cellsX + cx];
				final int b = coarse[cy * cellsX + (cx + 1) % cellsX];
				final int c = coarse[(cy + 1) % cellsY * cellsX + cx];
				final int d = coarse[(cy + 1) % cellsY * cellsX + (cx + 1) % cellsX];
				final int top = a * (CELL - fx) + b * fx;
				final int bottom = c * (CELL - fx) + d * fx;
				final int level = Math.min(31, Math.max(0, (top * (CELL - fy) + bottom * fy) / (CELL * CELL) + next(3) - 1));
				final Tile2 tile = grid.getTileAt(grid.indexFromCoords(x, y));
				tile.setPathData(level);
				grid.getHeightMapCopy()[grid.linearIndex(x, y)] = level;
				final int variant = next(4);
				final TerrainType terrain = terrainFor(level, variant);
				tile.setTerrainCodes(terrain.getCode() << 4 | terrain.getCode());
				tile.setObjectData(objectFor(terrain, next(100), next(8)).getCode());
				if (terrain.getCode() <= TerrainType.WATER_4.getCode()) {
					// fish: the water tile's low byte holds how many the fisherman can still catch
					tile.setLowByte(2 + 2 * variant);
				}
				if (terrain.getCode() >= TerrainType.MOUNTAIN_1.getCode() && terrain.getCode() <= TerrainType.MOUNTAIN_3.getCode()
						&& next(4) == 0) {
					// deposit: kind 1 gold, 2 iron, 3 coal, 4 granite in bits 5..7, amount in 0..4
					tile.setLowByte(deposit[cy * cellsX + cx] << 5 | 4 + next(28));
				}
			}
		}
		// a tile's two triangles lie right and down of it, so the tiles right, down-right and down
		// of a water tile are corners of its water too: the fisherman on the shore tries them as well
		// (SerflingTasks.fish), and they hold the fish of that water tile
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final Tile2 tile = grid.getTileAt(grid.indexFromCoords(x, y));
				for (int step = 1; step < 4 && tile.getLowByte() == 0; step++) {
					final Tile2 water = grid.getTileAt(grid.indexFromCoords((x - (step & 1)) & (width - 1), (y - (step >> 1)) & (height - 1)));
					if ((water.getTerrainCodes() & 0xf) <= TerrainType.WATER_4.getCode()) {
						tile.setLowByte(water.getLowByte());
					}
				}
			}
		}
	}

	/**
	 * A serf steps at most 4 heights up or down (SerflingMovement's step table): lowers the peaks
	 * until no two neighbouring tiles differ by more.
	 */
	private static void lowerPeaks(final TileGrid grid) {
		final int width = grid.getWidth();
		final int height = grid.getHeightRows();
		for (boolean lowered = true; lowered;) {
			lowered = false;
			for (int index = 0; index < width * height; index++) {
				final int x = index % width, y = index / width, pos = grid.indexFromCoords(x, y);
				// the steps a serf takes, across the map's edges too
				for (final Direction direction : Direction.DIRECTIONS_SUBSET) {
					final int low = (grid.getTileAt((pos + grid.counterFor(direction)) & grid.getCounterA()).getPathData() & 31) + 4;
					if ((grid.getTileAt(pos).getPathData() & 31) > low) {
						grid.getTileAt(pos).setPathData(grid.getTileAt(pos).getPathData() & 0xe0 | low);
						grid.getHeightMapCopy()[grid.linearIndex(x, y)] = low;
						lowered = true;
					}
				}
			}
		}
	}

	private static TerrainType terrainFor(final int level, final int variant) {
		if (level < 7) {
			return TerrainType.fromCode(TerrainType.WATER_1.getCode() + Math.min(3, (7 - level) / 2));
		}
		if (level < 9) {
			return TerrainType.fromCode(TerrainType.DESERT_1.getCode() + variant % 3);
		}
		if (level < 21) {
			// meadow (GRASS_2, where foresters plant and farmers sow) with patches of GRASS_3
			return variant == 0 ? TerrainType.GRASS_3 : TerrainType.GRASS_2;
		}
		if (level < 27) {
			return TerrainType.fromCode(TerrainType.MOUNTAIN_1.getCode() + variant % 3);
		}
		return TerrainType.fromCode(TerrainType.SNOW_1.getCode() + variant % 2);
	}

	/** Trees on grass, stones on grass and sand, nothing elsewhere. */
	private static MapObjectType objectFor(final TerrainType terrain, final int roll, final int variant) {
		final int code = terrain.getCode();
		if (code >= TerrainType.GRASS_1.getCode() && code <= TerrainType.GRASS_4.getCode()) {
			if (roll < 8) {
				return MapObjectType.fromCode(MapObjectType.TREE_ANIMATION_1.getCode() + variant);
			}
			if (roll < 14) {
				return MapObjectType.fromCode(MapObjectType.FIR_ANIMATION_1.getCode() + variant);
			}
		}
		if (code >= TerrainType.GRASS_1.getCode() && code <= TerrainType.DESERT_3.getCode() && roll >= 97) {
			return MapObjectType.STONES_REMAINING_8;
		}
		return MapObjectType.NONE;
	}

	/**
	 * Finds the flattest free grass spot near the middle of the player's quarter of the map,
	 * clears the ground around it and puts the player's cursor there for
	 * WorldUpdater.createStock.
	 */
	/**
	 * Picks the flattest grass site in reach of the player's quarter of the map that lies, with its
	 * flag, beyond the land of the castles placed before (their radius, 9); false when there is none.
	 */
	private boolean placeCastleSite(final GameState state, final CityState city, final int player) {
		final TileGrid grid = state.map;
		final int width = grid.getWidth();
		final int height = grid.getHeightRows();
		final int startX = (player & 1) * width / 2 + width / 4 + next(width / 8 + 1);
		final int startY = (player >> 1) * height / 2 + height / 4 + next(height / 8 + 1);
		int bestX = startX;
		int bestY = startY;
		int bestScore = Integer.MAX_VALUE;
		for (int entry = 0; 2 * entry + 1 < SpiralTable.offsets.length; entry++) {
			final int x = (startX + SpiralTable.offsets[2 * entry]) & (width - 1);
			final int y = (startY + SpiralTable.offsets[2 * entry + 1]) & (height - 1);
			final int score = siteScore(grid, x, y);
			// the castle's flag too: a flag on land taken before joins no road of its own
			final int[] flag = grid.getCoords((grid.indexFromCoords(x, y) + grid.counterFor(Direction.DOWN_RIGHT)) & grid.getCounterA());
			boolean free = true;
			for (int other = 0; other < sites; other++) {
				free &= grid.wrappedDistance(siteX[other], siteY[other], x, y) > 9
						&& grid.wrappedDistance(siteX[other], siteY[other], flag[0], flag[1]) > 9;
			}
			if (free && score < bestScore) {
				bestScore = score;
				bestX = x;
				bestY = y;
			}
		}
		if (bestScore == Integer.MAX_VALUE) {
			return false;
		}
		siteX[sites] = bestX;
		siteY[sites++] = bestY;
		final int centre = grid.getTileAt(grid.indexFromCoords(bestX, bestY)).getPathData() & 0x1f;
		for (int entry = 0; entry < 19; entry++) {
			final int x = (bestX + SpiralTable.offsets[2 * entry]) & (width - 1);
			final int y = (bestY + SpiralTable.offsets[2 * entry + 1]) & (height - 1);
			final Tile2 tile = grid.getTileAt(grid.indexFromCoords(x, y));
			tile.setObjectData(MapObjectType.NONE.getCode());
			tile.setPathData(tile.getPathData() & 0xe0 | centre);
			if (terrainCode(tile) < TerrainType.GRASS_1.getCode() || terrainCode(tile) > TerrainType.GRASS_4.getCode()) {
				tile.setTerrainCodes(TerrainType.GRASS_2.getCode() << 4 | TerrainType.GRASS_2.getCode());
				// the fish or deposit of the water or mountain it was goes with it
				tile.setLowByte(0);
			}
		}
		// the ground around climbs or falls at most 2 a ring, so lowerPeaks keeps the site at centre
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int ring = Math.max(Math.min((x - bestX) & (width - 1), (bestX - x) & (width - 1)),
						Math.min((y - bestY) & (height - 1), (bestY - y) & (height - 1)));
				final int slope = 2 * Math.max(0, ring - 2);
				final Tile2 tile = grid.getTileAt(grid.indexFromCoords(x, y));
				final int level = Math.max(centre - slope, Math.min(centre + slope, tile.getPathData() & 0x1f));
				tile.setPathData(tile.getPathData() & 0xe0 | level);
				grid.getHeightMapCopy()[grid.linearIndex(x, y)] = level;
			}
		}
		city.setX(bestX);
		city.setY(bestY);
		city.pathBits = centre;
		return true;
	}

	/** Lower is better: height spread and the tiles that are not grass within two rings. */
	private static int siteScore(final TileGrid grid, final int cx, final int cy) {
		int low = 31;
		int high = 0;
		int bad = 0;
		for (int entry = 0; entry < 19; entry++) {
			final int x = (cx + SpiralTable.offsets[2 * entry]) & (grid.getWidth() - 1);
			final int y = (cy + SpiralTable.offsets[2 * entry + 1]) & (grid.getHeightRows() - 1);
			final Tile2 tile = grid.getTileAt(grid.indexFromCoords(x, y));
			final int level = tile.getPathData() & 0x1f;
			low = Math.min(low, level);
			high = Math.max(high, level);
			if (terrainCode(tile) < TerrainType.GRASS_1.getCode() || terrainCode(tile) > TerrainType.GRASS_4.getCode()) {
				bad++;
			}
		}
		return (high - low) + bad * 8;
	}

	private static int terrainCode(final Tile2 tile) {
		return tile.getTerrainCodes() & 0xf;
	}
}
