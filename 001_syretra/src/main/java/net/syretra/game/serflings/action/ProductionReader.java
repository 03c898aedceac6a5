/*
 * Reads and writes food in tagA and stock in lowA, both read back as signed bytes, and maps highB
 * to a SerflingTask.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;

public final class ProductionReader {
	private TileData world = null;
	
	public ProductionReader(TileData world) {
		this.world = world;
	}
	
	public final int getFood() {
		return (byte) world.getTagA();
	}
	
	public final void setFood(int food) {
		world.setTagA(food);
	}
	
	public final int getStock() {
		return (byte) world.getLowA();
	}
	
	public final void setStock(int stock) {
		world.setLowA(stock);
	}
	
	/**
	 * Same highB lookup as WorkerReader.getProfession, so both report the same task for a tile.
	 */
	public final SerflingTask getProfession() {
		return SerflingTask.fromCode(world.getHighB());
	}
}
