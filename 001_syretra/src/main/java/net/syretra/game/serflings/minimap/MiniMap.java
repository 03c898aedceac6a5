/*
 * Draws a wrapped, staggered tile grid into a 128x128 minimap and turns pointer input on it into
 * camera jumps and drag scrolling. Every paint, onPanelEvent walks the view's cells once and fills
 * five layer bitmaps, then stacks them onto the canvas according to bits of minimapState.jobLimit
 * (bits 0–1 colour mode, 2 streets, 3 buildings, 4 borders, 5 half scale) and
 * minimapState.targetIndex. buildCellGrid repeats that same walk to record which map index each
 * view pixel shows, so clicks can be mapped back to cells. The grid must be rebuilt whenever
 * scrollPos or bit 5 changes. onClick flips the bits and updateButtons keeps the button sprites in
 * step with them.
 */
package net.syretra.game.serflings.minimap;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import net.syretra.game.serflings.assets.ColorScheme;
import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorView;
import net.syretra.ui.widget.Rect;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.ControlBindings;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerfState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.Visibility;
import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.screens.MenuPage;
import net.syretra.game.serflings.action.BuildTool;
import net.syretra.game.serflings.map.MapObjectType;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

public final class MiniMap extends DialogPage {

	private final GameState view;
	private final CityState orientation;
	private final SerfState minimapState;
	private final Consumer<MenuPage> onPageSelected;
	private final Runnable onPick;

	/**
	 * Grid coordinates [column, row] that the minimap is centred on, kept wrapped by the map
	 * masks; drag scrolling writes into it in place.
	 */
	private final int[] scrollPos;
	/**
	 * Cell under the camera; onPanelEvent marks every pixel showing this cell with the cursor
	 * sprite.
	 */
	private int[] centerCell;

	/**
	 * The five layers are cleared to 0 on every paint, filled during one walk of the cells, and
	 * drawn onto the canvas only when their mode or flag is on.
	 */
	private final Bitmap terrainLayer;
	private final Bitmap ownerLayer;
	private final Bitmap edgeLayer;
	private final Bitmap buildingLayer;
	private final Bitmap markerLayer;
	/**
	 * Composite image, drawn into the panel at canvasOrigin.
	 */
	private final Bitmap canvas;

	private final Point canvasOrigin;
	/**
	 * The walked view is larger than the canvas by this margin on each side, so cells just outside
	 * the canvas are still walked and the camera mark can show partly at the edge.
	 */
	private final Dimension halfView;
	/**
	 * For example, a 15x15 cursor sprite gives halfView 7x7, viewSize 142x142 (7 + 128 + 7) and
	 * viewCenter (71, 71).
	 */
	private final Dimension viewSize;
	private final Point viewCenter;

	private final Button landButton;
	private final Button streetsButton;
	private final Button buildingsButton;
	private final Button selectionButton;
	private final Button bordersButton;
	private final Button zoomButton;
	private boolean dragging;
	/**
	 * Indexed [x][y] over viewSize; column and row 0 match plot position (-halfView.width,
	 * -halfView.height), so canvas pixels start at offset halfView.
	 */
	private int[][] cellGrid;

