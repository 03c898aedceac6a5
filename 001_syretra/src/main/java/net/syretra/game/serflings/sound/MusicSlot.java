/*
 * Maps music kinds to archive entry indices. exportMusic writes every slot, while loadMusic reads
 * only GAME and ENDING.
 */
package net.syretra.game.serflings.sound;

public enum MusicSlot {
	GAME(3990),
	GAME_VARIANT(3991),
	ENDING(3992),
	ENDING_VARIANT(3994);
	
	private int value;
	
	MusicSlot(int value) {
		this.value = value;
	}
	
	public final int getValue() {
		return value;
	}
}
