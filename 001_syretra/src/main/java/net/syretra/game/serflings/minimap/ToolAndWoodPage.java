/*
 * Builds one page of the minimap's building menu: a background sprite plus next, back and seven
 * building buttons, all added to the given panel before the constructor disables it. A click is
 * routed through onClick by comparing button references. Next and back send a MenuPage to the page
 * listener, and each building button sends SelectionKind.BUILDING with its BuildingType to the
 * building listener. show and hide only flip the panel's enabled flag, and cursor and panel events
 * are ignored.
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

public final class ToolAndWoodPage extends DialogPage {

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
	 * The button to build a toolmaker.
	 */
	private Button toolmakerButton;

	/**
	 * The button to build a sawmill.
	 */
	private Button sawmillButton;

	/**
	 * The button to build an armourer.
	 */
	private Button armourerButton;

	/**
	 * The button to build a stonecutter.
	 */
	private Button stonecutterButton;

	/**
	 * The button to build a boat yard.
	 */
	private Button boatYardButton;

	/**
	 * The button to build a forester.
	 */
	private Button foresterButton;

	/**
	 * The button to build a woodcutter.
	 */
	private Button woodcutterButton;

	/**
	 * Constructs a new page.
	 *
	 * @param container the button panel.
	 */
	public ToolAndWoodPage(ButtonPanel container, Consumer<MenuPage> pageListener,
	                       BiConsumer<SelectionKind, BuildingType> buildingListener) {
		super(container);

		this.pageListener = pageListener;
		this.buildingListener = buildingListener;

		// Index 3 of the background id array must exist, so that array needs at least four entries
		// or an ArrayIndexOutOfBoundsException is thrown.
		this.background = SpriteLoader.getSprite(SpriteId.DIALOG_BACKGROUNDS.getIds()[3]);

		// Next and back sit at fixed coordinates, while every building button below is laid out
		// through placeButton relative to the reference sprites.
		this.nextButton = container.addChild(new Button("dialog-minimap-buildingselection2-next", Sprites.coinImage));
		this.nextButton.setPosition(8, 137);

		this.backButton = container.addChild(new Button("dialog-minimap-buildingselection2-back", Sprites.backImage));
		this.backButton.setPosition(120, 137);

		this.toolmakerButton = container.addChild(new Button("dialog-minimap-buildingselection2-building-toolmaker",
		                                  SpriteLoader.getSprite(SpriteId.BUILDING_TOOLMAKER.getFirstId())));
		// Column 0 with offset 4 gives x = gate width and y = tower height + 4.
		placeButton(this.toolmakerButton, 0, 4);

		this.sawmillButton = container.addChild(new Button("dialog-minimap-buildingselection2-building-sawmill",
		                                SpriteLoader.getSprite(SpriteId.BUILDING_SAWMILL.getFirstId())));
		placeButton(this.sawmillButton, 8, 6);

		this.armourerButton = container.addChild(new Button("dialog-minimap-buildingselection2-building-armourer",
		                                 SpriteLoader.getSprite(SpriteId.BUILDING_ARMOURER.getFirstId())));
		placeButton(this.armourerButton, 0, 68);

		this.stonecutterButton = container.addChild(new Button("dialog-minimap-buildingselection2-building-stonecutter",
		                                    SpriteLoader.getSprite(SpriteId.BUILDING_STONECUTTER.getFirstId())));
		placeButton(this.stonecutterButton, 8, 65);

		this.boatYardButton = container.addChild(new Button("dialog-minimap-buildingselection2-building-boatyard",
		                                 SpriteLoader.getSprite(SpriteId.BUILDING_BOAT_YARD.getFirstId())));
		// Column 12 becomes 12 << 3 = 96 pixels, so x = 96 + gate width and y = 57 + tower height,
		// the widest column used on this page.
		placeButton(this.boatYardButton, 12, 57);

		this.foresterButton = container.addChild(new Button("dialog-minimap-buildingselection2-building-forester",
		                                 SpriteLoader.getSprite(SpriteId.BUILDING_FORESTER.getFirstId())));
		placeButton(this.foresterButton, 4, 105);

		this.woodcutterButton = container.addChild(new Button("dialog-minimap-buildingselection2-building-woodcutter",
		                                   SpriteLoader.getSprite(SpriteId.BUILDING_WOODCUTTER.getFirstId())));
		// Column 8 becomes 64 pixels: x = 64 + gate width and y = 107 + tower height, the lowest
		// row here.
		placeButton(this.woodcutterButton, 8, 107);

		// Runs after all buttons exist, so the page is built disabled and needs show before it
		// takes part.
		hide();
	}

	/**
	 * Positions a button in 8-pixel columns, offset by the sizes of two reference sprites.
	 */
	private static void placeButton(Button button, int gridX, int gridY) {
		// The column is multiplied by 8 through the shift, while the second argument is added as
		// plain pixels under the tower sprite's height.
		button.setPosition((gridX << 3) + Sprites.gateImage.width, gridY + Sprites.towerImage.height);
	}

	@Override
	public final Sprite getContent() {
		// The background is loaded once in the constructor, so each call returns the same sprite.
		return this.background;
	}

	@Override
	public final void show() {
		// Acts on the entire container given to the constructor rather than on this page's buttons
		// one by one.
		this.container.setEnabled(true);
	}

	@Override
	public final void hide() {
		// Disabling the container is the only thing hiding does; the buttons stay attached to it.
		this.container.setEnabled(false);
	}

	/**
	 * Empty, so game cursor events have no effect on this page.
	 */
	@Override
	public final void onGameEvent(CursorView cursor) {
	}

	@Override
	public final void onClick(Button button) {
		// The match is by object identity, so an unknown button reaches none of the branches and
		// neither listener is called.
		if (button == this.nextButton) {
			// Hands BUILDING_SELECTION_PAGE_3 to the page listener, which decides how to switch
			// pages.
			this.pageListener.accept(MenuPage.BUILDING_SELECTION_PAGE_3);
			return;
		} else if (button == this.backButton) {
			// Back always targets MINIMAP_MAIN, whatever page came before this one.
			this.pageListener.accept(MenuPage.MINIMAP_MAIN);
			return;
		} else if (button == this.toolmakerButton) {
			// Building buttons send the BUILDING kind and a type but do not change or hide the
			// page.
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.TOOLMAKER);
			return;
		} else if (button == this.sawmillButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.SAWMILL);
			return;
		} else if (button == this.armourerButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.ARMOURER);
			return;
		} else if (button == this.stonecutterButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.STONECUTTER);
			return;
		} else if (button == this.boatYardButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.BOAT_YARD);
			return;
		} else if (button == this.foresterButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.FORESTER);
			return;
		} else if (button == this.woodcutterButton) {
			this.buildingListener.accept(SelectionKind.BUILDING, BuildingType.WOODCUTTER);
			return;
		}
	}

	/**
	 * Empty, so panel events are ignored here as well.
	 */
	@Override
	public final void onPanelEvent(OffsetBitmap offset) {
	}

}
