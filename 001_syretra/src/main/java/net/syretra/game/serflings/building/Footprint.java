/*
 * Holds a direction and a low/high bound pair used as a building type's area. The one-argument
 * constructor sets no direction and the range 0 to 31.
 */
package net.syretra.game.serflings.building;

import net.syretra.game.serflings.map.Direction;

public final class Footprint {
    public Footprint(int dir) {
        this.direction = Direction.NONE;
        this.lowBound = 0;
        this.highBound = 31;
    }

    public Footprint(int min, int max) {
        this.direction = Direction.NONE;
        this.lowBound = min;
        this.highBound = max;
    }

    public Footprint(Direction direction, int min, int max) {
        this.direction = direction;
        this.lowBound = min;
        this.highBound = max;
    }

    public final Direction getDirection() {
        return direction;
    }

    public final int getLowBound() {
        return this.lowBound;
    }

    public final int getHighBound() {
        return this.highBound;
    }

    private Direction direction;
    private int lowBound;
    private int highBound;
}
