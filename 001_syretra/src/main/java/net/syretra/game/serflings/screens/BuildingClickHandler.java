/*
 * Carries out a demolish click on the selected spot. A flag marked for demolition, or a building,
 * is removed by sending a network message, while any other selection is refused with a deny sound.
 * The road builder is reset for the city before either branch. A guard room, watch tower or
 * garrison is removed only when no soldier of another player is found on the tiles scanned around
 * it. On success, bit 2 of the serf state's unitSubtype is set, and the flag branch also clears
 * bit 7 of unitType.
 */
package net.syretra.game.serflings.screens;

import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerfState;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.map.TileType;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.message.RemoveBuildingMessage;
import net.syretra.game.serflings.message.RemoveFlagMessage;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffect;
import net.syretra.game.serflings.sound.SoundEffects;
import net.syretra.util.BitOps;
import net.syretra.engine.core.network.NetworkManager;
import net.syretra.cursor.CursorView;
import net.syretra.image.OffsetBitmap;

/**
 * Handles clicking on a flag or building that triggers an action -
 * removing the flag or demolishing the building.
 */
public final class BuildingClickHandler extends BaseScreen {

    /**
     * Handles a demolish action on the selected spot
     * @param gameContext The game context for accessing services
     * @param serf The state whose bits are updated on success
     * @param city The city state
     * @return True if the action was accepted, false otherwise
     */
    public static boolean handleBuildingAction(GameContext gameContext, SerfState serf, CityState city) {
        final GameState gameState = gameContext.state;
        final TileGrid tiles = gameState.map;

        RoadBuilder.reset(gameContext, city);

        if (city.getSelectedTileType() == TileType.FLAG_DEMOLISH) {
            SoundController.playSound(SoundEffects.getSound(SoundEffect.CLICK));
            serf.unitSubtype = BitOps.setBit(serf.unitSubtype, 2);
            final int x = city.getX();
            final int y = city.getY();
            serf.unitType = BitOps.clearBit(serf.unitType, 7);
            // The message carries the grid's own index for the city's x,y.
            final int pos = tiles.indexFromCoords(x, y);
            NetworkManager.send(new RemoveFlagMessage(pos));
            return true;
        } else if (city.getSelectedTileType() == TileType.BUILDING) {
            final int m = city.getY() << tiles.getShift();
            // This uses the same address scheme as the rest of the map code: ((y << shift) + x) *
            // 4.
            final int n = (m + city.getX()) * 4;
            final Tile2 t = tiles.getTileAt(n);
            // The tile's amount is used as the index into gameState.roads, which yields the
            // Building placed there.
            final int roadId = t.getAmount();
            final Building r = gameState.roads[roadId];
            boolean b = true;
            final BuildingType builtType;
            if ((builtType = r.getType()) == BuildingType.GUARD_ROOM || builtType == BuildingType.WATCH_TOWER || builtType == BuildingType.GARRISON) {
                // Refuse if a soldier of another player stands nearby
                int dir = 0;
                // The do-while runs with lives from 126 down to 0, which is 127 passes, so dir / 4
                // takes the values 0 to 126 and each height-map entry is added to the building's
                // position as an offset.
                int lives = 126;
                do {
                    final int pos = n + tiles.getHeightMap()[dir / 4];
                    final Tile2 t2 = tiles.getTileAt(pos & tiles.getCounterA());
                    dir += 4;
                    final int regionId;
                    // A non-zero stone count is used as an index into gameState.regions; a zero
                    // means nothing is checked on that tile.
                    if ((regionId = t2.getStoneCount()) != 0) {
                        final TileData tds = gameState.regions[regionId];
                        // The low two flag bits are compared with the player index; a soldier
                        // whose bits differ stops the scan and blocks the demolition.
                        if (tds.getElementKind().isSoldier() && (tds.flags & 3) != city.getPlayerIndex()) {
                            b = false;
                            break;
                        }
                    }
                } while (--lives >= 0);
            }
            if (b) {
                SoundController.playSound(SoundEffects.getSound(SoundEffect.SORROW));
                serf.unitSubtype = BitOps.setBit(serf.unitSubtype, 2);
                final int x = city.getX();
                final int y = city.getY();
                final int pos = tiles.indexFromCoords(x, y);
                NetworkManager.send(new RemoveBuildingMessage(pos));
                return true;
            }
        }
        // Deny
        SoundController.playSound(SoundEffects.getSound(SoundEffect.DENY));

        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected final void drawContent(CursorView cursor) {

    }

    /** {@inheritDoc} */
    @Override
    protected final void paintContent(OffsetBitmap buffer) {

    }
}
