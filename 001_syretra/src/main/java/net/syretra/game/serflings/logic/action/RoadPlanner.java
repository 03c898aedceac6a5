package net.syretra.game.serflings.logic.action;

import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.action.BitMask;
import net.syretra.game.serflings.action.GameStateFacade;
import net.syretra.game.serflings.action.MapHelper;
import net.syretra.game.serflings.action.MapView;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;

/**
 * Checks of a road a player lays from a flag, step by step, before the game marks it on the map
 * (the road itself is traced by MapHelper.traceRoute).
 */
public final class RoadPlanner {

	/** A road may leave the position in the direction: no road there yet and no blocked tile next. */
	public static boolean canPass(final int position, final Direction direction) {
		final TileGrid map = SerflingsGame.getInstance().game.state.map;
		final Tile2 from = map.getTileAt(position);
		final Tile2 to = map.getTileAt(BitMask.neighbor(position, direction.getIndex()));
		return (from.getFlags() & 1 << direction.getIndex()) == 0 && (to.getFlags() & 0x40) == 0
				&& (to.getFlags() & 1 << direction.opposite().getIndex()) == 0;
	}

	/** The interface view of a flag record. */
	public static MapView getFlagView(final int flag) {
		return BitMask.cellData.flagViews[flag];
	}

	/** Same as MapHelper.traceRoute: 1 when the road fits, end[0] its end, water[0] 1 for a ferry route over water alone. */
	public static int checkRoad(final int start, final Direction[] directions, final int length, final GameStateFacade view,
			final boolean preview, final int[] end, final int[] water) {
		return MapHelper.traceRoute(start, directions, length, view, preview, end, water);
	}
}
