/*
 * Holds one building's inventory as a 120-byte record plus the units found in it. read and write
 * map the record's bytes. update rebuilds the in-memory view from game state: it scans every unit
 * and collects those staying in this inventory as stock, those leaving it as the queue, and one
 * carrier. validate compares those sets with the stored counts and can repair them, so update must
 * run before validate. addToQueue and removeFromQueue move units from stock to queue and back, and
 * keep the CARRIER_INVENTORY count in step with the queue.
 */
package net.syretra.game.serflings.building;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.syretra.game.serflings.BinaryRecord;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.archive.BufferCodec;
import net.syretra.game.serflings.debug.Assert;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.util.BitOps;

public final class BuildingInventory extends BinaryRecord implements Serializable, Cloneable {

    public BuildingInventory(int bld) {
        this.buildingId = bld;
    }

    private BuildingInventory copy() {
        BuildingInventory inv;

        try {
            inv = (BuildingInventory) super.clone();
        }
        catch(CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }

        // The arrays, stock and queue are duplicated, but carrier stays shared with the clone.
        inv.counters = counters.clone();
        inv.inputs = inputs.clone();
        inv.requests = requests.clone();
        inv.queueCounts = queueCounts.clone();
        inv.stock = new HashSet<>(stock);
        inv.queue = new HashSet<>(queue);

        return inv;
    }

    @Override
    public final int getSize() {
        return 120;
    }

    @Override
    public final void read(ByteBuffer data, int ptr) {
        soldoutFlags = BufferCodec.getValue(data, ptr, 1);
        trademarks = BufferCodec.getValue(data, ptr + 0x01, 1);
        stockLimit = BufferCodec.getValue(data, ptr + 0x02, 2);
        shadowptr = BufferCodec.getValue(data, ptr + 0x04, 2);
        // With one value per array element, 26 two-byte counters starting at 0x06 end exactly at
        // 0x3A, where inputs begin.
        BufferCodec.getValues(counters, data, ptr + 0x06, 2);

        {
            // The ids are read into a scratch int array of the same length as inputs (two), then
            // turned into Good values. write reverses this with Good.toIds.
            int[] tmp = new int[inputs.length];
            BufferCodec.getValues(tmp, data, ptr + 0x3A, 1);
            inputs = Good.fromIds(tmp);
        }

        BufferCodec.getValues(requests, data, ptr + 0x3C, 2);
        freeCount = BufferCodec.getValue(data, ptr + 0x40, 2);
        // 27 two-byte counts from 0x42 end at 0x42 + 54 = 0x78 = 120, which fills the size getSize
        // reports.
        BufferCodec.getValues(queueCounts, data, ptr + 0x42, 2);
    }

    @Override
    public final void write(ByteBuffer data, int ptr) {
        BufferCodec.putValue(data, ptr, 1, soldoutFlags);
        BufferCodec.putValue(data, ptr + 0x01, 1, trademarks);
        BufferCodec.putValue(data, ptr + 0x02, 2, stockLimit);
        BufferCodec.putValue(data, ptr + 0x04, 2, shadowptr);
        BufferCodec.putValues(data, ptr + 0x06, 2, counters);

        BufferCodec.putValues(data, ptr + 0x3A, 1, Good.toIds(inputs));

        BufferCodec.putValues(data, ptr + 0x3C, 2, requests);
        BufferCodec.putValue(data, ptr + 0x40, 2, freeCount);
        BufferCodec.putValues(data, ptr + 0x42, 2, queueCounts);
    }

    public final void update(GameState state) {
        TileGrid map = state.map;

        // Stock and carrier start empty on each pass, but the queue is not cleared. A unit already
        // in the queue stays there once, because the set ignores a repeated add.
        clearStock();

        // The + binds tighter than &, so this is (owner + counterD) & counterA. It is a second
        // timer value that also identifies this inventory's carrier.
        int shadow = state.roads[this.shadowptr].owner + map.getCounterD() & map.getCounterA();
        int cnt = state.unitCount;

        // One bit per unit, eight units per byte, highest bit first
        int idx = 0;
        int b = 0;
        int bit = 0x07;

        // cnt counts down once per unit while idx counts up from 0. For example, unit 9 is read
        // from byte 1, bit 6 of mapData.
        for (cnt--; cnt >= 0; cnt--) {
            if (BitOps.getBit(state.mapData[b], bit) != 0) {
                TileData unit = state.regions[idx];

                if (unit.getKind() == SerflingTask.STAYING_INSIDE_STOCK) {
                    if (unit.getHighWord() == this.buildingId) {
                        addToStock(unit);
                    }
                }

                if (unit.getKind() == SerflingTask.LEAVING_INVENTORY) {
                    if (unit.getHighWord() == this.buildingId) {
                        queue.add(unit);
                    }
                }

                if (unit.getElementKind() == SerflingProfession.CARRIER_INVENTORY) {
                    // A unit counts as the carrier when its timer matches either the owner of
                    // building shadowptr or the shadow value. If a second unit matches,
                    // Assert.fail is called and the first carrier is kept.
                    if (unit.getTimer() == state.roads[this.shadowptr].owner || unit.getTimer() == shadow) {
                        if (this.carrier != null) {
                            Assert.fail("Inventory has assigned multiple carriers: " + this.carrier.size + ", " + unit.size, false);
                        }
                        else {
                            this.carrier = unit;
                        }
                    }
                }
            }

            bit--;
            if (bit < 0) {
                bit = 0x07;
                b++;
            }
            idx++;
        }
    }

