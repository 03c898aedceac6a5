/*
 * Sound effects keyed by archive entry code, each with a looping flag and an index derived from
 * the code that fromIndex scans for.
 */
package net.syretra.game.serflings.sound;

public enum SoundEffect {

	// @formatter:off

	MESSAGE(3901),
	CONFIRM(3902),
	DENY(3904),
	SCROLL(3906),
	CLICK(3908),
	
	FIGHT_HIT(3910),
	FIGHT_1(3914),
	FIGHT_2(3918),
	FIGHT_DODGE(3922),
	
	RESOURCE_FOUND(3926),
	PICKAXE(3928),
	HAMMER_METAL(3930),
	AXE(3932),
	TREE_FALL(3934),
	HAMMER_WOOD(3936),
	MINING(3938),
	HAMMER(3940),
	SAW_WOOD(3942),
	SAW(3943),
	CLEAVER(3944),
	HAMMER_STONE(3946),
	PLANT(3948),
	DIG(3950),
	HARVEST(3952),
	FISHING_ROD(3954),
	
	UNKNOWN(3958),
	
	PIG(3960),
	MELT(3962),
	ROW(3964),
	MILL(3966),
	FIGHT_DIE(3969),
	
	BIRD_1(3970, true),
	BIRD_2(3974, true),
	SORROW(3976),
	BIRD_3(3978, true),
	BIRD_4(3982, true),
	BURN(3984),
	
	WATER(3986, true),
	WIND(3988, true);
	
	// @formatter:on

	private int code;
	private int index;
	private boolean looping;

	private SoundEffect(int code) {
		this(code, false);
	}

	/**
	 * The index is the code minus 3900: MESSAGE (3901) gets 1, WIND (3988) gets 88.
	 */
	private SoundEffect(int code, boolean looping) {
		this.code = code;
		this.looping = looping;
		// index relative to the first sound code
		this.index = code - 3900;
	}

	/**
	 * Linear scan over all constants; an index matching none, such as 3 between MESSAGE and
	 * CONFIRM, returns null.
	 */
	public final static SoundEffect fromIndex(int value) {
		for (SoundEffect e : values())
			if (e.index == value)
				return e;
		return null;
	}

	public final int getCode() {
		return code;
	}
	
	public final int getIndex()
	{
		return index;
	}

	public final boolean isLooping() {
		return looping;
	}

}
