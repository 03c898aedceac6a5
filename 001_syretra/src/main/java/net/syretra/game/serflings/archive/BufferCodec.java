package net.syretra.game.serflings.archive;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import net.syretra.game.serflings.BinaryRecord;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.IntPair;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.Direction;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;
import net.syretra.util.IntOps;

/**
 * Reads and writes little-endian values and records of a
 * {@link GameState} within a {@link ByteBuffer}.
 */
@SuppressWarnings("PMD.GodClass")
public class BufferCodec {
	/**
	 * Divides the remaining steps of every IDLING_PATH tile by 70 using integer division. For
	 * example, 1400 becomes 20 and 69 becomes 0. Zero and negative step counts stay as they are.
	 */
	protected static void adjustUnitPaths(GameState gameState) {
		// Scale the remaining path steps of idling units down by 70
		int region = 0;
		// A do-while runs its body once before testing, so a unitCount of zero or less has to
		// return before the loop.
		int i = gameState.unitCount-1;
		if (i < 0) {
			return;
		}
		do {
			// region grows by 16 on each pass, so region/16 visits regions 0, 1, 2 and so on,
			// covering unitCount entries.
			TileData tile = gameState.regions[region/16];
			if (tile.getKind() == SerflingTask.IDLING_PATH) {
				// path info
				int stepsLeft = BitOps.fromBytes(tile.getLowA(), tile.getLowB(), tile.getHighA(), tile.getHighB());
				if (stepsLeft > 0) {
					int[] bytes = BitOps.toBytes(stepsLeft / 70);
					tile.setLowA(bytes[0]);
					tile.setLowB(bytes[1]);
					tile.setHighA(bytes[2]);
					tile.setHighB(bytes[3]);
				}
			}
			region += 16;
		} while (--i >= 0);
	}
	
	/**
	 * Divides the positive neighbour costs of regionCount cities by 70. Zero and negative costs
	 * stay as they are.
	 */
	protected static void scaleTileCosts(GameState gameState) {
		// Scale the positive path costs to the neighbours down
		int index = 0;
		int idx = gameState.regionCount-1;
		if (idx < 0) {
			return;
		}
		do {
			// index grows by 70 on each pass, so index/70 visits cities 0, 1, 2 and so on.
			SerfState city = gameState.cities[index/70];
			if (city.neighbours[Direction.RIGHT.getIndex()] > 0) {
				city.neighbours[Direction.RIGHT.getIndex()] /= 70;
			}
			if (city.neighbours[Direction.DOWN_RIGHT.getIndex()] > 0) {
				city.neighbours[Direction.DOWN_RIGHT.getIndex()] /= 70;
			}
			if (city.neighbours[Direction.DOWN.getIndex()] > 0) {
				city.neighbours[Direction.DOWN.getIndex()] /= 70;
			}
			if (city.neighbours[Direction.LEFT.getIndex()] > 0) {
				city.neighbours[Direction.LEFT.getIndex()] /= 70;
			}
			if (city.neighbours[Direction.UP.getIndex()] > 0) {
				city.neighbours[Direction.UP.getIndex()] /= 70;
			}
			// When bit 6 of level is set, only UP_LEFT is divided by 18 instead of 70. For
			// example, 360 becomes 20 rather than 5.
			if (BitOps.isBitSet(city.level, 6)) {
				if (city.neighbours[Direction.UP_LEFT.getIndex()] > 0) {
					city.neighbours[Direction.UP_LEFT.getIndex()] /= 18;
				}
			} else {
				if (city.neighbours[Direction.UP_LEFT.getIndex()] > 0) {
					city.neighbours[Direction.UP_LEFT.getIndex()] /= 70;
				}
			}
			index += 70;
		} while (--idx >= 0);
	}
	
