package net.syretra.game.serflings;

import net.syretra.game.serflings.building.WorldUpdater;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.pathfinding.RoadPlanner;
import net.syretra.game.serflings.screen.MessageType;

/**
 * The steps of the running game. {@link #step} is one step of the simulation, run by each turn
 * ({@link GameContext#nextTurn()}): the game tick advances, the 0..31 phase that the updaters slice their tables by turns on,
 * the updaters run, the players' timers count down, and once per cycle of {@link #STAT_TICKS} ticks the statistics are recorded,
 * the computer players build and the game is checked for a winner (GameContext).
 */
public final class TickRunner {

	/** Ticks between two samples of the history tables. */
	static final int STAT_TICKS = 1024;

	/** No winner yet (the win conditions compare with it). */
	public static final int UNDECIDED = 65535;

	/**
	 * One unit of the periodic FastForwardMessage (EventSpawner): it draws from the game's own
	 * random state, on every side in the same turn, so the draws depend on timing but stay alike.
	 */
	public static void run(final GameContext ctx) {
		ctx.state.nextRandom();
	}

	public static void step(final GameContext ctx) {
		final GameState state = ctx.state;
		state.tick++;
		state.happiness = (state.happiness + 1) & 31;
		// updateBuildings first: it ends a removal once the counter drops below the 0 that
		// updateFlagCounters clamps it to, which needs ticks that the latter has not counted yet
		WorldUpdater.updateBuildings(ctx);
		WorldUpdater.updateFlagCounters(ctx);
		RoadPlanner.updateRoads(state);
		RoadPlanner.offerGoods(state);
		SerflingTasks.updateSerflings(ctx);
		SerflingTasks.updateFlagSerflings(ctx);
		countDownTimers(state);
		WorldUpdater.updateMapObjects(ctx);
		if (state.tick % STAT_TICKS == 0) {
			GameContext.recordStatistics(ctx);
			GameContext.runComputerPlayers(ctx);
			GameContext.checkWinner(state);
		}
	}

	/**
	 * The toolbar's timer (the player's PlayerRequest: ticks, grid index of the view's centre) loses
	 * a tick per step; when it runs out the player gets the call to that map position and can set
	 * the next one.
	 */
	private static void countDownTimers(final GameState state) {
		for (final CityState city : state.players) {
			if (city.hasRequest() && --city.request.first <= 0) {
				GameContext.postMessage(city, MessageType.CALL_TO_LOCATION.getCode(),
						state.map.normalizeByDivision(city.request.second));
				city.setRequest(null);
			}
		}
	}
}
