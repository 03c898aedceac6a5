package net.syretra.game.serflings.action;

import net.syretra.game.serflings.building.BuildingInventory;

/**
 * getStock returns the inventory's own array, so writes to it change the inventory.
 */
public final class ZoneInfo {

    public BuildingInventory inner;

    public ZoneInfo(BuildingInventory buildingInventory) {
        inner = buildingInventory;
    }

    public final int getType() {
        return inner.type;
    }

    public final void setStatus(int status) {
        inner.status = status;
    }

    public final int[] getStock() {
        return inner.stock;
    }

    public final int getPosition() {
        return inner.position;
    }
}
