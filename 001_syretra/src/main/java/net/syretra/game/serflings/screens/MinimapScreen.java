/*
 * Hosts five dialog pages, the minimap and four building-selection pages, each built on its own
 * attached ButtonPanel, and shows one at a time. Every page gets a callback into onSliderChange,
 * which hides the current page, looks up the next one by its MenuPage key and shows it. The
 * selection pages also get a callback that hands the chosen kind and building to the minimap and
 * switches back to it. Drawing, painting and clicks are all forwarded to whichever page is
 * current.
 */
package net.syretra.game.serflings.screens;

import java.util.HashMap;

import net.syretra.image.OffsetBitmap;
import net.syretra.cursor.CursorView;
import net.syretra.gui.widget.Button;
import net.syretra.gui.widget.ButtonPanel;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerfState;
import net.syretra.game.serflings.minimap.FlagAndMilitaryPage;
import net.syretra.game.serflings.minimap.ToolAndWoodPage;
import net.syretra.game.serflings.minimap.FoodBuildingPage;
import net.syretra.game.serflings.minimap.MiningBuildingPage;
import net.syretra.game.serflings.minimap.MiniMap;
import net.syretra.game.serflings.minimap.SelectionKind;
import net.syretra.game.serflings.minimap.DialogPage;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffects;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.building.BuildingType;

// screen for showing tabs of select/minimap
public final class MinimapScreen extends BaseScreen {
	
	/**
	 * The page now shown; it is kept equal to pages.get(pageKey).
	 */
	private DialogPage page;
	private MenuPage pageKey = MenuPage.MINIMAP_MAIN;
	private MiniMap minimap;
	
	/**
	 * Keys are MenuPage values and values are DialogPages; the casts below rely on that. Every page
	 * passed to onSliderChange must be put here, or the lookup yields null and show() fails.
	 */
	private HashMap pages = new HashMap();
	
	public MinimapScreen(GameState game_state, CityState city_state, SerfState serf_state) {
		ButtonPanel mapPanel = new ButtonPanel();
		attach( mapPanel );
		minimap = new MiniMap( mapPanel, game_state, city_state, serf_state, ( page-> onSliderChange( page ) ), 
			()->requestClose() );
		pages.put( MenuPage.MINIMAP_MAIN, minimap );
		
		ButtonPanel selectPanel1 = new ButtonPanel();
		attach( selectPanel1 );
		pages.put( MenuPage.BUILDING_SELECTION_PAGE_1, new FlagAndMilitaryPage(
			selectPanel1, game_state, city_state, 
			( page-> onSliderChange( page ) ), ( (selection, building)->selectBuilding( selection, building ) ) 
		) );
		
		ButtonPanel selectPanel2 = new ButtonPanel();
		attach( selectPanel2 );
		pages.put( MenuPage.BUILDING_SELECTION_PAGE_2, new ToolAndWoodPage(
			selectPanel2, ( page-> onSliderChange( page ) ), ( (selection, building)->selectBuilding( selection, building ) ) 
		) );
		
		ButtonPanel selectPanel3 = new ButtonPanel();
		attach( selectPanel3 );
		pages.put( MenuPage.BUILDING_SELECTION_PAGE_3, new FoodBuildingPage(
			selectPanel3, ( page-> onSliderChange( page ) ), ( (selection, building)->selectBuilding( selection, building ) ) 
		) );
		
		ButtonPanel selectPanel4 = new ButtonPanel();
		attach( selectPanel4 );
		pages.put( MenuPage.BUILDING_SELECTION_PAGE_4, new MiningBuildingPage(
			selectPanel4, ( page-> onSliderChange( page ) ), ( (selection, building)->selectBuilding( selection, building ) ) 
		) );
		
		// This must run before any page callback can fire, because onSliderChange calls hide() on
		// page, which is null until this line.
		page = (DialogPage) pages.get( pageKey );
		page.show();
	}
	
	/**
	 * Stores the choice on the minimap first, so the map page already holds the new selection when
	 * it is shown again.
	 */
	private void selectBuilding(SelectionKind selection, BuildingType building) {
		minimap.setSelection( selection, building );
		onSliderChange( MenuPage.MINIMAP_MAIN );
	}

	
	@Override
	protected final void drawContent(CursorView cursor) {
		page.onGameEvent( cursor );
	}

	@Override
	protected final void paintContent(OffsetBitmap g) {
		drawLayout( g, page.getContent() );
		
		page.onPanelEvent(g);
	}

	@Override
	public final void onClick(Button button) {
		SoundController.playSound(SoundEffects.click);
		page.onClick(button);
	}
	

	@Override
	protected final void onShow() {
		// Showing the screen again acts as a toggle: from the main map it closes, and from a
		// selection page it returns to the map.
		if( pageKey == MenuPage.MINIMAP_MAIN ) {
			requestClose();
		}
		else {
			onSliderChange( MenuPage.MINIMAP_MAIN );
		}
	}
	
	private void onSliderChange(MenuPage page) {
		pageKey = page;
		// The old page is hidden before the swap so that its panel does not stay visible next to
		// the new one.
		this.page.hide();
		this.page = ( (DialogPage) pages.get( page ) );
		this.page.show();
	}
}
