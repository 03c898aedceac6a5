package net.syretra.game.serflings.action;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.syretra.engine.core.network.NetworkManager;
import net.syretra.game.serflings.BuildType;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.ControlBindings;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.config.AutoPathMode;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.game.serflings.logic.action.RoadPlanner;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.ObjectCategory;
import net.syretra.game.serflings.map.RoadBuilder;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.message.AttackTargetMessage;
import net.syretra.game.serflings.message.BuildBuildingMessage;
import net.syretra.game.serflings.message.BuildFlagMessage;
import net.syretra.game.serflings.message.ItemListMessage;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffects;

/**
 * The camera over the map and the build cursor of the local player: it keeps the viewed part of
 * the map, the selected tile, the hidden view layers and the road being built, turns map clicks
 * into a selection or the action box of the object under the cursor, and sends the build
 * commands. Map positions are the grid's shift-based indices (TileGrid.indexFromCoords).
 */
public final class BuildTool {

	/** Size of one map tile in map pixels; each row starts half a tile further left. */
	private static final int TILE_WIDTH = 32, TILE_HEIGHT = 20;

	/** Map pixels one scroll key moves the view per frame. */
	private static final int SCROLL_STEP = 8;

	/** True while the player lays a road from a flag; ToolbarPanel shows the path button. */
	public boolean buildingPath;

	/** True from sending a road until the game has applied it. */
	public boolean awaitingRoad;

	/**
	 * Map pixels of the view's top-left corner, the anchor SerflingsGame.onZoom scrolls to keep the
	 * point below the mouse in place, and the view size in screen pixels.
	 */
	private int left, top, viewWidth, viewHeight;
	private final EnumSet<ViewportLayer> hiddenLayers = EnumSet.noneOf(ViewportLayer.class);
	private int pathStart, pathEnd;
	private final List<Direction> path = new ArrayList<>();

	private static TileGrid grid() {
		return SerflingsGame.getInstance().game.state.map;
	}

	public final void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/** Drops a half-built road and shows every layer again. */
	public final void resetView() {
		stopPath();
		hiddenLayers.clear();
	}

	/** Centres the view on the local player's cursor, which the game puts on the castle. */
	public final void centerOnCastle() {
		recenter();
	}

	/** Recomputes what the selected tile allows after the map changed. */
	public final void refresh() {
		selectPosition(getSelectedPosition());
	}

	/** Called for a tile whose objects changed; only the selected tile has state to renew. */
	public final void update(int position) {
		if (position == getSelectedPosition()) {
			refresh();
		}
	}

	/** The map position in the middle of the view. */
	public final int getPosition() {
		return positionAt(mapX(viewWidth / 2), mapY(viewHeight / 2));
	}

	/** Map pixels of a screen point of the view at the current zoom. */
	public final int mapX(int screenX) {
		return left + (int) (screenX * SerflingsGame.mapScale / SerflingsGame.getInstance().game.zoom);
	}

	public final int mapY(int screenY) {
		return top + (int) (screenY * SerflingsGame.mapScale / SerflingsGame.getInstance().game.zoom);
	}

	/** Same as getPosition: the map position at the view's centre. */
	public final int getCenterPosition() { return getPosition(); }

	/** Scrolls the view so that the given map position is in its middle. */
	public final void moveTo(int position) {
		int[] coords = grid().getCoords(position);
		left += coords[0] * TILE_WIDTH - coords[1] * TILE_WIDTH / 2 + TILE_WIDTH / 2 - mapX(viewWidth / 2);
		top += coords[1] * TILE_HEIGHT + TILE_HEIGHT / 2 - mapY(viewHeight / 2);
	}

	/** Centres the view on the selected tile. */
	public final void recenter() {
		moveTo(getSelectedPosition());
	}

	public final void scrollBy(int dx, int dy) {
		left += dx;
		top += dy;
	}

	/** Map position of a point in map pixels, wrapped around the map edges. */
	private int positionAt(int mapX, int mapY) {
		TileGrid map = grid();
		int row = Math.floorDiv(mapY, TILE_HEIGHT);
		int column = Math.floorDiv(mapX + row * TILE_WIDTH / 2, TILE_WIDTH);
		return map.indexFromCoords(column & map.getMaskY(), row & map.getMaskYBits());
	}

	public final void hideLayer(ViewportLayer layer) {
		hiddenLayers.add(layer);
	}

	public final void toggleLayer(ViewportLayer layer) {
		if (!hiddenLayers.remove(layer)) {
			hiddenLayers.add(layer);
		}
	}

	public final boolean isLayerVisible(ViewportLayer layer) {
		return !hiddenLayers.contains(layer);
	}

	// =========================================================================
	// Input over the map (ToolbarPanel hands on the pointer outside its panels)
	// =========================================================================

