package net.syretra.game.serflings.logic.goods;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.syretra.game.serflings.debug.Assert;

/** All goods, each with an id, a title id and a title key. Category entries
 *  additionally hold the goods they group. */
public enum Good {
	
	/** Nothing. */
	NONE(0, -1, null),
    
	FISH(1, 904, "goods.title.fish"),
	PIG(2, 905, "goods.title.pig"),
	HAM(3, 906, "goods.title.ham"),
	CORN(4, 907, "goods.title.corn"),
	FLOUR(5, 908, "goods.title.flour"),
	BREAD(6, 909, "goods.title.bread"),
	TRUNK(7, 910, "goods.title.trunk"),
	TIMBER(8, 911, "goods.title.timber"),
	BOAT(9, 912, "goods.title.boat"),
	STONES(10, 913, "goods.title.stones"),
	IRON_ORE(11, 914, "goods.title.iron_ore"),
	PIG_IRON(12, 915, "goods.title.pig_iron"),
	COAL(13, 916, "goods.title.coal"),
	GOLD_ORE(14, 917, "goods.title.gold_ore"),
	GOLDBARS(15, 918, "goods.title.gold_bars"),
	
	SHOVEL(16, 919, "goods.title.shovel"),
	HAMMER(17, 920, "goods.title.hammer"),
	FISHING_ROD(18, 921, "goods.title.fishing_rod"),
	HATCHET(19, 922, "goods.title.hatchet"),
	SCYTHE(20, 923, "goods.title.scythe"),
	AXE(21, 924, "goods.title.axe"),
	SAW(22, 925, "goods.title.saw"),
	PICK(23, 926, "goods.title.pick"),
	NIPPERS(24, 927, "goods.title.nippers"),
	
	SWORD(25, 928, "goods.title.sword"),
	SHIELD(26, 929, "goods.title.shield"),
	
	/** Category of food goods - fish, ham, bread */
	CATEGORY_FOOD(27, 906, "goods.category.title.food", Arrays.asList(new Good[] {FISH, HAM, BREAD})),
	/** Category of tool goods - shovel, hammer, fishing rod, hatchet, scythe, axe, saw, pick, nippers */
	CATEGORY_TOOL(28, 920, "goods.category.title.tool", Arrays.asList(new Good[] {SHOVEL, HAMMER, FISHING_ROD, HATCHET, SCYTHE, AXE, SAW, PICK, NIPPERS} )),
	/** Category of weapon goods - sword, shield */
	CATEGORY_WEAPON(29, 928, "goods.category.title.weapon", Arrays.asList(new Good[] {SWORD, SHIELD}));

    static {
        // This runs after all constants are built, so values() already holds every entry; the
        // field below has no initializer and so keeps this array.
        valuesCache = values();
    }
    private static Good[] valuesCache;

    private int goodId;
    private HashSet /* of Good */ categoryMembers;
	private int titleId;
	private String titleKey;
    
    Good(int goodId, int titleId, String titleKey) {
        this.goodId = goodId;
        this.titleId = titleId;
        this.titleKey = titleKey;
    }
    
    Good(int goodId, int titleId, String titleKey, List members) {
        this.goodId = goodId;
        this.titleId = titleId;
        this.titleKey = titleKey;
        // Members are copied into a new set, so only category entries have a non-null member set.
        this.categoryMembers = new HashSet(members);
    }

    public final int getGoodId() {
        return goodId;
    }

    /**
     * The index is the id minus one, so FISH is 0 and NONE is -1; this relies on ids following
     * declaration order without gaps.
     */
    public final int getIndex() {
    	return goodId - 1;
    }
    
    /**
     * Linear search over all entries; id 0 finds NONE and an unknown id gives null.
     */
    public static Good findById(int id) {
        for (Good good : valuesCache) {
            if (good.goodId == id) {
                return good;
            }
        }
        return null;
    }
    
    public static Good findByOffset(int offset) {
    	// Inverse of getIndex: offset 0 finds FISH and offset -1 finds NONE.
    	return findById(offset + 1);
    }
    
    /** Find all items with given ids and return them as array. */
    public static Good[] fromIds(int[] ids) {
    	Good[] ret = new Good[ids.length];
    	Good v;
    	for (int i = 0; i < ids.length; ++i) {
    		v = findById(ids[i]);
			if (v == null) {
				// An unknown id is reported with its value so the failing input can be traced.
				Assert.fail("Invalid good id: " + ids[i], true);
			}
    		ret[i] = v;
    	}
    	return ret;
    }
    
    /** Get array of ids from items in array */
    public static int[] toIds(Good[] items) {
    	// A null array gives null, but a null element inside the array throws a
    	// NullPointerException.
    	if (items == null) {
    		return null;
		}
    	int[] ret = new int[items.length];
    	for (int i = 0; i < items.length; ++i) {
    		ret[i] = items[i].goodId;
    	}
    	return ret;
    }

	/**
	 * Categories reuse a member's title id (906, 920, 928), so a title id does not identify a
	 * single good.
	 */
	public final int getTitleId() {
		return titleId;
	}

    /** Same as getGoodId. */
    public final int getId() {
        return goodId;
    }

    /** Same as findById. */
    public static Good fromId(int id) {
        return findById(id);
    }

    /** Same as getGoodId. */
    public final int getCode() {
        return goodId;
    }
}
