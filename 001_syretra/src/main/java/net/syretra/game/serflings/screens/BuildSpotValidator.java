/*
 * Decides whether a building may go at the city's current x,y position by reading that map tile
 * and tiles at fixed offsets from it. It returns true only when the tile's flags pass IntOps.test
 * and at least one neighbour check matches. Tiles are addressed in steps of 4, and every neighbour
 * position is masked with getCounterA before lookup.
 */
package net.syretra.game.serflings.screens;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;
import net.syretra.cursor.CursorView;
import net.syretra.image.OffsetBitmap;

/**
 * Checks whether the selected spot connects to a neighbouring path.
 */
public final class BuildSpotValidator extends BaseScreen {


    /**
     * Checks if a building can be placed at the given position.
     *
     * @param gameState The game state containing map data
     * @param cd The city data
     * @return True if building can be placed, false otherwise
     */
    public static boolean canPlaceBuilding(GameState gameState, CityState cd) {
        final GameSetup gs = gameState.config;
        final TileGrid tiles = gameState.map;
        final int x = cd.getX();
        final int y;
        final int base;
        // The row start is y shifted by the grid's shift, then x is added and the tile number is
        // multiplied by 4; for example, with shift 7, x 3 and y 2 the position is ((2 << 7) + 3) *
        // 4 = 1036.
        final int pos = ((base = (y = cd.getY()) << tiles.getShift()) + x) * 4;
        final Tile2 t = tiles.getTileAt(pos);
        final int b0 = t.getPathData();
        // Only the top three bits of the path data (mask 0xe0) are compared with the neighbours'
        // path data.
        final int mc = b0 & 0xe0;
        int ip = -1;

        final int f = t.getFlags();
        // A tile whose flags fail this test is rejected before any neighbour is read.
        if (!IntOps.test(t.getFlags())) {
            return false;
        }

        // Each check runs only when both bits of one pair in the flags are clear; the masks 3, 6,
        // 0xc, 0x18, 0x30 and 0x21 cover bit pairs 0-1, 1-2, 2-3, 3-4, 4-5 and 5-0.
        if ((f & 3) == 0) {
            final int pos1 = pos + 4;
            final Tile2 t1 = tiles.getTileAt(pos1 & tiles.getCounterA());
            final int b1 = t1.getPathData();
            // A neighbour counts when its top path bits equal this tile's, or
            // gs.hasOptionBit2OrDebug() is true, and it also has the given flag bit set.
            if (((b1 & 0xe0) == mc || gs.hasOptionBit2OrDebug()) && BitOps.getBit(t1.getFlags(), 2) != 0) {
                ip = 0;
            }
        }
        if ((f & 6) == 0) {
            final int pos1 = pos + tiles.getCounterF();
            final Tile2 t1 = tiles.getTileAt(pos1 & tiles.getCounterA());
            final int b1 = t1.getPathData();
            if (((b1 & 0xe0) == mc || gs.hasOptionBit2OrDebug()) && BitOps.getBit(t1.getFlags(), 0) != 0) {
                ip = 0;
            }
        }
        if ((f & 0xc) == 0) {
            final int pos1 = pos + tiles.getCounterH();
            final Tile2 t1 = tiles.getTileAt(pos1 & tiles.getCounterA());
            final int b1 = t1.getPathData();
            if (((b1 & 0xe0) == mc || gs.hasOptionBit2OrDebug()) && BitOps.getBit(t1.getFlags(), 1) != 0) {
                ip = 0;
            }
        }
        if ((f & 0x18) == 0) {
            final int pos1 = pos + tiles.getCounterH();
            final Tile2 t1 = tiles.getTileAt(pos1 & tiles.getCounterA());
            final int b1 = t1.getPathData();
            if (((b1 & 0xe0) == mc || gs.hasOptionBit2OrDebug()) && BitOps.getBit(t1.getFlags(), 5) != 0) {
                ip = 0;
            }
        }
        if ((f & 0x30) == 0) {
            final int pos1 = pos + tiles.getCounterL();
            final Tile2 t1 = tiles.getTileAt(pos1 & tiles.getCounterA());
            final int b1 = t1.getPathData();
            if (((b1 & 0xe0) == mc || gs.hasOptionBit2OrDebug()) && BitOps.getBit(t1.getFlags(), 3) != 0) {
                ip = 0;
            }
        }
        if ((f & 0x21) == 0) {
            final int pos1 = pos + 4;
            final Tile2 t1 = tiles.getTileAt(pos1 & tiles.getCounterA());
            final int b1 = t1.getPathData();
            if (((b1 & 0xe0) == mc || gs.hasOptionBit2OrDebug()) && BitOps.getBit(t1.getFlags(), 4) != 0) {
                ip = 0;
            }
        }
        // ip only ever moves from -1 to 0, so the order of the checks does not change the result
        // and one match is enough.
        boolean bpos = false;
        if (ip == 0) {
            bpos = true;
        }

        return bpos;
    }

    /**
     * Draws nothing.
     */
    @Override
    protected final void drawContent(CursorView cursor) {

    }

    @Override
    protected final void paintContent(OffsetBitmap buffer) {

    }
}
