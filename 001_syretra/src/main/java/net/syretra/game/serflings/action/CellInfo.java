/*
 * Turns the bit fields packed into one Building's flags and settings into typed values and
 * booleans, reading and writing the building on each call with no cached copy. It also holds two
 * TileSlots made at construction and looks up the building's path level in the tile grid.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.util.BitOps;

public final class CellInfo {
	private TileSlot[] slots;
	public Building building;

	private TileGrid grid;

	public CellInfo(Building building, TileGrid grid) {
		// Exactly two slots; each gets its own index and the same building.
		this.slots = new TileSlot[2];
		this.building = building;
		this.grid = grid;

		for (int i = 0; i < this.slots.length; i++) {
			this.slots[i] = new TileSlot(i, building);
		}
	}

	public final int getType() {
		// Low two bits of flags, so 0..3.
		return this.building.flags & 0x00000003;
	}

	public final boolean isPassable() {
		// Passable only while flags bit 7 is clear.
		if (BitOps.getBit(this.building.flags, 7) == 0)
			return true;
		else
			return false;
	}

	public final int getX() {
		return this.building.counter;
	}

	public final int getY() {
		return this.building.capacity;
	}

	public final int getWorkState() {
		return this.building.settings & 0x00000003;
	}

	public final boolean isFlagged() {
		if (BitOps.getBit(this.building.settings, 3) == 1)
			return true;
		else
			return false;
	}

	public final void setFlagged(final boolean flag) {
		// Changes only bit 3 and leaves the other settings bits as they were.
		this.building.settings = flag ? BitOps.setBit(this.building.settings,
				3) : BitOps.clearBit(this.building.settings, 3);
	}

	public final boolean isBlocked() {
		if (BitOps.getBit(this.building.settings, 4) == 1)
			return true;
		else
			return false;
	}

	public final boolean isReserved() {
		if (BitOps.getBit(this.building.settings, 5) == 1)
			return true;
		else
			return false;
	}

	/** Same as isReserved (settings bit 5): the box closes for such a building. */
	public final boolean isDestroyed() { return isReserved(); }

	/** Same as isBlocked (settings bit 4). */
	public final boolean isActive() { return isBlocked(); }

	public final boolean isLocked() {
		if (BitOps.getBit(this.building.settings, 6) == 1)
			return true;
		else
			return false;
	}

	// Bits 2..6 of the flags hold the building type.
	public final BuildingType getBuildingType() {
		// For example, flags 0x95 masked with 0x7C gives 0x14, shifted right by two gives type
		// value 5.
		return BuildingType
				.fromValue((this.building.flags & 0x0000007C) >>> 2);
	}

	/** Same as getBuildingType. */
	public final BuildingType getMilitaryType() { return getBuildingType(); }

	public final int getLevel() {
		// The building's owner value is used as the tile key.
		return this.grid.getTileAt(this.building.owner).getPathLevel();
	}

	public final TileSlot[] getSlots() {
		// Hands out the internal array itself, so callers' changes show here.
		return this.slots;
	}

	public final int getOwnerId() {
		return this.building.encodePosition();
	}
}