	/**
	 * Walks cityCount entries of roads, since regionIndex/18 counts 0, 1, 2 and so on. A
	 * building is skipped when bit 5 of settings is set. It is also skipped when its flags byte
	 * reads as negative, unless its type is CASTLE.
	 */
	protected static void scaleBuildingValues(GameState gameState) {
		// Scale the building values down, by 120 for some building types and by 70 for all others
		int regionIndex = 0;
		int ri = gameState.cityCount-1;
		if (ri < 0) {
			return;
		}
		do {
			Building building = gameState.roads[regionIndex/18];
			if (!BitOps.isBitSet(building.settings, 5)) {
				if (!IntOps.isByteNegative(building.flags) || building.getType() == BuildingType.CASTLE) {
					int value = building.encodePosition();
					if (value > 0) {
						int valueEdit = 0;
						// Clearing the low two bits of flags leaves only the type bits to compare.
						// For example, a value of 2400 with type 0x28 becomes 20, while any other
						// type gives 34.
						int type = building.flags & 0b11111100;
						if ((type == 0x28) || (type == 0x60) || (type == 0xe0)) {
							valueEdit = (value / 120);
						} else {
							valueEdit = (value / 70);
						}
						building.decodePosition(valueEdit);
					}
				}
			}
			regionIndex += 18;
		} while (--ri >= 0);
		
	}
	
	/**
	 * The byte order is set here, so every multi-byte put and get on this buffer is little-endian.
	 */
	protected static ByteBuffer allocateLittleEndian(int bufferSize) {
		ByteBuffer result = ByteBuffer.allocate(bufferSize);
		result.order(ByteOrder.LITTLE_ENDIAN);
		return result;
	}

	@SneakyThrows
	protected static void writeBytes(OutputStream stream, ByteBuffer buffer, int bufferSize) {
		stream.write(buffer.array(), 0, bufferSize);
	}

	@SneakyThrows
	protected final ByteBuffer readBuffer(InputStream inputStream, int bufferSize) {
		// Reads until bufferSize bytes have arrived. If the stream ends first, an
		// EOFException is thrown and no partial buffer is returned.
		byte[] buffer = new byte[bufferSize];
		int total = 0;
		int count = 0;
		while (total < bufferSize && (count = inputStream.read(buffer, total, bufferSize - total)) >= 0) {
			total += count;
		}
		if (total >= bufferSize) {
			ByteBuffer result = ByteBuffer.wrap(buffer);
			result.order(ByteOrder.LITTLE_ENDIAN);
			return result;
		}
		throw new EOFException("Not enough bytes to read");
	}
	
	/** Put value 8bit, 16bit or 32bit
	 * @return offset behind the written value */
	public static int putValue(ByteBuffer buffer, int offset, int size, int value) {
		// Size 0 writes nothing and returns the offset unchanged. Sizes 1 and 2 check that the
		// value fits their width, size 4 takes any int, and every other size throws.
		switch (size) {
		case 0:
			break;
		case 1:
			Assert.checkBits(value, BitWidth.BYTE);
			buffer.put(offset, (byte)value);
			break;
		case 2:
			Assert.checkBits(value, BitWidth.WORD);
			buffer.putShort(offset, (short)value);
			break;
		case 4:
			buffer.putInt(offset, value);
			break;
		default:
			throw new IllegalArgumentException("Illegal length for filling bytes: " + size);
		}
		return offset + size;
	}

	/** Put values into byte array 8bit, 16bit or 32bit.
	 * @param offset offset into fileBuffer */
	public static void putValues(ByteBuffer buffer, int offset, int partSize, int[] values) {
		for (int i = 0; i < values.length; ++i) {
			// Values are packed back to back, so value i starts at offset + i * partSize.
			int destOffset = offset + i * partSize;
			putValue(buffer, destOffset, partSize, values[i]);
		}
	}

	/** Put a 2-dim array of numbers into byte array 8bit, 16bit or 32bit.
	 * @param offset offset into fileBuffer
	 * @param partSizes byte sizes of the columns */
	public static void putTable(ByteBuffer buffer, int offset, int[] partSizes, int[][] table) {
		// size is the byte length of one row. For example, partSizes {1, 2, 4} give 7-byte rows,
		// with row i starting at offset + i * 7.
		int size = 0;
		for (int val : partSizes) {
			size += val;
		}
		for (int i = 0; i < table.length; ++i) {
			int[] row = table[i];
			// A row shorter than partSizes leaves its trailing columns unwritten, while a longer
			// row throws.
			if (row.length > partSizes.length) {
				throw new IllegalArgumentException("Too few lengths provided: " + row.length + " > " + partSizes.length);
			}
			int rowOffset = 0;
			for (int j = 0; j < row.length; ++j) {
				int partSize = partSizes[j];
				int destOffset = offset + i * size + rowOffset;
				putValue(buffer, destOffset, partSize, row[j]);
				rowOffset += partSize;
			}
		}
	}
	
