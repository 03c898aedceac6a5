package net.syretra.game.serflings.map;

import net.syretra.game.serflings.BuildType;

/**
 * Represents a single tile.
 */
public interface Tile
{
	/**
	 * Sets owning tribe.
	 * 
	 * @param tribeId
	 *            owning tribe.
	 */
	void setOwner(int tribeId);

	/**
	 * Gets owning tribe.
	 * 
	 * @return owning tribe.
	 */
	int getOwner();

	/**
	 * Returns type.
	 * 
	 * @return type.
	 */
	TileType getType();

	/**
	 * Sets type.
	 * 
	 * @param type
	 *            new value for type.
	 */
	void setType(TileType type);

	/**
	 * Sets the BuildType for this tile.
	 * 
	 * @param buildType
	 *            new build type for this tile.
	 */
	void setBuildType(BuildType buildType);

	/**
	 * Returns flagsX.
	 * 
	 * @return flagsX.
	 */
	int getFlagsX();

	/**
	 * Returns flagsY.
	 * 
	 * @return flagsY.
	 */
	int getFlagsY();

	/**
	 * Returns heightValue.
	 * 
	 * @return heightValue.
	 */
	int getHeightValue();

	/**
	 * Returns selected.
	 * 
	 * @return selected.
	 */
	boolean isSelected();

	/**
	 * Sets the "extra" value.
	 * 
	 * @param extraValue
	 *            new value for the "extra" value.
	 */
	void setExtraValue(int extraValue);
}
