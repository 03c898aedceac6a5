/*
 * Returns tagA unchanged, with no byte cast, unlike the signed readers of the same field.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.TileData;

public final class CountReader {
	private TileData world = null;
	
	public CountReader(TileData world) {
		this.world = world;
	}
	
	public final int getCount() {
		return world.getTagA();
	}
}
