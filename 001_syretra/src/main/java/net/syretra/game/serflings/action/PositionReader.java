/*
 * Combines highA and highB, in that order, into one position value; nothing in this class writes
 * them back.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.BitOps;

public final class PositionReader {
	private TileData world = null;
	
	public PositionReader(TileData world) {
		this.world = world;
	}
	
	public final int getPosition() {
		return BitOps.fromBytesLittleEndian(new int[] {
				world.getHighA(),
				world.getHighB(),
		});
	}
}
