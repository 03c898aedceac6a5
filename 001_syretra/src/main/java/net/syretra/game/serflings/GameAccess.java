/*
 * Static access point to the running SerflingsGame that caches the instance on first use and hands
 * out its game context and state. runWithSaved moves a CityState to a map cell, prepares it with
 * RoadBuilder.apply, runs a callback and then puts the saved values back. notifyNeighbours asks
 * the camera BuildTool to update the cells around a position.
 */
package net.syretra.game.serflings;

import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.map.TileType;
import net.syretra.game.serflings.action.BitMask;
import net.syretra.game.serflings.action.BuildTool;

public final class GameAccess {
    private static boolean initialized = false;
    /**
     * Filled lazily from SerflingsGame.getInstance(); while no instance exists it stays null and
     * is looked up again on the next call.
     */
    private static SerflingsGame game;

    public static GameContext getGameState() {
        if (game == null) {
            game = SerflingsGame.getInstance();
        }

        // No running program (SerflingsGame not started) means no game context either.
        return game == null ? null : game.game;
    }

    public static GameState getController() {
        if (game == null) {
            game = SerflingsGame.getInstance();
        }

        return game.game.state;
    }

    /** @brief Временно переносит cityState на клетку index, выполняет action и восстанавливает прежние значения. */
    public static void runWithSaved(final CityState cityState, final int index, final CanvasAction action) {
        // The map converts the linear index into the column and row that are written into
        // cityState.
        final TileGrid controller = GameAccess.getController().map;

        // The six fields restored after the action are all captured before anything changes them.
        final int saveX = cityState.getX();
        final int saveY = cityState.getY();
        final int sagType = cityState.getMode();
        final TileType mapType = cityState.getTileType();
        final BuildType mapLevel = cityState.getBuildType();
        final int feedScore = cityState.getScore();

        cityState.setX(controller.columnOf(index));
        cityState.setY(controller.rowOf(index));
        RoadBuilder.apply(GameAccess.getGameState(), cityState);

        action.execute(cityState);

        cityState.setX(saveX);
        cityState.setY(saveY);
        cityState.setMode(sagType);
        cityState.setTileType(mapType);
        cityState.setBuildType(mapLevel);
        cityState.setScore(feedScore);
    }

    /** @brief Обновляет соседние клетки вокруг (x, y) по всем направлениям от RIGHT до UP. */
    public static void notifyNeighbours(final int x, final int y) {
        // With no game context there is no map to work on, so the call does nothing.
        if(GameAccess.getGameState() == null) {
            return;
        }

        final TileGrid controller = GameAccess.getController().map;
        final int index = controller.linearIndex(x, y);

        final BuildTool mapEditor = SerflingsGame.getInstance().camera;
        // Walks the direction indices from RIGHT to UP inclusive; BitMask.neighbor derives each
        // neighbouring cell index from the linear index of (x, y).
        for (int direction = Direction.RIGHT.getIndex(); direction <= Direction.UP.getIndex(); ++direction) {
            final int neighbor = BitMask.neighbor(index, direction);

            mapEditor.update(neighbor);
        }
    }
}