	/**
	 * The page starts hidden; buttons sit in one row at y 137 and receive their final sprites from
	 * updateButtons.
	 */
	public MiniMap(ButtonPanel panel, GameState view, CityState orientation, SerfState minimapState, Consumer<MenuPage> onPageSelected, Runnable onPick) {
		super(panel);
		this.view = view;
		this.orientation = orientation;
		this.minimapState = minimapState;
		this.onPageSelected = onPageSelected;
		this.onPick = onPick;
		this.centerCell = view.map.getCellCoords(SerflingsGame.getInstance().camera.getPosition());
		// scrollPos is the same array object as centerCell here, so scrolling also moves
		// centerCell until onGameEvent gives centerCell a fresh array from the camera. After
		// that the two are independent.
		this.scrollPos = this.centerCell;
		this.canvas = new Bitmap(128, 128);
		this.canvasOrigin = new Point(Sprites.gateImage.width, Sprites.towerImage.height);
		this.halfView = new Dimension(Sprites.cursorImage.width / 2, Sprites.cursorImage.height / 2);
		this.viewSize = new Dimension(halfView.width + canvas.width + halfView.width, halfView.height + canvas.height + halfView.height);
		this.viewCenter = new Point(viewSize.width / 2, viewSize.height / 2);
		this.terrainLayer = new Bitmap(canvas.width, canvas.height);
		this.ownerLayer = new Bitmap(canvas.width, canvas.height);
		this.edgeLayer = new Bitmap(canvas.width, canvas.height);
		this.buildingLayer = new Bitmap(canvas.width, canvas.height);
		this.markerLayer = new Bitmap(canvas.width, canvas.height);
		// Needs viewSize, viewCenter and scrollPos, so it must come after they are set.
		buildCellGrid();
		this.landButton = panel.addChild(new Button("dialog-minmap-landscape", SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_LAND.getFirstId())));
		this.landButton.setPosition(8, 137);
		this.streetsButton = panel.addChild(new Button("dialog-minmap-streets", SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_STREETS.getFirstId())));
		this.streetsButton.setPosition(40, 137);
		this.buildingsButton = panel.addChild(new Button("dialog-minmap-buildings", SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_BUILDINGS.getFirstId())));
		this.buildingsButton.setPosition(72, 137);
		this.selectionButton = panel.addChild(new Button("dialog-minimap-building-selection", SpriteLoader.getSprite(SpriteId.STATS_COMPARE_ICON_TYPE.getFirstId())));
		this.selectionButton.setPosition(88, 137);
		this.bordersButton = panel.addChild(new Button("dialog-minmap-map-borders", SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_MAP_BORDERS.getFirstId())));
		this.bordersButton.setPosition(104, 137);
		this.zoomButton = panel.addChild(new Button("dialog-minmap-zoom", SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_ZOOM.getFirstId())));
		this.zoomButton.setPosition(120, 137);
		updateButtons();
		hide();
	}

	/**
	 * Maps the choice to targetIndex: 0 for flags, the type's value for a real building type, and
	 * -1 otherwise. onPanelEvent then shows only flags, only buildings of that type, or all
	 * buildings.
	 */
	public final void setSelection(SelectionKind kind, BuildingType type) {
		if(kind == SelectionKind.FLAG) {
			this.minimapState.targetIndex = 0;
		} else if(kind == SelectionKind.BUILDING && type != null && type != BuildingType.NONE && type != BuildingType.RESERVED) {
			this.minimapState.targetIndex = type.getValue();
		} else {
			this.minimapState.targetIndex = -1;
		}
		updateButtons();
	}
	
	/**
	 * Maps each pixel of the minimap view to the map index shown there.
	 */
	private void buildCellGrid() {
		TileGrid map = this.view.map;
		// Bit 5 selects half scale, where each map cell fills a 2x2 pixel block, so only half as
		// many rows and columns are walked.
		boolean halfScale = BitOps.isBitSet(this.minimapState.jobLimit, 5);
		int x;
		int y;
		this.cellGrid = new int[this.viewSize.width][this.viewSize.height];
		if(halfScale) {
			// The start cell lies up and to the left of scrollPos by the view centre (half of it
			// at half scale). The column takes the row offset into account through
			// midpointHalfDelta, and both results are wrapped by the map masks.
			y = (this.scrollPos[1] - this.viewCenter.y / 2) & map.getMaskYBits();
			x = (this.scrollPos[0] - (this.viewCenter.x / 2 + TileGrid.midpointHalfDelta(this.scrollPos[1], this.viewCenter.y / 2))) & map.getMaskY();
		} else {
			y = (this.scrollPos[1] - this.viewCenter.y) & map.getMaskYBits();
			x = (this.scrollPos[0] - (this.viewCenter.x + TileGrid.midpointHalfDelta(this.scrollPos[1], this.viewCenter.y))) & map.getMaskY();
		}
		// Packs column and row into the index form that getCoords, getTileAt and the counter steps
		// work on; onPanelEvent builds its start index the same way.
		int index = (x + (y << map.getShift())) << 2;
		int initialY = 0;
		int initialX = 0;
		int[] coords;
		for(int rows = halfScale ? this.viewSize.height / 2 - 1 : this.viewSize.height - 1; rows >= 0; rows--) {
			int cols;
			if(halfScale) {
				cols = this.viewSize.width / 2 - 1;
				// On odd rows at half scale the row starts one pixel further left and walks one
				// more cell, which covers the gap the stagger leaves at the row start.
				if((coords = map.getCoords(index))[1] % 2 == 1) {
					initialX--;
					cols++;
				}
			} else {
				cols = this.viewSize.width - 1;
			}
			int startIndex = index;
			for( ; cols >= 0; cols--) {
				if(halfScale) {
					// At half scale initialX can be -1, and a 2x2 block at the far edge can run
					// past the grid, so each of the four pixels is checked on its own.
					if(initialX >= 0 && initialX < this.cellGrid.length) {
						if(initialY >= 0 && initialY < this.cellGrid[initialX].length) {
							this.cellGrid[initialX][initialY] = index;
						}
					}
					if(initialX + 1 >= 0 && initialX + 1 < this.cellGrid.length) {
						if(initialY >= 0 && initialY < this.cellGrid[initialX + 1].length) {
							this.cellGrid[initialX + 1][initialY] = index;
						}
					}
					if(initialX >= 0 && initialX < this.cellGrid.length) {
						if(initialY + 1 >= 0 && initialY + 1 < this.cellGrid[initialX].length) {
							this.cellGrid[initialX][initialY + 1] = index;
						}
					}
					if(initialX + 1 >= 0 && initialX + 1 < this.cellGrid.length) {
						if(initialY + 1 >= 0 && initialY + 1 < this.cellGrid[initialX + 1].length) {
							this.cellGrid[initialX + 1][initialY + 1] = index;
						}
					}
					initialX += 2;
				} else {
					// At full scale the loops cover exactly viewSize.width by viewSize.height, so
					// no bounds check is needed.
					this.cellGrid[initialX][initialY] = index;
					initialX++;
				}
				// Steps to the next cell along the row; masking with getCounterA wraps the index
				// around the map.
				index = (index + map.getCounterB()) & map.getCounterA();
			}
			initialX = 0;
			if(halfScale) {
				initialY += 2;
			} else {
				initialY++;
			}
			// Each row returns to its own start cell. Odd rows take one extra step right before
			// stepping down, which keeps the staggered rows lined up. onPanelEvent walks the map in the
			// same order, so the grid and the drawn pixels stay matched.
			index = startIndex;
			if((coords = map.getCoords(index))[1] % 2 == 1) {
				index = (index + map.getCounterB()) & map.getCounterA();
			}
			index = (index + map.getCounterF()) & map.getCounterA();
		}
	}
	
	private void updateButtons() {
		// The land sprite is offset by the colour mode, 0 to 2.
		this.landButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_LAND.getFirstId() + (this.minimapState.jobLimit & 3)));
		if(BitOps.isBitSet(this.minimapState.jobLimit, 2)) {
			this.streetsButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_STREETS.getFirstId()));
		} else {
			this.streetsButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_STREETS.getFirstId() + 1));
		}
		// The buildings button shows the flag sprite for targetIndex 0 and the building sprite for
		// any other selection. With no selection its sprite depends on bit 3.
		if(this.minimapState.targetIndex == 0) {
			this.buildingsButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_FLAG.getFirstId()));
		} else if(this.minimapState.targetIndex != -1) {
			this.buildingsButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_BUILDING.getFirstId()));
		} else if(BitOps.isBitSet(this.minimapState.jobLimit, 3)) {
			this.buildingsButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_BUILDINGS.getFirstId()));
		} else {
			this.buildingsButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_BUILDINGS.getFirstId() + 1));
		}
		if(BitOps.isBitSet(this.minimapState.jobLimit, 4)) {
			this.bordersButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_MAP_BORDERS.getFirstId()));
		} else {
			this.bordersButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_MAP_BORDERS.getFirstId() + 1));
		}
		if(!BitOps.isBitSet(this.minimapState.jobLimit, 5)) {
			int animFrame = this.minimapState.animFrame;
			this.zoomButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_ZOOM.getFirstId() + 1));
		} else {
			this.zoomButton.setImage(SpriteLoader.getSprite(SpriteId.MINIMAP_BUTTON_ZOOM.getFirstId()));
		}
	}
	
	/**
	 * Shows the minimap.
	 */
	@Override
	public final void show() {
		this.container.setEnabled(true);
	}
	
	/**
	 * Hides the minimap.
	 */
	@Override
	public final void hide() {
		this.container.setEnabled(false);
	}
	

	/**
	 * Handles pointer input on the minimap.
	 * @param cursor the cursor, may be null
	 */
	@Override
	public final void onGameEvent(CursorView cursor) {
		GameConfig admin = ConfigManager.getConfig();
		ControlBindings buttonManager = (ControlBindings) InputSystem.getButtonManager();
		// Set only while neither dragging nor specialClickAdditional applies and the pointer is
		// over the buildings button or over the hovered selection button. The last line feeds it
		// to the selection button's enabled state, so that button is available only while hovering
		// there.
		boolean disableHover = false;
		if(cursor != null) {
			Point upperLeftCorner = cursor.getStartPoint();
			if(!admin.specialClickAdditional && !this.dragging) {
				Rect hovered = this.buildingsButton.getOuter();
				if(upperLeftCorner.x >= hovered.x && upperLeftCorner.x < hovered.x + hovered.width && upperLeftCorner.y >= hovered.y && upperLeftCorner.y < hovered.y + hovered.height) {
					disableHover = true;
				} else if(this.selectionButton.isEnabled() && this.selectionButton.isHovered()) {
					disableHover = true;
				}
			}
			// With specialClickAdditional on, a special click on the buildings button opens the
			// selection page directly. In that pass the primary and secondary branches are
			// skipped.
			if(admin.specialClickAdditional && buttonManager.specialClick.isJustPressed()) {
				Rect bounds = this.buildingsButton.getOuter();
				if(upperLeftCorner.x >= bounds.x && upperLeftCorner.x < bounds.x + bounds.width && upperLeftCorner.y >= bounds.y && upperLeftCorner.y < bounds.y + bounds.height) {
					this.onPageSelected.accept(MenuPage.BUILDING_SELECTION_PAGE_1);
				}
			} else if(buttonManager.primaryClick.isJustPressed()) {
				// Hit test against the canvas rectangle in panel coordinates.
				if(upperLeftCorner.x >= this.canvasOrigin.x && upperLeftCorner.x < this.canvasOrigin.x + this.canvas.width && upperLeftCorner.y >= this.canvasOrigin.y && upperLeftCorner.y < this.canvasOrigin.y + this.canvas.height) {
					TileGrid map = this.view.map;
					// Adds halfView to reach the grid position. For example, a click 10 pixels
					// right of canvasOrigin reads grid column 10 + halfView.width.
					int buildIndex = map.getBuildIndex(this.cellGrid[upperLeftCorner.x - this.canvasOrigin.x + this.halfView.width][upperLeftCorner.y - this.canvasOrigin.y + this.halfView.height]);
					// The camera is moved and the position selected before onPick runs, so the
					// callback sees the new position.
					SerflingsGame.getInstance().camera.moveTo(buildIndex);
					BuildTool camera = SerflingsGame.getInstance().camera;
					BuildTool.selectPosition(buildIndex);
					this.onPick.run();
				}
			} else if(buttonManager.secondaryClick.isJustPressed()) {
				if(upperLeftCorner.x >= this.canvasOrigin.x && upperLeftCorner.x < this.canvasOrigin.x + this.canvas.width && upperLeftCorner.y >= this.canvasOrigin.y && upperLeftCorner.y < this.canvasOrigin.y + this.canvas.height) {
					// A secondary press inside the canvas starts a drag. With
					// lockMouseWhileScrolling the input mapper stays suspended until the button is
					// released.
					this.dragging = true;
					if(admin.lockMouseWhileScrolling) {
						InputSystem.getInputMapper().setSuspended(true);
					}
				}
			}
		}
		// Dragging goes on across passes, even when cursor is null, until the secondary button is
		// no longer down.
		if(this.dragging) {
			if(!buttonManager.secondaryClick.isDown()) {
				this.dragging = false;
				if(admin.lockMouseWhileScrolling) {
					InputSystem.getInputMapper().setSuspended(false);
				}
			} else {
				Dimension delta = InputSystem.getInputMapper().getCursor().getDelta();
				if(delta.width != 0 || delta.height != 0) {
					TileGrid map = this.view.map;
					// The multiplication comes before the integer division. With mapScale 2 a
					// 3-pixel move gives 3; with mapScale 1 it gives 1 before
					// applyScrollInversion.
					int dx = ConfigManager.applyScrollInversion(delta.width * SerflingsGame.mapScale / 2);
					int dy = ConfigManager.applyScrollInversion(delta.height * SerflingsGame.mapScale / 2);
					// Same wrapping rule as the start cell, with midpointHalfDelta correcting the
					// column for the row change.
					int u = (this.scrollPos[0] + dx + TileGrid.midpointHalfDelta(this.scrollPos[1], dy)) & map.getMaskY();
					int v = (this.scrollPos[1] + dy) & map.getMaskYBits();
					this.scrollPos[0] = u;
					this.scrollPos[1] = v;
					// The pixel-to-cell grid must follow the new scroll position, or clicks would
					// resolve to the old cells.
					buildCellGrid();
				}
			}
		}
		// This refreshes from the camera on every pointer pass, so onPanelEvent marks the current camera
		// cell.
		this.centerCell = this.view.map.getCellCoords(SerflingsGame.getInstance().camera.getPosition());
		// Also runs when cursor is null, which disables the selection button.
		this.selectionButton.setEnabled(disableHover);
	}
	
	@Override
	public final void onClick(Button button) {
		if(button == this.landButton) {
			// Cycles 0 → 1 → 2 → 0. The mask 0xfc keeps bits 2–7 and drops any bits above 7.
			int mode = this.minimapState.jobLimit & 3;
			if(++mode > 2) {
				mode = 0;
			}
			this.minimapState.jobLimit = this.minimapState.jobLimit & 0xfc | mode & 3;
		} else if(button == this.streetsButton) {
			this.minimapState.jobLimit = BitOps.assignBit(this.minimapState.jobLimit, 2, !BitOps.isBitSet(this.minimapState.jobLimit, 2));
		} else if(button == this.buildingsButton) {
			// While the selection button is enabled and hovered, clicks go to it, so the buildings
			// button ignores them.
			if(!this.selectionButton.isEnabled() || !this.selectionButton.isHovered()) {
				// Clearing a selection also forces bit 3 on, so all buildings stay shown; without
				// a selection the click just flips bit 3.
				if(this.minimapState.targetIndex != -1) {
					this.minimapState.targetIndex = -1;
					this.minimapState.jobLimit = BitOps.assignBit(this.minimapState.jobLimit, 3, true);
				} else {
					this.minimapState.jobLimit = BitOps.assignBit(this.minimapState.jobLimit, 3, !BitOps.isBitSet(this.minimapState.jobLimit, 3));
				}
			}
		} else if(button == this.selectionButton) {
			this.onPageSelected.accept(MenuPage.BUILDING_SELECTION_PAGE_1);
		} else if(button == this.bordersButton) {
			this.minimapState.jobLimit = BitOps.assignBit(this.minimapState.jobLimit, 4, !BitOps.isBitSet(this.minimapState.jobLimit, 4));
		} else if(button == this.zoomButton) {
			this.minimapState.jobLimit = BitOps.assignBit(this.minimapState.jobLimit, 5, !BitOps.isBitSet(this.minimapState.jobLimit, 5));
			// A change of scale changes how pixels map to cells, so the grid is rebuilt.
			buildCellGrid();
		}
		updateButtons();
	}
	


	/**
	 * Paints the minimap onto the given bitmap.
	 * @param g the bitmap for drawing
	 */
	@Override
	public final void onPanelEvent(OffsetBitmap g) {
		int x;
		int y;
		TileGrid map = this.view.map;
		// Index of the camera cell; pixels whose walk index equals it get the cursor mark.
		int anchorIndex = map.indexFromCoords(this.centerCell[0], this.centerCell[1]);
		int mode = this.minimapState.jobLimit & 3;
		boolean displayStreets = BitOps.isBitSet(this.minimapState.jobLimit, 2);
		// A building or flag selection shows the building layer even when bit 3 is off.
		boolean displayBuildings = BitOps.isBitSet(this.minimapState.jobLimit, 3) || this.minimapState.targetIndex != -1;
		int targetIndex = this.minimapState.targetIndex;
		boolean displayBorders = BitOps.isBitSet(this.minimapState.jobLimit, 4);
		boolean halfScale = BitOps.isBitSet(this.minimapState.jobLimit, 5);
		Tile2 tile;
		this.terrainLayer.fill(0);
		this.ownerLayer.fill(0);
		this.edgeLayer.fill(0);
		this.buildingLayer.fill(0);
		this.markerLayer.fill(0);
		int i;
		// Must compute the same start as buildCellGrid so that drawn pixels match the grid that
		// clicks read.
		if(halfScale) {
			y = (this.scrollPos[1] - this.viewCenter.y / 2) & map.getMaskYBits();
			x = (this.scrollPos[0] - (this.viewCenter.x / 2 + TileGrid.midpointHalfDelta(this.scrollPos[1], this.viewCenter.y / 2))) & map.getMaskY();
		} else {
			y = (this.scrollPos[1] - this.viewCenter.y) & map.getMaskYBits();
			x = (this.scrollPos[0] - (this.viewCenter.x + TileGrid.midpointHalfDelta(this.scrollPos[1], this.viewCenter.y))) & map.getMaskY();
		}
		int index = (x + (y << map.getShift())) << 2;
		// Plotting starts at minus halfView, so the outer margin lands outside the canvas.
		int plotX = -this.halfView.width;
		int plotY = -this.halfView.height;
		List points = new ArrayList();
		int rem;
		int[] arr;
		for(rem = halfScale ? this.viewSize.height / 2 - 1 : this.viewSize.height - 1; rem >= 0; rem--) {
			int loops;
			if(halfScale) {
				loops = this.viewSize.width / 2 - 1;
				if((arr = map.getCoords(index))[1] % 2 == 1) {
					plotX--;
					loops++;
				}
			} else {
				loops = this.viewSize.width - 1;
			}
			i = index;
			for( ; loops >= 0; loops--) {
				tile = map.getTileAt(index);
				// Terrain is always plotted but is composited only in modes 0 and 1.
				this.terrainLayer.fillRect(plotX, plotY, halfScale ? 2 : 1, halfScale ? 2 : 1, Palettes.gamePalette[tile.getTerrainCodes()]);
				if(mode == 1) {
					boolean skipOwner = false;
					// In mode 1 at full scale only cells with even column and even row get an
					// owner pixel, which gives a dotted tint. At half scale every highlighted cell
					// gets one.
					if(!halfScale && ((arr = map.getCoords(index))[0] % 2 != 0 || arr[1] % 2 != 0)) {
						skipOwner = true;
					}
					if(!skipOwner && tile.isHighlighted()) {
						this.ownerLayer.fillRect(plotX, plotY, 1, 1, ((PlayerSlot)this.view.config.players.get(tile.getPathQuality())).color.getPalette()[2]);
					}
				} else if(mode == 2 && tile.isHighlighted()) {
					// Mode 2 fills every highlighted cell with palette entry 1 of the player slot
					// picked by getPathQuality.
					this.ownerLayer.fillRect(plotX, plotY, halfScale ? 2 : 1, halfScale ? 2 : 1, ((PlayerSlot)this.view.config.players.get(tile.getPathQuality())).color.getPalette()[1]);
				}
				int polyFlags;
				// Only the low six flag bits count. At full scale any of them marks the pixel; at
				// half scale they spread over the 2x2 block: bits 3–5 top left, bit 2 bottom left,
				// bit 0 top right, bit 1 bottom right.
				if((polyFlags = tile.getFlags() & 63) != 0) {
					if(!halfScale) {
						this.edgeLayer.fillRect(plotX, plotY, 1, 1, ColorScheme.base);
					} else {
						if(BitOps.getBit(polyFlags, 5) != 0 || BitOps.getBit(polyFlags, 4) != 0 || BitOps.getBit(polyFlags, 3) != 0) {
							this.edgeLayer.fillRect(plotX, plotY, 1, 1, ColorScheme.base);
						}
						if(BitOps.getBit(polyFlags, 2) != 0) {
							this.edgeLayer.fillRect(plotX, plotY + 1, 1, 1, ColorScheme.base);
						}
						if(BitOps.getBit(polyFlags, 0) != 0) {
							this.edgeLayer.fillRect(plotX + 1, plotY, 1, 1, ColorScheme.base);
						}
						if(BitOps.getBit(polyFlags, 1) != 0) {
							this.edgeLayer.fillRect(plotX + 1, plotY + 1, 1, 1, ColorScheme.base);
						}
					}
				}
				boolean skipBuilding = false;
				MapObjectType objectType;
				// Objects with codes from FLAG to BUILDING_CASTLE. A negative targetIndex shows
				// every building but no flags. Zero shows only flags. A positive value shows only
				// buildings of that type. When bit 5 of view.mapWidth is clear, the building or
				// flag must also match orientation's index.
				if((objectType = tile.getObjectType()).getCode() >= MapObjectType.FLAG.getCode() && objectType.getCode() <= MapObjectType.BUILDING_CASTLE.getCode()) {
					if(objectType != MapObjectType.FLAG) {
						if(!IntOps.isByteNegative(targetIndex)) {
							if(targetIndex == 0) {
								skipBuilding = true;
							} else {
								Building building = this.view.roads[tile.getObjectData()];
								BuildingType buildingType = building.getType();
								if(buildingType.getValue() != targetIndex) {
									skipBuilding = true;
								} else if(BitOps.getBit(this.view.mapWidth, 5) == 0 && (building.flags & 3) != this.orientation.getIndex()) {
									skipBuilding = true;
								}
							}
						}
					} else if(targetIndex != 0) {
						skipBuilding = true;
					} else {
						net.syretra.game.serflings.pathfinding.SerfState path = this.view.cities[tile.getObjectData()];
						// Flags whose kind and flags agree in the low six bits are skipped.
						if(((path.kind ^ path.flags) & 63) == 0) {
							skipBuilding = true;
						} else if(BitOps.getBit(this.view.mapWidth, 5) == 0 && path.getCargoType() != this.orientation.getIndex()) {
							skipBuilding = true;
						}
					}
					if(!skipBuilding) {
						// Modes 0 and 1 draw a 2x2 block in palette entry 0, shifted up and left
						// by one pixel at full scale. Mode 2 draws the accent colour over the
						// cell's own pixels.
						if(mode == 0 || mode == 1) {
							this.buildingLayer.fillRect(plotX - (halfScale ? 0 : 1), plotY - (halfScale ? 0 : 1), 2, 2, ((PlayerSlot)this.view.config.players.get(tile.getPathQuality())).color.getPalette()[0]);
						} else if(mode == 2) {
							this.buildingLayer.fillRect(plotX, plotY, halfScale ? 2 : 1, halfScale ? 2 : 1, ColorScheme.accent);
						}
					}
				}
				// Cells in row 0 and column 0 get border markers. At full scale the colours
				// alternate along the row or column; at half scale both colours fill the block.
				// The coordinates read here are reused by the column test below.
				if((arr = map.getCoords(index))[1] == 0) {
					if(halfScale) {
						this.markerLayer.fillRect(plotX, plotY, 1, 1, ColorScheme.base);
						this.markerLayer.fillRect(plotX + 1, plotY, 1, 1, ColorScheme.accent);
					} else if(arr[0] % 2 == 0) {
						this.markerLayer.fillRect(plotX, plotY, 1, 1, ColorScheme.base);
					} else {
						this.markerLayer.fillRect(plotX, plotY, 1, 1, ColorScheme.accent);
					}
				}
				if(arr[0] == 0) {
					if(halfScale) {
						this.markerLayer.fillRect(plotX, plotY, 1, 1, Palettes.gamePalette[45]);
						this.markerLayer.fillRect(plotX, plotY + 1, 1, 1, ColorScheme.base);
					} else if(arr[1] % 2 == 0) {
						this.markerLayer.fillRect(plotX, plotY, 1, 1, Palettes.gamePalette[45]);
					} else {
						this.markerLayer.fillRect(plotX, plotY, 1, 1, ColorScheme.base);
					}
				}
				// A list is used so every pixel whose walk reaches the camera cell gets a mark.
				if(index == anchorIndex) {
					points.add(new Point(plotX, plotY));
				}
				plotX += halfScale ? 2 : 1;
				index = (index + map.getCounterB()) & map.getCounterA();
			}
			plotX = -this.halfView.width;
			plotY += halfScale ? 2 : 1;
			// The same row advance as buildCellGrid: back to the row's first cell, one extra step
			// on odd rows, then one step down.
			index = i;
			if((arr = map.getCoords(index))[1] % 2 == 1) {
				index = (index + map.getCounterB()) & map.getCounterA();
			}
			index = (index + map.getCounterF()) & map.getCounterA();
		}
		// Layers stack in a fixed order onto a base fill: terrain, owner, streets, buildings,
		// borders, with later ones drawn over earlier ones.
		this.canvas.fillRect(0, 0, this.canvas.width, this.canvas.height, ColorScheme.base);
		if(mode == 0 || mode == 1) {
			this.canvas.draw(this.terrainLayer, 0, 0);
		}
		if(mode == 1 || mode == 2) {
			this.canvas.draw(this.ownerLayer, 0, 0);
		}
		if(displayStreets) {
			this.canvas.draw(this.edgeLayer, 0, 0);
		}
		if(displayBuildings) {
			this.canvas.draw(this.buildingLayer, 0, 0);
		}
		if(displayBorders) {
			this.canvas.draw(this.markerLayer, 0, 0);
		}
		for(Iterator it = points.iterator(); it.hasNext();) {
			Point point = (Point)it.next();
			// The cursor sprite is placed 7 pixels up and left of the cell's pixel.
			this.canvas.draw(Sprites.cursorImage, point.x - 7, point.y - 7);
			// The extended overlay adds coloured pixels on the cell: one at full scale, a
			// checkered 2x2 block at half scale.
			if(SerflingsGame.getInstance().overlayMode == Visibility.VISIBLE_EXTENDED) {
				if(halfScale) {
					this.canvas.fillRect(point.x, point.y, 1, 1, Palettes.gamePalette[74]);
					this.canvas.fillRect(point.x + 1, point.y, 1, 1, Palettes.gamePalette[213]);
					this.canvas.fillRect(point.x, point.y + 1, 1, 1, Palettes.gamePalette[213]);
					this.canvas.fillRect(point.x + 1, point.y + 1, 1, 1, Palettes.gamePalette[74]);
				} else {
					this.canvas.fillRect(point.x, point.y, 1, 1, Palettes.gamePalette[74]);
				}
			}
		}
		// Only the finished canvas reaches the panel, at the same origin used for hit testing in
		// onGameEvent.
		g.draw(this.canvas, this.canvasOrigin.x, this.canvasOrigin.y);
	}
}