    public final boolean validate(boolean repair) {
        boolean valid = true;

        // Without a carrier this returns false straight away, even when repair is requested.
        if (this.carrier == null) {
            return false;
        }

        // With repair on, a wrong count is overwritten and checking goes on. The result is still
        // false, because valid has already been cleared.
        if (queue.size() != this.queueCounts[inventoryType.getTypeId()]) {
            valid = false;
            if (!repair) {
                return false;
            }
            this.queueCounts[inventoryType.getTypeId()] = queue.size();
        }

        if (getStockOfType(SerflingProfession.NO_PROFESSION).size() != this.freeCount) {
            valid = false;
            if (!repair) {
                return false;
            }
            this.freeCount = getStockOfType(SerflingProfession.NO_PROFESSION).size();
        }

        // For every other profession that has a nonzero count, some stocked unit's size must equal
        // that count. Otherwise this returns false at once, whatever repair says.
        for (int idx = 0; idx < this.queueCounts.length; idx++) {
            if (idx == inventoryType.getTypeId()) {
                continue;
            }

            int cnt = this.queueCounts[idx];
            if (cnt != 0) {
                boolean f = (stock.stream().anyMatch(t -> (t.size == cnt)));
                if (!f) {
                    return false;
                }
            }
        }

        return valid;
    }

    public final void clearStock() {
        this.carrier = null;
        this.stock.clear();
    }

    public final MoveMode getCategory() {
        // Bits 2 and 3 are shifted down to a value from 0 to 3. For example, trademarks 0x08 gives
        // (0x08 & 0x0C) >>> 2 = 2.
        return MoveMode.fromFlags((trademarks & 0x0C) >>> 0x02);
    }

    public final int getCount(SerflingProfession type) {
        return this.queueCounts[type.getTypeId()];
    }

    public final void setCount(SerflingProfession type, int count) {
        this.queueCounts[type.getTypeId()] = count;
    }

    public final void addToStock(TileData t) {
        if (!this.stock.add(t)) {
            Assert.fail("Serfling does already exist in stock: " + t.size, false);
        }
    }

    public final void removeFromStock(TileData t) {
        if (!this.stock.remove(t)) {
            Assert.fail("Serfling does not exist in stock: " + t.size, false);
        }
    }

    /**
     * Units with the inventory type are counted through the queue, not the stock, so asking for
     * that type here throws.
     */
    private Set getStockOfType(SerflingProfession type) {
        if (type == inventoryType) {
            throw new IllegalArgumentException("Queue type not valid for stock");
        }

        return (Set) stock.stream()
            .filter(x -> (x.getElementKind() == type))
            .collect(Collectors.toSet());
    }

    public final void addToQueue(TileData t) {
        // The unit must already be in stock, because it is moved out of stock rather than added
        // fresh.
        this.removeFromStock(t);

        if (!this.queue.add(t)) {
            Assert.fail("Serfling does already exist in queue: " + t.size, false);
        }

        this.queueCounts[inventoryType.getTypeId()]++;
    }

    public final void removeFromQueue(TileData t) {
        if (!this.queue.remove(t)) {
            Assert.fail("Serfling does not exist in queue: " + t.size, false);
        }

        this.queueCounts[inventoryType.getTypeId()]--;
    }

    public final Set getQueue() {
        // The view is read-only, so any change has to go through addToQueue or removeFromQueue,
        // which keep queueCounts in step.
        return Collections.unmodifiableSet(this.queue);
    }

    @Override
    public final Object clone() {
        return copy();
    }

    public int soldoutFlags;
    /** Bits 0x02-0x03: category, see {@link #getCategory()} */
    public int trademarks;
    public int stockLimit;
    /** Building record index */
    public int shadowptr;
    /** 26 two-byte counters */
    public int[] counters;
    public Good[] inputs;
    public int[] requests;
    /** Number of stocked serflings without profession */
    public int freeCount;
    /** Count per serfling profession */
    public int[] queueCounts;
    /**
     * Set by the constructor. update matches it against each unit's high word to decide whether
     * the unit belongs to this inventory.
     */
    public int buildingId;
    public TileData carrier;
    private HashSet<TileData> stock = new HashSet<>();
    private HashSet<TileData> queue = new HashSet<>();

    {
        this.counters = new int[26];
        this.inputs = new Good[] {Good.NONE, Good.NONE};
        this.requests = new int[2];
        // These array lengths fix how many values read and write move, so changing one shifts
        // every later offset in the 120-byte layout.
        this.queueCounts = new int[27];
    }

    /**
     * Shared by every instance. Its type id selects the queueCounts slot that mirrors the queue
     * size.
     */
    static private SerflingProfession inventoryType = SerflingProfession.CARRIER_INVENTORY;

    /**
     * Returns the stored count for the profession, not a serfling.
     */
    public final int findSerfling(SerflingProfession type) { return getCount(type); }
    public final void setSerfling(SerflingProfession type, int count) { setCount(type, count); }
    public final void addSerfling(TileData t) { addToStock(t); }
    public final void addSerf(TileData t) { addToStock(t); }
    public final void removeSerfling(TileData t) { removeFromStock(t); }
}
