/*
 * Exposes tagA as a signed output value and lowA and lowB as a two-byte input; these are the same
 * fields AmountReader uses for amount and request.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.BitOps;

public final class OutputReader {
	private TileData world = null;
	
	public OutputReader(TileData world) {
		this.world = world;
	}
	
	public final int getOutput() {
		return (byte) world.getTagA();
	}
	
	public final void setOutput(int output) {
		world.setTagA(output);
	}
	
	public final int getInput() {
		return BitOps.fromBytesLittleEndian(new int[] {
				world.getLowA(),
				world.getLowB(),
		});
	}
	
	/**
	 * The two split bytes go to lowA then lowB, matching the order getInput combines them in.
	 */
	public final void setInput(int input) {
		int[] bytes = BitOps.splitBytes(input);
		
		world.setLowA(bytes[0]);
		world.setLowB(bytes[1]);
	}
}
