package net.syretra.game.serflings;

import net.syretra.game.serflings.appeal.Desirability;
import net.syretra.game.serflings.building.WorldUpdater;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.pathfinding.RoadPlanner;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;

/**
 * One step of the simulation, for a turn ({@link GameContext#nextTurn()}) and for fast-forward
 * alike: the game tick advances, the 0..31 phase that the updaters slice their tables by turns on,
 * the updaters run, and once per cycle of {@link #STAT_TICKS} ticks the statistics are recorded,
 * the computer players score their land and the game is checked for a winner.
 */
public final class TickRunner {

	/** Ticks between two samples of the history tables. */
	static final int STAT_TICKS = 1024;

	/** All factors of the desirability scoring. */
	private static final int ALL_FACTORS = (1 << 26) - 1;

	/** No winner yet (the win conditions compare with it). */
	public static final int UNDECIDED = 65535;

	public static void run(final GameContext ctx) {
		final GameState state = ctx.state;
		state.mineCount++;
		state.happiness = (state.happiness + 1) & 31;
		WorldUpdater.updateFlagCounters(ctx);
		WorldUpdater.updateBuildings(ctx);
		RoadPlanner.updateRoads(state);
		SerflingTasks.updateSerflings(ctx);
		SerflingTasks.updateFlagSerflings(ctx);
		if (state.mineCount % STAT_TICKS == 0) {
			recordStatistics(ctx);
			runComputerPlayers(state);
			checkWinner(state);
		}
	}

	/**
	 * Advances the history rings (state.time for production, playerScores[0] for the rest) and
	 * writes one sample (0..255) per player: production per good since the last sample, land (row
	 * 0), the share of all owned land in percent (row 4), buildings (row 8) and the share of all
	 * military strength in percent (row 12).
	 */
	static void recordStatistics(final GameContext ctx) {
		final GameState state = ctx.state;
		state.time = (state.time + 1) % CityState.HISTORY;
		state.playerScores[0] = state.time;
		int land = 0;
		int military = 0;
		for (final CityState city : state.players) {
			GameContext.updateCityArea(ctx, city);
			land += city.cityX;
			military += Math.max(city.militaryStrength, 0);
		}
		for (final CityState city : state.players) {
			for (int good = 0; good < city.terrainMap.length; good++) {
				city.terrainMap[good][state.time] = city.producedGoods[good];
				city.producedGoods[good] = 0;
			}
			city.statistics[0][state.time] = Math.min(city.cityX, 255);
			city.statistics[4][state.time] = land == 0 ? 0 : city.cityX * 100 / land;
			city.statistics[8][state.time] = Math.min(city.cityY, 255);
			city.statistics[12][state.time] = military == 0 ? 0 : Math.max(city.militaryStrength, 0) * 100 / military;
			city.buildingScore = city.cityY;
		}
	}

	/** Each computer player with a castle scores its land by all factors. */
	static void runComputerPlayers(final GameState state) {
		for (int index = 0; index < state.players.length && index < state.config.players.size(); index++) {
			final PlayerSlot slot = (PlayerSlot) state.config.players.get(index);
			final CityState city = state.players[index];
			if (slot.kind == PlayerKind.COMPUTER && city.hasCastle()) {
				Desirability.applyFactors(state, city, ALL_FACTORS);
			}
		}
	}

	/** When only one of several players still holds a castle or land, that player has won. */
	static void checkWinner(final GameState state) {
		int started = 0;
		for (final Object slot : state.config.players) {
			if (((PlayerSlot) slot).kind != PlayerKind.NONE) {
				started++;
			}
		}
		if (state.deaths != UNDECIDED || started < 2) {
			return;
		}
		int alive = 0;
		int last = -1;
		for (final CityState city : state.players) {
			if (city.hasCastle() || city.cityX > 0) {
				alive++;
				last = city.getIndex();
			}
		}
		if (alive == 1) {
			state.deaths = last;
		}
	}
}
