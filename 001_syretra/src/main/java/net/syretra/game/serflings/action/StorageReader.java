/*
 * Reads storage from lowB and direction from highA, each cast to a signed byte; highA is also the
 * first field of the position value.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.TileData;

public final class StorageReader {
	private TileData world = null;
	
	public StorageReader(TileData world) {
		this.world = world;
	}
	
	public final int getStorage() {
		return (byte) world.getLowB();
	}
	
	public final int getDirection() {
		return (byte) world.getHighA();
	}
}
