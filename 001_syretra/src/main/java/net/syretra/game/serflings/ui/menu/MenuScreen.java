package net.syretra.game.serflings.ui.menu;

import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.savegame.listener.SaveListener;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffects;

/**
 * Screen whose click handlers map pixel positions to UiAction codes through fixed layout tables.
 */
public final class MenuScreen extends BaseScreen implements SaveListener {

	private static final int[] castleOverlayLayout = { 33, 12, 16, 32, 12, 36,
			31, 12, 56, 30, 12, 76, 29, 12, 96, -1 };
	
	/**
	 * Scans the whole layout from the first entry.
	 */
	private int hitTest(int x, int y, int[] layout) {
		return hitTest( x, y, layout, 0 );
	}
	
	// layout entries: action code, x, y, width, height; a negative code ends the list
	private int hitTest(int x, int y, int[] layout, int offset) {
		// Each pass must land on an action code or the negative terminator at 5-int steps from the
		// offset. Without the terminator the scan runs past the array and throws. A code of 0 is
		// still a live entry.
		while ( 0 <= layout[ offset ] ) {
			// Bounds are half-open: an item at x 112 with width 16 covers x 112 to 127, so x 128
			// misses.
			if (layout[ offset + 1] <= x
					&& x < (layout[ offset + 1] + layout[ offset + 3])
					&& layout[ offset + 2] <= y
					&& y < (layout[ offset + 2] + layout[ offset + 4])) {
				// same for all items:
				SoundController.playSound( SoundEffects.click );
				// action:
				handleAction( UiAction.fromCode( layout[ offset ] ).getCode(), x
						- layout[ offset + 1] );
				// Only the first matching rectangle fires, so exactly one click sound and one
				// action per click, and list order settles overlaps.
				return 0;
			}
			// Skip to the next five-int entry.
			offset += 5;
		}
		// A click outside every rectangle gives -1 with no sound and no action.
		return -1;
	}
	
	private void handleCloseBox(int x, int y) {
		// click on "escape" -> close rectangle:
		final int[] layout = { UiAction.ACTION_CLOSE_BOX.getCode(), 112, 128,
				16, 16, -1 };
		// This single square uses the same 112,128 position as the exit squares in the other
		// layouts.
		hitTest( x, y, layout );
	}
	
	private void handleBuildMenu(int x, int y, int type) {
		//@formatter:off
		int[] layout = new int[] { 
				UiAction.ACTION_BLD_FLIP_PAGE.getCode(),         0, 129, 16, 15, 
				UiAction.ACTION_BUILD_STONECUTTER.getCode(),    16,  13, 33, 29, 
				UiAction.ACTION_BUILD_HUT.getCode(),            80,  13, 33, 27, 
				UiAction.ACTION_BUILD_LUMBERJACK.getCode(),      0,  58, 33, 24, 
				UiAction.ACTION_BUILD_FORESTER.getCode(),       48,  56, 33, 26, 
				UiAction.ACTION_BUILD_FISHER.getCode(),         96,  55, 33, 30, 
				UiAction.ACTION_BUILD_MILL.getCode(),           16,  92, 33, 46, 
				UiAction.ACTION_BUILD_FLAG.getCode(),           58, 108, 17, 21, 
				UiAction.ACTION_BUILD_BOATBUILDER.getCode(),    80,  87, 33, 53, 
				-1
		};
		//@formatter:on
		// without a positive type the flip-page entry is skipped
		hitTest( x, y, layout, type > 0 ? 0 : 5 );
	}
	
