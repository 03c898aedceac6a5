/*
 * Defines the integer constants 1 to 5 for the five terrain families, and values returns a copy so
 * callers cannot change the shared array.
 */
package net.syretra.game.serflings.map;

public final class Terrain {
    public static final int WATER = 1;
    public static final int GRASS = 2;
    public static final int DESERT = 3;
    public static final int MOUNTAIN = 4;
    public static final int SNOW = 5;

    private static final int[] valuesArray = {WATER, GRASS, DESERT, MOUNTAIN, SNOW};

    public static int[] values() {
        return valuesArray.clone();
    }
}
