/*
 * Reads height from tagA as a signed byte, so stored values 128 to 255 come back as -128 to -1.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.TileData;

public final class HeightReader {
	private TileData world = null;
	
	public HeightReader(TileData world) {
		this.world = world;
	}
	
	public final int getHeight() {
		return (byte) world.getTagA();
	}
}
