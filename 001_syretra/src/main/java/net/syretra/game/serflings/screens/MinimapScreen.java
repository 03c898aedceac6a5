package net.syretra.game.serflings.screens;

import java.util.HashMap;

import net.syretra.engine.core.graphics.render.RenderContext;
import net.syretra.engine.core.input.events.InputEvent;
import net.syretra.gui.widget.Button;
import net.syretra.engine.core.ui.widgets.Panel;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerfState;
import net.syretra.game.serflings.gui.dialogs.minimap.BuildingSelectionPanel1;
import net.syretra.game.serflings.gui.dialogs.minimap.BuildingSelectionPanel2;
import net.syretra.game.serflings.gui.dialogs.minimap.BuildingSelectionPanel3;
import net.syretra.game.serflings.gui.dialogs.minimap.BuildingSelectionPanel4;
import net.syretra.game.serflings.gui.dialogs.minimap.MinimapPanel;
import net.syretra.game.serflings.gui.dialogs.minimap.MinimapSelection;
import net.syretra.game.serflings.gui.dialogs.minimap.PagePanel;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffects;
import net.syretra.game.serflings.window.Dialog;
import net.syretra.game.serflings.building.BuildingType;

// screen for showing tabs of select/minimap
public final class MinimapScreen extends Dialog {
	
	/**
	 * Only one page is shown at a time; pageKey names the one held here.
	 */
	private PagePanel page;
	private MenuPage pageKey = MenuPage.MINIMAP_MAIN;
	private MinimapPanel minimap;
	
	/**
	 * Keys are MenuPage values and values are PagePanels; the casts below rely on that. Every page
	 * passed to onSliderChange must be put here, or the lookup yields null and show() fails.
	 */
	private HashMap pages = new HashMap();
	
	public MinimapScreen(GameState game_state, CityState city_state, SerfState serf_state) {
		Panel mapPanel = new Panel();
		attach( mapPanel );
		// The minimap is kept in a field because selectBuilding writes the chosen selection into
		// it.
		minimap = new MinimapPanel( mapPanel, game_state, city_state, serf_state, ( page-> onSliderChange( page ) ), 
			()->requestClose() );
		pages.put( MenuPage.MINIMAP_MAIN, minimap );
		
		Panel selectPanel1 = new Panel();
		attach( selectPanel1 );
		pages.put( MenuPage.BUILDING_SELECTION_PAGE_1, new BuildingSelectionPanel1(
			selectPanel1, game_state, city_state, 
			( page-> onSliderChange( page ) ), ( (selection, building)->selectBuilding( selection, building ) ) 
		) );
		
		Panel selectPanel2 = new Panel();
		attach( selectPanel2 );
		pages.put( MenuPage.BUILDING_SELECTION_PAGE_2, new BuildingSelectionPanel2(
			selectPanel2, ( page-> onSliderChange( page ) ), ( (selection, building)->selectBuilding( selection, building ) ) 
		) );
		
		Panel selectPanel3 = new Panel();
		attach( selectPanel3 );
		pages.put( MenuPage.BUILDING_SELECTION_PAGE_3, new BuildingSelectionPanel3(
			selectPanel3, ( page-> onSliderChange( page ) ), ( (selection, building)->selectBuilding( selection, building ) ) 
		) );
		
		Panel selectPanel4 = new Panel();
		attach( selectPanel4 );
		pages.put( MenuPage.BUILDING_SELECTION_PAGE_4, new BuildingSelectionPanel4(
			selectPanel4, ( page-> onSliderChange( page ) ), ( (selection, building)->selectBuilding( selection, building ) ) 
		) );
		
		// The start page is shown directly because there is no previous page to hide yet.
		page = (PagePanel) pages.get( pageKey );
		page.show();
	}
	
	/**
	 * The selection is stored on the minimap first and then the minimap page is shown, so the
	 * result is visible at once.
	 */
	private void selectBuilding(MinimapSelection selection, BuildingType building) {
		minimap.setSelection( selection, building );
		onSliderChange( MenuPage.MINIMAP_MAIN );
	}

	
	@Override
	protected final void drawContent(InputEvent cursor) {
		page.onGameEvent( cursor );
	}

	@Override
	protected final void paintContent(RenderContext g) {
		drawLayout( g, page.getContent() );
		
		page.onPanelEvent(g);
	}

	@Override
	public final void onClick(Button button) {
		SoundController.playSound(SoundEffects.click);
		page.onClick(button);
	}
	

	/**
	 * Showing while the minimap page is current closes the dialog; from any other page it returns
	 * to the minimap instead.
	 */
	@Override
	protected final void onShow() {
		if( pageKey == MenuPage.MINIMAP_MAIN ) {
			requestClose();
		}
		else {
			onSliderChange( MenuPage.MINIMAP_MAIN );
		}
	}
	
	/**
	 * The parameter shadows the field, hence this.page. The old page is hidden before the new one
	 * is shown.
	 */
	private void onSliderChange(MenuPage page) {
		pageKey = page;
		this.page.hide();
		this.page = ( (PagePanel) pages.get( page ) );
		this.page.show();
	}
}
