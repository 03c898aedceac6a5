/*
 * Holds a BuildingInventory, an int counter and a TileData next to the tag kept by BaseRecord; the
 * shorter constructors leave these public fields unset.
 */
package net.syretra.game.serflings.logic.task;

import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.view.BaseRecord;

public final class SerflingData extends BaseRecord {
	public BuildingInventory building;
	public int counter;
	public TileData state;

	public SerflingData() {
	}
	
	public SerflingData(int tag) {
		super(tag);
	}

	public SerflingData(int tag, BuildingInventory building, int counter, TileData state) {
		super(tag);
		this.building = building;
		this.counter = counter;
		this.state = state;
	}
}
