package net.syretra.game.serflings.action;

import net.syretra.game.serflings.pathfinding.SerfState;

/**
 * Writes the slot type of a map view into the given neighbour slot of the
 * state, or -1 when there is no map view.
 */
public final class PlayerSlotWriter {
	private SerfState state;
	
	public PlayerSlotWriter(SerfState state) {
		this.state = state;
	}
	
	public final void setPlayer(int idx, MapView mv) {
		if( mv == null ) {
			state.neighbours[idx] = -1;
		} else {
			state.neighbours[idx] = mv.state.slotType;
		}
	}
}
