package net.syretra.game.serflings.minimap;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.assets.Sprites;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.screens.MenuPage;
import net.syretra.game.serflings.building.BuildingType;

/**
 * First building selection page, for the flag and military buildings. Next leads to page 2, and
 * back returns to the main minimap menu.
 */
public final class FlagAndMilitaryPage extends DialogPage {

	/**
	 * The background sprite of this sub-menu page.
	 */
	private Sprite background;

	/**
	 * The consumer to notify for page changes.
	 */
	private Consumer<MenuPage> pageListener;

	/**
	 * The listener to notify for flag and building selections.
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
	 * The button to place a flag.
	 */
	private Button flagButton;

	/**
	 * The button to build a stock.
	 */
	private Button stockButton;

	/**
	 * The button to build a guard room.
	 */
	private Button guardRoomButton;

	/**
	 * The button to build a watch tower.
	 */
	private Button watchTowerButton;

	/**
	 * The button to build a garrison.
	 */
	private Button garrisonButton;

	/**
	 * Constructs a new page.
	 *
	 * @param container the button panel.
	 */
	public FlagAndMilitaryPage(ButtonPanel container, GameState gameState, CityState cityState,
	                           Consumer<MenuPage> pageListener, BiConsumer<SelectionKind, BuildingType> buildingListener) {
		super(container);

		this.pageListener = pageListener;
		this.buildingListener = buildingListener;

		// All four building selection pages use the same background, entry 3 of the dialog
		// backgrounds.
		background = SpriteLoader.getSprite(SpriteId.DIALOG_BACKGROUNDS.getIds()[3]);

		// The returned button is kept because onClick matches clicks by reference against these
		// fields.
		nextButton = container.addChild(new Button("dialog-minimap-buildingselection1-next", Sprites.coinImage));
		// Next and back use fixed panel coordinates rather than placeButton, so they sit at the
		// same spot on every selection page.
		nextButton.setPosition(8, 137);

		backButton = container.addChild(new Button("dialog-minimap-buildingselection1-back", Sprites.backImage));
		backButton.setPosition(120, 137);

		/* Creates the button image for the flag. */
		Bitmap flagImage = SpriteLoader.getSprite(SpriteId.FLAG.getFirstId());
		// The flag image is drawn into a new bitmap of the sprite's size, using the colour of the
		// player slot at this city's player id. The cast expects players to hold PlayerSlot
		// entries.
		Bitmap cb = new Bitmap(flagImage.width, flagImage.height);
		cb.drawWithMask(flagImage, ((PlayerSlot) gameState.config.players.get(cityState.getPlayerId())).color.getPalette(), 0, 0);
		flagButton = container.addChild(new Button("dialog-minimap-buildingselection1-flag", cb));
		flagButton.setPosition(40, 121);

		stockButton = container.addChild(new Button("dialog-minimap-buildingselection1-building-stock",
		                         SpriteLoader.getSprite(SpriteId.BUILDING_STOCK.getFirstId())));
		placeButton(stockButton, 0, 5);

		guardRoomButton = container.addChild(new Button("dialog-minimap-buildingselection1-building-guardroom",
		                             SpriteLoader.getSprite(SpriteId.BUILDING_GUARD_ROOM.getFirstId())));
		placeButton(guardRoomButton, 2, 77);

		watchTowerButton = container.addChild(new Button("dialog-minimap-buildingselection1-building-watchtower",
		                              SpriteLoader.getSprite(SpriteId.BUILDING_WATCH_TOWER.getFirstId())));
		placeButton(watchTowerButton, 8, 7);

		garrisonButton = container.addChild(new Button("dialog-minimap-buildingselection1-building-garrison",
		                            SpriteLoader.getSprite(SpriteId.BUILDING_GARRISON.getFirstId())));
		placeButton(garrisonButton, 6, 69);

		// The page starts with its container disabled until show is called.
		hide();
	}

	/**
	 * Positions a button in 8-pixel columns, offset by the sizes of two reference sprites.
	 */
	private static void placeButton(Button button, int gridX, int gridY) {
		// x counts 8-pixel columns and y is plain pixels, both shifted by the reference sprite
		// sizes. For example, gridX 8 and gridY 7 give x = 64 + gateImage.width and y = 7 +
		// towerImage.height.
		button.setPosition((gridX << 3) + Sprites.gateImage.width, gridY + Sprites.towerImage.height);
	}

	@Override
	public final Sprite getContent() {
		return background;
	}

	@Override
	public final void show() {
		// This enables the whole container, not just this page's buttons.
		container.setEnabled(true);
	}

	@Override
	public final void hide() {
		// This disables every button registered on the container together.
		container.setEnabled(false);
	}

	@Override
	public final void onGameEvent(CursorView cursor) {
	}

	@Override
	public final void onClick(Button button) {
		// Buttons this page did not create fall through and are ignored. A flag selection passes a
		// null building type, so the listener must accept null for FLAG.
		if (button == nextButton) {
			this.pageListener.accept(MenuPage.BUILDING_SELECTION_PAGE_2);
			return;
		} else if (button == backButton) {
			this.pageListener.accept(MenuPage.MINIMAP_MAIN);
			return;
		} else if (button == flagButton) {
			this.buildingListener.accept(SelectionKind.FLAG, null);
			return;
		} else if (button == stockButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.STOCK);
			return;
		} else if (button == guardRoomButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.GUARD_ROOM);
			return;
		} else if (button == watchTowerButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.WATCH_TOWER);
			return;
		} else if (button == garrisonButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.GARRISON);
			return;
		}
	}

	@Override
	public final void onPanelEvent(OffsetBitmap offset) {
	}

}
