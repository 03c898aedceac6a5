package net.syretra.game.serflings.action;

import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.goods.Good;

/**
 * Reads the terrain type of one map entry.
 */
public final class TerrainLookup {
	private int index = 0;
	private SerfState tiles = null;
	
	public TerrainLookup(int terrainIndex, SerfState world) {
		index = terrainIndex;
		tiles = world;
	}
	
	/**
	 * Example: a slot value of 101 gives 101 & 31 = 5; index must lie within inputSlots.
	 */
	public final Good getTerrain() {
		// the terrain type is stored in the lower five bits
		return Good.findById(tiles.inputSlots[index] & 31);
	}
}
