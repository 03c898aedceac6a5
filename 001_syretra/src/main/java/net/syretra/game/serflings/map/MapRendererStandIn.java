package net.syretra.game.serflings.map;

import net.syretra.image.OffsetBitmap;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.SerflingsGame;

/**
 * Stand-in for the game's map renderer (the landscape and object sprites are not part of the
 * project). It draws each visible tile as a rectangle by terrain, edged in the owner's colour,
 * with simple marks for trees and stones, roads, flags, buildings and serfs, in the tile
 * geometry of the camera (BuildTool): 32 by 20 map pixels a tile, each row half a tile further
 * left.
 */
public final class MapRendererStandIn {

	private static final int TILE_WIDTH = 32, TILE_HEIGHT = 20;

	private static final int[] TERRAIN = { 0xff1c3c9c, 0xff2448a8, 0xff2c54b4, 0xff3460c0, 0xff3c9c34, 0xff44a43c,
			0xff4cac44, 0xff54b44c, 0xffc8b464, 0xffd0bc6c, 0xffd8c474, 0xff7c6c5c, 0xff847464, 0xff8c7c6c, 0xffe8e8f0,
			0xfff4f4fc };
	private static final int[] PLAYER = { 0xffd02020, 0xff2040e0, 0xffe0d020, 0xffa020c0 };
	private static final int ROAD = 0xff8c6434, FLAG = 0xff101010, TREE = 0xff145014, STONE = 0xffa0a0a0, SERF = 0xffffffff;

	/** Keeps what the selected tile allows up to date while the world changes under it. */
	public void handleControls(final GameContext ctx) {
		if (SerflingsGame.getInstance() != null && SerflingsGame.getInstance().camera != null) {
			SerflingsGame.getInstance().camera.refresh();
		}
	}

	public void render(final GameContext ctx, final OffsetBitmap canvas) {
		if (SerflingsGame.getInstance() == null || SerflingsGame.getInstance().camera == null) {
			return;
		}
		final TileGrid map = ctx.state.map;
		final double scale = ctx.zoom / SerflingsGame.mapScale;
		final int tileWidth = Math.max(2, (int) (TILE_WIDTH * scale));
		final int tileHeight = Math.max(2, (int) (TILE_HEIGHT * scale));
		// map pixels of the view's top-left corner, and the rows that fit on the canvas
		final int left = SerflingsGame.getInstance().camera.mapX(0), top = SerflingsGame.getInstance().camera.mapY(0);
		final int columns = canvas.width / tileWidth + 3;
		canvas.fillRect(0, 0, canvas.width, canvas.height, 0xff000000);
		for (int y = Math.floorDiv(top, TILE_HEIGHT); y <= Math.floorDiv(top, TILE_HEIGHT) + canvas.height / tileHeight + 1; y++) {
			final int screenY = (int) Math.floor((y * TILE_HEIGHT - top) * scale);
			final int firstX = Math.floorDiv(left + y * TILE_WIDTH / 2, TILE_WIDTH) - 1;
			for (int x = firstX; x < firstX + columns; x++) {
				final int screenX = (int) Math.floor((x * TILE_WIDTH - y * TILE_WIDTH / 2 - left) * scale);
				drawTile(canvas, map.getTileAt(map.indexFromCoords(x & map.getMaskY(), y & map.getMaskYBits())), screenX, screenY,
						tileWidth, tileHeight);
			}
		}
	}

	private void drawTile(final OffsetBitmap canvas, final Tile2 tile, final int x, final int y, final int w, final int h) {
		canvas.fillRect(x, y, w, h, TERRAIN[tile.getTerrainCodes() & 0xf]);
		final int owner = RoadBuilder.ownerOf(tile);
		if (owner >= 0) {
			canvas.fillRect(x, y, w, Math.max(1, h / 8), PLAYER[owner]);
		}
		if ((tile.getFlags() & 0x3f) != 0) {
			canvas.fillRect(x + w / 2 - w / 10, y + h / 2 - h / 10, Math.max(1, w / 5), Math.max(1, h / 5), ROAD);
		}
		final MapObjectType object = tile.getObjectType();
		if (object != null) {
			switch (object.getCategory()) {
				case FLAG:
					canvas.fillRect(x + w / 2 - w / 8, y + h / 4, Math.max(1, w / 4), Math.max(1, h / 2), FLAG);
					break;
				case BUILDING:
					canvas.fillRect(x + w / 6, y + h / 6, w * 2 / 3, h * 2 / 3, owner >= 0 ? PLAYER[owner] : FLAG);
					canvas.fillRect(x + w / 3, y + h / 3, w / 3, h / 3, FLAG);
					break;
				case TREE:
					canvas.fillRect(x + w / 3, y + h / 4, w / 3, h / 2, TREE);
					break;
				case STONES:
					canvas.fillRect(x + w / 4, y + h / 3, w / 2, h / 3, STONE);
					break;
				default:
					break;
			}
		}
		if (tile.getStoneCount() != 0) {
			canvas.fillRect(x + w * 2 / 3, y + h / 3, Math.max(1, w / 8), Math.max(2, h / 3), SERF);
		}
	}

	/** Nothing is buffered between frames. */
	public void afterRender() {
	}
}
