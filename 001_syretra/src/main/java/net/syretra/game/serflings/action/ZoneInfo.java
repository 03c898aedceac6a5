/*
 * Exposes a BuildingInventory's fields under other names. Every getter reads the wrapped inventory
 * directly, and setStatus writes to it.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.building.BuildingInventory;

/**
 * getResources returns the inventory's own array, so writes to it change the inventory.
 */
public final class ZoneInfo {

    public BuildingInventory inner;

    /**
     * The inventory is not checked, so a null argument makes every accessor throw
     * NullPointerException.
     */
    public ZoneInfo(BuildingInventory buildingInventory) {
        inner = buildingInventory;
    }

    public final int getOwner() {
        return inner.soldoutFlags;
    }

    public final void setStatus(int status) {
        inner.trademarks = status;
    }

    public final int[] getResources() {
        return inner.counters;
    }

    public final int getPosition() {
        return inner.shadowptr;
    }

    public final int getGenericSerfs() {
        return inner.freeCount;
    }
}
