/*
 * Holds a final grid position plus a mutable parent link, blocked flag, direction and counters.
 * Equality and hashCode use only the position, so two nodes at one point match in sets and maps
 * whatever their other fields hold, as long as the Point's own x and y are not changed.
 */
package net.syretra.game.serflings.world.path;

import java.awt.Point;
import java.util.Objects;

import net.syretra.game.serflings.map.Direction;

// Nodes are equal when their positions are equal
public final class Node {
    public final Point position;
    public Node parent;
    public boolean blocked;
    public Direction tile;
    public int score;
    public int priority;
    public int cost;
    public int depth;

    public Node(final int x, final int y) {
        this(new Point(x, y));
    }

    private Node(final Point position) {
        this.position = position;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        final Node next = (Node) obj;

        return position.equals(next.position);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(position);
    }
}
