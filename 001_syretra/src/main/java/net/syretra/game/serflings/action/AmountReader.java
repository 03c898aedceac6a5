/*
 * Reads and writes an amount in tagA and a two-byte request split across lowA and lowB.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.BitOps;

public final class AmountReader {
	private TileData world = null;
	
	public AmountReader(TileData world) {
		this.world = world;
	}
	
	/**
	 * The byte cast sign-extends, so a stored 200 reads back as -56.
	 */
	public final int getAmount() {
		return (byte) world.getTagA();
	}
	
	public final void setAmount(int amount) {
		world.setTagA(amount);
	}
	
	public final int getRequest() {
		return BitOps.fromBytesLittleEndian(new int[] {
				world.getLowA(),
				world.getLowB(),
		});
	}
	
	/**
	 * Index 0 of the split goes to lowA and index 1 to lowB, the same order getRequest reads them
	 * in.
	 */
	public final void setRequest(int request) {
		int[] bytes = BitOps.splitBytes(request);
		
		world.setLowA(bytes[0]);
		world.setLowB(bytes[1]);
	}
}
