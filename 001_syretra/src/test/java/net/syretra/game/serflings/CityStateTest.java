/*
 * Writes four CityState blocks back to back into one little-endian buffer and reads each back,
 * checking that the fields survive, including the last entries of the history arrays.
 */
package net.syretra.game.serflings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import net.syretra.game.serflings.map.PlacementType;
import net.syretra.game.serflings.map.TileType;

class CityStateTest {

	/** Player blocks sit back to back at 250 + i * 8628, as SaveTask writes and SavegameReader reads them. */
	@Test
	void playerBlocksReadBackEqualWithoutTouchingTheirNeighbours() {
		// 250 bytes come ahead of the first block, then room for exactly four blocks of
		// CityState.SIZE.
		final ByteBuffer buffer = ByteBuffer.allocate(250 + 4 * CityState.SIZE).order(ByteOrder.LITTLE_ENDIAN);
		final CityState[] written = new CityState[4];
		for (int i = 0; i < 4; i++) {
			final CityState city = new CityState(i);
			// Values differ per block, so a block read from or written over its neighbour fails
			// the checks.
			city.x = 100 + i;
			city.tileType = TileType.values()[1 + i];
			city.buildType = BuildType.values()[1 + i];
			city.placementType = PlacementType.PATH;
			// Zero for block 0 and negative for the others, so the sign must survive the round
			// trip.
			city.knightCount = -7 * i;
			city.goodCounts[25] = 1000 + i;
			city.fourthDepositSamples = 33 + i;
			city.statistics[12][CityState.HISTORY - 1] = 200 + i;
			city.terrainMap[25][CityState.HISTORY - 1] = 255 - i;
			city.write(buffer, 250 + i * CityState.SIZE);
			written[i] = city;
		}
		// Reads start only once all four blocks are written, so a later block written over an
		// earlier block's tail shows up.
		for (int i = 0; i < 4; i++) {
			final CityState read = CityState.readCity(i, buffer, 250 + i * CityState.SIZE);
			assertEquals(i, read.getIndex());
			assertEquals(written[i].x, read.x);
			assertEquals(written[i].tileType, read.tileType);
			assertEquals(written[i].buildType, read.buildType);
			assertEquals(PlacementType.PATH, read.placementType);
			assertEquals(written[i].knightCount, read.knightCount);
			assertArrayEquals(written[i].goodCounts, read.goodCounts);
			assertEquals(written[i].fourthDepositSamples, read.fourthDepositSamples);
			assertArrayEquals(written[i].statistics[12], read.statistics[12]);
			assertArrayEquals(written[i].terrainMap[25], read.terrainMap[25]);
		}
	}
}
