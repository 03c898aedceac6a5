/*
 * Holds one shared AudioAsset field per sound effect and maps SoundEffect constants to those
 * fields. Every field starts as null, so getSound returns null for any effect whose field has not
 * been assigned yet.
 */
package net.syretra.game.serflings.sound;

public final class SoundEffects {
	public static AudioAsset 
		message, confirm, deny, scroll, click,
		fightHit, fight1, fight2, fightDodge, resourceFound,
		pickaxe, hammerMetal, axe, treeFall,
		hammerWood, mining, hammer,
		sawWood, saw, cleaver, hammerStone, plant, dig, harvest,
		fishingRod, pig, melt, row, mill,
		fightDie, bird1, bird2,
		sorrow, bird3, bird4,
		burn
	;
	
	/**
	 * Each listed constant returns its matching field. UNKNOWN, WIND and WATER, and any constant
	 * without a case, fall through to null, while a null argument throws NullPointerException at
	 * the switch.
	 */
	public static AudioAsset getSound(SoundEffect sound) {
		switch (sound) {
			case MESSAGE: return message;
			case CONFIRM: return confirm;
			case DENY: return deny;
			case SCROLL: return scroll;
			case CLICK: return click;
			case FIGHT_HIT: return fightHit;
			case FIGHT_1: return fight1;
			case FIGHT_2: return fight2;
			case FIGHT_DODGE: return fightDodge;
			case RESOURCE_FOUND: return resourceFound;
			case PICKAXE: return pickaxe;
			case HAMMER_METAL: return hammerMetal;
			case AXE: return axe;
			case TREE_FALL: return treeFall;
			case HAMMER_WOOD: return hammerWood;
			case MINING: return mining;
			case HAMMER: return hammer;
			case SAW_WOOD: return sawWood;
			case SAW: return saw;
			case CLEAVER: return cleaver;
			case HAMMER_STONE: return hammerStone;
			case PLANT: return plant;
			case DIG: return dig;
			case HARVEST: return harvest;
			case FISHING_ROD: return fishingRod;
			case PIG: return pig;
			case MELT: return melt;
			case ROW: return row;
			case MILL: return mill;
			case FIGHT_DIE: return fightDie;
			case BIRD_1: return bird1;
			case BIRD_2: return bird2;
			case SORROW: return sorrow;
			case BIRD_3: return bird3;
			case BIRD_4: return bird4;
			case BURN: return burn;
			
			// These constants have no field of their own, so they reach the final return null.
			case UNKNOWN:
			case WIND:
			case WATER: break;
		}
		return null;
	}
}