	public final void handleInput(Point point, ControlBindings binds) {
		if (binds.scrollUp.isDown()) scrollBy(0, -SCROLL_STEP);
		if (binds.scrollDown.isDown()) scrollBy(0, SCROLL_STEP);
		if (binds.scrollLeft.isDown()) scrollBy(-SCROLL_STEP, 0);
		if (binds.scrollRight.isDown()) scrollBy(SCROLL_STEP, 0);
		if (point == null) {
			return;
		}
		int position = positionAt(mapX(point.x), mapY(point.y));
		if (binds.primaryClick.isJustPressed()) {
			// down is the double click of the primary button
			click(position, binds.down.isJustPressed());
		} else if (binds.secondaryClick.isJustPressed()) {
			// The secondary click centres the view on the clicked tile.
			moveTo(position);
		}
	}

	/**
	 * A click on the map: while a road is built it extends the road, otherwise it selects the tile
	 * and offers an attack on an enemy building. A double click opens the box of the own flag or
	 * building there, or the build box of a free spot; a single click does so too with the
	 * controls options fastInfoClick and fastBuildClick.
	 */
	public final void click(int position, boolean doubleClick) {
		if (buildingPath) {
			extendPath(position);
			return;
		}
		selectPosition(position);
		CityState player = SerflingsGame.getInstance().localPlayer;
		int index = BitMask.getObjectIndex(position);
		boolean info = doubleClick || ConfigManager.getConfig().fastInfoClick, build = doubleClick || ConfigManager.getConfig().fastBuildClick;
		switch (player.getTileType()) {
			case FLAG_DEMOLISH, FLAG_NO_DEMOLISH -> { if (info) openBox(BoxType.BOX_TRANSPORT_INFO, index); }
			case BUILDING -> { if (info) openBuildingBox(index); }
			default -> {
				switch (build ? player.getBuildType() : BuildType.NONE) {
					case SMALL -> openBox(BoxType.BOX_BASIC_BLD, 0);
					case LARGE -> openBox(BoxType.BOX_BASIC_BLD_FLIP, 0);
					case MINE -> openBox(BoxType.BOX_MINE_BUILDING, 0);
					default -> { }
				}
				MapObjectType object = BitMask.getObjectType(position);
				if (object.getCategory() == ObjectCategory.BUILDING
						&& BitMask.cellData.buildingViews[index].getType() != player.getPlayerIndex()
						&& BitMask.cellData.buildingViews[index].getBuildingType().isMilitary()) {
					NetworkManager.send(new AttackTargetMessage(position));
				}
			}
		}
	}

	/** Opens the box that fits the own building: site, castle or stock, mine, military, other. */
	private static void openBuildingBox(int index) {
		CellInfo cell = BitMask.cellData.buildingViews[index];
		BoxType box;
		if (!cell.isPassable()) {
			// Bit 7 of the flags marks a building that is still under construction.
			box = BoxType.BOX_ORDERED_BLD;
		} else {
			box = switch (cell.getBuildingType()) {
				case CASTLE, STOCK -> BoxType.BOX_CASTLE_RES;
				case STONE_MINE, COAL_MINE, ORE_MINE, GOLD_MINE -> BoxType.BOX_MINE_OUTPUT;
				case GUARD_ROOM, WATCH_TOWER, GARRISON -> BoxType.BOX_DEFENDERS;
				default -> BoxType.BOX_BLD_STOCK;
			};
		}
		openBox(box, index);
	}

	private static void openBox(BoxType box, int index) {
		SoundController.playSound(SoundEffects.click);
		SerflingsGame.getInstance().getSoundManager().openView(box, index);
	}

	// =========================================================================
	// Selection and build commands
	// =========================================================================

	public static int getSelectedPosition() {
		CityState player = SerflingsGame.getInstance().localPlayer;
		return grid().indexFromCoords(player.getX(), player.getY());
	}

	/** Puts the cursor on a tile and works out what can be built or removed there. */
	public static void selectPosition(int position) {
		CityState player = SerflingsGame.getInstance().localPlayer;
		int[] coords = grid().getCoords(position);
		player.setX(coords[0]);
		player.setY(coords[1]);
		RoadBuilder.apply(SerflingsGame.getInstance().game, player);
	}

	/** Builds the chosen building at the cursor and closes the build box. */
	public final void select(BuildingType type) {
		NetworkManager.send(new BuildBuildingMessage(getSelectedPosition(), type.getValue()));
		SoundController.playSound(SoundEffects.confirm);
		SerflingsGame.getInstance().getSoundManager().pop();
	}

