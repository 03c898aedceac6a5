/*
 * Static helpers over the shared BitMask map data. The get methods index the view arrays in
 * BitMask.cellData. isPathable decides whether one step along a road is allowed. roadStep
 * classifies a step by cell coordinates. traceRoute chains both over a direction list to check
 * that it walks road cells owned by the current player, from a junction to its end cell. It writes
 * the end cell and the step class into the caller's one-element arrays.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;

public final class MapHelper {

    public static MapView getCell(int lp) {
        return BitMask.cellData.flagViews[lp];
    }

    public static ZoneInfo getZone(int lp) {
        return BitMask.cellData.inventoryViews[lp];
    }

    public static ControllerWrapper getSite(int index) {
        return BitMask.cellData.serfViews[index];
    }

    /**
     * Every check is made on the neighbouring cell, except the zone and junction tests, which also
     * look at lp.
     */
    public static boolean isPathable(int lp, Direction dir) {
        int neighbour = BitMask.neighbour(lp, dir.getIndex());
        MapObjectType objectType = BitMask.getObjectType(neighbour);
       
        // A neighbour with nonzero flags blocks the step unless its object is a FLAG. An object
        // whose terrain entry has accessibility at or above ACCESSIBLE also blocks it.
        if (BitMask.getFlags(neighbour) != 0 && objectType != MapObjectType.FLAG || BitMask.terrainTypes[objectType.getCode()].getAccessibility() >= Accessibility.ACCESSIBLE.getCode()) {
            return false;
        }
        // The neighbour must carry a road (level above zero) and belong to the same player as lp.
        if (BitMask.getRoadLevel(neighbour) <= 0 || BitMask.getPlayer(neighbour) != BitMask.getPlayer(lp)) {
            return false;
        } else {
            // Crossing between different zone ids is allowed only when one of the two cells is a
            // junction.
            return BitMask.getZoneId(lp) == BitMask.getZoneId(neighbour) || BitMask.isJunction(lp) || BitMask.isJunction(neighbour);
        }
    }

    /**
     * Returns 1 or 0 for a single step. Directions whose index is above DOWN's are rewritten as
     * the opposite direction taken from the neighbour, so each edge is judged from one canonical
     * side.
     */
    private static int roadStep(int lp, Direction dir) {
    	
        if (dir.getIndex() > Direction.DOWN.getIndex()) {
            lp = BitMask.neighbour(lp, dir.getIndex());
            dir = dir.opposite();
        }
        int ret = 0;
        // After the rewrite only RIGHT, DOWN_RIGHT and DOWN should remain. Any other value fails
        // the assertion and returns 0.
        switch (dir) {
            case RIGHT:
                if (BitMask.getX(lp) < 4 && BitMask.getY(BitMask.getRightCell(lp)) < 4) {
                    ret = 1;
                }
                break;
            case DOWN_RIGHT:
                if (BitMask.getY(lp) < 4 && BitMask.getX(lp) < 4) {
                    ret = 1;
                }
                break;
            case DOWN:
                if (BitMask.getY(lp) < 4 && BitMask.getX(BitMask.getDownCell(lp)) < 4) {
                    ret = 1;
                }
                break;
            default:
                net.syretra.game.serflings.debug.Assert.fail("Unexpected road direction", false);
                break;
        }
        return ret;
    }

    /**
     * Return values: -1 if some step is not pathable, 0 if the route leaves the player's road,
     * passes through a junction before its last step, or mixes step classes, and 1 if the route is
     * valid. lp2 and twoRoads may be null. With length 0 the loop is skipped and 1 is returned
     * with twoRoads[0] = 0.
     */
    public static int traceRoute(int lp, Direction[] dirs, int length, GameStateFacade state, boolean transport, int[] lp2, int[] twoRoads) {
        int flags = 0;
        int rp = lp;
        // The start cell must be a road of the current player and a junction; otherwise 0 is
        // returned before anything is written.
        if (BitMask.getRoadLevel(rp) <= 0 || BitMask.getPlayer(rp) != state.state.getCurrentPlayer()) {
            return 0;
        }
        if (!BitMask.isJunction(rp)) {
            return 0;
        }
        for (int i = 0; i < length; ++i) {
            Direction dir = dirs[i];
            // In transport mode, a neighbour that BitMask.isPassable accepts is enough even when
            // isPathable refuses the step.
            if (isPathable(rp, dir) || transport && BitMask.isPassable(BitMask.neighbour(rp, dir.getIndex()), state)) {
                // Each step sets bit 1 if roadStep gives 1, and bit 0 otherwise. Both bits end up
                // set only when the route mixes the two classes.
                int roadStep = roadStep(rp, dir);
                if (roadStep > 0) {
                    flags |= BitMask.bit(1);
                } else {
                    flags |= BitMask.bit(0);
                }
            } else {
                return -1;
            }
            rp = BitMask.neighbour(rp, dir.getIndex());
            if (BitMask.getRoadLevel(rp) <= 0 || BitMask.getPlayer(rp) != state.state.getCurrentPlayer()) {
                return 0;
            } else if (BitMask.isJunction(rp) && i != length - 1) {
                return 0;
            }
        }
        // The end cell is stored before the mixed-class check, so lp2[0] may already be set when 0
        // is returned.
        if (lp2 != null) {
            lp2[0] = rp;
        }
        int ret1 = 0;
        // Both bits set means a mixed route, which returns 0. Only bit 1 gives twoRoads[0] = 1;
        // only bit 0 gives 0.
        if (BitMask.test(flags, 1) > 0) {
            ret1 = 1;
            if (BitMask.test(flags, 0) > 0) {
                return 0;
            }
        }
        if (twoRoads != null) {
            twoRoads[0] = ret1;
        }
        return 1;
    }
}
