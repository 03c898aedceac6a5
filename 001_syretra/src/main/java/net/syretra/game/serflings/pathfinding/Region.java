package net.syretra.game.serflings.pathfinding;

public final class Region {

    public int   x;
    public int   y;
    public int   width;
    public int   height;

    /**
     * values always starts as 16 zero entries.
     */
    public int[] values=new int[2*8];

    /** The same array as values. */
    public int[] serfs=values;
}
