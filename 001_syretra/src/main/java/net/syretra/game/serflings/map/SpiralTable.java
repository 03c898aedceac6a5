package net.syretra.game.serflings.map;

/**
 * Tiles around a centre in rings of growing distance: entry n is the pair (dx, dy) at offsets
 * 2n and 2n + 1. Entry 0 is the centre, entries 1 to 6 its neighbours, and ring r holds the 6r
 * entries after the 3r(r - 1) + 1 of the rings inside it. x grows to the RIGHT, y DOWN, and
 * DOWN_RIGHT is (1, 1). TileGrid.getHeightMap lists the same entries as map offsets.
 */
public final class SpiralTable {

    /** Rings 0 to 9, 271 entries. */
    public static final int RINGS = 10;

    /**
     * Each ring starts at (r, 0) and walks r steps DOWN, LEFT, UP_LEFT, UP, RIGHT and DOWN_RIGHT.
     */
    private static final int[] WALK = {0, 1, -1, 0, -1, -1, 0, -1, 1, 0, 1, 1};

    public static final int[] offsets = build();

    private static int[] build() {
        int[] table = new int[2 * (3 * RINGS * (RINGS - 1) + 1)];
        int n = 2;
        for (int r = 1; r < RINGS; r++) {
            int x = r;
            int y = 0;
            for (int side = 0; side < 6; side++) {
                for (int step = 0; step < r; step++) {
                    table[n++] = x;
                    table[n++] = y;
                    x += WALK[2 * side];
                    y += WALK[2 * side + 1];
                }
            }
        }
        return table;
    }
}
