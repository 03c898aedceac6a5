package net.syretra.game.serflings;

import java.util.function.IntFunction;

/**
 * The running game's world as the commands see it: its state and an object per placed building,
 * made by the factory the command hands in.
 */
public final class GameWorld {

	private static GameWorld current;

	private final GameContext context;
	private final Object[] buildings;

	private GameWorld(final GameContext context) {
		this.context = context;
		this.buildings = new Object[context.state.roads.length];
	}

	/** The world of the game SerflingsGame runs now. */
	public static GameWorld getCurrent() {
		final GameContext running = SerflingsGame.getInstance().game;
		if (current == null || current.context != running) {
			current = new GameWorld(running);
		}
		return current;
	}

	public static GameState getState() {
		return getCurrent().context.state;
	}

	/**
	 * The building the player just placed at the map position gets its object, made by the
	 * factory from the building's index.
	 */
	public static void addBuilding(final CityState player, final int position, final IntFunction<?> factory) {
		final GameWorld world = getCurrent();
		final int index = world.context.state.map.getTileAt(position).getAmount();
		world.buildings[index] = factory.apply(index);
	}
}
