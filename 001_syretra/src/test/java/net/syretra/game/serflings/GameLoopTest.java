/*
 * Builds two-player multiplayer games from a setup and steps them with TickRunner. The same
 * start-position codes give identical tile data and castle placement, while a different first code
 * gives different tiles. One statistics cycle records a land share for each player. Clearing
 * player 0's flag and path bits makes the next cycle record one death.
 */
package net.syretra.game.serflings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerData;
import net.syretra.game.serflings.setup.PlayerImage;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;

/** New games built from a setup as the game does, and the loop's cycle: statistics and the winner. */
class GameLoopTest {

	/**
	 * Both slots hold humans with equal data, so only the start-position codes passed in differ
	 * between games.
	 */
	private static GameContext newGame(final int... code) {
		final GameSetup setup = new GameSetup();
		setup.mode = GameType.MULTIPLAYER;
		setup.maxPlayers = 2;
		setup.startPositions = code;
		for (final PlayerColor color : new PlayerColor[] { PlayerColor.BLUE, PlayerColor.RED }) {
			setup.players.add(new PlayerSlot(new PlayerData(PlayerKind.HUMAN, PlayerImage.NONE, 20, 20, 20), color, null));
		}
		return new GameContext(setup);
	}

	/**
	 * Runs STAT_TICKS steps, the span these tests treat as one cycle of statistics and winner
	 * checks.
	 */
	private static void runCycle(final GameContext game) {
		for (int tick = 0; tick < TickRunner.STAT_TICKS; tick++) {
			TickRunner.step(game);
		}
	}

	@Test
	void theSameCodeGivesTheSameMapAndAnotherCodeAnother() {
		final GameContext first = newGame(11, 22, 33);
		final GameContext again = newGame(11, 22, 33);
		final GameContext other = newGame(12, 22, 33);
		assertArrayEquals(first.state.map.getTileData(), again.state.map.getTileData());
		assertEquals(first.state.players[1].getX(), again.state.players[1].getX());
		assertTrue(first.state.players[0].hasCastle() && first.state.players[1].hasCastle());
		assertFalse(Arrays.equals(first.state.map.getTileData(), other.state.map.getTileData()));
	}

	@Test
	void aCycleRecordsEachPlayersShareOfTheLand() {
		final GameContext game = newGame(5, 6, 7);
		runCycle(game);
		// Row 4 of each player's statistics is read at the column that playerScores[0] gives; the
		// assert accepts a sum of 99 or 100.
		final int head = game.state.playerScores[0];
		final int first = game.state.players[0].statistics[4][head];
		final int second = game.state.players[1].statistics[4][head];
		assertTrue(first > 0 && second > 0, first + " " + second);
		assertTrue(first + second >= 99 && first + second <= 100, first + " " + second);
	}

	@Test
	void thePlayerLeftAloneWins() {
		final GameContext game = newGame(5, 6, 7);
		runCycle(game);
		// After one cycle with both castles standing, the result is still undecided.
		assertEquals(TickRunner.UNDECIDED, game.state.deaths);
		final CityState loser = game.state.players[0];
		// Clears the bit of value 8 in player 0's flags, and keeps only the low five path bits on
		// each object tile whose top three bits are 100; the next cycle then records one death.
		loser.flags &= ~8;
		for (final Tile2 tile : game.state.map.getObjects()) {
			if ((tile.getPathData() & 0xe0) == 0x80) {
				tile.setPathData(tile.getPathData() & 0x1f);
			}
		}
		runCycle(game);
		assertEquals(1, game.state.deaths);
	}
}
