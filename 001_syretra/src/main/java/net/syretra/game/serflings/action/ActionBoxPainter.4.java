package net.syretra.game.serflings.action;

import java.awt.Point;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.ControlBindings;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.state.view.StateBasedScreen;
import net.syretra.logging.Logger;

// Routes clicks on the open action box to the matching UI action.
// Hit-test layouts are groups of (action code, x, y, width, height), terminated by -1.
public final class ActionBoxPainter extends BaseScreen implements StateBasedScreen {
    /**
     * Selects which hit-test layout a click is checked against. It must be set before any click
     * arrives, because a switch on a null enum value throws NullPointerException.
     */
    private BoxType boxType;

    private static final int[] castleOverlayLayout = new int[]{
            33, 12, 16, 32,
            12, 36, 31, 12,
            56, 30, 12, 76,
            29, 12, 96, -1
    };

    /**
     * Indexed by building type, with 25 entries for indices 0 to 24. Entries of -1 carry no icon
     * value, so a caller must check for -1 before using an entry.
     */
    private static final int[] iconByBuildingType = new int[]{
            -1, 19, 13, 25,
            15, -1, -1, -1,
            -1, 16, -1, -1,
            22, 21, 20, 23,
            24, 14, 18, 26,
            27, -1, -1, 18,
            -1
    };

