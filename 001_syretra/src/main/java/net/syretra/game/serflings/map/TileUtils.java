/*
 * Declares a final class with no members, so it offers nothing beyond its default constructor.
 */
package net.syretra.game.serflings.map;

public final class TileUtils {
}
