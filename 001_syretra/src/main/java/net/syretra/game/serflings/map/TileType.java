package net.syretra.game.serflings.map;

/**
 * Tile type for a game board location.
 */
public enum TileType
{
	/** No tile data. */
	NONE(0),
	/** Flag which cannot be demolished. */
	FLAG_NO_DEMOLISH(1),
	/** Flag which can be demolished. */
	FLAG_DEMOLISH(2),
	/** Building. */
	BUILDING(3),
	/** Path. */
	PATH(4),
	/** Empty flag tile. */
	EMPTY_WITH_FLAG(5),
	/** Empty path tile. */
	EMPTY_WITH_PATH(6),
	/** Empty tile. */
	EMPTY(7);

	/** Type constant. */
	private int code;

	/**
	 * Creates new {@link TileType}.
	 * 
	 * @param code
	 *            type constant.
	 */
	private TileType(final int code) {
		// Codes equal the ordinals here, but lookups go by code, so reordering the constants
		// leaves the codes unchanged.
		this.code = code;
	}

	/**
	 * Finds the {@link TileType} for the given code.
	 * 
	 * @param code
	 *            code.
	 * @param defaultType
	 *            default for if code is not found.
	 * 
	 * @return the {@link TileType} for the given code, or {@code defaultType}
	 *         if no type has that code.
	 */
	public static TileType fromCode(final int code, final TileType defaultType) {
		// Linear scan over unique codes 0 to 7; an unmatched code returns defaultType, which may
		// itself be null.
		for(final TileType type : values()) {
			if(type.code == code) {
				return type;
			}
		}
		return defaultType;
	}

	/**
	 * Returns code.
	 * 
	 * @return code.
	 */
	public int getCode() {
		return code;
	}

	public static TileType fromCodeOr(final int code, final TileType defaultType) { return fromCode(code, defaultType); }
}
