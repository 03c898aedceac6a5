/*
 * Reads a location from highA then highB, the same fields and order used by PositionReader and
 * CoordinateReader.getCoordinates, so over one TileData all three return equal values.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.BitOps;

public final class LocationReader {
	private TileData world = null;
	
	public LocationReader(TileData world) {
		this.world = world;
	}
	
	public final int getLocation() {
		return BitOps.fromBytesLittleEndian(new int[] {
				world.getHighA(),
				world.getHighB(),
		});
	}
}