	private void handleSettlementSelect(int x, int y) {
		//@formatter:off
		final int[] layout = new int[] { 
				UiAction.ACTION_SETT_5_6_ITEM_1.getCode(),  40,  4, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_2.getCode(),  56,  6, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_3.getCode(),  72,  8, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_4.getCode(),  88, 10, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_5.getCode(), 104, 12, 16, 16, 
				
				UiAction.ACTION_SETT_5_6_ITEM_6.getCode(), 104, 28, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_7.getCode(),  88, 30, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_8.getCode(),  72, 32, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_9.getCode(),  56, 34, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_10.getCode(), 40, 36, 16, 16, 
				
				UiAction.ACTION_SETT_5_6_ITEM_11.getCode(), 24, 38, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_12.getCode(),  8, 40, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_13.getCode(),  8, 56, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_14.getCode(), 24, 58, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_15.getCode(), 40, 60, 16, 16, 
				
				UiAction.ACTION_SETT_5_6_ITEM_16.getCode(), 56, 62, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_17.getCode(), 72, 64, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_18.getCode(), 88, 66, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_19.getCode(), 104, 68, 16, 16,
				
				UiAction.ACTION_SETT_5_6_ITEM_20.getCode(), 104,  84, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_21.getCode(),  88,  86, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_22.getCode(),  72,  88, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_23.getCode(),  56,  90, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_24.getCode(),  40,  92, 16, 16, 
				
				UiAction.ACTION_SETT_5_6_ITEM_25.getCode(),  24,  94, 16, 16, 
				UiAction.ACTION_SETT_5_6_ITEM_26.getCode(),   8,  96, 16, 16, 
				
				UiAction.ACTION_SETT_5_6_TOP.getCode(),   8, 120, 16, 16, 
				UiAction.ACTION_SETT_5_6_UP.getCode(),   24, 120, 16, 16, 
				UiAction.ACTION_SETT_5_6_DOWN.getCode(), 72, 120, 16, 16, 
				UiAction.ACTION_SETT_5_6_BOTTOM.getCode(), 88, 120, 16, 16, 
				UiAction.ACTION_SHOW_SETT_SELECT.getCode(), 112, 128, 16, 16, 
				UiAction.ACTION_DEFAULT_SETT_5_6.getCode(),       8, 4, 16, 16, 
				
				-1
		 };
		//@formatter:on		
		hitTest( x, y, layout, 0 );
	}
	
	/**
	 * Klick im Baumenue auf die Pfeile oder auf Exit
	 * 
	 * Fuer Iconklicks die Funktion an- bzw. aufrufen
	 */
	private void handleMinimapFirstSet(int x, int y) {
		//@formatter:off
		int[] layout = new int[] {
				UiAction.ACTION_MINIMAP_BLD_12.getCode(),   0,  0, 64, 48,
				UiAction.ACTION_MINIMAP_BLD_13.getCode(),  64,  0, 64, 48,
				UiAction.ACTION_MINIMAP_BLD_14.getCode(),   0, 56, 32, 34,
				UiAction.ACTION_MINIMAP_BLD_15.getCode(),  32, 86, 32, 54,
				UiAction.ACTION_MINIMAP_BLD_16.getCode(),  64, 56, 64, 34,
				UiAction.ACTION_MINIMAP_BLD_17.getCode(),  64, 100, 48, 40,
				UiAction.ACTION_MINIMAP_BLD_NEXT.getCode(),   0, 128, 16, 16, 
				UiAction.ACTION_MINIMAP_BLD_EXIT.getCode(), 112, 128, 16, 16, 
				-1 
		};
		//@formatter:on
		hitTest( x, y, layout );
	}

	/**
	 * Rectangles 19 and 20 overlap at x 61 to 63; because the scan stops at the first hit, clicks
	 * there go to MINIMAP_BLD_19.
	 */
	private void handleMinimapSecondSet(int x, int y) {
		//@formatter:off
		int[] layout = new int[] {
				UiAction.ACTION_MINIMAP_BLD_18.getCode(),  0,  0, 32, 64,
				UiAction.ACTION_MINIMAP_BLD_19.getCode(),  32,  0, 32, 64,
				UiAction.ACTION_MINIMAP_BLD_20.getCode(),  61,  0, 35, 64,
				UiAction.ACTION_MINIMAP_BLD_21.getCode(),  96,  0, 32, 64,
				UiAction.ACTION_MINIMAP_BLD_22.getCode(),   16, 95, 48, 41,
				UiAction.ACTION_MINIMAP_BLD_23.getCode(),   64, 95, 48, 41,
				UiAction.ACTION_MINIMAP_BLD_NEXT.getCode(),   0, 128, 16, 16, 
				UiAction.ACTION_MINIMAP_BLD_EXIT.getCode(), 112, 128, 16, 16, 
				-1 
		};
		//@formatter:on
		hitTest( x, y, layout );
	}

}
