package net.syretra.game.serflings.map;

import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.action.BuildTool;

/**
 * Moves the local player's view of a running game to a map tile.
 */
public final class ViewNavigator {

	/** Scrolls the view so that the tile at x, y is in its middle. */
	public static void scrollTo(final GameContext game, final int x, final int y) {
		final BuildTool camera = SerflingsGame.getInstance().camera;
		if (camera != null && game == SerflingsGame.getInstance().game) {
			camera.moveTo(game.state.map.toPosition(x, y));
		}
	}

	/** Centres the view on the tile at x, y. */
	public static void centerOn(final GameContext game, final int x, final int y) {
		scrollTo(game, x, y);
	}
}
