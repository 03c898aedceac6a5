package net.syretra.game.serflings.minimap;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.syretra.image.OffsetBitmap;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.screens.MenuPage;
import net.syretra.game.serflings.building.BuildingType;

/**
 * Fourth building selection page, for the mines and metal buildings. Next wraps back to page 1, so
 * the four pages form a cycle, and back returns to the main minimap menu.
 */
public final class MiningBuildingPage extends DialogPage {

	/**
	 * The background sprite of this sub-menu page.
	 */
	private Sprite background;

	/**
	 * The consumer to notify for page changes.
	 */
	private Consumer<MenuPage> pageListener;

	/**
	 * The listener to notify for building selections.
	 */
	private BiConsumer<SelectionKind, BuildingType> buildingListener;

	/**
	 * The next button to go to the next sub-menu.
	 */
	private Button nextButton;

	/**
	 * The back button to return to the main minimap menu.
	 */
	private Button backButton;

	/**
	 * The button to build a stone mine.
	 */
	private Button stoneMineButton;

	/**
	 * The button to build a coal mine.
	 */
	private Button coalMineButton;

	/**
	 * The button to build an ore mine.
	 */
	private Button oreMineButton;

	/**
	 * The button to build a gold mine.
	 */
	private Button goldMineButton;

	/**
	 * The button to build a steel worker.
	 */
	private Button steelWorkerButton;

	/**
	 * The button to build a goldsmith.
	 */
	private Button goldsmithButton;

	/**
	 * Constructs a new page.
	 *
	 * @param container the button panel.
	 */
	public MiningBuildingPage(ButtonPanel container, Consumer<MenuPage> pageListener,
	                          BiConsumer<SelectionKind, BuildingType> buildingListener) {
		super(container);

		this.pageListener = pageListener;
		this.buildingListener = buildingListener;

		// This is the same background entry as the other building selection pages.
		this.background = SpriteLoader.getSprite(SpriteId.DIALOG_BACKGROUNDS.getIds()[3]);

		// The returned button is kept because onClick compares clicks by reference against these
		// fields.
		this.nextButton = container.addChild(new Button("dialog-minimap-buildingselection4-next", Sprites.coinImage));
		// Next and back use fixed panel coordinates shared by all selection pages, not the
		// placeButton grid.
		this.nextButton.setPosition(8, 137);

		this.backButton = container.addChild(new Button("dialog-minimap-buildingselection4-back", Sprites.backImage));
		this.backButton.setPosition(120, 137);

		this.stoneMineButton = container.addChild(new Button("dialog-minimap-buildingselection4-building-stonemine",
		                                  SpriteLoader.getSprite(SpriteId.BUILDING_STONE_MINE.getFirstId())));
		// The four mines share one row at y = 4 + towerImage.height, in columns 0, 4, 8 and 12,
		// which gives x offsets of 0, 32, 64 and 96 past gateImage.width.
		placeButton(this.stoneMineButton, 0, 4);

		this.coalMineButton = container.addChild(new Button("dialog-minimap-buildingselection4-building-coalmine",
		                                  SpriteLoader.getSprite(SpriteId.BUILDING_COAL_MINE.getFirstId())));
		placeButton(this.coalMineButton, 4, 4);

		this.oreMineButton = container.addChild(new Button("dialog-minimap-buildingselection4-building-oremine",
		                                 SpriteLoader.getSprite(SpriteId.BUILDING_ORE_MINE.getFirstId())));
		placeButton(this.oreMineButton, 8, 4);

		this.goldMineButton = container.addChild(new Button("dialog-minimap-buildingselection4-building-goldmine",
		                                  SpriteLoader.getSprite(SpriteId.BUILDING_GOLD_MINE.getFirstId())));
		placeButton(this.goldMineButton, 12, 4);

		this.steelWorkerButton = container.addChild(new Button("dialog-minimap-buildingselection4-building-steelworker",
		                                    SpriteLoader.getSprite(SpriteId.BUILDING_STEEL_WORKER.getFirstId())));
		placeButton(this.steelWorkerButton, 2, 90);

		this.goldsmithButton = container.addChild(new Button("dialog-minimap-buildingselection4-building-goldsmith",
		                                  SpriteLoader.getSprite(SpriteId.BUILDING_GOLDSMITH.getFirstId())));
		placeButton(this.goldsmithButton, 8, 90);

		// The page starts with its container disabled until show is called.
		hide();
	}

	/**
	 * Positions a button in 8-pixel columns, offset by the sizes of two reference sprites.
	 */
	private static void placeButton(Button button, int gridX, int gridY) {
		// x counts 8-pixel columns and y is plain pixels, both shifted by the reference sprite
		// sizes. For example, gridX 2 and gridY 90 give x = 16 + gateImage.width and y = 90 +
		// towerImage.height.
		button.setPosition((gridX << 3) + Sprites.gateImage.width, gridY + Sprites.towerImage.height);
	}

	@Override
	public final Sprite getContent() {
		return this.background;
	}

	@Override
	public final void show() {
		// This enables the whole container, so every button registered on it changes state
		// together.
		this.container.setEnabled(true);
	}

	@Override
	public final void hide() {
		// This disables the whole container, including buttons this page did not add.
		this.container.setEnabled(false);
	}

	@Override
	public final void onGameEvent(CursorView cursor) {
	}

	@Override
	public final void onClick(Button button) {
		// Buttons this page did not create are ignored. Next goes to page 1 rather than a fifth
		// page.
		if (button == this.nextButton) {
			this.pageListener.accept(MenuPage.BUILDING_SELECTION_PAGE_1);
			return;
		} else if (button == this.backButton) {
			this.pageListener.accept(MenuPage.MINIMAP_MAIN);
			return;
		} else if (button == this.stoneMineButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.STONE_MINE);
			return;
		} else if (button == this.coalMineButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.COAL_MINE);
			return;
		} else if (button == this.oreMineButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.ORE_MINE);
			return;
		} else if (button == this.goldMineButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.GOLD_MINE);
			return;
		} else if (button == this.steelWorkerButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.STEEL_WORKER);
			return;
		} else if (button == this.goldsmithButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.GOLDSMITH);
			return;
		}
	}

	@Override
	public final void onPanelEvent(OffsetBitmap offset) {
	}

}
