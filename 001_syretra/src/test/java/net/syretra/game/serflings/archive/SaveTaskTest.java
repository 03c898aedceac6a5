/*
 * Checks that a saved game survives a full round trip: a four-slot single-player game runs 1000
 * turns, is saved to slot 0 with SaveTask and read back with SavegameReader. The test compares the
 * game id, tick, unit count, one player's goods, the map's direction offset and its tile data. It
 * then saves the loaded state again and requires the same bytes.
 */
package net.syretra.game.serflings.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.savegame.model.SaveArchive;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;

class SaveTaskTest {

	/** A running game loads back with its id, tick, map and players, and saves again to the same bytes. */
	@Test
	void runningGameReadsBackEqual(@TempDir final Path dir) throws Exception {
		final GameSetup setup = new GameSetup();
		setup.mode = GameType.SINGLEPLAYER;
		setup.maxPlayers = 3;
		setup.startPositions = new int[] {11, 22, 33};
		for (int i = 0; i < 4; i++) {
			final PlayerSlot slot = new PlayerSlot();
			slot.kind = PlayerKind.HUMAN;
			slot.image = PlayerImage.values()[1 + i];
			slot.color = PlayerColor.fromCode(i + 1);
			setup.players.add(slot);
		}
		final GameContext ctx = new GameContext(setup);
		// Each nextTurn advances one tick, which is why the loaded tick must be exactly 1000.
		for (int tick = 0; tick < 1000; tick++) {
			ctx.nextTurn();
		}
		final GameState state = ctx.state;
		final SaveArchive archive = new SaveArchive();
		archive.directory = dir;
		new SaveTask(archive, 0, state).call();
		// The reader finds slot 0 through its file and occupied mark, so both are set before
		// reading.
		archive.slots[0].file = dir.resolve("SAVE0.DS");
		archive.slots[0].occupied = 1;

		final GameState back = (GameState) new SavegameReader(archive, 0).call();

		assertEquals(state.uuid, back.uuid);
		assertEquals(1000, back.tick);
		assertEquals(state.unitCount, back.unitCount);
		assertArrayEquals(state.players[1].goodCounts, back.players[1].goodCounts);
		assertEquals(state.map.getDirectionOffsetDown(), back.map.getDirectionOffsetDown());
		assertArrayEquals(state.map.getTileData(), back.map.getTileData());
		// Saving the loaded state to a second file and comparing raw bytes shows that the load
		// step neither drops nor changes anything the save writes.
		archive.slots[1].file = dir.resolve("AGAIN.DS");
		new SaveTask(archive, 1, back).call();
		assertArrayEquals(Files.readAllBytes(archive.slots[0].file), Files.readAllBytes(archive.slots[1].file));
	}
}