	/** Write a list of records (not numbers) into the byte array,
	 * padded with the filler up to 64 elements.
	 * @param start offset into fileBuffer
	 * @param filler record written for every missing element */
	public static void putElements(ByteBuffer buffer, int start, int size, List<? extends BinaryRecord> values, IntPair filler) {
		// Exactly 64 records are always written. More than 64 values throw before any byte is
		// written.
		if (values.size() > 64) {
			throw new IllegalStateException("Element size bigger than allowed: " + values.size() + " > " + 64);
		}
		int offset = start;
		for (BinaryRecord struct : values) {
			struct.write(buffer, offset);
			offset += struct.getSize();
		}
		// The offset advances by each record's own size, so mixed record sizes pack without gaps.
		for (int i = 0; i < 64-values.size(); ++i) {
			filler.write(buffer, offset);
			offset += filler.getSize();
		}
	}
	
	/** Get value 8bit, 16bit or 32bit */
	public static int getValue(ByteBuffer buffer, int offset, int size) {
		switch (size) {
		case 0:
			return 0;
		case 1:
			// The 1- and 2-byte reads are masked to unsigned ranges (0..255 and 0..65535). A
			// 4-byte read keeps its sign.
			return buffer.get(offset) & 0b11111111;
		case 2:
			return buffer.getShort(offset) & 0xffff;
		case 4:
			return buffer.getInt(offset);
		default:
			throw new IllegalArgumentException("Illegal length for filling bytes to array: " + size);
		}
	}

	/** Read values from byte array into given array 8bit, 16bit or 32bit.
	 * @param offset offset into fileBuffer */
	public static void getValues(int[] values, ByteBuffer buffer, int offset, int partSize) {
		for (int i = 0; i < values.length; ++i) {
			int srcOffset = offset + i * partSize;
			values[i] = getValue(buffer, srcOffset, partSize);
		}
	}

	/** Read a 2-dim array of numbers from byte array into given array 8bit, 16bit or 32bit.
	 * @param offset offset into fileBuffer
	 * @param partSizes byte sizes of the columns */
	public static void getTable(int[][] table, ByteBuffer buffer, int offset, int[] partSizes) {
		// This uses the same row layout as putTable, so both calls must be given the same
		// partSizes.
		int size = 0;
		for (int val : partSizes) {
			size += val;
		}
		for (int i = 0; i < table.length; ++i) {
			int[] row = table[i];
			if (row.length > partSizes.length) {
				throw new IllegalArgumentException("Too few lengths provided: " + row.length + " > " + partSizes.length);
			}
			int rowOffset = 0;
			for (int j = 0; j < row.length; ++j) {
				int partSize = partSizes[j];
				int srcOffset = offset + i * size + rowOffset;
				row[j] = getValue(buffer, srcOffset, partSize);
				rowOffset += partSize;
			}
		}
	}
	
	/** Read a number of records (not numbers) from the given byte array
	 * into the list, replacing its contents.
	 * @param start offset into fileBuffer
	 * @param size number of records to read */
	@SuppressWarnings("unchecked")
	public static void readElements(List<? extends BinaryRecord> values, ByteBuffer buffer, int start, int size, Supplier<? extends BinaryRecord> ctor) {
		// Earlier contents are dropped, so a size of zero leaves the list empty.
		values.clear();
		int offset = start;
		for (int i = 0; i < size; ++i) {
			BinaryRecord struct = ctor.get();
			struct.read(buffer, offset);
			((List<BinaryRecord>)values).add(struct);
			offset += struct.getSize();
		}
	}
	
}
