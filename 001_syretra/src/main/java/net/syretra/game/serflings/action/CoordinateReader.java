/*
 * Reads a signed level from lowB and a coordinate value built from highA then highB.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.BitOps;

public final class CoordinateReader {
	private TileData world = null;
	
	public CoordinateReader(TileData world) {
		this.world = world;
	}
	
	public final int getLevel() {
		return (byte) world.getLowB();
	}
	
	public final int getCoordinates() {
		return BitOps.fromBytesLittleEndian(new int[] {
				world.getHighA(),
				world.getHighB(),
		});
	}
}
