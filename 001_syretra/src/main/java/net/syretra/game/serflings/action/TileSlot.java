/*
 * Reports, for one numbered input slot of a Building, which good the slot takes and how many units
 * it holds, and splits that slot's stored value into two 4-bit halves. getWare and getCapacity
 * branch the same way. Bit 7 of tile.flags chooses between a fixed timber/stone pair and a
 * per-building-type table keyed on bits 2..6. Only slot 0 is tested specially; any other slot
 * value gets the second-slot answer. Nothing is cached, so each call reads the Building's current
 * fields.
 */
package net.syretra.game.serflings.action;

import net.syretra.util.BitOps;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.logic.goods.Good;

public final class TileSlot
{

    private int slot;
    /**
     * Every method dereferences this Building, so it must be non-null; only the constructor
     * assigns it, so a TileSlot stays bound to one building.
     */
    private Building tile;

    public TileSlot(int slot, Building tile)
    {
        this.slot = slot;
        this.tile = tile;
    }

    // The building type is kept in bits 2..6 of the flags.
    private BuildingType getBuildingType()
    {
        // Example: flags 0x5C gives 0x5C & 0x7C = 0x5C, shifted right by 2 = 23, which fromValue
        // maps to a BuildingType; bits 0, 1 and 7 never change the result.
        return BuildingType.fromValue((tile.flags & 0x7c) >>> 2);
    };

    private boolean isPileOnly()
    {
        // True when BitOps reports bit 7 of tile.flags as 0; this alone picks which branch getWare
        // and getCapacity take.
        return (BitOps.getBit(tile.flags, 7) == 0);
    }

    public final Good getWare()
    {
        // With bit 7 set the building type is not consulted: slot 0 takes TIMBER and any other
        // slot takes STONES.
        if ( !isPileOnly())
        {
            if (slot == (0))
                return Good.TIMBER;
            else
                return Good.STONES;
        }
        else switch (getBuildingType())
        {

        case BOAT_YARD:
            if (slot == (0))
                return Good.TIMBER;
            else
                return Good.NONE;

        case COAL_MINE:
        case ORE_MINE:
        case STONE_MINE:
        case GOLD_MINE:
            if (slot == 0)
                return Good.CATEGORY_FOOD;
            else
                return Good.NONE;

        case FARMER_PIGS:
            if (slot == (0))
                return Good.CORN;
            else
                return Good.NONE;

        case BUTCHER:
            if (slot == (0))
                return Good.PIG;
            else
                return Good.NONE;

        case WINDMILL:
            if (slot == (0))
                return Good.CORN;
            else
                return Good.NONE;

        case BAKERY:
            if (slot == (0))
                return Good.FLOUR;
            else
                return Good.NONE;

        // Unlike the cases above, SAWMILL has nothing in slot 0 and takes its good (TRUNK) in the
        // second slot.
        case SAWMILL:
            if (slot == (0))
                return Good.NONE;
            else
                return Good.TRUNK;

        case STEEL_WORKER:
            if (slot == (0))
                return Good.COAL;
            else
                return Good.IRON_ORE;

        case TOOLMAKER:
            if (slot == (0))
                return Good.TIMBER;
            else
                return Good.PIG_IRON;

        case ARMOURER:
            if ( slot == (0) )
                return Good.COAL;
            else
                return Good.PIG_IRON;

        case GOLDSMITH:
            if ( slot == (0))
                return Good.COAL;
            else
                return Good.GOLD_ORE;

        // The three cases from here on all take GOLDBARS in the second slot and nothing in slot 0;
        // only their capacities in getCapacity differ (2, 4 and 8).
        case GUARD_ROOM:
            if (slot == (0))
                return Good.NONE;
            else
                return Good.GOLDBARS;

        case WATCH_TOWER:
            if (slot == (0))
                return Good.NONE;
            else
                return Good.GOLDBARS;

        case GARRISON:
            if (slot == (0))
                return Good.NONE;
            else
                return Good.GOLDBARS;

        default:
            return Good.NONE;

        }
    }

    public final int getHighNibble()
    {
        // Keeps bits 4..7 of the slot value, so the result is always 0..15; for example 0xA3 gives
        // 10. slot must be a valid index into tile.slots.
        return (tile.slots[slot] & 0xF0) >>> 4;
    }

    public final int getLowNibble()
    {
        // Keeps bits 0..3 of the same entry; 0xA3 gives 3.
        return tile.slots[slot] & 0x0F;
    }

    /**
     * Must stay in step with getWare: in the bit-7-clear table every slot whose good is NONE has
     * capacity 0, and every real good has a positive capacity.
     */
    public final int getCapacity()
    {
        if ( !isPileOnly())
        {
            // In this branch the capacity comes from the building, not a constant: slot 0 uses
            // tile.layer and any other slot uses tile.variant.
            if (slot == (0))
                return tile.layer;
            else
                return tile.variant;
        }
        else switch (getBuildingType())
        {

        case BOAT_YARD:
            if (slot == (0))
                return 8;
            else
                return 0;

        case COAL_MINE:
        case ORE_MINE:
        case STONE_MINE:
        case GOLD_MINE:
            if (slot == 0)
                return 8;
            else
                return 0;

        case FARMER_PIGS:
            if (slot == (0))
                return 8;
            else
                return 0;

        case BUTCHER:
            if (slot == (0))
                return 8;
            else
                return 0;

        case WINDMILL:
            if (slot == (0))
                return 8;
            else
                return 0;

        case BAKERY:
            if (slot == (0))
                return 8;
            else
                return 0;

        case SAWMILL:
            if (slot == (0))
                return 0;
            else
                return 8;

        case STEEL_WORKER:
            if (slot == (0))
                return 8;
            else
                return 8;

        case TOOLMAKER:
            if (slot == (0))
                return 8;
            else
                return 8;

        case ARMOURER:
            if (slot == (0))
                return 8;
            else
                return 8;

        case GOLDSMITH:
            if (slot == (0))
                return 8;
            else
                return 8;

        case GUARD_ROOM:
            if (slot == (0))
                return 0;
            else
                return 2;

        case WATCH_TOWER:
            if (slot == (0))
                return 0;
            else
                return 4;

        case GARRISON:
            if (slot == (0))
                return 0;
            else
                return 8;

        default:
            return 0;

        }
    }

}
