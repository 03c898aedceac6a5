package net.syretra.game.serflings.logic.action;

import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.action.BitMask;
import net.syretra.game.serflings.action.GameStateFacade;
import net.syretra.game.serflings.action.MapView;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.ObjectCategory;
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

	/**
	 * Follows a road of length steps from the flag at start. Every step must be open (canPass) and
	 * lead onto the player's land; every tile before the last must take a road (nothing on it but
	 * removable objects or signs). Returns 1 when the whole road fits, else 0. end[0] receives the
	 * position the road reaches and water[0] the number of steps onto water, which make the road
	 * a ferry route. The road command passes preview false; it changes nothing here.
	 */
	public static int checkRoad(final int start, final Direction[] directions, final int length, final GameStateFacade view,
			final boolean preview, final int[] end, final int[] water) {
		int position = start;
		water[0] = 0;
		for (int step = 0; step < length; step++) {
			if (!canPass(position, directions[step])) {
				return 0;
			}
			position = BitMask.neighbor(position, directions[step].getIndex());
			if (BitMask.getPlayer(position) != view.state.getIndex()) {
				return 0;
			}
			final MapObjectType object = BitMask.getObjectType(position);
			final ObjectCategory category = object == null ? ObjectCategory.UNKNOWN : object.getCategory();
			if (step < length - 1 && category != ObjectCategory.NONE && category != ObjectCategory.REMOVABLE_OBJECT
					&& category != ObjectCategory.SIGN) {
				return 0;
			}
			water[0] += BitMask.getZoneId(position);
		}
		end[0] = position;
		return 1;
	}
}
