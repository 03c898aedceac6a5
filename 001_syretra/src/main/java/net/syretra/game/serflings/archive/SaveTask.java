/*
 * Writes a GameState to a save slot's file, which callers run through call(). First comes a fixed
 * 34762-byte little-endian header of game, setup and player fields, the session UUID and one block
 * per unit. Then come the map tile bytes in chunks, and four record tables (16-byte regions,
 * 70-byte cities, 18-byte roads, 120-byte buildings), each after its occupancy bitmap. Before each
 * table some stored references in the live state are multiplied in place by record sizes.
 * Assert.stateChangeOverride stays true for the whole write and is cleared in finally, even on
 * failure.
 */
package net.syretra.game.serflings.archive;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.savegame.model.SaveArchive;
import net.syretra.game.serflings.savegame.model.SaveVersion;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.map.Direction;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

/**
 * Task that writes the current game state to the given save slot.
 *
 */
public final class SaveTask extends BufferCodec implements Callable {
	/**
	 * Supplies the slot table and the directory that the output path is resolved against.
	 */
	private SaveArchive manager;
	/**
	 * Index into manager.slots; -1 makes save() return without touching any file.
	 */
	private int slot = -1;
	private GameState state;

	/**
	 * Keeps references to the archive and state; nothing is written until call() runs.
	 */
	public SaveTask(SaveArchive manager, int slot, GameState state) {
		this.manager = manager;
		this.slot = slot;
		this.state = state;
	}

