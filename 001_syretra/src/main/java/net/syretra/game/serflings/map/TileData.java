/*
 * A mutable per-tile record behind the Tile interface, with public fields that callers can also
 * read and write directly. Fields the constructor leaves alone (flagsX, flagsY, extraValue,
 * selected) start at Java's defaults of 0 and false.
 */
package net.syretra.game.serflings.map;

import net.syretra.game.serflings.BuildType;

/**
 * Basic tile data.
 */
public final class TileData implements Tile
{
	public int heightValue;
	public int owner;
	public int flagsX;
	public int flagsY;
	public TileType type;
	public BuildType buildType;
	public int extraValue;
	public boolean selected;

	/**
	 * Creates new {@link TileData}.
	 */
	public TileData() {
		// Height starts at 0xffff rather than 0, so a new tile is not at height zero until
		// something sets it.
		heightValue = 0xffff;
		owner = 0;
		type = TileType.NONE;
		buildType = BuildType.NONE;
	}

	@Override
	public final void setOwner(final int tribeId) {
		owner = tribeId;
	}

	@Override
	public final int getOwner() {
		return owner;
	}

	@Override
	public final TileType getType() {
		return type;
	}

	@Override
	public final void setType(final TileType newType) {
		type = newType;
	}

	@Override
	public final void setBuildType(final BuildType buildType) {
		this.buildType = buildType;
	}

	@Override
	public final int getFlagsX() {
		return flagsX;
	}

	@Override
	public final int getFlagsY() {
		return flagsY;
	}

	@Override
	public final int getHeightValue() {
		return heightValue;
	}

	@Override
	public final boolean isSelected() {
		return selected;
	}

	@Override
	public final void setExtraValue(final int extraValue) {
		this.extraValue = extraValue;
	}
}
