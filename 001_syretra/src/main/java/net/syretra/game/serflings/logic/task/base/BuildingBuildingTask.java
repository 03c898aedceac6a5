/*
 * Gives named access to the BUILDING_BUILDING fields packed into a serfling's TileData. tagA holds
 * a signed counter and lowWord holds a 16-bit word. highA keeps a counter in its low nibble and a
 * flag in bit 7, and highB holds a timer. Each accessor first checks that the data's kind is still
 * BUILDING_BUILDING.
 */
package net.syretra.game.serflings.logic.task.base;

import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.BitOps;
import net.syretra.util.BitWidth;

public final class BuildingBuildingTask extends SerflingTaskBase {
	public BuildingBuildingTask(TileData data) {
		super(data, SerflingTask.BUILDING_BUILDING);
	}

	public final int getCounter() {
		this.checkState();
		// The byte cast restores the sign, so a stored 0xff reads back as -1.
		return (byte) this.data.getTagA();
	}
	
	public final void setCounter(int value) {
		// -1 is stored as 0xff and therefore skips the range check
		if (value == -1) {
			this.checkState();
		} else {
			this.checkStateAndUse(value, BitWidth.BYTE);
		}
		this.data.setTagA(value & 0xff);
	}
	
	public final int getWord() {
		this.checkState();
		return this.data.getLowWord();
	}
	
	public final void setWord(int value) {
		this.checkStateAndUse(value, BitWidth.WORD);
		this.data.setLowWord(value);
	}

	public final int getLowNibble() {
		this.checkState();
		return this.data.getHighA() & 0xf;
	}
	
	public final void incrementLowNibble() {
		int value = this.getLowNibble() + 1;
		this.checkStateAndUse(value, BitWidth.HBYTE);
		// The upper four bits of highA are kept, so the bit 7 flag survives the increment.
		this.data.setHighA((this.data.getHighA() & 0xf0) | value & 0xf);
	}
	
	public final boolean isFlagSet() {
		this.checkState();
		return BitOps.isBitSet(this.data.getHighA(), 7);
	}
	
	public final void setFlag(boolean flag) {
		this.checkState();
		this.data.setHighA(BitOps.assignBit(this.data.getHighA(), 7, flag));
	}
	
	public final int getTimer() {
		this.checkState();
		return this.data.getHighB();
	}
	
	public final void setTimer(int value) {
		this.checkStateAndUse(value, BitWidth.BYTE);
		this.data.setHighB(value);
	}
	
	public final void decrementTimer() {
		this.setTimer(this.getTimer() - 1);
	}
}