	/**
	 * Lets the IOException from Files.newOutputStream and writeBytes propagate without being
	 * declared.
	 */
	@SneakyThrows
	private Void save() {
		Path path;
		if (this.slot == -1) return null;

		// A slot that already has a file is overwritten; otherwise the name is built from the
		// index, e.g. slot 3 gives SAVE3.DS in the archive directory.
		if ((path = this.manager.slots[this.slot].file) == null) {
			path = this.manager.directory.resolve("SAVE" + this.slot + ".DS");
		}

		// Files.newOutputStream with no options creates the file or truncates an existing one, so
		// a failed write leaves a partial file.
		try (OutputStream stream = Files.newOutputStream(path)) {
			try {
				Assert.stateChangeOverride = true;

				// The return value is ignored here; refresh() is called again at offset 190 and
				// that result is stored.
				state.map.refresh();
				int wordSize = state.wordSize;
				// The size is the 250-byte header plus four unit blocks of 8628 bytes (250 + 4 *
				// 8628 = 34762), matching the offsets used in the unit loop below.
				ByteBuffer buffer = allocateLittleEndian(34762);
				putValue(buffer, 0, 4, state.map.getHeaderField0());
				putValue(buffer, 4, 4, state.map.getHeaderField4());
				putValue(buffer, 8, 4, state.map.getHeaderField8());
				putValue(buffer, 12, 4, state.map.getHeaderField12());
				putValue(buffer, 16, 2, state.map.getHeaderField16());
				putValue(buffer, 18, 4, state.map.getHeaderField18());
				putValue(buffer, 22, 4, state.map.getHeaderField22());
				putValue(buffer, 26, 4, state.map.getHeaderField26());
				putValue(buffer, 30, 4, state.map.getHeaderField30());
				putValue(buffer, 34, 4, state.map.getHeaderField34());
				putValue(buffer, 38, 4, state.map.getTileBlockCount());
				putValue(buffer, 42, 2, state.map.getHeaderField42());
				putValue(buffer, 44, 2, state.map.getHeaderField44());
				putValue(buffer, 46, 2, state.map.getHeaderField46());
				putValue(buffer, 48, 4, state.map.getHeaderField48());
				putValue(buffer, 52, 2, state.map.getHeaderField52());
				putValue(buffer, 54, 4, state.map.getHeaderField54());
				putValue(buffer, 58, 2, state.map.getHeaderField58());
				putValue(buffer, 60, 2, state.map.getHeaderField60());
				putValue(buffer, 62, 2, state.map.getHeaderField62());
				putValue(buffer, 64, 2, state.map.getHeaderField64());
				putValue(buffer, 66, 1, state.mapWidth);

				// Bit 0 of mapHeight is reassigned on each pass, so with two or more units only
				// unit 1's options[0] decides it; the state field itself is changed, not just the
				// saved byte.
				for (int i = 0; i < state.units.length && i <= 1; ++i) {
					state.mapHeight = BitOps.assignBit(state.mapHeight, 0, state.units[i].options[0] != 0);
				}

				putValue(buffer, 67, 1, state.mapHeight);
				putValue(buffer, 68, 4, state.turnCount);
				putValue(buffer, 72, 1, state.gold);
				putValue(buffer, 73, 1, state.food);
				putValue(buffer, 74, 2, state.config.mode.getCode());
				putValue(buffer, 76, 2, state.wood);
				putValue(buffer, 78, 2, state.stone);
				putValue(buffer, 80, 2, state.iron);
				putValue(buffer, 82, 2, state.population);
				putValues(buffer, 84, 2, state.rngState);
				putValue(buffer, 90, 2, state.regionCount);
				putValue(buffer, 92, 2, state.cityCount);
				putValue(buffer, 94, 2, state.unitCount);
				putValue(buffer, 96, 2, state.happiness);
				putValue(buffer, 98, 2, state.army);
				putValue(buffer, 100, 2, state.farms);
				putValue(buffer, 102, 2, state.mines);
				putValues(buffer, 104, 2, state.playerScores);
				putValues(buffer, 112, 2, state.playerGold);
				putValue(buffer, 118, 2, state.time);
				putValue(buffer, 120, 2, state.map.getHeaderField120());

				// The map id goes to offset 122 only for TUTORIAL and to 124 only for MISSION; the
				// unused field of the pair is zero.
				if (state.config.mode == GameType.TUTORIAL) {
					putValue(buffer, 122, 2, state.config.mapId);
				} else {
					putValue(buffer, 122, 2, 0);
				}
				if (state.config.mode == GameType.MISSION) {
					putValue(buffer, 124, 2, state.config.mapId);
				} else {
					putValue(buffer, 124, 2, 0);
				}
				putValue(buffer, 126, 2, state.config.difficulty);

				// Pad the map name to eight characters.
				StringBuilder nameBuilder = new StringBuilder(state.config.title);
				while (nameBuilder.length() < 8) {
					nameBuilder = nameBuilder.append(" ");
				}

				// Write name into buffer.
				byte[] tutorialName = nameBuilder.toString().getBytes(StandardCharsets.US_ASCII);
				// Only the first eight bytes are stored, so longer titles are cut; US_ASCII
				// encoding turns non-ASCII characters into '?'.
				for (int i = 0; i < 8; ++i) {
					putValue(buffer, 128 + i, 1, tutorialName[i]);
				}

				putValue(buffer, 136, 2, state.config.maxPlayers);
				putValues(buffer, 138, 2, state.config.startPositions);

				// Entries the switch does not assign keep a fresh PlayerSlot's defaults. The list
				// must hold at least four players, or get() throws.
				PlayerSlot[] tutorialNameSlots = {new PlayerSlot(), new PlayerSlot(), new PlayerSlot(), new PlayerSlot()};
				PlayerSlot[] tutorialNameSlots2 = {new PlayerSlot(), new PlayerSlot()};
				List<PlayerSlot> slots = state.config.players;

				// Distribute the configured players over the save slots.
				switch (state.config.mode) {
					// Player 0 goes to the second array, leaving entry 0 of the four-slot array at
					// its defaults.
					case SINGLEPLAYER:
						tutorialNameSlots2[0] = slots.get(0);
						tutorialNameSlots[1] = slots.get(1);
						tutorialNameSlots[2] = slots.get(2);
						tutorialNameSlots[3] = slots.get(3);
						break;
					// All four players fill the four-slot array, and both entries of the second
					// array stay default.
					case COMPUTER_ONLY:
						tutorialNameSlots[0] = slots.get(0);
						tutorialNameSlots[1] = slots.get(1);
						tutorialNameSlots[2] = slots.get(2);
						tutorialNameSlots[3] = slots.get(3);
						break;
					case MULTIPLAYER:
						tutorialNameSlots2[0] = slots.get(0);
						tutorialNameSlots2[1] = slots.get(1);
						tutorialNameSlots[2] = slots.get(2);
						tutorialNameSlots[3] = slots.get(3);
						break;
					default:
						tutorialNameSlots2[0] = slots.get(0);
						tutorialNameSlots[1] = slots.get(1);
						tutorialNameSlots[2] = slots.get(2);
						tutorialNameSlots[3] = slots.get(3);
						break;
				}

				// Write player images.
				for (int i = 0; i < tutorialNameSlots.length; ++i) {
					// A slot of kind NONE always stores PlayerImage.NONE, whatever image it
					// carries.
					if (tutorialNameSlots[i].kind == PlayerKind.NONE) {
						putValue(buffer, 144 + i, 1, PlayerImage.NONE.getCode());
					} else {
						putValue(buffer, 144 + i, 1, tutorialNameSlots[i].image.getCode());
					}
				}

				// Write alliances.
				for (int i = 0; i < tutorialNameSlots.length; ++i) {
					putValue(buffer, 148 + i, 1, tutorialNameSlots[i].level);
				}

				for (int i = 0; i < tutorialNameSlots.length; ++i) {
					putValue(buffer, 152 + i, 1, tutorialNameSlots[i].strength);
				}

				for (int i = 0; i < tutorialNameSlots.length; ++i) {
					putValue(buffer, 156 + i, 1, tutorialNameSlots[i].luck);
				}

				// Bytes 160 to 163 come from the two-entry array, the one filled for SINGLEPLAYER,
				// MULTIPLAYER and the default case.
				putValue(buffer, 160, 1, tutorialNameSlots2[0].strength);
				putValue(buffer, 161, 1, tutorialNameSlots2[1].strength);
				putValue(buffer, 162, 1, tutorialNameSlots2[0].luck);
				putValue(buffer, 163, 1, tutorialNameSlots2[1].luck);
				putValue(buffer, 164, 2, state.speed);
				putValue(buffer, 166, 2, state.seed);
				putValue(buffer, 168, 1, state.difficulty.getCode());
				putValue(buffer, 169, 1, state.selectedBuild.getValue());
				putValue(buffer, 170, 2, state.cursorX);
				putValue(buffer, 172, 2, state.cursorY);
				putValue(buffer, 174, 2, state.bridgeCount);
				putValue(buffer, 176, 2, state.scrollX);
				putValue(buffer, 178, 2, state.scrollY);
				putValue(buffer, 180, 2, state.zoom);
				putValue(buffer, 182, 2, state.selectedUnit);

				putValue(buffer, 184, 4, state.map.getHeaderField184());
				putValue(buffer, 188, 2, state.newRoadCount);
				putValue(buffer, 190, 2, state.map.refresh());

				putValue(buffer, 192, 2, state.towerCount);
				putValue(buffer, 194, 2, state.wallCount);
				putValue(buffer, 196, 2, state.tickCount);
				putValue(buffer, 198, 2, state.playerCount);
				putValue(buffer, 200, 2, state.kills);
				putValue(buffer, 202, 2, state.deaths);
				putValue(buffer, 204, 1, state.score);
				putValue(buffer, 205, 1, state.lives);
				putValue(buffer, 206, 4, state.map.getHeaderField206());

				// Save format version.
				putValue(buffer, 210, 1, SaveVersion.V9.getCode());
				putValue(buffer, 211, 4, state.eventCount);
				putValue(buffer, 215, 1, state.config.optionBits);

				putValue(buffer, 218, 2, state.flagCount);
				putValue(buffer, 220, 2, state.tick);
				putValue(buffer, 222, 2, state.castleCount);

				// Write the session UUID into 224..239, before the first player block at 250.
				UUID uuid = state.uuid;
				// Absolute putLong follows the buffer's byte order, so each half of the UUID is
				// stored little-endian when allocateLittleEndian sets that order.
				buffer.putLong(224, uuid.getMostSignificantBits());
				buffer.putLong(224 + 8, uuid.getLeastSignificantBits());

				// Write each player's block.
				for (int i = 0; i < state.units.length; ++i) {
					// Unit i's block starts at 250 + i * 8628; e.g. unit 2 starts at 17506.
					state.units[i].write(buffer, 226 + 24 + i * 8628);
				}

				writeBytes(stream, buffer, buffer.capacity());

				// Map data, written in chunks of at most 38000 bytes.
				int mapOffset = 0;
				// Eight bytes per tile block. For example, 10000 blocks give 80000 bytes, written
				// as chunks of 38000, 38000 and 4000. When the count is zero, the do-while writes
				// one empty chunk and exits.
				int remaining = state.map.getTileBlockCount() << 3;
				int[] mapMapDataCopy = state.map.getTileData();
				do {
					int chunkSize = Math.min(remaining, 38000);
					buffer = allocateLittleEndian(chunkSize);
					for (int i = 0; i < chunkSize; ++i) {
						// Each int of tile data is stored as a single byte.
						putValue(buffer, 0 + i, 1, mapMapDataCopy[mapOffset + i]);
					}
					mapOffset += chunkSize;
					writeBytes(stream, buffer, buffer.capacity());
					remaining -= chunkSize;
				} while (remaining != 0);

				// Runs over unitCount records of state.regions, one per 16-byte step. It only
				// touches regions whose task is IDLING_PATH and whose four-byte counter is
				// positive.
				for (int i = 0; i + 0 < 16 * state.unitCount; i += 16) {
					TileData region = state.regions[i / 16];

					if (region.getTask() == SerflingTask.IDLING_PATH) {
						int regionGarrison = BitOps.fromBytesLittleEndian(region.getCounterByte0(), region.getCounterByte1(),
								region.getCounterByte2(), region.getCounterByte3());
						if (regionGarrison > 0) {
							// The counter is stored scaled by 70.
							int[] regionGarrison2 = BitOps.splitBytes(regionGarrison * 70);
							region.setCounterByte0(regionGarrison2[0]);
							region.setCounterByte1(regionGarrison2[1]);
							region.setCounterByte2(regionGarrison2[2]);
							region.setCounterByte3(regionGarrison2[3]);
						}

					}
				}

				// Region bitmap, then the region records in chunks.
				int lastRegion = state.unitCount - 1;
				if (lastRegion >= 0) {
					// Four bitmap bytes per 32 records. For example, 40 records give last index
					// 39, (39 >>> 5) << 2 = 4, plus 4, so 8 bytes.
					int bitmapSize = ((lastRegion >>> 5) << 2) + 4;
					buffer = allocateLittleEndian(bitmapSize);
					for (int i = 0; i < bitmapSize; ++i) {
						putValue(buffer, 0 + i, 1, state.mapData[0 + i] & 0xFF);
					}

					writeBytes(stream, buffer, buffer.capacity());
					int recordOffset = 0;
					int used = 0;
					buffer = allocateLittleEndian(38000);
					// The 38000-byte buffer holds exactly 2375 records. It is flushed and reused
					// from offset 0 only when full, and the final flush below writes the
					// remainder, or a full buffer when the count is an exact multiple.
					for (int i = 0; i < 16 * state.unitCount; i += 16) {
						if (used >= 38000) {
							writeBytes(stream, buffer, used);
							recordOffset = 0;
							used = 0;
						}

						used += 16;
						state.regions[i / 16].writeRegion(buffer, recordOffset);
						recordOffset += 16;
					}

					writeBytes(stream, buffer, used);
				}
				// Runs after the region table and before the city neighbours are scaled and
				// written.
				adjustUnitPaths(state);

				// Neighbour references are stored scaled; UP_LEFT uses 18 when bit 6 of the level is set.
				for (int i = 0; i + 0 < 70 * state.regionCount; i += 70) {
					// Only positive neighbour entries are scaled; zero and negative ones are
					// stored as they are. For example, 5 becomes 350, or 90 for UP_LEFT with bit 6
					// set.
					SerfState city = state.cities[i / 70];

					if (city.neighbours[Direction.RIGHT.getIndex()] > 0) {
						city.neighbours[Direction.RIGHT.getIndex()] = 70 * city.neighbours[Direction.RIGHT.getIndex()];
					}

					if (city.neighbours[Direction.DOWN_RIGHT.getIndex()] > 0) {
						city.neighbours[Direction.DOWN_RIGHT.getIndex()] = 70 * city.neighbours[Direction.DOWN_RIGHT.getIndex()];
					}

					if (city.neighbours[Direction.DOWN.getIndex()] > 0) {
						city.neighbours[Direction.DOWN.getIndex()] = 70 * city.neighbours[Direction.DOWN.getIndex()];
					}

					if (city.neighbours[Direction.LEFT.getIndex()] > 0) {
						city.neighbours[Direction.LEFT.getIndex()] = 70 * city.neighbours[Direction.LEFT.getIndex()];
					}

					if (city.neighbours[Direction.UP.getIndex()] > 0) {
						city.neighbours[Direction.UP.getIndex()] = 70 * city.neighbours[Direction.UP.getIndex()];
					}

					if (BitOps.isBitSet(city.level, 6)) {
						if (city.neighbours[Direction.UP_LEFT.getIndex()] > 0) {
							city.neighbours[Direction.UP_LEFT.getIndex()] = 18 * city.neighbours[Direction.UP_LEFT.getIndex()];
						}
					} else {
						if (city.neighbours[Direction.UP_LEFT.getIndex()] > 0) {
							city.neighbours[Direction.UP_LEFT.getIndex()] = 70 * city.neighbours[Direction.UP_LEFT.getIndex()];
						}
					}
				}

				int lastCity = state.regionCount - 1;
				if (lastCity >= 0) {
					// Same bitmap sizing as the region table, taken from state.occupancy.
					int bitmapSize = ((lastCity >>> 5) << 2) + 4;
					buffer = allocateLittleEndian(bitmapSize);
					for (int i = 0; i < bitmapSize; ++i) {
						putValue(buffer, 0 + i, 1, state.occupancy[0 + i] & 0xFF);
					}

					writeBytes(stream, buffer, buffer.capacity());
					int recordOffset = 0;
					int used = 0;
					// 37940 is 542 city records of 70 bytes, so a full buffer never splits a
					// record.
					buffer = allocateLittleEndian(37940);
					for (int i = 0; i < 70 * state.regionCount; i += 70) {
						if (used >= 37940) {
							writeBytes(stream, buffer, used);
							recordOffset = 0;
							used = 0;
						}

						used += 70;
						state.cities[i / 70].write(buffer, recordOffset);
						recordOffset += 70;
					}

					writeBytes(stream, buffer, used);
				}
				// Runs after the city table and before road positions are scaled and written.
				scaleTileCosts(state);

				for (int i = 0; i + 0 < 18 * state.cityCount; i += 18) {
					Building road = state.roads[i / 18];
					int value;

					// A road is rescaled only when settings bit 5 is clear, the flags byte is not
					// negative (or the type is CASTLE), and its encoded position is positive.
					if (!BitOps.isBitSet(road.settings, 5) &&
							(
									!IntOps.isByteNegative(road.flags) || road.getType() == BuildingType.CASTLE
							) && (value = road.encodePosition()) > 0) {
						// The two low flag bits are ignored. For example, flags 98 masks to 96 and
						// scales by 120, while flags 4 scales by 70.
						switch (road.flags & 0xFC) {
							case 40:
							case 96:
							case 224:
								value = 120 * value;
								break;
							default:
								value = 70 * value;
								break;
						}
						// The scaled value is stored back into the road, so the state keeps the
						// multiplied position after saving.
						road.decodePosition(value);
					}
				}

				int lastRoad = state.cityCount - 1;
				if (lastRoad >= 0) {
					int bitmapSize = ((lastRoad >>> 5) << 2) + 4;
					buffer = allocateLittleEndian(bitmapSize);
					for (int i = 0; i < bitmapSize; ++i) {
						putValue(buffer, 0 + i, 1, state.roadData[0 + i] & 0xFF);
					}

					writeBytes(stream, buffer, buffer.capacity());
					int recordOffset = 0;
					int used = 0;
					// 37998 is 2111 road records of 18 bytes.
					buffer = allocateLittleEndian(37998);
					for (int i = 0; i < 18 * state.cityCount; i += 18) {
						if (used >= 37998) {
							writeBytes(stream, buffer, used);
							recordOffset = 0;
							used = 0;
						}

						used += 18;
						state.roads[i / 18].write(buffer, recordOffset);
						recordOffset += 18;
					}

					writeBytes(stream, buffer, used);
				}
				// Runs after the road table and before the building table is written.
				scaleBuildingValues(state);

				// The building table's record count comes from bridgeCount, the same value stored
				// at header offset 174.
				int lastBuilding = state.bridgeCount - 1;
				if (lastBuilding >= 0) {
					int bitmapSize = ((lastBuilding >>> 5) << 2) + 4;
					buffer = allocateLittleEndian(bitmapSize);
					for (int i = 0; i < bitmapSize; ++i) {
						putValue(buffer, 0 + i, 1, state.buildingData[0 + i] & 0xFF);
					}

					writeBytes(stream, buffer, buffer.capacity());
					int recordOffset = 0;
					int used = 0;
					buffer = allocateLittleEndian(38000);
					for (int i = 0; i < 120 * state.bridgeCount; i += 120) {
						// The flush threshold of 37920 (316 records of 120 bytes) leaves the last
						// 80 bytes of the 38000-byte buffer unused.
						if (used >= 37920) {
							writeBytes(stream, buffer, used);
							recordOffset = 0;
							used = 0;
						}

						used += 120;
						state.buildings[i / 120].write(buffer, recordOffset);
						recordOffset += 120;
					}

					writeBytes(stream, buffer, used);
				}
			} finally {
				// Runs before the stream is closed, whether or not the write succeeded.
				Assert.stateChangeOverride = false;
			}
		}

		return null;
	}

	/**
	 * Always returns null once the save completes; IO failures reach the caller as exceptions.
	 */
	@Override
	public final Object call() {
		return save();
	}
}
