/*
 * Reads a worker count from raw tagA, keeps a two-byte target in lowA and lowB, and maps highB to
 * a SerflingTask.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.BitOps;

public final class WorkerReader {
	private TileData world = null;
	
	public WorkerReader(TileData world) {
		this.world = world;
	}
	
	public final int getCount() {
		return world.getTagA();
	}
	
	public final int getTarget() {
		return BitOps.fromBytesLittleEndian(new int[] {
				world.getLowA(),
				world.getLowB(),
		});
	}
	
	/**
	 * Writes the same lowA and lowB pair as setInput and setRequest, so a target overwrites any
	 * input or request stored for the tile.
	 */
	public final void setTarget(int target) {
		int[] bytes = BitOps.splitBytes(target);
		
		world.setLowA(bytes[0]);
		world.setLowB(bytes[1]);
	}
	
	public final SerflingTask getProfession() {
		return SerflingTask.fromCode(world.getHighB());
	}
}