    /**
     * Handles at most one click per call. The left-button branch always returns, so a call where
     * both left and up are pressed never reaches the up-button layouts.
     */
    @Override
    protected final void drawContent(CursorView cursor) {
        // The cast runs before the null check, so the bindings are fetched even when there is no
        // cursor.
        ControlBindings controls = (ControlBindings) InputSystem.getButtonManager();
        // With no cursor there is no point to test, so the press is ignored.
        if (cursor == null) return;

        // All hit tests use this start point shifted by 8 on each axis. For example, a click at
        // (80, 40) becomes (72, 32), which falls in the 16x16 stop button at 72,32 in the
        // resource-direction box.
        Point point = cursor.getStartPoint();

        if (controls.left.isPressed()) {
            // Click position relative to the box content
            int offX = point.x - 8;
            int offY = point.y - 8;
            // On a left press only the resource-direction box reacts. Every other box ignores left
            // clicks.
            switch (this.boxType) {
                case BOX_RESDIR:
                    GameConfig config;
                    // The alternate click mode puts the stop and out buttons on the left button.
                    // Their in buttons stay on the up button, which lists only the in buttons when
                    // primaryInOnly is also set.
                    if ((config = ConfigManager.getConfig()).altClickModes) {
                        int[] items = new int[]{
                                UiAction.ACTION_RES_MODE_STOP.getCode(), 72, 32, 16, 16,
                                UiAction.ACTION_RES_MODE_OUT.getCode(), 72, 48, 16, 16,
                                UiAction.ACTION_SERF_MODE_STOP.getCode(), 72, 96, 16, 16,
                                UiAction.ACTION_SERF_MODE_OUT.getCode(), 72, 112, 16, 16,
                                -1
                        };
                        // This uses the same width comparison as the transport-info and
                        // resource-direction cases below. When it returns more than zero, the left
                        // click does nothing.
                        if (Platform.compare(Platform.width.getWidth(), 5) <= 0)
                            hitTest(offX, offY, items);
                    }
                    break;
                default:
                    break;
            }
            // Returning here keeps a left press from also being routed through the up-button
            // layouts.
            return;
        }

        if (controls.up.isPressed()) {
            int offX = point.x - 8;
            int offY = point.y - 8;

            switch (this.boxType) {
                case BOX_BASIC_BLD:
                    // 0 and 1 select the two page orientations of the basic build menu. The
                    // flipped box passes 1.
                    this.handleBuildMenu(offX, offY, 0);
                    break;
                case BOX_BASIC_BLD_FLIP:
                    this.handleBuildMenu(offX, offY, 1);
                    break;
                case BOX_MINE_BUILDING:
                    // The four mine buttons share one 33x65 size in two staggered rows. The flag
                    // sits at the lower left, outside the mine rectangles.
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_BUILD_STONEMINE.getCode(), 16, 8, 33, 65,
                            UiAction.ACTION_BUILD_COALMINE.getCode(), 64, 8, 33, 65,
                            UiAction.ACTION_BUILD_IRONMINE.getCode(), 32, 77, 33, 65,
                            UiAction.ACTION_BUILD_GOLDMINE.getCode(), 80, 77, 33, 65,
                            UiAction.ACTION_BUILD_FLAG.getCode(), 10, 114, 17, 21,
                            -1
                    });
                    break;
                case BOX_DEMOLISH:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_CLOSE_BOX.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_DEMOLISH.getCode(), 56, 45, 16, 16,
                            -1
                    });
                    break;
                // Both settlement boxes 5 and 6 go through the same selection handler.
                case BOX_SETT_5:
                    this.handleSettlementSelect(offX, offY);
                    break;
                case BOX_SETT_6:
                    this.handleSettlementSelect(offX, offY);
                    break;
                case BOX_ADV_1_BLD:
                    // Its flip-page button at 0,129 is also listed first in the second advanced
                    // page, so both pages switch to each other from the same spot.
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_BLD_FLIP_PAGE.getCode(), 0, 129, 16, 15,
                            UiAction.ACTION_BUILD_BUTCHER.getCode(), 0, 15, 65, 26,
                            UiAction.ACTION_BUILD_WEAPONSMITH.getCode(), 64, 15, 65, 26,
                            UiAction.ACTION_BUILD_STEELSMELTER.getCode(), 0, 50, 49, 39,
                            UiAction.ACTION_BUILD_SAWMILL.getCode(), 64, 50, 49, 41,
                            UiAction.ACTION_BUILD_BAKER.getCode(), 16, 100, 49, 33,
                            UiAction.ACTION_BUILD_GOLDSMELTER.getCode(), 80, 96, 49, 40,
                            -1
                    });
                    break;
                case BOX_ADV_2_BLD:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_BLD_FLIP_PAGE.getCode(), 0, 129, 16, 15,
                            UiAction.ACTION_BUILD_FORTRESS.getCode(), 64, 87, 64, 56,
                            UiAction.ACTION_BUILD_TOWER.getCode(), 16, 99, 48, 43,
                            UiAction.ACTION_BUILD_TOOLMAKER.getCode(), 0, 1, 64, 48,
                            UiAction.ACTION_BUILD_FARM.getCode(), 64, 1, 64, 42,
                            UiAction.ACTION_BUILD_PIGFARM.getCode(), 64, 45, 64, 41,
                            UiAction.ACTION_BUILD_STOCK.getCode(), 0, 50, 48, 48,
                            -1
                    });
                    break;
                case BOX_STAT_SELECT:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SHOW_STAT_1.getCode(), 8, 12, 32, 32,
                            UiAction.ACTION_SHOW_STAT_2.getCode(), 48, 12, 32, 32,
                            UiAction.ACTION_SHOW_STAT_3.getCode(), 88, 12, 32, 32,
                            UiAction.ACTION_SHOW_STAT_4.getCode(), 8, 56, 32, 32,
                            UiAction.ACTION_SHOW_STAT_BLD.getCode(), 48, 56, 32, 32,
                            UiAction.ACTION_SHOW_STAT_6.getCode(), 88, 56, 32, 32,
                            UiAction.ACTION_SHOW_STAT_7.getCode(), 8, 100, 32, 32,
                            UiAction.ACTION_SHOW_STAT_8.getCode(), 48, 100, 32, 32,
                            UiAction.ACTION_CLOSE_BOX.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_SHOW_SETT_SELECT.getCode(), 96, 104, 16, 16,
                            -1
                    });
                    break;
                // One rectangle covers the whole 128x144 content area, so any click inside these
                // stat boxes returns to stat selection.
                case BOX_STAT_4:
                case BOX_STAT_6:
                case BOX_STAT_3:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SHOW_STAT_SELECT.getCode(), 0, 0, 128, 144,
                            -1
                    });
                    break;
                // The bottom-right 16x16 slot at 112,128 goes back to stat selection here rather
                // than closing the box. The bottom-left slot flips between building stat pages.
                case BOX_STAT_BLD_1:
                case BOX_STAT_BLD_2:
                case BOX_STAT_BLD_3:
                case BOX_STAT_BLD_4:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SHOW_STAT_SELECT.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_STAT_BLD_FLIP.getCode(), 0, 128, 16, 16,
                            -1
                    });
                    break;
                case BOX_STAT_8:
                    // Aspect buttons form a 2x2 block on the left and scale buttons a 2x2 block to
                    // the right. The player-faces button is 14 high so it stays clear of the back
                    // button 16 pixels below.
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SETT_8_SET_ASPECT_ALL.getCode(), 16, 112, 16, 16,
                            UiAction.ACTION_SETT_8_SET_ASPECT_LAND.getCode(), 32, 112, 16, 16,
                            UiAction.ACTION_SETT_8_SET_ASPECT_BUILDINGS.getCode(), 16, 128, 16, 16,
                            UiAction.ACTION_SETT_8_SET_ASPECT_MILITARY.getCode(), 32, 128, 16, 16,
                            UiAction.ACTION_SETT_8_SET_SCALE_30_MIN.getCode(), 64, 112, 16, 16,
                            UiAction.ACTION_SETT_8_SET_SCALE_60_MIN.getCode(), 80, 112, 16, 16,
                            UiAction.ACTION_SETT_8_SET_SCALE_600_MIN.getCode(), 64, 128, 16, 16,
                            UiAction.ACTION_SETT_8_SET_SCALE_3000_MIN.getCode(), 80, 128, 16, 16,
                            UiAction.ACTION_SHOW_PLAYER_FACES.getCode(), 112, 112, 16, 14,
                            UiAction.ACTION_SHOW_STAT_SELECT.getCode(), 112, 128, 16, 16,
                            -1
                    });
                    break;
                case BOX_STAT_1:
                case BOX_STAT_2:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SHOW_STAT_SELECT.getCode(), 0, 0, 128, 144,
                            -1
                    });
                    break;
                case BOX_START_ATTACK:
                case BOX_START_ATTACK_REDRAW:
                    // The redraw variant accepts the same clicks as the plain attack box.
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_ATTACKING_KNIGHTS_DEC.getCode(), 32, 112, 16, 16,
                            UiAction.ACTION_ATTACKING_KNIGHTS_INC.getCode(), 80, 112, 16, 16,
                            UiAction.ACTION_START_ATTACK.getCode(), 0, 128, 32, 16,
                            UiAction.ACTION_CLOSE_ATTACK_BOX.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_ATTACKING_SELECT_ALL_1.getCode(), 8, 80, 16, 24,
                            UiAction.ACTION_ATTACKING_SELECT_ALL_2.getCode(), 40, 80, 16, 24,
                            UiAction.ACTION_ATTACKING_SELECT_ALL_3.getCode(), 72, 80, 16, 24,
                            UiAction.ACTION_ATTACKING_SELECT_ALL_4.getCode(), 104, 80, 16, 24,
                            -1
                    });
                    break;
                case BOX_SETT_SELECT:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SHOW_QUIT.getCode(), 0, 128, 32, 16,
                            UiAction.ACTION_SHOW_OPTIONS.getCode(), 32, 128, 32, 16,
                            UiAction.ACTION_SHOW_SAVE.getCode(), 64, 128, 32, 16,
                            UiAction.ACTION_SHOW_SETT_1.getCode(), 8, 8, 32, 32,
                            UiAction.ACTION_SHOW_SETT_2.getCode(), 48, 8, 32, 32,
                            UiAction.ACTION_SHOW_SETT_3.getCode(), 88, 8, 32, 32,
                            UiAction.ACTION_SHOW_SETT_4.getCode(), 8, 48, 32, 32,
                            UiAction.ACTION_SHOW_SETT_5.getCode(), 48, 48, 32, 32,
                            UiAction.ACTION_SHOW_SETT_6.getCode(), 88, 48, 32, 32,
                            UiAction.ACTION_SHOW_SETT_7.getCode(), 8, 88, 32, 32,
                            UiAction.ACTION_SHOW_SETT_8.getCode(), 48, 88, 32, 32,
                            UiAction.ACTION_CLOSE_SETT_BOX.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_SHOW_STAT_SELECT.getCode(), 96, 104, 16, 16,
                            -1
                    });
                    break;
                case BOX_SETT_1:
                    // Each adjust control is a 64x6 strip. The two rectangles at 112,128 and 8,8
                    // are the back and default buttons.
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SETT_1_ADJUST_STONEMINE.getCode(), 32, 22, 64, 6,
                            UiAction.ACTION_SETT_1_ADJUST_COALMINE.getCode(), 0, 42, 64, 6,
                            UiAction.ACTION_SETT_1_ADJUST_IRONMINE.getCode(), 64, 115, 64, 6,
                            UiAction.ACTION_SETT_1_ADJUST_GOLDMINE.getCode(), 32, 134, 64, 6,
                            UiAction.ACTION_SHOW_SETT_SELECT.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_DEFAULT_SETT_1.getCode(), 8, 8, 16, 16,
                            -1
                    });
                    break;
                case BOX_SETT_2:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SETT_2_ADJUST_CONSTRUCTION.getCode(), 0, 27, 64, 6,
                            UiAction.ACTION_SETT_2_ADJUST_BOATBUILDER.getCode(), 0, 37, 64, 6,
                            UiAction.ACTION_SETT_2_ADJUST_TOOLMAKER_PLANKS.getCode(), 64, 45, 64, 6,
                            UiAction.ACTION_SETT_2_ADJUST_TOOLMAKER_STEEL.getCode(), 64, 104, 64, 6,
                            UiAction.ACTION_SETT_2_ADJUST_WEAPONSMITH.getCode(), 0, 131, 64, 6,
                            UiAction.ACTION_SHOW_SETT_SELECT.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_DEFAULT_SETT_2.getCode(), 104, 8, 16, 16,
                            -1
                    });
                    break;
                case BOX_SETT_3:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SETT_3_ADJUST_STEELSMELTER.getCode(), 0, 40, 64, 6,
                            UiAction.ACTION_SETT_3_ADJUST_GOLDSMELTER.getCode(), 64, 40, 64, 6,
                            UiAction.ACTION_SETT_3_ADJUST_WEAPONSMITH.getCode(), 32, 48, 64, 6,
                            UiAction.ACTION_SETT_3_ADJUST_PIGFARM.getCode(), 0, 93, 64, 6,
                            UiAction.ACTION_SETT_3_ADJUST_MILL.getCode(), 64, 119, 64, 6,
                            UiAction.ACTION_SHOW_SETT_SELECT.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_DEFAULT_SETT_3.getCode(), 8, 60, 16, 16,
                            -1
                    });
                    break;
                case BOX_KNIGHT_LEVEL:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_KNIGHT_LEVEL_CLOSEST_MAX_DEC.getCode(), 32, 2, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_CLOSEST_MAX_INC.getCode(), 48, 2, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_CLOSEST_MIN_DEC.getCode(), 32, 18, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_CLOSEST_MIN_INC.getCode(), 48, 18, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_CLOSE_MAX_DEC.getCode(), 32, 36, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_CLOSE_MAX_INC.getCode(), 48, 36, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_CLOSE_MIN_DEC.getCode(), 32, 52, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_CLOSE_MIN_INC.getCode(), 48, 52, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_FAR_MAX_DEC.getCode(), 32, 70, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_FAR_MAX_INC.getCode(), 48, 70, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_FAR_MIN_DEC.getCode(), 32, 86, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_FAR_MIN_INC.getCode(), 48, 86, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_FARTHEST_MAX_DEC.getCode(), 32, 104, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_FARTHEST_MAX_INC.getCode(), 48, 104, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_FARTHEST_MIN_DEC.getCode(), 32, 120, 16, 16,
                            UiAction.ACTION_KNIGHT_LEVEL_FARTHEST_MIN_INC.getCode(), 48, 120, 16, 16,
                            UiAction.ACTION_SHOW_SETT_SELECT.getCode(), 112, 128, 16, 16,
                            -1
                    });
                    break;
                case BOX_SETT_4:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SETT_4_ADJUST_SHOVEL.getCode(), 32, 4, 64, 8,
                            UiAction.ACTION_SETT_4_ADJUST_HAMMER.getCode(), 32, 20, 64, 8,
                            UiAction.ACTION_SETT_4_ADJUST_AXE.getCode(), 32, 36, 64, 8,
                            UiAction.ACTION_SETT_4_ADJUST_SAW.getCode(), 32, 52, 64, 8,
                            UiAction.ACTION_SETT_4_ADJUST_SCYTHE.getCode(), 32, 68, 64, 8,
                            UiAction.ACTION_SETT_4_ADJUST_PICK.getCode(), 32, 84, 64, 8,
                            UiAction.ACTION_SETT_4_ADJUST_PINCER.getCode(), 32, 100, 64, 8,
                            UiAction.ACTION_SETT_4_ADJUST_CLEAVER.getCode(), 32, 116, 64, 8,
                            UiAction.ACTION_SETT_4_ADJUST_ROD.getCode(), 32, 132, 64, 8,
                            UiAction.ACTION_SHOW_SETT_SELECT.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_DEFAULT_SETT_4.getCode(), 104, 8, 16, 16,
                            -1
                    });
                    break;
                case BOX_QUIT_CONFIRM:
                    // The two confirm layouts differ only in the row of their buttons. Both cancel
                    // buttons send the same action.
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_QUIT_CONFIRM.getCode(), 8, 50, 40, 10,
                            UiAction.ACTION_QUIT_CANCEL.getCode(), 80, 50, 40, 10,
                            -1
                    });
                    break;
                case BOX_NO_SAVE_QUIT_CONFIRM:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_NO_SAVE_QUIT_CONFIRM.getCode(), 8, 130, 40, 10,
                            UiAction.ACTION_QUIT_CANCEL.getCode(), 80, 130, 40, 10,
                            -1
                    });
                    break;
                case BOX_CASTLE_RES:
                    // The 96,128 button steps through the castle boxes: resources to serfs, serfs
                    // to resource direction, and resource direction back to resources unless
                    // transport data is shown.
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_CLOSE_BOX.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_SHOW_CASTLE_SERF.getCode(), 96, 128, 16, 16,
                            -1
                    });
                    break;
                case BOX_MINE_OUTPUT:
                    this.handleCloseBox(offX, offY);
                    break;
                case BOX_ORDERED_BLD:
                    this.handleCloseBox(offX, offY);
                    break;
                case BOX_DEFENDERS:
                    this.handleCloseBox(offX, offY);
                    break;
                case BOX_TRANSPORT_INFO:
                    // When the width comparison returns more than zero, the flag and geologist
                    // buttons are not reachable and only the close handler runs.
                    if (Platform.compare(Platform.width.getWidth(), 5) <= 0)
                        hitTest(offX, offY, new int[]{
                                UiAction.ACTION_UNKNOWN_TP_INFO_FLAG.getCode(), 56, 51, 16, 15,
                                UiAction.ACTION_SEND_GEOLOGIST.getCode(), 56, 96, 16, 16,
                                UiAction.ACTION_CLOSE_BOX.getCode(), 112, 128, 16, 16,
                                -1
                        });
                    else
                        this.handleCloseBox(offX, offY);
                    break;
                case BOX_CASTLE_SERF:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_CLOSE_BOX.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_SHOW_RESDIR.getCode(), 96, 128, 16, 16,
                            -1
                    });
                    break;
                case BOX_RESDIR:
                    GameConfig config;
                    int result;
                    int[] items;
                    // With both options set, the up button reaches only the two in buttons. Stop
                    // and out are then handled by the left-button branch.
                    if ((config = ConfigManager.getConfig()).primaryInOnly && config.altClickModes) {
                        items = new int[]{
                                UiAction.ACTION_RES_MODE_IN.getCode(), 72, 16, 16, 16,
                                UiAction.ACTION_SERF_MODE_IN.getCode(), 72, 80, 16, 16,
                                -1
                        };
                    } else {
                        items = new int[]{
                                UiAction.ACTION_RES_MODE_IN.getCode(), 72, 16, 16, 16,
                                UiAction.ACTION_RES_MODE_STOP.getCode(), 72, 32, 16, 16,
                                UiAction.ACTION_RES_MODE_OUT.getCode(), 72, 48, 16, 16,
                                UiAction.ACTION_SERF_MODE_IN.getCode(), 72, 80, 16, 16,
                                UiAction.ACTION_SERF_MODE_STOP.getCode(), 72, 96, 16, 16,
                                UiAction.ACTION_SERF_MODE_OUT.getCode(), 72, 112, 16, 16,
                                -1
                        };
                    }

                    int[] items1;
                    // This config is re-read here, but it gives the same result as the value held
                    // in config. It picks what the 96,128 button opens: transport data, or the
                    // castle resource box.
                    if (ConfigManager.getConfig().showTransportData) {
                        items1 = new int[]{
                                UiAction.ACTION_CLOSE_BOX.getCode(), 112, 128, 16, 16,
                                UiAction.SHOW_INVENTORY_TRANSPORT_DATA.getCode(), 96, 128, 16, 16,
                                -1
                        };
                    } else {
                        items1 = new int[]{
                                UiAction.ACTION_CLOSE_BOX.getCode(), 112, 128, 16, 16,
                                UiAction.ACTION_SHOW_CASTLE_RES.getCode(), 96, 128, 16, 16,
                                -1
                        };
                    }
                    // Presetting -1 makes the bottom buttons testable even when the width
                    // comparison skips the mode buttons.
                    result = -1;
                    if (Platform.compare(Platform.width.getWidth(), 5) <= 0)
                        result = hitTest(offX, offY, items);
                    // Fall back to the bottom buttons when no mode button was hit
                    if (result < 0)
                        hitTest(offX, offY, items1);
                    break;
                case BOX_SETT_8:
                    // Training buttons 1, 5, 20 and 100 form a 2x2 grid. The castle-defence
                    // decrease and increase buttons sit 48 pixels apart on one row.
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SETT_8_ADJUST_RATE.getCode(), 32, 12, 64, 8,
                            UiAction.ACTION_SETT_8_TRAIN_1.getCode(), 16, 28, 16, 16,
                            UiAction.ACTION_SETT_8_TRAIN_5.getCode(), 32, 28, 16, 16,
                            UiAction.ACTION_SETT_8_TRAIN_20.getCode(), 16, 44, 16, 16,
                            UiAction.ACTION_SETT_8_TRAIN_100.getCode(), 32, 44, 16, 16,
                            UiAction.ACTION_SETT_8_SET_COMBAT_MODE_WEAK.getCode(), 48, 84, 16, 16,
                            UiAction.ACTION_SETT_8_SET_COMBAT_MODE_STRONG.getCode(), 48, 100, 16, 16,
                            UiAction.ACTION_SETT_8_CYCLE.getCode(), 80, 84, 32, 32,
                            UiAction.ACTION_SETT_8_CASTLE_DEF_DEC.getCode(), 24, 120, 16, 16,
                            UiAction.ACTION_SETT_8_CASTLE_DEF_INC.getCode(), 72, 120, 16, 16,
                            UiAction.ACTION_SHOW_SETT_SELECT.getCode(), 112, 128, 16, 16,
                            -1
                    });
                    break;
                case BOX_BLD_1:
                    // Next and exit use the bottom-left and bottom-right slots on both minimap
                    // building pages.
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_MINIMAP_BLD_1.getCode(), 0, 0, 64, 51,
                            UiAction.ACTION_MINIMAP_BLD_2.getCode(), 64, 0, 48, 51,
                            UiAction.ACTION_MINIMAP_BLD_3.getCode(), 16, 64, 32, 32,
                            UiAction.ACTION_MINIMAP_BLD_4.getCode(), 48, 60, 64, 71,
                            UiAction.ACTION_MINIMAP_BLD_FLAG.getCode(), 25, 110, 16, 34,
                            UiAction.ACTION_MINIMAP_BLD_NEXT.getCode(), 0, 128, 16, 16,
                            UiAction.ACTION_MINIMAP_BLD_EXIT.getCode(), 112, 128, 16, 16,
                            -1
                    });
                    break;
                case BOX_BLD_2:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_MINIMAP_BLD_5.getCode(), 0, 0, 64, 56,
                            UiAction.ACTION_MINIMAP_BLD_6.getCode(), 64, 0, 32, 51,
                            UiAction.ACTION_MINIMAP_BLD_7.getCode(), 0, 64, 64, 32,
                            UiAction.ACTION_MINIMAP_BLD_8.getCode(), 64, 64, 32, 32,
                            UiAction.ACTION_MINIMAP_BLD_9.getCode(), 96, 60, 32, 36,
                            UiAction.ACTION_MINIMAP_BLD_10.getCode(), 32, 104, 32, 36,
                            UiAction.ACTION_MINIMAP_BLD_11.getCode(), 64, 104, 32, 36,
                            UiAction.ACTION_MINIMAP_BLD_NEXT.getCode(), 0, 128, 16, 16,
                            UiAction.ACTION_MINIMAP_BLD_EXIT.getCode(), 112, 128, 16, 16,
                            -1
                    });
                    break;
                case BOX_BLD_3:
                    // The third and fourth building pages use their own handlers instead of a
                    // fixed layout.
                    this.handleMinimapFirstSet(offX, offY);
                    break;
                case BOX_BLD_4:
                    this.handleMinimapSecondSet(offX, offY);
                    break;
                case BOX_BLD_STOCK:
                    this.handleCloseBox(offX, offY);
                    break;
                case BOX_PLAYER_FACES:
                    // The whole content area returns to the stat-8 box, so any click closes the
                    // faces view.
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SHOW_STAT_8.getCode(), 0, 0, 128, 144,
                            -1
                    });
                    break;
                case BOX_MESSAGE:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_CLOSE_MESSAGE.getCode(), 112, 128, 16, 16,
                            -1
                    });
                    break;
                default:
                    // Box types without a layout only log the type here. The click then has no
                    // effect.
                    Logger.debug("Unhandled case: " + this.boxType);
            }
        }
    }
}