	/** Places a flag at the cursor; from a build box the box closes too. */
	public static void placeFlag(boolean fromBox) {
		NetworkManager.send(new BuildFlagMessage(getSelectedPosition()));
		SoundController.playSound(SoundEffects.confirm);
		if (fromBox) {
			SerflingsGame.getInstance().getSoundManager().pop();
		}
	}

	/** Places the first castle at the cursor. */
	public static void placeCastle() {
		SerflingsGame.getInstance().camera.select(BuildingType.CASTLE);
	}

	// =========================================================================
	// Road building
	// =========================================================================

	/** Starts a road at the flag under the cursor. */
	public final void startPath() {
		buildingPath = true;
		pathStart = getSelectedPosition();
		pathEnd = pathStart;
		path.clear();
	}

	public final void stopPath() {
		buildingPath = false;
		path.clear();
	}

	/** Same as stopPath. */
	public final void cancelRoad() { stopPath(); }

	/**
	 * A click next to the road's end adds a step, a click on the step before takes the last one
	 * back, a click farther away adds the way there (autoPath). Reaching a flag sends the road; a second click on the end places a flag there and
	 * sends the road.
	 */
	private void extendPath(int position) {
		TileGrid map = grid();
		if (position == pathEnd) {
			if (!path.isEmpty()) {
				sendRoad(true, position);
			}
			return;
		}
		int[] from = map.getCoords(pathEnd);
		int[] to = map.getCoords(position);
		Direction step = map.findDirectionTo(map.linearIndex(from[0], from[1]), map.linearIndex(to[0], to[1]));
		if (step == null) {
			if (!autoPath(position)) {
				SoundController.playSound(SoundEffects.deny);
				return;
			}
		} else if (!path.isEmpty() && path.get(path.size() - 1) == step.opposite()) {
			path.remove(path.size() - 1);
		} else {
			path.add(step);
		}
		pathEnd = position;
		if (!path.isEmpty() && BitMask.isFlag(position)) {
			sendRoad(false, position);
		}
	}

	/**
	 * Auto path build (option): a click farther away adds the way from the road's end to the
	 * clicked tile over own land where a road fits, with the fewest steps or, in fast mode, the
	 * least climbing. False when the option is off or no such way exists.
	 */
	private boolean autoPath(int target) {
		GameConfig config = ConfigManager.getConfig();
		if (!Boolean.TRUE.equals(config.autoPathBuild)) {
			return false;
		}
		TileGrid map = grid();
		int player = SerflingsGame.getInstance().localPlayer.getIndex();
		Map<Integer, Integer> cost = new HashMap<>();
		Map<Integer, Direction> reachedBy = new HashMap<>();
		PriorityQueue<int[]> queue = new PriorityQueue<>(Comparator.comparingInt((int[] e) -> e[1]));
		cost.put(pathEnd, 0);
		queue.add(new int[] { pathEnd, 0 });
		while (!queue.isEmpty()) {
			int[] e = queue.poll();
			if (e[0] == target) {
				break;
			}
			for (Direction d : Direction.DIRECTIONS_SUBSET) {
				int next = BitMask.neighbor(e[0], d.getIndex());
				MapObjectType object = BitMask.getObjectType(next);
				ObjectCategory category = object == null ? ObjectCategory.UNKNOWN : object.getCategory();
				if (!RoadPlanner.canPass(e[0], d) || BitMask.getPlayer(next) != player || next != target
						&& category != ObjectCategory.NONE && category != ObjectCategory.REMOVABLE_OBJECT && category != ObjectCategory.SIGN) {
					continue;
				}
				int climb = config.autoPathCalculationMode == AutoPathMode.FAST
						? Math.max(0, map.getTileAt(next).getHeight() - map.getTileAt(e[0]).getHeight()) : 0;
				if (e[1] + 1 + climb < cost.getOrDefault(next, Integer.MAX_VALUE)) {
					cost.put(next, e[1] + 1 + climb);
					reachedBy.put(next, d);
					queue.add(new int[] { next, e[1] + 1 + climb });
				}
			}
		}
		if (!reachedBy.containsKey(target)) {
			return false;
		}
		List<Direction> way = new ArrayList<>();
		for (int p = target; p != pathEnd; p = BitMask.neighbor(p, reachedBy.get(p).opposite().getIndex())) {
			way.add(0, reachedBy.get(p));
		}
		path.addAll(way);
		return true;
	}

	/** Sends the road command: start flag, steps, and whether a new flag ends it at flagPosition. */
	private void sendRoad(boolean newFlag, int flagPosition) {
		Direction[] steps = path.toArray(new Direction[0]);
		NetworkManager.send(new ItemListMessage(pathStart, steps.length, flagPosition, steps, steps.length, newFlag));
		SoundController.playSound(SoundEffects.confirm);
		awaitingRoad = true;
		stopPath();
	}
}
