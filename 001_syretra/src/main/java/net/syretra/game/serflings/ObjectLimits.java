package net.syretra.game.serflings;

/**
 * Table sizes of a game by its map size class (TileGrid.refresh): each step up doubles every
 * table. Counts are saved as 2-byte values, so no table exceeds 65535 records.
 */
public final class ObjectLimits {

	private ObjectLimits() {
	}

	private static int scaled(final int base, final int mapSize) {
		return Math.min(0xFFFF, base << Math.max(0, Math.min(mapSize, 10)));
	}

	/** Serfs. */
	public static int maxRegions(final int mapSize) {
		return scaled(256, mapSize);
	}

	/** Flags. */
	public static int maxSerfs(final int mapSize) {
		return scaled(128, mapSize);
	}

	/** Buildings. */
	public static int maxBuildings(final int mapSize) {
		return scaled(64, mapSize);
	}

	/** Inventories (castles and stocks). */
	public static int maxInventories(final int mapSize) {
		return scaled(16, mapSize);
	}
}
