/*
 * Builds one page of the minimap's building menu: a background sprite plus next, back and six
 * building buttons, all added to the given panel in the constructor, which then disables the
 * panel. Clicks arrive through onClick and are matched to the buttons by reference. Navigation
 * buttons pass a MenuPage to the page listener, and building buttons pass SelectionKind.BUILDING
 * with a BuildingType to the building listener. The page holds no state beyond its sprite, buttons
 * and listeners, and it ignores game and panel events.
 */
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

public final class FoodBuildingPage extends DialogPage {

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
	 * The button to build a pig farmer.
	 */
	private Button farmerPigsButton;

	/**
	 * The button to build a corn farmer.
	 */
	private Button farmerCornButton;

	/**
	 * The button to build a fisherman.
	 */
	private Button fishermanButton;

	/**
	 * The button to build a butcher.
	 */
	private Button butcherButton;

	/**
	 * The button to build a windmill.
	 */
	private Button windmillButton;

	/**
	 * The button to build a bakery.
	 */
	private Button bakeryButton;

	/**
	 * Constructs a new page.
	 *
	 * @param container the button panel.
	 */
	public FoodBuildingPage(ButtonPanel container, Consumer<MenuPage> pageListener,
	                        BiConsumer<SelectionKind, BuildingType> buildingListener) {
		super(container);

		this.pageListener = pageListener;
		this.buildingListener = buildingListener;

		// Takes index 3 of the dialog background ids, so that id array needs at least four entries
		// or this throws ArrayIndexOutOfBoundsException.
		this.background = SpriteLoader.getSprite(SpriteId.DIALOG_BACKGROUNDS.getIds()[3]);

		// The next and back buttons use fixed panel coordinates, so unlike the building buttons
		// they do not move when the reference sprite sizes change.
		this.nextButton = container.addChild(new Button("dialog-minimap-buildingselection3-next", Sprites.coinImage));
		this.nextButton.setPosition(8, 137);

		this.backButton = container.addChild(new Button("dialog-minimap-buildingselection3-back", Sprites.backImage));
		this.backButton.setPosition(120, 137);

		this.farmerPigsButton = container.addChild(new Button("dialog-minimap-buildingselection3-building-farmerpigs",
		                                   SpriteLoader.getSprite(SpriteId.BUILDING_FARMER_PIGS.getFirstId())));
		// Column 0 and offset 2 put this button at x = gate width and y = tower height + 2.
		placeButton(this.farmerPigsButton, 0, 2);

		this.farmerCornButton = container.addChild(new Button("dialog-minimap-buildingselection3-building-farmercorn",
		                                   SpriteLoader.getSprite(SpriteId.BUILDING_FARMER_CORN.getFirstId())));
		placeButton(this.farmerCornButton, 8, 3);

		this.fishermanButton = container.addChild(new Button("dialog-minimap-buildingselection3-building-fisherman",
		                                  SpriteLoader.getSprite(SpriteId.BUILDING_FISHERMAN.getFirstId())));
		placeButton(this.fishermanButton, 0, 61);

		this.butcherButton = container.addChild(new Button("dialog-minimap-buildingselection3-building-butcher",
		                                SpriteLoader.getSprite(SpriteId.BUILDING_BUTCHER.getFirstId())));
		placeButton(this.butcherButton, 8, 60);

		this.windmillButton = container.addChild(new Button("dialog-minimap-buildingselection3-building-windmill",
		                                 SpriteLoader.getSprite(SpriteId.BUILDING_WINDMILL.getFirstId())));
		placeButton(this.windmillButton, 4, 75);

		this.bakeryButton = container.addChild(new Button("dialog-minimap-buildingselection3-building-bakery",
		                               SpriteLoader.getSprite(SpriteId.BUILDING_BAKERY.getFirstId())));
		// Column 8 shifts it right by 8 << 3 = 64 pixels, giving x = 64 + gate width and y = 100 +
		// tower height.
		placeButton(this.bakeryButton, 8, 100);

		// Disables the panel once every button is added, so a new page starts hidden until show is
		// called.
		hide();
	}

	/**
	 * Positions a button in 8-pixel columns, offset by the sizes of two reference sprites.
	 */
	private static void placeButton(Button button, int gridX, int gridY) {
		// Shifting left by 3 multiplies the column by 8, so only x is on a grid; y is a raw pixel
		// offset below the tower sprite's height.
		button.setPosition((gridX << 3) + Sprites.gateImage.width, gridY + Sprites.towerImage.height);
	}

	@Override
	public final Sprite getContent() {
		// Returns the one sprite loaded in the constructor, the same instance on every call.
		return this.background;
	}

	@Override
	public final void show() {
		// Enables the whole container passed in, not single buttons.
		this.container.setEnabled(true);
	}

	@Override
	public final void hide() {
		this.container.setEnabled(false);
	}

	/**
	 * Left empty, so cursor events from the game view do not change this page.
	 */
	@Override
	public final void onGameEvent(CursorView cursor) {
	}

	@Override
	public final void onClick(Button button) {
		// Buttons are compared by reference, so only the instances made in the constructor match;
		// any other button falls through and nothing is sent.
		if (button == this.nextButton) {
			// Only reports the wanted page; the switch itself is left to the listener.
			this.pageListener.accept(MenuPage.BUILDING_SELECTION_PAGE_4);
			return;
		} else if (button == this.backButton) {
			this.pageListener.accept(MenuPage.MINIMAP_MAIN);
			return;
		} else if (button == this.farmerPigsButton) {
			// Each building button reports the BUILDING kind with its own type, and this page does
			// not hide itself here.
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.FARMER_PIGS);
			return;
		} else if (button == this.farmerCornButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.FARMER_CORN);
			return;
		} else if (button == this.fishermanButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.FISHERMAN);
			return;
		} else if (button == this.butcherButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.BUTCHER);
			return;
		} else if (button == this.windmillButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.WINDMILL);
			return;
		} else if (button == this.bakeryButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.BAKERY);
			return;
		}
	}

	@Override
	public final void onPanelEvent(OffsetBitmap offset) {
	}

}
