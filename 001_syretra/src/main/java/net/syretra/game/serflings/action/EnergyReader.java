/*
 * Reads energy as the raw tagA value and health as lowB cast to a signed byte, so a lowB of 255
 * gives -1.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.TileData;

public final class EnergyReader {
	private TileData world = null;
	
	public EnergyReader(TileData world) {
		this.world = world;
	}
	
	public final int getEnergy() {
		return world.getTagA();
	}
	
	public final int getHealth() {
		return (byte) world.getLowB();
	}
}
