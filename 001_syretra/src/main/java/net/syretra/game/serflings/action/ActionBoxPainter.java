/*
 * Paints and handles clicks for the side-panel action box, one page at a time. The page is chosen
 * by the mutable boxType field together with boxIndex, the building or flag the page is about.
 * paintContent draws the frame through drawLayout, then dispatches on boxType to static helpers
 * that place icons, sprites, digits and text on a grid of 8 pixel columns. drawContent turns a
 * just-pressed click into a position relative to the box and picks a table of (action code, x, y,
 * width, height) entries for the current page. hitTest then plays a click sound and calls
 * handleAction for the first entry containing the point, which switches boxType for the next
 * paint, opens a dialog through the game's sound manager, or sends a network message. The
 * SaveScreen opened from the settings selection page receives this screen as its listener and
 * calls onSaved.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.assets.Palettes;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.setup.PlayerColor;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.savegame.listener.SaveListener;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.messages.Messages;
import net.syretra.game.serflings.message.TransportSwapMessage;
import net.syretra.game.serflings.message.InventorySwapMessage;
import net.syretra.util.BitOps;
import net.syretra.engine.core.network.NetworkManager;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.message.StartAttackMessage;
import net.syretra.game.serflings.message.TrainKnightsMessage;
import net.syretra.game.serflings.message.QuitMessage;
import net.syretra.game.serflings.message.ResetTransportPrioritiesMessage;
import net.syretra.game.serflings.message.ResetFoodMessage;
import net.syretra.game.serflings.message.ResetInventoryPrioritiesMessage;
import net.syretra.game.serflings.message.ResetPlanksSteelMessage;
import net.syretra.game.serflings.message.ResetToolPrioritiesMessage;
import net.syretra.game.serflings.message.InventoryResourceModeMessage;
import net.syretra.game.serflings.message.InventorySerfModeMessage;
import net.syretra.game.serflings.message.CoalGoldsmelterMessage;
import net.syretra.game.serflings.message.CoalSteelsmelterMessage;
import net.syretra.game.serflings.message.CoalWeaponsmithMessage;
import net.syretra.game.serflings.message.FoodCoalMineMessage;
import net.syretra.game.serflings.message.FoodGoldMineMessage;
import net.syretra.game.serflings.message.FoodIronMineMessage;
import net.syretra.game.serflings.message.FoodStoneMineMessage;
import net.syretra.game.serflings.message.TransportSelectionMessage;
import net.syretra.game.serflings.message.InventorySelectionMessage;
import net.syretra.game.serflings.message.SerfToKnightRateMessage;
import net.syretra.game.serflings.message.PlanksBoatbuilderMessage;
import net.syretra.game.serflings.message.PlanksConstructionMessage;
import net.syretra.game.serflings.message.PlanksToolmakerMessage;
import net.syretra.game.serflings.message.SteelToolmakerMessage;
import net.syretra.game.serflings.message.SteelWeaponsmithMessage;
import net.syretra.game.serflings.message.ToolPriorityMessage;
import net.syretra.game.serflings.message.WheatMillMessage;
import net.syretra.game.serflings.message.WheatPigfarmMessage;
import net.syretra.game.serflings.message.KnightActionMessage;
import net.syretra.game.serflings.message.ShortPairMessage;
import net.syretra.game.serflings.message.FlagMessage;
import net.syretra.game.serflings.message.KnightOccupationMessage;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.savegame.ui.SaveScreen;
import net.syretra.game.serflings.screens.BuildSpotValidator;
import net.syretra.game.serflings.screens.BuildingClickHandler;
import net.syretra.game.serflings.screens.InventoryDialog;
import net.syretra.game.serflings.screens.OptionsScreen;
import net.syretra.game.serflings.screens.ProductionStatsDialog;
import java.awt.Point;
import net.syretra.engine.core.input.InputSystem;
import net.syretra.cursor.CursorView;
import net.syretra.game.serflings.ControlBindings;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.logging.Logger;
import java.util.ArrayList;
import java.util.List;
import net.syretra.engine.core.platform.Platform;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.sound.SoundEffects;

// Draws the contents of the action boxes.
// Paints the detail windows of the action box (buildings, castle, stock, statistics and legends)
// and reorders the entries of its priority lists.
//
// Screen that turns clicks in the action box into local UI changes or network messages. It also
// acts as the SaveListener given to the SaveScreen it opens.
// Routes clicks on the open action box to the matching UI action.
// Hit-test layouts are groups of (action code, x, y, width, height), terminated by -1.
// Screen whose click handlers map pixel positions to UiAction codes through fixed layout tables.
// Paints the contents of each action box in the side panel.
public final class ActionBoxPainter extends BaseScreen implements SaveListener {

    // Triples of sprite, column and y offset, ended by -1.
    private static final int[] castleLayout = {
/*00*/	296,	4,	16,
            297,	4,	80,
            220,	9,	16,
            220,	9,	32,
            220,	9,	48,
            220,	9,	80,
            220,	9,	96,
            220,	9,	112,
            61,	12,	128,
            60,	14,	128,
            -1
    };

    /**
     * Drawn by drawResDirBox only when the building is the castle, on top of castleLayout: five
     * rows in column 12 at y 16 to 96, 20 apart. The knight counts for these rows are drawn in
     * column 14, four pixels lower than each icon, with counts[4] on the top row and counts[0] on
     * the bottom one.
     */
    private static final int[] castleOverlayLayout = {
/*00*/	33,	12,	16,
            32,	12,	36,
            31,	12,	56,
            30,	12,	76,
            29,	12,	96,
            -1
    };


    /**
     * Indexed by BuildingType value, with 25 entries for values 0 to 24. drawStockPanel reads it
     * only for a locked building and draws nothing when the entry is -1; an unlocked building gets
     * icon 220 in that place instead of a lookup.
     */
    private static final int[] iconByBuildingType = {
/*00*/	-1,
            19,
            13,
            25,
            15,
            -1,
            -1,
            -1,
            -1,
            16,
            -1,
            -1,
            22,
            21,
            20,
            23,
            24,
            14,
            18,
            26,
            27,
            -1,
            -1,
            18,
            -1
    };


    // The current boxtype
    private BoxType boxType;

    // Index given together with the box type.
    private int boxIndex;

    /**
     * Takes the page and its subject as given. boxIndex 0 makes the building pages (stock,
     * resource modes, castle resources, serfs, mine output, site, defenders, transport info) close
     * themselves or play the error sound when painted, and makes the inventory dialog action do
     * nothing.
     */
    public ActionBoxPainter(BoxType boxType, int boxIndex) {
        this.boxType = boxType;
        this.boxIndex = boxIndex;
    }

    /**
     * Returns the page shown now, which handleAction may have changed since construction, for
     * example after a settings or statistics page switch.
     */
    public final BoxType getBoxType() {
        return this.boxType;
    }

    @Override
    public final boolean isAnimating() {
        // Building and demolition boxes always report true; all others
        // fall back to the base screen.
        switch (this.boxType) {
            case BOX_BASIC_BLD:
            case BOX_BASIC_BLD_FLIP:
            case BOX_MINE_BUILDING:
            case BOX_DEMOLISH:
                return true;

            default:
                return super.isAnimating();
        }
    }

    /**
     * Every grid helper ends here: column x becomes pixel x*8+8, y gains 9, and icon is an offset
     * from the first MINIMAP_BUTTON_LAND sprite. For example column 14 at y 128 lands at pixel
     * (120, 137). drawContent subtracts 8 from the cursor, so the hit tables use the column times
     * 8: column 14 matches hit x 112.
     */
    private static void drawLandButton(Bitmap screen, int x, int y, int icon) {
        SpriteDrawer.drawSprite(screen, x * 8 + 8, y + 9, SpriteId.MINIMAP_BUTTON_LAND.getFirstId() + icon);
    }

    /**
     * Same grid mapping as drawLandButton, but the index is an offset from the first TREE sprite
     * and drawing goes through drawSpriteOffset with false. The player sprites at 128 plus four
     * times a player number are drawn this way.
     */
    private static void drawSprite(Bitmap screen, int x, int y, int tree) {
        SpriteDrawer.drawSpriteOffset(screen, x * 8 + 8, y + 9, SpriteId.TREE.getFirstId() + tree, false);
    }


    /**
     * Covers the whole box with one icon: x steps by 2 columns (16 pixels) over 8 positions and y
     * by 16 over 9 rows. That is 128 by 144 pixels, the same size as the full-box hit areas used
     * by several statistics pages.
     */
    private static void fillIconGrid(Bitmap screen, int icon) {
        for (int y = 0; y < 144; y += 16) {
            for (int x = 0; x < 16; x += 2) {
                drawLandButton(screen, x, y, icon);
            }
        }
    }


    /**
     * One row of the same 16 pixel tiling as fillIconGrid, at a single y; the graph page builds
     * its background from such rows.
     */
    private static void drawIconRow(Bitmap screen, int icon, int y) {
        for (int x = 0; x < 16; x += 2) {
            drawLandButton(screen, x, y, icon);
        }
    }


    /**
     * Text in the menu palette, placed by the same grid rules as drawLandButton; the null argument
     * is passed straight to drawText.
     */
    private static void drawLabel(Bitmap screen, int x, int y, String text) {
        SpriteDrawer.drawText(screen, x * 8 + 8, y + 9, Palettes.menuPalette, null, text);
    }


    // Draws the value as digit icons and returns the column of the last one drawn.
    private static int drawNumber(Bitmap screen, int x, int y, int value) {
        // A negative count shows as a single 0 digit.
        if (value < 0) value = 0;

        // Four digits do not fit, so any value from 1000 up is shown as the fixed icons 213, 214
        // and 215 in three columns, and the returned column is the third one.
        if (value >= 1000) {
            drawLandButton(screen, x, y, 213);
            drawLandButton(screen, x + 1, y, 214);
            drawLandButton(screen, x + 2, y, 215);

            x += 2;
        } else {
            // skipZeroes turns true once a hundreds digit is drawn, which forces the tens digit
            // out even when it is zero. Tracing 105: 1 at x, 0 at x+1, 5 at x+2, and x+2 is
            // returned. Tracing 7: only one icon, and x itself is returned.
            boolean skipZeroes = false;

            if (value >= 100) {
                // Digit d is drawn as icon 78 + d. value is below 1000 here, so the hundreds digit
                // is 1 to 9 and the remainder below 100 goes on to the tens step.
                int digit = (int) Math.floor(value / 100.0f);
                value -= digit * 100;

                drawLandButton(screen, x, y, digit + 78);
                x += 1;
                skipZeroes = true;
            }

            // After the first non-zero digit, we don't skip zeroes anymore.
            if ((value >= 10) || skipZeroes) {
                int digit = (int) Math.floor(value / 10.0f);
                value -= digit * 10;

                drawLandButton(screen, x, y, digit + 78);
                x += 1;
            }

            // The units digit is drawn in every branch below 1000, so 0 still shows one icon.
            drawLandButton(screen, x, y, value + 78);
        }

        // drawBuildingTypeCount adds one to this to put its extra icon right after the number.
        return x;
    }


    /**
     * Unlike drawNumber, this hands the whole number to SpriteDrawer.drawNumber in the menu
     * palette, with no 1000 cut-off in this code. It shows the earnings total and goldTotal.
     */
    private static void drawText(Bitmap screen, int x, int y, int textNum) {
        SpriteDrawer.drawNumber(screen, x * 8 + 8, y + 9, Palettes.menuPalette, null, textNum);
    }


    /**
     * Fills one of the four player quadrants and puts a face icon in it. The defaults, kept when
     * the slot has no player, are the first palette colour of PlayerColor code 1 + slotNum and
     * face 0, which selects icon 0x119.
     */
    private static void drawWorkerSlot(Bitmap screen, int x, int y, int slotNum) {
        int color = Palettes.getPlayerColors(PlayerColor.fromCode(1 + slotNum)) [0];
        int faceGraphic = 0;
        GameState gameState = SerflingsGame.getInstance().game.state;

        // A null view counts as no player. Because of the short cast, a number whose low 16 bits
        // are all set also counts as no player. Otherwise colour and face come from that player's
        // PlayerSlot in the game config, looked up by the same number.
        if (BitMask.cellData.playerViews[slotNum] != null && (short) BitMask.cellData.playerViews[slotNum].state.getNumber() != -1) {
            color = ((PlayerSlot) gameState.config.players.get(BitMask.cellData.playerViews[slotNum].state.getNumber())).color.getPalette() [0];
            faceGraphic = ((PlayerSlot) gameState.config.players.get(BitMask.cellData.playerViews[slotNum].state.getNumber())).image.getCode();
        }

        // The rectangle starts 16 pixels left of where drawLandButton would put the column, at
        // x*8-8. Column 2 fills pixels 8 to 71 and column 10 fills 72 to 135, so
        // drawPlayerFacesBox's two columns meet without a gap. The height of 72 matches the step
        // between its rows at y 4 and 76.
        screen.fillRect(x * 8 - 8, y + 5, 64, 72, color);

        // A face code above 0 maps to icon 267 plus the code.
        drawLandButton(screen, x, y, faceGraphic != 0 ? 267 + faceGraphic : 0x119);
    }


    // A TreeList is an array of triples of tree graphics and their x and y
    // offset on the screen, terminated by -1. Draw one.
    private static void drawTreeList(Bitmap background, int[] list) {
        // Draws the whole list from its first triple.
        drawTreeListFrom(background, list, 0);
    }


    /**
     * Triples are (sprite offset, column, y). The loop ends at the first sprite that is not
     * positive, so startIndex must be a multiple of 3 and a list whose first sprite is 0 draws
     * nothing. The attack page, whose list starts with sprite 0, uses its own loop testing >= 0.
     * Starting later skips leading triples, which the build pages use to hide entries.
     */
    private static void drawTreeListFrom(Bitmap background, int[] list, int startIndex) {
        for (int i = startIndex; list[i] > 0; i += 3) {
            SpriteDrawer.drawSpriteOffset(background, 8 + list[i + 1] * 8, 9 + list[i + 2], SpriteId.TREE.getFirstId() + list[i], false);
        }
    }


    /**
     * Same triple layout and stop rule as drawTreeListFrom, but each triple is an icon offset
     * drawn by drawLandButton, and the walk always starts at the first triple.
     */
    private static void drawButtons(Bitmap background, int[] list) {
        for (int i = 0; list[i] > 0; i += 3) {
            drawLandButton(background, list[i + 1], list[i + 2], list[i]);
        }
    }


    // Stock panel.
    private static void drawBasicBuildings(OffsetBitmap background, int trashcanPressedFrames) {
        // Fill the background
        int[] trees = {171, 10, 13,
                169, 2, 13,
                168, 0, 58,
                170, 6, 56,
                167, 12, 55,
                188, 2, 85,
                174, 10, 87,
                -1
        };

        // The page first gets a plain tiled background, then the building sprites on top.
        fillIconGrid(background, 0x83);

        // When stockOf for the selected map position is not above 0, start skips the first triple
        // (sprite 171 at column 10, y 13), so that building is not shown.
        int start = 0;
        if (BitMask.stockOf(BuildTool.getSelectedPosition()) <= 0) {
            start += 3;
        }

        // Draw the trees
        drawTreeListFrom(background, trees, start);

        // The player's sprite, 0x80 plus four times the local city's number, is drawn only when
        // canPlaceFlag allows a flag at the selected position.
        if (BitMask.canPlaceFlag(BuildTool.getSelectedPosition(), SerflingsGame.getInstance().localView)) {
            drawSprite(background, 8, 0x6C, 0x80 + 4 * SerflingsGame.getInstance().localView.state.getNumber());
        }

        // paintContent passes 0 for BOX_BASIC_BLD and 1 for BOX_BASIC_BLD_FLIP, so only the second
        // draws icon 0x3D at the bottom-left, where handleBuildMenu's ACTION_BLD_FLIP_PAGE entry
        // sits. With 0, handleBuildMenu skips that entry as well.
        if (trashcanPressedFrames > 0) {
            drawLandButton(background, 0, 0x80, 0x3D);
        }
    }


    // The goods
    private static final int[] goodsLayout = {
/*00*/	40,	1,	0,
            41,	1,	16,
            42,	1,	32,
            43,	1,	48,
            46,	1,	64,
            44,	1,	80,
            45,	1,	96,
            47,	1,	112,
            48,	1,	128,
            49,	6,	0,
            50,	6,	16,
            54,	6,	32,
            55,	6,	48,
            53,	6,	64,
            56,	6,	80,
            57,	6,	96,
            52,	6,	112,
            51,	6,	128,
            58,	11,	0,
            59,	11,	16,
            34,	11,	32,
            35,	11,	48,
            36,	11,	64,
            37,	11,	80,
            38,	11,	96,
            39,	11,	112,
            -1
    };

    /**
     * Draws the icons of goodsLayout and 26 counts beside them in three columns; goods must be
     * indexed by Good.getIndex. With localGoods true, the timber and stone counts also include
     * extraTimber and extraStones. BOX_STAT_4 passes the sum over the player's zones with true;
     * BOX_CASTLE_RES passes one inventory, with true only for the castle.
     */
    private static void drawGoodsPanel(Bitmap background, int[] goods, boolean localGoods) {
        drawButtons(background, goodsLayout);

        // The goods of the city
        CityState city = SerflingsGame.getInstance().localView.state;

        // Numbers start two columns right of their icons, which sit in columns 1, 6 and 11, and 4
        // pixels lower. They step down 16 pixels per row, matching goodsLayout's spacing. The
        // third column has eight rows and the others nine.
        int x = 3;
        int y = 4;
        drawNumber(background, x, y + 0x0, goods[Good.TRUNK.getIndex()]);
        if (localGoods) {
            drawNumber(background, x, y + 0x10, goods[Good.TIMBER.getIndex()] + city.extraTimber);
        } else {
            drawNumber(background, x, y + 0x10, goods[Good.TIMBER.getIndex()]);
        }
        drawNumber(background, x, y + 0x20, goods[Good.BOAT.getIndex()]);
        if (localGoods) {
            drawNumber(background, x, y + 0x30, goods[Good.STONES.getIndex()] + city.extraStones);
        } else {
            drawNumber(background, x, y + 0x30, goods[Good.STONES.getIndex()]);
        }

        drawNumber(background, x, y + 0x40, goods[Good.COAL.getIndex()]);
        drawNumber(background, x, y + 0x50, goods[Good.IRON_ORE.getIndex()]);
        drawNumber(background, x, y + 0x60, goods[Good.PIG_IRON.getIndex()]);
        drawNumber(background, x, y + 0x70, goods[Good.GOLD_ORE.getIndex()]);
        drawNumber(background, x, y + 0x80, goods[Good.GOLDBARS.getIndex()]);

        x = 8; y = 4;
        drawNumber(background, x, y + 0x0, goods[Good.SHOVEL.getIndex()]);
        drawNumber(background, x, y + 0x10, goods[Good.HAMMER.getIndex()]);
        drawNumber(background, x, y + 0x20, goods[Good.AXE.getIndex()]);
        drawNumber(background, x, y + 0x30, goods[Good.SAW.getIndex()]);
        drawNumber(background, x, y + 0x40, goods[Good.SCYTHE.getIndex()]);
        drawNumber(background, x, y + 0x50, goods[Good.PICK.getIndex()]);
        drawNumber(background, x, y + 0x60, goods[Good.NIPPERS.getIndex()]);
        drawNumber(background, x, y + 0x70, goods[Good.HATCHET.getIndex()]);
        drawNumber(background, x, y + 0x80, goods[Good.FISHING_ROD.getIndex()]);

        x = 13; y = 4;
        drawNumber(background, x, y + 0x0, goods[Good.SWORD.getIndex()]);
        drawNumber(background, x, y + 0x10, goods[Good.SHIELD.getIndex()]);
        drawNumber(background, x, y + 0x20, goods[Good.FISH.getIndex()]);
        drawNumber(background, x, y + 0x30, goods[Good.PIG.getIndex()]);
        drawNumber(background, x, y + 0x40, goods[Good.HAM.getIndex()]);
        drawNumber(background, x, y + 0x50, goods[Good.CORN.getIndex()]);
        drawNumber(background, x, y + 0x60, goods[Good.FLOUR.getIndex()]);
        drawNumber(background, x, y + 0x70, goods[Good.BREAD.getIndex()]);
    }


    // The profession panel
    private static final int[] professionLayout = {
/*00*/	9,	1,	0,
            10,	1,	16,
            11,	1,	32,
            12,	1,	48,
            33,	1,	64,
            32,	1,	80,
            31,	1,	96,
            30,	1,	112,
            29,	1,	128,
            13,	6,	0,
            14,	6,	16,
            18,	6,	32,
            15,	6,	48,
            16,	6,	64,
            17,	6,	80,
            25,	6,	96,
            26,	6,	112,
            27,	6,	128,
            19,	11,	0,
            20,	11,	16,
            21,	11,	32,
            22,	11,	48,
            23,	11,	64,
            24,	11,	80,
            28,	11,	96,
            130,11,	112,
            -1
    };

    /**
     * Draws the icons of professionLayout and one count per profession, indexed by
     * SerflingProfession type id, in three columns laid out like drawGoodsPanel. Array entries
     * that are not listed here, such as CARRIER_INVENTORY, are not drawn.
     */
    private static void drawSerfCounts(Bitmap background, int[] professions, int earnings) {
        drawButtons(background, professionLayout);

        // The professions.
        int x = 3;
        int y = 4;
        drawNumber(background, x, y + 0x0, professions[SerflingProfession.CARRIER.getTypeId()]);
        drawNumber(background, x, y + 0x10, professions[SerflingProfession.FERRYMAN.getTypeId()]);
        drawNumber(background, x, y + 0x20, professions[SerflingProfession.GRADER.getTypeId()]);
        drawNumber(background, x, y + 0x30, professions[SerflingProfession.CONSTRUCTION_WORKER.getTypeId()]);
        drawNumber(background, x, y + 0x40, professions[SerflingProfession.KNIGHT_GRADE_5.getTypeId()]);
        drawNumber(background, x, y + 0x50, professions[SerflingProfession.KNIGHT_GRADE_4.getTypeId()]);
        drawNumber(background, x, y + 0x60, professions[SerflingProfession.KNIGHT_GRADE_3.getTypeId()]);
        drawNumber(background, x, y + 0x70, professions[SerflingProfession.KNIGHT_GRADE_2.getTypeId()]);
        drawNumber(background, x, y + 0x80, professions[SerflingProfession.KNIGHT_GRADE_1.getTypeId()]);

        x = 8; y = 4;
        drawNumber(background, x, y + 0x0, professions[SerflingProfession.WOODCUTTER.getTypeId()]);
        drawNumber(background, x, y + 0x10, professions[SerflingProfession.JOINER.getTypeId()]);
        drawNumber(background, x, y + 0x20, professions[SerflingProfession.STEEL_WORKER.getTypeId()]);
        drawNumber(background, x, y + 0x30, professions[SerflingProfession.STONECUTTER.getTypeId()]);
        drawNumber(background, x, y + 0x40, professions[SerflingProfession.FORESTER.getTypeId()]);
        drawNumber(background, x, y + 0x50, professions[SerflingProfession.MINE_WORKER.getTypeId()]);
        drawNumber(background, x, y + 0x60, professions[SerflingProfession.DOCKER.getTypeId()]);
        drawNumber(background, x, y + 0x70, professions[SerflingProfession.TOOL_MAKER.getTypeId()]);
        drawNumber(background, x, y + 0x80, professions[SerflingProfession.SMITH.getTypeId()]);

        x = 13; y = 4;
        drawNumber(background, x, y + 0x0, professions[SerflingProfession.FISHERMAN.getTypeId()]);
        drawNumber(background, x, y + 0x10, professions[SerflingProfession.FARMER_PIGS.getTypeId()]);
        drawNumber(background, x, y + 0x20, professions[SerflingProfession.BUTCHER.getTypeId()]);
        drawNumber(background, x, y + 0x30, professions[SerflingProfession.FARMER_CORN.getTypeId()]);
        drawNumber(background, x, y + 0x40, professions[SerflingProfession.MILLER.getTypeId()]);
        drawNumber(background, x, y + 0x50, professions[SerflingProfession.BAKER.getTypeId()]);
        drawNumber(background, x, y + 0x60, professions[SerflingProfession.GEOLOGIST.getTypeId()]);
        drawNumber(background, x, y + 0x70, professions[SerflingProfession.NO_PROFESSION.getTypeId()]);

        // A negative earnings value hides the total. BOX_CASTLE_SERF passes -1, while BOX_STAT_6
        // passes a sum that is drawn as text at column 11, y 0x84.
        if (earnings >= 0) {
            drawText(background, 11, 0x84, earnings);
        }
    }


    // The count of one building type, followed by an icon for the second count if there is one.
    private static void drawBuildingTypeCount(Bitmap background, int x, int y, int buildingIndex) {
        // Draws the built count and, when the type has pending entries, one extra icon. Both
        // arrays are indexed by building value minus one, so value 0 must not be passed.
        GameStateFacade localView = SerflingsGame.getInstance().localView;

        // drawNumber returns its last column and one is added. Example: 12 at column 2 fills
        // columns 2 and 3, so the extra icon goes to column 4.
        x = drawNumber(background, x, y, localView.state.buildingCounts[buildingIndex - 1]) + 1;
        int uphillPeople = localView.state.pendingCounts[buildingIndex - 1];

        // The pending icon is 240 plus the pending count capped at 10, so 14 pending shows icon
        // 250.
        if (uphillPeople > 0) {
            drawLandButton(background, x, y, 240 + Math.min(uphillPeople, 10));
        }
    }


    // Draw the correct icon for the progressTime and totalTime
    private static void drawCountPair(Bitmap background, int x, int y, int progressTime, int totalTime) {
        // Icon 211 is kept when totalTime is not above 0, which also keeps the division below from
        // dividing by zero.
        int iconToDraw = 211;

        if (totalTime > 0) {
            // progressTime*16/totalTime uses integer division and is compared against steps of 23,
            // one icon per step, from 200 below 23 up to 210 at 230 or more. With the sums
            // collectBuildingStats builds, progress 20 over total 2 gives 160, which falls in the
            // 138 step and picks 206.
            int iconHeight = (progressTime * 16) / totalTime;

            if (iconHeight >= 230) {
                iconToDraw = 210;
            } else if (iconHeight >= 207) {
                iconToDraw = 209;
            } else if (iconHeight >= 184) {
                iconToDraw = 208;
            } else if (iconHeight >= 161) {
                iconToDraw = 207;
            } else if (iconHeight >= 138) {
                iconToDraw = 206;
            } else if (iconHeight >= 115) {
                iconToDraw = 205;
            } else if (iconHeight >= 92) {
                iconToDraw = 204;
            } else if (iconHeight >= 69) {
                iconToDraw = 203;
            } else if (iconHeight >= 46) {
                iconToDraw = 202;
            } else if (iconHeight >= 23) {
                iconToDraw = 201;
            } else {
                iconToDraw = 200;
            }
        }

        drawLandButton(background, x, y, iconToDraw);
    }


    // Same as drawCountPair, with the second icon set.
    private static void drawBoxedCountPair(Bitmap background, int x, int y, int progressTime, int totalTime) {
        // Icon 199 is kept when totalTime is not above 0, before any division.
        int iconToDraw = 199;

        if (totalTime > 0) {
            // Same scale as drawCountPair: each band of 23 picks the next icon, from 188 below
            // 23 up to 198 at 230 or more.
            int iconHeight = (progressTime * 16) / totalTime;

            if (iconHeight >= 230) {
                iconToDraw = 198;
            } else if (iconHeight >= 207) {
                iconToDraw = 197;
            } else if (iconHeight >= 184) {
                iconToDraw = 196;
            } else if (iconHeight >= 161) {
                iconToDraw = 195;
            } else if (iconHeight >= 138) {
                iconToDraw = 194;
            } else if (iconHeight >= 115) {
                iconToDraw = 193;
            } else if (iconHeight >= 92) {
                iconToDraw = 192;
            } else if (iconHeight >= 69) {
                iconToDraw = 191;
            } else if (iconHeight >= 46) {
                iconToDraw = 190;
            } else if (iconHeight >= 23) {
                iconToDraw = 189;
            } else {
                iconToDraw = 188;
            }
        }

        drawLandButton(background, x, y, iconToDraw);
    }


    /**
     * For the current player's locked buildings, fills tallies[type][slot][0] with a per-slot
     * value summed over buildings and tallies[type][slot][1] with the number of buildings that
     * added to it. Only indices 1 to cityCount-1 whose bit is set in roadData are visited. tallies
     * needs at least 25 entries in its first size, and in its second as many as the slots any
     * visited building has with capacity; both callers use 2.
     */
    private static void collectBuildingStats(final GameStateFacade gameState, final int[][][] tallies) {
        for (int tileIndex = 1; tileIndex < net.syretra.game.serflings.SerflingsGame.getInstance().game.state.cityCount; tileIndex++) {
            final int tile = tileIndex;
            // roadData is a bitset with the highest bit first: tile t is bit 7-(t&7) of byte t>>3,
            // so tile 9 is bit 6 of byte 1. Tiles whose bit is clear take the empty branch and add
            // nothing.
            if (BitMask.isSet(net.syretra.game.serflings.SerflingsGame.getInstance().game.state.roadData[tile >> 3], 7 - (tile & 7)) <= 0) {
            } else {
@SuppressWarnings("hiding")
final CellInfo cell;
cell = BitMask.cellData.buildingViews[tileIndex];
// Reserved cells, cells whose type differs from the current player and cells that are not locked
// all fall into empty branches and add nothing.
if (cell.isReserved()) {
                } else if (cell.getType() != gameState.state.getCurrentPlayer() || !cell.isLocked()) {
                } else {
                    int value = cell.getBuildingType().getValue();
                    // A building that is not passable is counted under bucket 0 instead of its own
                    // type; BOX_STAT_2 draws bucket 0 on its own two rows.
                    if (!cell.isPassable()) {
                        value = 0;
                    }
                    for (int edge = 0; edge < cell.getSlots().length; edge++) {
                        // Slots with capacity 0 are skipped, which also keeps the division by
                        // 2*capacity from running on zero.
                        if (cell.getSlots()[edge].getCapacity() > 0) {
                            // The high nibble counts twice. Example: high 3, low 1 and capacity 4
                            // give edgeSum 7 and add 7*16/8 = 14, with the multiply done before
                            // the integer division.
                            final int edgeSum = 2 * cell.getSlots()[edge].getHighNibble() + cell.getSlots()[edge].getLowNibble();
                            tallies[value][edge][0] += edgeSum * 16 / (2 * cell.getSlots()[edge].getCapacity());
                            tallies[value][edge][1]++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one icon from the 188 to 198 range by band instead of drawing digits. 0 or less gives
     * 188, 1 gives 190, 2 gives 192, 3 gives 193 and 4 gives 194. 5 and 6 give 195, 7 to 9 give
     * 196, 10 to 19 give 197, and 20 or more give 198.
     */
    private static void drawSerfCount(final net.syretra.image.Bitmap bitmap, final int x, final int y, final int count) {
        int iconId;
        if (count <= 0) {
            iconId = 188;
        } else if (count < 2) {
            iconId = 190;
        } else if (count < 3) {
            iconId = 192;
        } else if (count < 4) {
            iconId = 193;
        } else if (count < 5) {
            iconId = 194;
        } else if (count < 7) {
            iconId = 195;
        } else if (count < 10) {
            iconId = 196;
        } else if (count < 20) {
            iconId = 197;
        } else {
            iconId = 198;
        }
        drawLandButton(bitmap, x, y, iconId);
    }

    /**
     * Draws a four-space label at column 6, y 116, then the local city's attackKnights count at
     * column 7. BOX_START_ATTACK_REDRAW draws nothing but this, and the full attack page ends with
     * it.
     */
    private static void attach(final net.syretra.image.Bitmap bitmap) {
        drawLabel(bitmap, 6, 116, "    ");
        drawNumber(bitmap, 7, 116, net.syretra.game.serflings.SerflingsGame.getInstance().localView.state.attackKnights);
    }

    /**
     * Draws frame icon 236, then a 4 pixel high bar in gamePalette[30] starting at x*8+15, 7
     * pixels right of the icon. The bar is count/1310 pixels long, so the top value 65535 gives 50
     * pixels and anything below 1310 leaves only the frame.
     */
    private static void drawSettingBar(final net.syretra.image.Bitmap bitmap, final int x, final int y, final int count) {
        drawLandButton(bitmap, x, y, 236);
        int packs;
        if ((packs = count / 1310) > 0) {
            bitmap.fillRect(x * 8 + 15, y + 11, packs, 4, net.syretra.game.serflings.assets.Palettes.gamePalette[30]);
        }
    }

    /**
     * Each of the 26 entries is drawn at slot 26 minus its rank, where slot s uses the (column, y)
     * pair at offsets 2s and 2s+1. Rank 26 goes to the first pair (5, 4) and rank 1 to the last
     * (1, 96). A rank outside 1 to 26 would index outside the 52 offsets.
     */
    private static void drawSettingValues(final net.syretra.image.Bitmap bitmap, final int[] counters) {
        final int[] offsets = { 5, 4, 7, 6, 9, 8, 11, 10, 13, 12, 13, 28, 11, 30, 9, 32, 7, 34, 5, 36, 3, 38, 1, 40, 1, 56, 3, 58, 5, 60, 7, 62, 9, 64, 11, 66, 13, 68, 13, 84, 11, 86, 9, 88, 7, 90, 5, 92, 3, 94, 1, 96 };
        for (int index = 0; index < 26; ++index) {
            // Slot k lines up with handleSettlementSelect's item k+1: slot 0 at column 5 is pixel
            // 40, y 4, exactly ACTION_SETT_5_6_ITEM_1's area. handleAction turns ITEM_1 back into
            // rank 26 to find the entry drawn there.
            final int slot = 26 - counters[index];
            // The icon id is 34 plus the entry's index, the same numbering that drawSett6Box uses
            // for the selected entry.
            drawLandButton(bitmap, offsets[2 * slot], offsets[2 * slot + 1], index + 34);
        }
    }

    /**
     * Tiles icon 310 and draws the lines of the window.exit message centred;
     * BOX_NO_SAVE_QUIT_CONFIRM adds its extra lines on top of this.
     */
    private static void drawQuitConfirm(final net.syretra.image.Bitmap bitmap) {
        fillIconGrid(bitmap, 310);
        NotificationPanel.drawCenteredLines(bitmap, Messages.split(Messages.get("window.exit", new Object[0])));
    }

    /**
     * Same two icons as the last two triples of castleLayout and as backButtonLayout: icon 61 at
     * column 12 and icon 60 at column 14, both at y 128.
     */
    private static final int[] exitButtonLayout = { 61, 12, 128, 60, 14, 128, -1 };

    /**
     * Six (column, y) pairs, not ended by -1. BOX_TRANSPORT_INFO reads pair d for direction d
     * while testing path bit 5 - d, so the first pair goes with bit 5.
     */
    private static final int[] flagSlotLayout = new int[] { 9, 24, 5, 24, 3, 44, 5, 64, 9, 64, 11, 44 };

    /**
     * Used by BOX_CASTLE_SERF; equal in content to exitButtonLayout.
     */
    private static final int[] backButtonLayout = { 61, 12, 128, 60, 14, 128, -1 };


    /**
     * Paints the resource and serf mode page of a castle or stock. The tiled background and
     * castleLayout are drawn before any check, so an early return still leaves them. boxIndex 0 or
     * a reserved cell plays the error sound and stops. A castle also gets its knight counts; any
     * type other than castle or stock stops with the error sound before the marks are drawn.
     */
    private void drawResDirBox(final net.syretra.image.OffsetBitmap canvas) {
        fillIconGrid((net.syretra.image.Bitmap) canvas, 312);
        drawButtons(canvas, ActionBoxPainter.castleLayout);
        if (this.boxIndex == 0) {
            net.syretra.game.serflings.SerflingsGame.getInstance().getSoundManager().playError();
            return;
        }
        @SuppressWarnings("hiding")
final CellInfo cell;
cell = BitMask.cellData.buildingViews[this.boxIndex];
        if (cell.isReserved()) {
            net.syretra.game.serflings.SerflingsGame.getInstance().getSoundManager().playError();
            return;
        }
        final net.syretra.game.serflings.building.BuildingType buildingType;
        if ((buildingType = cell.getBuildingType()) == net.syretra.game.serflings.building.BuildingType.CASTLE) {
            final int[] counts = { 0, 0, 0, 0, 0 };
            drawButtons(canvas, ActionBoxPainter.castleOverlayLayout);
            // count the knights of each grade in the castle's linked list of serfs
            for (int slotId = cell.getX(); slotId != 0; ) {
@SuppressWarnings("hiding")
final ControllerWrapper slot;
slot = MapHelper.getSite(slotId);
                // counts[k] takes serfs whose kind has KNIGHT_GRADE_1's type id plus k. counts has
                // five entries, so every serf in the chain must be of one of those five kinds.
                ++counts[TileFlags.getTileKind(slot).getTypeId() - net.syretra.game.serflings.logic.task.SerflingProfession.KNIGHT_GRADE_1.getTypeId()];
                // The next serf id comes from the current serf's tileCache position; an id of 0
                // ends the chain started at cell.getX().
                slotId = slot.tileCache.position.getPosition();
            }
            // counts[4] goes on the top row beside the icon at y 16, and counts[0] on the bottom
            // row beside y 96.
            drawNumber(canvas, 14, 20, counts[4]);
            drawNumber(canvas, 14, 40, counts[3]);
            drawNumber(canvas, 14, 60, counts[2]);
            drawNumber(canvas, 14, 80, counts[1]);
            drawNumber(canvas, 14, 100, counts[0]);
        } else if (buildingType != net.syretra.game.serflings.building.BuildingType.STOCK) {
            net.syretra.game.serflings.SerflingsGame.getInstance().getSoundManager().playError();
            return;
        }
// The inventory is looked up by the building's owner id, and its trademarks field drives the two
// marks below.
@SuppressWarnings("hiding")
final ZoneInfo zone = BitMask.cellData.inventoryViews[cell.getOwnerId()];
        int slotRow;
        // Bits 0-1 place icon 288 in column 9 at y 16, 32 or 48; values 2 and 3 both use y 48.
        // These rows are the ACTION_RES_MODE_IN, STOP and OUT hit areas at x 72, y 16, 32 and 48
        // in drawContent.
        if ((slotRow = zone.inner.trademarks & 0x3) == 0) {
            drawLandButton(canvas, 9, 16, 288);
        } else if (slotRow == 1) {
            drawLandButton(canvas, 9, 32, 288);
        } else {
            drawLandButton(canvas, 9, 48, 288);
        }
        int slotCol;
        // Bits 2-3 do the same for the rows at y 80, 96 and 112, where the ACTION_SERF_MODE
        // buttons are. For example, trademarks 6 (binary 0110) marks y 48 and y 96.
        if ((slotCol = zone.inner.trademarks >> 2 & 0x3) == 0) {
            drawLandButton(canvas, 9, 80, 288);
        } else if (slotCol == 1) {
            drawLandButton(canvas, 9, 96, 288);
        } else {
            drawLandButton(canvas, 9, 112, 288);
        }
    }

    /**
     * Paints the knight settings page from the local view: rate bar, satisfaction percentage,
     * gold, castle defenders, production rate, combat mode mark and a defence total over the
     * player's zones. Each value sits next to the hit area that changes it. For example, the rate
     * bar at column 4, y 12 lies under ACTION_SETT_8_ADJUST_RATE's area at x 32, y 12.
     */
    private static void drawSett8Box(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 9, 2, 8, 29, 12, 8, 300, 2, 28, 59, 7, 44, 130, 8, 28, 58, 9, 44, 304, 3, 64, 303, 11, 64, 302, 2, 84, 220, 6, 84, 220, 6, 100, 301, 10, 84, 220, 3, 120, 221, 9, 120, 60, 14, 128, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 311);
        drawButtons(canvas, layout);
        final GameStateFacade view = net.syretra.game.serflings.SerflingsGame.getInstance().localView;
        drawSettingBar(canvas, 4, 12, view.state.serfToKnightRate);
        // satisfaction is scaled so that 4096 is 100 percent. 2048 gives 50, whose two digits fill
        // columns 6 and 7, so the sign goes to column 8; under 10 it goes to 7, and from 100 up to
        // 9.
        final int percent = 100 * view.state.satisfaction / 4096;
        drawNumber(canvas, 6, 63, percent);
        if (percent < 10) {
            drawLabel(canvas, 7, 63, "%");
        } else if (percent < 100) {
            drawLabel(canvas, 8, 63, "%");
        } else {
            drawLabel(canvas, 9, 63, "%");
        }
        drawText(canvas, 6, 73, view.state.goldTotal);
        drawNumber(canvas, 6, 119, view.state.castleKnights);
        drawNumber(canvas, 6, 129, view.state.productionRate);
        // Flag bit 1 clear puts icon 288 at y 84, the ACTION_SETT_8_SET_COMBAT_MODE_WEAK area; set
        // puts it at y 100, the STRONG area. Both are in column 6, pixel 48.
        if (!BitOps.isBitSet(view.state.flags, 1)) {
            drawLandButton(canvas, 6, 84, 288);
        } else {
            drawLandButton(canvas, 6, 100, 288);
        }
        // sum of the knights the player's zones can still equip with sword and shield
        int defence = 0;
        // Zones up to bridgeCount are visited through the buildingData bitset, highest bit first
        // as in collectBuildingStats. Each owned zone adds the smallest of its swords, shields and
        // generic serfs, never less than 0. Example: 4 swords, 6 shields and 3 generic serfs add
        // 3.
        for (int zoneIndex = 0; zoneIndex < net.syretra.game.serflings.SerflingsGame.getInstance().game.state.bridgeCount; ++zoneIndex) {
            if (BitMask.isSet(net.syretra.game.serflings.SerflingsGame.getInstance().game.state.buildingData[zoneIndex >> 3], 7 - (zoneIndex & 7)) > 0) {
@SuppressWarnings("hiding")
final ZoneInfo zone;
zone = MapHelper.getZone(zoneIndex);
                if (zone.getOwner() == view.state.getCurrentPlayer()) {
                    final int swords = zone.getResources()[net.syretra.game.serflings.logic.goods.Good.SWORD.getIndex()];
                    final int min = Math.min(swords, zone.getResources()[net.syretra.game.serflings.logic.goods.Good.SHIELD.getIndex()]);
                    defence += Math.max(0, Math.min(min, zone.getGenericSerfs()));
                }
            }
        }
        drawNumber(canvas, 12, 40, defence);
    }

    /**
     * Paints the inventory priority page from priorities. Its icon list is the one BOX_SETT_5
     * draws; only the ranks and the selected entry differ.
     */
    private static void drawSett6Box(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 237, 1, 120, 238, 3, 120, 239, 9, 120, 240, 11, 120, 295, 1, 4, 60, 14, 128, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 311);
        drawButtons(canvas, layout);
        final GameStateFacade view = net.syretra.game.serflings.SerflingsGame.getInstance().localView;
        drawSettingValues(canvas, view.state.priorities);
        final GameStateFacade gameStateFacade;
        gameStateFacade = net.syretra.game.serflings.SerflingsGame.getInstance().localView;
        // selectedInventory is 1-based, so 33 + selectedInventory matches the icon 34 + index drawn for
        // that entry in drawSettingValues.
        drawLandButton(canvas, 6, 120, 33 + gameStateFacade.state.selectedInventory);
    }

    /**
     * Building picker page 1 uses the same sprite list as BOX_STAT_BLD_1. It adds the local
     * player's sprite 128 + 4*currentPlayer at column 4, y 112, inside the ACTION_MINIMAP_BLD_FLAG
     * hit area. Icons 61 and 60 in the bottom corners match ACTION_MINIMAP_BLD_NEXT at x 0 and
     * ACTION_MINIMAP_BLD_EXIT at x 112.
     */
    private static void drawBld1Box(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 192, 0, 5, 171, 2, 77, 158, 8, 7, 152, 6, 69, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 313);
        final GameStateFacade view;
        view = net.syretra.game.serflings.SerflingsGame.getInstance().localView;
        drawSprite(canvas, 4, 112, 128 + 4 * view.state.getCurrentPlayer());
        drawTreeListFrom(canvas, layout, 0);
        drawLandButton(canvas, 0, 128, 61);
        drawLandButton(canvas, 14, 128, 60);
    }

    /**
     * Picker page 2 shares its sprite list with BOX_STAT_BLD_2 and its corner icons with page 1.
     */
    private static void drawBld2Box(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 153, 0, 4, 160, 8, 6, 157, 0, 68, 169, 8, 65, 174, 12, 57, 170, 4, 105, 168, 8, 107, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 313);
        drawTreeListFrom(canvas, layout, 0);
        drawLandButton(canvas, 0, 128, 61);
        drawLandButton(canvas, 14, 128, 60);
    }

    /**
     * Picker page 3, sprite list shared with BOX_STAT_BLD_3.
     */
    private static void drawBld3Box(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 155, 0, 2, 154, 8, 3, 167, 0, 61, 156, 8, 60, 188, 4, 75, 162, 8, 100, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 313);
        drawTreeListFrom(canvas, layout, 0);
        drawLandButton(canvas, 0, 128, 61);
        drawLandButton(canvas, 14, 128, 60);
    }

    /**
     * Picker page 4, sprite list shared with BOX_STAT_BLD_4.
     */
    private static void drawBld4Box(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 163, 0, 4, 164, 4, 4, 165, 8, 4, 166, 12, 4, 161, 2, 90, 159, 8, 90, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 313);
        drawTreeListFrom(canvas, layout, 0);
        drawLandButton(canvas, 0, 128, 61);
        drawLandButton(canvas, 14, 128, 60);
    }
    /**
     * Paints the contents of a building's slots, a status icon, the building sprite and a header.
     * boxIndex 0 or a reserved cell plays the error sound and leaves only the background.
     */
    private void drawStockPanel(final net.syretra.image.OffsetBitmap canvas) {
        fillIconGrid((net.syretra.image.Bitmap) canvas, 312);
        if (this.boxIndex == 0) {
            net.syretra.game.serflings.SerflingsGame.getInstance().getSoundManager().playError();
            return;
        }
        @SuppressWarnings("hiding")
final CellInfo cell;
cell = BitMask.cellData.buildingViews[this.boxIndex];
        if (cell.isReserved()) {
            net.syretra.game.serflings.SerflingsGame.getInstance().getSoundManager().playError();
            return;
        }
        for (int edgeIndex = 0; edgeIndex < cell.getSlots().length; edgeIndex++) {
            // A slot without a ware (negative index) draws nothing. A slot with a ware but high
            // nibble 0 shows icon 220 in column 7.
            if (cell.getSlots()[edgeIndex].getWare().getIndex() >= 0) {
                int count;
                if ((count = cell.getSlots()[edgeIndex].getHighNibble()) > 0) {
                    // Each item in the slot is one icon, 34 + ware index, the same base
                    // drawSettingValues uses for its entries.
                    final int iconId = 34 + cell.getSlots()[edgeIndex].getWare().getIndex();
                    for (int k = 0; k < count; ++k) {
                        // Icons are centred on column 8, two columns apart, so count 3 gives
                        // columns 5, 7 and 9. Slot rows go upward from y 110 in steps of 20, so
                        // slot 1 sits at y 90.
                        drawLandButton(canvas, 8 - count + 2 * k, 110 - edgeIndex * 20, iconId);
                    }
                } else {
                    drawLandButton(canvas, 7, 110 - edgeIndex * 20, 220);
                }
            }
        }
        int index = 220;
        // Icon 220 is used unless the building is locked; then iconByBuildingType decides, and -1
        // means no icon.
        if (cell.isLocked()) {
            index = ActionBoxPainter.iconByBuildingType[cell.getBuildingType().getValue()];
        }
        if (index != -1) {
            drawLandButton(canvas, 1, 36, index);
        }
        final int buildingIcon = BitMask.spriteIds[cell.getBuildingType().getValue()];
        int iconX = 6;
        // Sprites numbered 192 or below 158 go at column 4 and the rest at column 6;
        // BOX_ORDERED_BLD applies the same rule.
        if (buildingIcon == 192 || buildingIcon < 158) {
            iconX = 4;
        }
        drawSprite(canvas, iconX, 30, buildingIcon);
        int y = 4;
        // Each line of the split message goes 10 pixels below the previous one, starting at y 4.
        final String[] lines = Messages.split(Messages.get("window.building.stock.header", new Object[0]));
        for (final String line : lines) {
            drawLabel(canvas, 0, y, line);
            y += 10;
        }
        drawLandButton(canvas, 14, 128, 60);
    }

    /**
     * Four player quadrants, slots 0 to 3 in reading order, at columns 2 and 10 and y 4 and 76. A
     * click anywhere on this page goes back to BOX_STAT_8.
     */
    private static void drawPlayerFacesBox(final net.syretra.image.OffsetBitmap canvas) {
        fillIconGrid((net.syretra.image.Bitmap) canvas, 129);
        drawWorkerSlot(canvas, 2, 4, 0);
        drawWorkerSlot(canvas, 10, 4, 1);
        drawWorkerSlot(canvas, 2, 76, 2);
        drawWorkerSlot(canvas, 10, 76, 3);
    }

    private static void drawDemolishWarning(final net.syretra.image.OffsetBitmap canvas) {
        fillIconGrid((net.syretra.image.Bitmap) canvas, 314);
        drawLandButton(canvas, 14, 128, 60);
        drawLandButton(canvas, 7, 45, 288);
        drawLabel(canvas, 0, 10, Messages.get("window.demolish.header", new Object[0]));
        int y = 30;
        for (final String warningLine : Messages.split(Messages.get("window.demolish.part1", new Object[0]))) {
            drawLabel(canvas, 0, y, warningLine);
            y += 10;
        }
        int y2_2 = 70;
        for (final String warningLine : Messages.split(Messages.get("window.demolish.part2", new Object[0]))) {
            drawLabel(canvas, 0, y2_2, warningLine);
            y2_2 += 10;
        }
    }

    /**
     * Chooses the message by page: BOX_SETT_5 moves an entry of the transport list, any other page
     * an entry of the inventory list. The pair means the same as moveSlot's dx and dy: (1, 1) top,
     * (1, 0) up one, (0, 0) down one, (0, 1) bottom.
     */
    private void sendPlacement(final int x, final int y) {
        if (this.boxType == BoxType.BOX_SETT_5) {
            NetworkManager.send(new TransportSwapMessage(x, y));
        } else {
            NetworkManager.send(new InventorySwapMessage(x, y));
        }
    }

    // Moves the selected entry of a priority list one place, or to the first or last place,
    // shifting the entries in between.
    public static void moveSlot(final GameStateFacade gameState, final BoxType type, final int dx, final int dy) {
        // The two priority lists hold ranks 1 to 26 for their 26 entries. The settlement box uses
        // its own list, and selectedInventory and selectedTransport are 1-based, so the entry being
        // moved sits at index - 1.
        final int[] counters;
        // lastIndex is the array index of the entry being moved.
        int lastIndex;
        if (type == BoxType.BOX_SETT_5) {
            counters = gameState.state.flagPriorities;
            lastIndex = gameState.state.selectedTransport - 1;
        } else {
            counters = gameState.state.priorities;
            lastIndex = gameState.state.selectedInventory - 1;
        }
        // current is that entry's rank. Up means a higher rank, which drawSettingValues shows
        // nearer the first slot.
        final int current = counters[lastIndex];
        int target;
        // dx > 0 raises the rank and dy > 0 jumps to the end: (1, 1) gives 26, (1, 0) current + 1,
        // (0, 1) 1, and (0, 0) current - 1.
        if (dx > 0) {
            if (dy > 0) {
                target = 26;
            } else {
                target = current + 1;
            }
        } else if (dy > 0) {
            target = 1;
        } else {
            target = current - 1;
        }
        // A target of 0 or 27, from moving rank 1 down or rank 26 up, changes nothing.
        if (target > 0 && target < 27) {
            // Entries ranked between the old and the new rank move one step toward the freed
            // place. Example: current 3 with target 26 lowers ranks 4 to 26 by one and gives the
            // moved entry 26. Example: current 5 with target 4 raises rank 4 to 5.
            final int shift = (target > current) ? -1 : 1;
            final int low = (target > current) ? (current + 1) : target;
            final int high = (target > current) ? target : (current - 1);
            // The loop leaves the moved entry alone, because its rank lies outside low..high; it
            // gets its target afterwards, so ranks that were distinct stay distinct.
            for (int index = 0; index < 26; ++index) {
                if (counters[index] >= low && counters[index] <= high) {
                    final int[] array = counters;
                    final int n = index;
                    array[n] += shift;
                }
            }
            counters[lastIndex] = target;
        }
    }

	/**
	 * Turns the click offset inside a 64 pixel wide setting bar into the setting value: the bar
	 * starts 7 pixels in and each pixel stands for 1310, as drawSettingBar draws it, up to 65535.
	 */
	private static int wrapValue(int offset) {
		// Examples: offset 7 gives 0; offset 32 gives 32750, which drawSettingBar shows as 25
		// pixels; offset 71 gives 83840, capped to 65535. Offsets below 7 give 0.
		return Math.max(0, Math.min(65535, (offset - 7) * 1310));
	}

	/**
	 * direction is read only by the ADJUST actions, always through wrapValue. Actions
	 * without a case here do nothing.
	 */
	private void handleAction(int optionId, int direction) {
		// fromCode maps the code back to its constant. hitTest is the only caller shown, and it
		// passes a code it read from a layout table.
		switch (UiAction.fromCode(optionId)) {
			// Building entries hand a BuildingType to the camera's selection; the flag entry goes
			// to BuildTool.placeFlag instead.
			case ACTION_BUILD_STONEMINE -> SerflingsGame.getInstance().camera.select(BuildingType.STONE_MINE);
			case ACTION_BUILD_COALMINE -> SerflingsGame.getInstance().camera.select(BuildingType.COAL_MINE);
			case ACTION_BUILD_IRONMINE -> SerflingsGame.getInstance().camera.select(BuildingType.ORE_MINE);
			case ACTION_BUILD_GOLDMINE -> SerflingsGame.getInstance().camera.select(BuildingType.GOLD_MINE);
			case ACTION_BUILD_FLAG -> BuildTool.placeFlag(true);
			case ACTION_BUILD_STONECUTTER -> SerflingsGame.getInstance().camera.select(BuildingType.STONECUTTER);
			case ACTION_BUILD_HUT -> SerflingsGame.getInstance().camera.select(BuildingType.GUARD_ROOM);
			case ACTION_BUILD_LUMBERJACK -> SerflingsGame.getInstance().camera.select(BuildingType.WOODCUTTER);
			case ACTION_BUILD_FORESTER -> SerflingsGame.getInstance().camera.select(BuildingType.FORESTER);
			case ACTION_BUILD_FISHER -> SerflingsGame.getInstance().camera.select(BuildingType.FISHERMAN);
			case ACTION_BUILD_MILL -> SerflingsGame.getInstance().camera.select(BuildingType.WINDMILL);
			case ACTION_BUILD_BOATBUILDER -> SerflingsGame.getInstance().camera.select(BuildingType.BOAT_YARD);
			case ACTION_BUILD_BUTCHER -> SerflingsGame.getInstance().camera.select(BuildingType.BUTCHER);
			case ACTION_BUILD_WEAPONSMITH -> SerflingsGame.getInstance().camera.select(BuildingType.ARMOURER);
			case ACTION_BUILD_STEELSMELTER -> SerflingsGame.getInstance().camera.select(BuildingType.STEEL_WORKER);
			case ACTION_BUILD_SAWMILL -> SerflingsGame.getInstance().camera.select(BuildingType.SAWMILL);
			case ACTION_BUILD_BAKER -> SerflingsGame.getInstance().camera.select(BuildingType.BAKERY);
			case ACTION_BUILD_GOLDSMELTER -> SerflingsGame.getInstance().camera.select(BuildingType.GOLDSMITH);
			case ACTION_BUILD_FORTRESS -> SerflingsGame.getInstance().camera.select(BuildingType.GARRISON);
			case ACTION_BUILD_TOWER -> SerflingsGame.getInstance().camera.select(BuildingType.WATCH_TOWER);
			case ACTION_BUILD_TOOLMAKER -> SerflingsGame.getInstance().camera.select(BuildingType.TOOLMAKER);
			case ACTION_BUILD_FARM -> SerflingsGame.getInstance().camera.select(BuildingType.FARMER_CORN);
			case ACTION_BUILD_PIGFARM -> SerflingsGame.getInstance().camera.select(BuildingType.FARMER_PIGS);

			// Steps to the next box code while it stays at or below BOX_ADV_2_BLD, and otherwise
			// wraps to BOX_BASIC_BLD_FLIP rather than BOX_BASIC_BLD. This needs the build page
			// codes to be consecutive. Only the FLIP variant and the two advanced pages have the
			// flip entry in their hit tables.
			case ACTION_BLD_FLIP_PAGE -> boxType = boxType.getCode() + 1 <= BoxType.BOX_ADV_2_BLD.getCode()
					? BoxType.fromCode(boxType.getCode() + 1)
					: BoxType.BOX_BASIC_BLD_FLIP;
			// Page switches only assign boxType; the new page appears at the next paintContent.
			case ACTION_SHOW_STAT_1 -> boxType = BoxType.BOX_STAT_1;
			case ACTION_SHOW_STAT_2 -> boxType = BoxType.BOX_STAT_2;
			case ACTION_SHOW_STAT_8 -> boxType = BoxType.BOX_STAT_8;
			case ACTION_SHOW_STAT_BLD -> boxType = BoxType.BOX_STAT_BLD_1;
			case ACTION_SHOW_STAT_6 -> boxType = BoxType.BOX_STAT_6;
			// Statistics page 7 is a separate dialog shown through the sound manager, and boxType
			// stays as it is.
			case ACTION_SHOW_STAT_7 -> {
				ProductionStatsDialog prodStats = new ProductionStatsDialog(SerflingsGame.getInstance().game.state,
						SerflingsGame.getInstance().localPlayer, SerflingsGame.getInstance().game.players[0]);
				SerflingsGame.getInstance().getSoundManager().show(prodStats);
			}
			case ACTION_SHOW_STAT_4 -> boxType = BoxType.BOX_STAT_4;
			case ACTION_SHOW_STAT_3 -> boxType = BoxType.BOX_STAT_3;
			case ACTION_SHOW_STAT_SELECT -> boxType = BoxType.BOX_STAT_SELECT;
			// Cycles BOX_STAT_BLD_1 to BOX_STAT_BLD_4 by code and back to 1, which needs
			// consecutive codes.
			case ACTION_STAT_BLD_FLIP -> boxType = boxType.getCode() + 1 <= BoxType.BOX_STAT_BLD_4.getCode()
					? BoxType.fromCode(boxType.getCode() + 1)
					: BoxType.BOX_STAT_BLD_1;
			// All three close actions close the box through the sound manager.
			case ACTION_CLOSE_BOX, ACTION_CLOSE_SETT_BOX, ACTION_CLOSE_GROUND_ANALYSIS -> SerflingsGame
					.getInstance().getSoundManager().close();

			// The aspect buttons write bits 2-3 (0, 4, 8 or 12) and keep bits 0-1; the scale
			// buttons write bits 0-1 and keep bits 2-3. Example: from frame skip 6, MILITARY gives
			// 14 and SCALE_30_MIN gives 4. BOX_STAT_8 reads bits 2-3 as timeScale and bits 0-1 as
			// category.
			case ACTION_SETT_8_SET_ASPECT_ALL ->
				SerflingsGame.getInstance().setFrameSkip(0 | (SerflingsGame.getInstance().getFrameSkip() & 3));
			case ACTION_SETT_8_SET_ASPECT_LAND ->
				SerflingsGame.getInstance().setFrameSkip(4 | (SerflingsGame.getInstance().getFrameSkip() & 3));
			case ACTION_SETT_8_SET_ASPECT_BUILDINGS ->
				SerflingsGame.getInstance().setFrameSkip(8 | (SerflingsGame.getInstance().getFrameSkip() & 3));
			case ACTION_SETT_8_SET_ASPECT_MILITARY ->
				SerflingsGame.getInstance().setFrameSkip(0xc | (SerflingsGame.getInstance().getFrameSkip() & 3));
			case ACTION_SETT_8_SET_SCALE_30_MIN ->
				SerflingsGame.getInstance().setFrameSkip(SerflingsGame.getInstance().getFrameSkip() & 0xc);
			case ACTION_SETT_8_SET_SCALE_60_MIN ->
				SerflingsGame.getInstance().setFrameSkip(SerflingsGame.getInstance().getFrameSkip() & 0xc | 1);
			case ACTION_SETT_8_SET_SCALE_600_MIN ->
				SerflingsGame.getInstance().setFrameSkip(SerflingsGame.getInstance().getFrameSkip() & 0xc | 2);
			case ACTION_SETT_8_SET_SCALE_3000_MIN ->
				SerflingsGame.getInstance().setFrameSkip(SerflingsGame.getInstance().getFrameSkip() & 0xc | 3);
			case ACTION_STAT_7_SELECT_FISH, ACTION_STAT_7_SELECT_PIG, ACTION_STAT_7_SELECT_MEAT,
					ACTION_STAT_7_SELECT_WHEAT, ACTION_STAT_7_SELECT_FLOUR, ACTION_STAT_7_SELECT_BREAD,
					ACTION_STAT_7_SELECT_LUMBER, ACTION_STAT_7_SELECT_PLANK, ACTION_STAT_7_SELECT_BOAT,
					ACTION_STAT_7_SELECT_STONE, ACTION_STAT_7_SELECT_IRONORE, ACTION_STAT_7_SELECT_STEEL,
					ACTION_STAT_7_SELECT_COAL, ACTION_STAT_7_SELECT_GOLDORE, ACTION_STAT_7_SELECT_GOLDBAR,
					ACTION_STAT_7_SELECT_SHOVEL, ACTION_STAT_7_SELECT_HAMMER, ACTION_STAT_7_SELECT_ROD,
					ACTION_STAT_7_SELECT_CLEAVER, ACTION_STAT_7_SELECT_SCYTHE, ACTION_STAT_7_SELECT_AXE,
					ACTION_STAT_7_SELECT_SAW, ACTION_STAT_7_SELECT_PICK, ACTION_STAT_7_SELECT_PINCER,
					ACTION_STAT_7_SELECT_SWORD, ACTION_STAT_7_SELECT_SHIELD -> {
				SerflingsGame.getInstance();
				UiAction.ACTION_STAT_7_SELECT_FISH.getCode();
			}

			// Decrement is sent only while attackKnights is above 0.
			case ACTION_ATTACKING_KNIGHTS_DEC ->
				{ if (SerflingsGame.getInstance().localView.state.attackKnights > 0) {
					NetworkManager.send(new net.syretra.game.serflings.message.AttackKnightsMessage((byte) -1));
				} }
			// Increment is sent only while attackKnights is below both availableAttackers and 100.
			case ACTION_ATTACKING_KNIGHTS_INC ->
				{ if (SerflingsGame.getInstance().localView.state.attackKnights < SerflingsGame
						.getInstance().localView.state.availableAttackers
						&& SerflingsGame.getInstance().localView.state.attackKnights < 100) {
					NetworkManager.send(new net.syretra.game.serflings.message.AttackKnightsMessage((byte) 1));
				} }
			// Needs attackKnights and availableAttackers both above 0. Otherwise a deny sound plays and the box
			// stays open.
			case ACTION_START_ATTACK -> {
				if (SerflingsGame.getInstance().localView.state.attackKnights > 0
						&& SerflingsGame.getInstance().localView.state.availableAttackers > 0) {
					NetworkManager.send(new StartAttackMessage());
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
					SerflingsGame.getInstance().getSoundManager().reset();
				} else {
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.deny);
				}
			}
			case ACTION_CLOSE_ATTACK_BOX -> SerflingsGame.getInstance().getSoundManager().close();

			// SETTLEMENT STUFF
			case ACTION_SHOW_SETT_1 -> boxType = BoxType.BOX_SETT_1;
			case ACTION_SHOW_SETT_2 -> boxType = BoxType.BOX_SETT_2;
			case ACTION_SHOW_SETT_3 -> boxType = BoxType.BOX_SETT_3;
			case ACTION_SHOW_SETT_7 -> boxType = BoxType.BOX_KNIGHT_LEVEL;
			case ACTION_SHOW_SETT_4 -> boxType = BoxType.BOX_SETT_4;
			case ACTION_SHOW_SETT_5 -> boxType = BoxType.BOX_SETT_5;
			case ACTION_SHOW_SETT_SELECT -> boxType = BoxType.BOX_SETT_SELECT;

			// Each slider click re-selects its own page and sends wrapValue of the click's
			// distance from the hit area's left edge. Example: the stone mine area starts at x 32,
			// so a click at 60 sends 21 * 1310 = 27510, which drawSettingBar would show as 21
			// pixels.
			case ACTION_SETT_1_ADJUST_STONEMINE -> {
				boxType = BoxType.BOX_SETT_1;
				NetworkManager.send(new FoodStoneMineMessage(wrapValue(direction)));
			}
			case ACTION_SETT_1_ADJUST_COALMINE -> {
				boxType = BoxType.BOX_SETT_1;
				NetworkManager.send(new FoodCoalMineMessage(wrapValue(direction)));
			}
			case ACTION_SETT_1_ADJUST_IRONMINE -> {
				boxType = BoxType.BOX_SETT_1;
				NetworkManager.send(new FoodIronMineMessage(wrapValue(direction)));
			}
			case ACTION_SETT_1_ADJUST_GOLDMINE -> {
				boxType = BoxType.BOX_SETT_1;
				NetworkManager.send(new FoodGoldMineMessage(wrapValue(direction)));
			}
			case ACTION_SETT_2_ADJUST_CONSTRUCTION -> {
				boxType = BoxType.BOX_SETT_2;
				NetworkManager.send(new PlanksConstructionMessage(wrapValue(direction)));
			}
			case ACTION_SETT_2_ADJUST_BOATBUILDER -> {
				boxType = BoxType.BOX_SETT_2;
				NetworkManager.send(new PlanksBoatbuilderMessage(wrapValue(direction)));
			}
			case ACTION_SETT_2_ADJUST_TOOLMAKER_PLANKS -> {
				boxType = BoxType.BOX_SETT_2;
				NetworkManager.send(new PlanksToolmakerMessage(wrapValue(direction)));
			}
			case ACTION_SETT_2_ADJUST_TOOLMAKER_STEEL -> {
				boxType = BoxType.BOX_SETT_2;
				NetworkManager.send(new SteelToolmakerMessage(wrapValue(direction)));
			}
			case ACTION_SETT_2_ADJUST_WEAPONSMITH -> {
				boxType = BoxType.BOX_SETT_2;
				NetworkManager.send(new SteelWeaponsmithMessage(wrapValue(direction)));
			}
			case ACTION_SETT_3_ADJUST_STEELSMELTER -> {
				boxType = BoxType.BOX_SETT_3;
				NetworkManager.send(new CoalSteelsmelterMessage(wrapValue(direction)));
			}
			case ACTION_SETT_3_ADJUST_GOLDSMELTER -> {
				boxType = BoxType.BOX_SETT_3;
				NetworkManager.send(new CoalGoldsmelterMessage(wrapValue(direction)));
			}
			case ACTION_SETT_3_ADJUST_WEAPONSMITH -> {
				boxType = BoxType.BOX_SETT_3;
				NetworkManager.send(new CoalWeaponsmithMessage(wrapValue(direction)));
			}
			case ACTION_SETT_3_ADJUST_PIGFARM -> {
				boxType = BoxType.BOX_SETT_3;
				NetworkManager.send(new WheatPigfarmMessage(wrapValue(direction)));
			}
			case ACTION_SETT_3_ADJUST_MILL -> {
				boxType = BoxType.BOX_SETT_3;
				NetworkManager.send(new WheatMillMessage(wrapValue(direction)));
			}

			// BOX_KNIGHT_LEVEL
			case ACTION_KNIGHT_LEVEL_CLOSEST_MIN_DEC -> {
				NetworkManager.send(new KnightOccupationMessage(3, 0, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSEST_MIN_INC -> {
				NetworkManager.send(new KnightOccupationMessage(3, 0, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSEST_MAX_DEC -> {
				NetworkManager.send(new KnightOccupationMessage(3, 1, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSEST_MAX_INC -> {
				NetworkManager.send(new KnightOccupationMessage(3, 1, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSE_MIN_DEC -> {
				NetworkManager.send(new KnightOccupationMessage(2, 0, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSE_MIN_INC -> {
				NetworkManager.send(new KnightOccupationMessage(2, 0, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSE_MAX_DEC -> {
				NetworkManager.send(new KnightOccupationMessage(2, 1, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSE_MAX_INC -> {
				NetworkManager.send(new KnightOccupationMessage(2, 1, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FAR_MIN_DEC -> {
				NetworkManager.send(new KnightOccupationMessage(1, 0, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FAR_MIN_INC -> {
				NetworkManager.send(new KnightOccupationMessage(1, 0, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FAR_MAX_DEC -> {
				NetworkManager.send(new KnightOccupationMessage(1, 1, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FAR_MAX_INC -> {
				NetworkManager.send(new KnightOccupationMessage(1, 1, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FARTHEST_MIN_DEC -> {
				NetworkManager.send(new KnightOccupationMessage(0, 0, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FARTHEST_MIN_INC -> {
				NetworkManager.send(new KnightOccupationMessage(0, 0, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FARTHEST_MAX_DEC -> {
				NetworkManager.send(new KnightOccupationMessage(0, 1, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FARTHEST_MAX_INC -> {
				NetworkManager.send(new KnightOccupationMessage(0, 1, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}

			// The first argument is a tool index. The page reads getRoadGrid with the same indices
			// in the same row order (0, 1, 5, 6, 4, 7, 8, 3, 2 from top to bottom), so each slider
			// shows the value its message targets.
			case ACTION_SETT_4_ADJUST_SHOVEL -> {
				boxType = BoxType.BOX_SETT_4;
				NetworkManager.send(new ToolPriorityMessage(0, wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_HAMMER -> {
				boxType = BoxType.BOX_SETT_4;
				NetworkManager.send(new ToolPriorityMessage(1, wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_AXE -> {
				boxType = BoxType.BOX_SETT_4;
				NetworkManager.send(new ToolPriorityMessage(5, wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_SAW -> {
				boxType = BoxType.BOX_SETT_4;
				NetworkManager.send(new ToolPriorityMessage(6, wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_SCYTHE -> {
				boxType = BoxType.BOX_SETT_4;
				NetworkManager.send(new ToolPriorityMessage(4, wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_PICK -> {
				boxType = BoxType.BOX_SETT_4;
				NetworkManager.send(new ToolPriorityMessage(7, wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_PINCER -> {
				boxType = BoxType.BOX_SETT_4;
				NetworkManager.send(new ToolPriorityMessage(8, wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_CLEAVER -> {
				boxType = BoxType.BOX_SETT_4;
				NetworkManager.send(new ToolPriorityMessage(3, wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_ROD -> {
				boxType = BoxType.BOX_SETT_4;
				NetworkManager.send(new ToolPriorityMessage(2, wrapValue(direction)));
			}

			case ACTION_SETT_5_6_ITEM_1, ACTION_SETT_5_6_ITEM_2, ACTION_SETT_5_6_ITEM_3, ACTION_SETT_5_6_ITEM_4,
					ACTION_SETT_5_6_ITEM_5, ACTION_SETT_5_6_ITEM_6, ACTION_SETT_5_6_ITEM_7, ACTION_SETT_5_6_ITEM_8,
					ACTION_SETT_5_6_ITEM_9, ACTION_SETT_5_6_ITEM_10, ACTION_SETT_5_6_ITEM_11, ACTION_SETT_5_6_ITEM_12,
					ACTION_SETT_5_6_ITEM_13, ACTION_SETT_5_6_ITEM_14, ACTION_SETT_5_6_ITEM_15, ACTION_SETT_5_6_ITEM_16,
					ACTION_SETT_5_6_ITEM_17, ACTION_SETT_5_6_ITEM_18, ACTION_SETT_5_6_ITEM_19, ACTION_SETT_5_6_ITEM_20,
					ACTION_SETT_5_6_ITEM_21, ACTION_SETT_5_6_ITEM_22, ACTION_SETT_5_6_ITEM_23, ACTION_SETT_5_6_ITEM_24,
					ACTION_SETT_5_6_ITEM_25, ACTION_SETT_5_6_ITEM_26 -> {
				// The 26 item codes must be consecutive. ITEM_1 gives 26 and ITEM_26 gives 1, the
				// rank that drawSettingValues draws at that item's position.
				int type = 26 - (optionId - UiAction.ACTION_SETT_5_6_ITEM_1.getCode());

				// BOX_SETT_5 searches flagPriorities; every other box searches priorities. The array
				// must hold at least 26 entries.
				if (boxType == BoxType.BOX_SETT_5) {
					// Finds the array index holding that rank and sends it 1-based, the form
					// selectedTransport and selectedInventory use. If no entry holds the rank, i
					// ends at 26 and 27 is sent.
					int i = 0;
					while (i < 26 && SerflingsGame.getInstance().localView.state.flagPriorities[i] != type) {
						++i;
					}

					NetworkManager.send(new TransportSelectionMessage(i + 1));
				} else {
					int i = 0;
					while (i < 26 && SerflingsGame.getInstance().localView.state.priorities[i] != type) {
						++i;
					}

					NetworkManager.send(new InventorySelectionMessage(i + 1));
				}
			}
			// TOP moves the selected entry to rank 26, which drawSettingValues draws in the first
			// slot at the top of the list.
			case ACTION_SETT_5_6_TOP -> sendPlacement(1, 1);
			case ACTION_SETT_5_6_UP -> sendPlacement(1, 0);
			case ACTION_SETT_5_6_DOWN -> sendPlacement(0, 0);
			case ACTION_SETT_5_6_BOTTOM -> sendPlacement(0, 1);

			// OPTIONS SCREEN
			case ACTION_QUIT_CONFIRM -> {
				if (SerflingsGame.getInstance().game.isDirty()) {
					boxType = BoxType.BOX_NO_SAVE_QUIT_CONFIRM;
				} else {
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.sorrow);
					NetworkManager.send(new QuitMessage());
				}
			}
			case ACTION_QUIT_CANCEL -> SerflingsGame.getInstance().getSoundManager().close();
			case ACTION_NO_SAVE_QUIT_CONFIRM -> {
				SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.sorrow);
				NetworkManager.send(new QuitMessage());
			}
			// Opens the quit question as a new box through the sound manager, rather than
			// switching this box's page.
			case ACTION_SHOW_QUIT -> SerflingsGame.getInstance().getSoundManager().show(BoxType.BOX_QUIT_CONFIRM);
			case ACTION_SHOW_OPTIONS -> {
				OptionsScreen options = new OptionsScreen();
				options.setFocusable(true);
				SerflingsGame.getInstance().getSoundManager().show(options);
			}
			// The save screen opens only when not connected, or when connected and hosting. It
			// gets this screen as its SaveListener, so a finished save reaches onSaved.
			case ACTION_SHOW_SAVE -> {
				if (!NetworkManager.isConnected() || NetworkManager.isConnected() && NetworkManager.isHosting()) {
					SaveScreen saveScreen = new SaveScreen(this, SerflingsGame.getInstance().game.state);
					saveScreen.setFocusable(true);
					SerflingsGame.getInstance().getSoundManager().show(saveScreen);
				}
			}

			// The cycle button sends TrainKnightsMessage and plays the confirm sound; no local
			// state changes here.
			case ACTION_SETT_8_CYCLE -> {
				NetworkManager.send(new TrainKnightsMessage());
				SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
			}
			case ACTION_DEFAULT_SETT_1 -> {
				boxType = BoxType.BOX_SETT_1;
				NetworkManager.send(new ResetFoodMessage());
			}
			case ACTION_DEFAULT_SETT_2 -> {
				boxType = BoxType.BOX_SETT_2;
				NetworkManager.send(new ResetPlanksSteelMessage());
			}
			case ACTION_DEFAULT_SETT_5_6 -> {
				// Only BOX_SETT_5 and BOX_SETT_6 have a reset message; any other page is
				// reported.
				switch (boxType) {
					case BOX_SETT_5 -> NetworkManager.send(new ResetTransportPrioritiesMessage());
					case BOX_SETT_6 -> NetworkManager.send(new ResetInventoryPrioritiesMessage());
					default -> net.syretra.game.serflings.debug.Assert.fail("Unexpected priority box", false);
				}
			}
			case ACTION_BUILD_STOCK -> SerflingsGame.getInstance().camera.select(BuildingType.STOCK);
			case ACTION_SHOW_CASTLE_SERF -> boxType = BoxType.BOX_CASTLE_SERF;
			case ACTION_SHOW_RESDIR -> boxType = BoxType.BOX_RESDIR;
			case ACTION_SHOW_CASTLE_RES -> boxType = BoxType.BOX_CASTLE_RES;
			// Does nothing on boxIndex 0. Otherwise boxIndex also indexes gameState.roads to pick
			// the building for the dialog.
			case SHOW_INVENTORY_TRANSPORT_DATA -> {
				if (boxIndex != 0) {
					GameState gameState = SerflingsGame.getInstance().game.state;
					CityState currentPlayer = SerflingsGame.getInstance().localPlayer;
					net.syretra.game.serflings.building.Building building = gameState.roads[boxIndex];
					InventoryDialog inventory = new InventoryDialog(gameState, currentPlayer, building);
					SerflingsGame.getInstance().getSoundManager().show(inventory);
				}
			}
			// Sends the flag message only when findFreeCell finds a cell (not negative) for the
			// map cell of the selected position. On success the box closes; on failure only the
			// deny sound plays.
			case ACTION_SEND_GEOLOGIST -> {
				int site = BuildTool.getSelectedPosition();
				MapView map = MapHelper.getCell(BitMask.getObjectIndex(site));
				int pos = GameContext.findFreeCell(SerflingsGame.getInstance().game, map.state);
				if (pos < 0) {
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.deny);
				} else {
					NetworkManager.send(new FlagMessage(site));
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
					SerflingsGame.getInstance().getSoundManager().close();
				}
			}
			// mode is the offset from the IN code, so IN, STOP and OUT must be consecutive codes;
			// they send 0, 1 and 2. boxIndex goes along to name the building.
			case ACTION_RES_MODE_IN, ACTION_RES_MODE_STOP, ACTION_RES_MODE_OUT -> {
				int mode = optionId - UiAction.ACTION_RES_MODE_IN.getCode();
				NetworkManager.send(new InventoryResourceModeMessage(boxIndex, mode));
			}
			case ACTION_SERF_MODE_IN, ACTION_SERF_MODE_STOP, ACTION_SERF_MODE_OUT -> {
				int mode = optionId - UiAction.ACTION_SERF_MODE_IN.getCode();
				NetworkManager.send(new InventorySerfModeMessage(boxIndex, mode));
			}
			case ACTION_SHOW_SETT_8 -> boxType = BoxType.BOX_SETT_8;
			case ACTION_SHOW_SETT_6 -> boxType = BoxType.BOX_SETT_6;
			// The rate slider sends wrapValue of the click offset without re-selecting the page;
			// the train buttons send their fixed counts.
			case ACTION_SETT_8_ADJUST_RATE -> NetworkManager.send(new SerfToKnightRateMessage(wrapValue(direction)));
			case ACTION_SETT_8_TRAIN_1 -> NetworkManager.send(new KnightActionMessage(1));
			case ACTION_SETT_8_TRAIN_5 -> NetworkManager.send(new KnightActionMessage(5));
			case ACTION_SETT_8_TRAIN_20 -> NetworkManager.send(new KnightActionMessage(20));
			case ACTION_SETT_8_TRAIN_100 -> NetworkManager.send(new KnightActionMessage(100));

			case ACTION_DEFAULT_SETT_3 -> {
				boxType = BoxType.BOX_SETT_3;
				NetworkManager.send(new net.syretra.game.serflings.message.ResetCoalWheatMessage());
			}
			// False is sent for the weak mode and true for the strong one, each confirmed by a
			// sound.
			case ACTION_SETT_8_SET_COMBAT_MODE_WEAK -> {
				NetworkManager.send(new net.syretra.game.serflings.message.SendStrongestMessage(false));
				SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
			}
			case ACTION_SETT_8_SET_COMBAT_MODE_STRONG -> {
				NetworkManager.send(new net.syretra.game.serflings.message.SendStrongestMessage(true));
				SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
			}
			// These share AttackKnightsMessage with the -1/+1 adjustments above; only the byte value
			// differs.
			case ACTION_ATTACKING_SELECT_ALL_1 -> NetworkManager.send(new net.syretra.game.serflings.message.AttackKnightsMessage((byte) 11));
			case ACTION_ATTACKING_SELECT_ALL_2 -> NetworkManager.send(new net.syretra.game.serflings.message.AttackKnightsMessage((byte) 12));
			case ACTION_ATTACKING_SELECT_ALL_3 -> NetworkManager.send(new net.syretra.game.serflings.message.AttackKnightsMessage((byte) 13));
			case ACTION_ATTACKING_SELECT_ALL_4 -> NetworkManager.send(new net.syretra.game.serflings.message.AttackKnightsMessage((byte) 14));
			// fromCode runs on code + 1 before the range check, so a box type must exist with the
			// code after BOX_BLD_4. Landing past BOX_BLD_4 wraps to BOX_BLD_1.
			case ACTION_MINIMAP_BLD_NEXT -> {
				boxType = BoxType.fromCode(boxType.getCode() + 1);

				if (boxType.getCode() > BoxType.BOX_BLD_4.getCode()) {
					boxType = BoxType.BOX_BLD_1;
				}
			}
			case ACTION_DEFAULT_SETT_4 -> {
				boxType = BoxType.BOX_SETT_4;
				NetworkManager.send(new ResetToolPrioritiesMessage());
			}
			case ACTION_SHOW_PLAYER_FACES -> boxType = BoxType.BOX_PLAYER_FACES;
			// The local checks keep castleKnights between 1 and 99: a decrement is sent only above
			// 1, and an increment only below 99.
			case ACTION_SETT_8_CASTLE_DEF_DEC ->
				{ if (SerflingsGame.getInstance().localView.state.castleKnights > 1) {
					NetworkManager.send(new net.syretra.game.serflings.message.CastleKnightsMessage((byte) -1));
				} }
			case ACTION_SETT_8_CASTLE_DEF_INC ->
				{ if (SerflingsGame.getInstance().localView.state.castleKnights < 99) {
					NetworkManager.send(new net.syretra.game.serflings.message.CastleKnightsMessage((byte) 1));
				} }
			// The box closes only when handleBuildingAction returns true; otherwise it stays open
			// without a sound.
			case ACTION_DEMOLISH -> {
				GameContext game = SerflingsGame.getInstance().game;
				CityState player = SerflingsGame.getInstance().localPlayer;
				boolean result = BuildingClickHandler.handleBuildingAction(game, game.players[player.getCityIndex()],
						player);
				if (result) {
					SerflingsGame.getInstance().getSoundManager().close();
				}
			}
			// Uses the same canPlaceBuilding check that makes BOX_TRANSPORT_INFO draw icon 309 on
			// this button. When the check fails, nothing is sent and no sound plays.
			case ACTION_UNKNOWN_TP_INFO_FLAG -> {
				GameContext game = SerflingsGame.getInstance().game;
				CityState player = SerflingsGame.getInstance().localView.state;
				boolean result = BuildSpotValidator.canPlaceBuilding(game.state, player);
				if (result) {
					NetworkManager.send(new ShortPairMessage(player.getX(), player.getY()));
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
					SerflingsGame.getInstance().getSoundManager().close();
				}
			}
		}
	}

    @Override
    protected final void drawContent(CursorView cursor) {
        // The bindings are read before the null check; without a cursor no click is handled.
        ControlBindings controls = (ControlBindings) InputSystem.getButtonManager();
        if (cursor == null) return;

        Point point = cursor.getStartPoint();

        // A special click is handled first and returns, so a primary click pressed in the same
        // frame is not processed.
        if (controls.specialClick.isJustPressed()) {
            // Click position relative to the box content
            int offX = point.x - 8;
            int offY = point.y - 8;
            switch (this.boxType) {
                case BOX_RESDIR:
                    GameConfig config;
                    // The alternate click mode puts the stop and out buttons on the left button.
                    // Their in buttons stay on the up button, which lists only the in buttons when
                    // specialClickAdditional is also set.
                    if ((config = ConfigManager.getConfig()).specialClick) {
                        int[] items = new int[]{
                                UiAction.ACTION_RES_MODE_STOP.getCode(), 72, 32, 16, 16,
                                UiAction.ACTION_RES_MODE_OUT.getCode(), 72, 48, 16, 16,
                                UiAction.ACTION_SERF_MODE_STOP.getCode(), 72, 96, 16, 16,
                                UiAction.ACTION_SERF_MODE_OUT.getCode(), 72, 112, 16, 16,
                                -1
                        };
                        // The mode buttons answer only when Platform.compare of the width against
                        // 5 is at most 0. The primary-click BOX_RESDIR and BOX_TRANSPORT_INFO
                        // tables use the same gate for their extra buttons.
                        if (Platform.compare(Platform.width.getWidth(), 5) <= 0)
                            hitTest(offX, offY, items);
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        if (controls.primaryClick.isJustPressed()) {
            int offX = point.x - 8;
            int offY = point.y - 8;

            switch (this.boxType) {
                // The third argument tells handleBuildMenu whether the flip-page entry is tested.
                case BOX_BASIC_BLD:
                    this.handleBuildMenu(offX, offY, 0);
                    break;
                case BOX_BASIC_BLD_FLIP:
                    this.handleBuildMenu(offX, offY, 1);
                    break;
                case BOX_MINE_BUILDING:
                    // On the mine page, the flag entry covers the sprite that paintContent draws
                    // at column 2, y 114 when a flag can be placed.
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
                // Both priority pages share one table; handleAction tells them apart by boxType.
                case BOX_SETT_5:
                    this.handleSettlementSelect(offX, offY);
                    break;
                case BOX_SETT_6:
                    this.handleSettlementSelect(offX, offY);
                    break;
                case BOX_ADV_1_BLD:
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
                // These pages have one area covering the whole 128 by 144 box, so any click goes
                // back to the statistics selection.
                case BOX_STAT_4:
                case BOX_STAT_6:
                case BOX_STAT_3:
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_SHOW_STAT_SELECT.getCode(), 0, 0, 128, 144,
                            -1
                    });
                    break;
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
                // The eight graph buttons write the frame skip bits described in handleAction;
                // player faces and the selection page are the two buttons on the right.
                case BOX_STAT_8:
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
                // The redraw variant shares the attack table. The four select-all areas, 16 by 24
                // pixels at columns 1, 5, 9 and 13, cover the icons and the per-distance counts
                // drawn there.
                case BOX_START_ATTACK:
                case BOX_START_ATTACK_REDRAW:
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
                // On this page and on settings pages 2 and 3, slider areas are 64 by 6 pixels,
                // start at the bar's column times 8, and lie one pixel below the y the bar is
                // drawn at.
                case BOX_SETT_1:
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
                // Each row has its DEC button at x 32 and its INC button at x 48. From the top the
                // rows are closest max, closest min, and so on down to farthest min, beside the
                // labels the page draws.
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
                // Tool sliders are 64 by 8 and line up exactly with the bars drawn at column 4,
                // from y 4 in steps of 16.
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
                // The two quit pages place the same pair of buttons, at y 50 on the plain page and
                // at y 130 on the no-save page.
                case BOX_QUIT_CONFIRM:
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
                    hitTest(offX, offY, new int[]{
                            UiAction.ACTION_CLOSE_BOX.getCode(), 112, 128, 16, 16,
                            UiAction.ACTION_SHOW_CASTLE_SERF.getCode(), 96, 128, 16, 16,
                            -1
                    });
                    break;
                // Building detail pages with no button but close share handleCloseBox.
                case BOX_MINE_OUTPUT:
                    this.handleCloseBox(offX, offY);
                    break;
                case BOX_ORDERED_BLD:
                    this.handleCloseBox(offX, offY);
                    break;
                case BOX_DEFENDERS:
                    this.handleCloseBox(offX, offY);
                    break;
                // Behind the platform gate, the flag page offers the build-spot action and the
                // geologist; otherwise only closing.
                case BOX_TRANSPORT_INFO:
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
                    // With both config flags set, a primary click reaches only the two IN buttons;
                    // STOP and OUT are then left to the special click handled above.
                    if ((config = ConfigManager.getConfig()).specialClickAdditional && config.specialClick) {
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
                    // displayAdditionalTransportData swaps the button next to close between the
                    // inventory dialog and the castle resources page.
                    if (ConfigManager.getConfig().displayAdditionalTransportData) {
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
                    // result stays -1 when the platform gate skips the mode buttons, so the bottom
                    // buttons are still tested.
                    result = -1;
                    if (Platform.compare(Platform.width.getWidth(), 5) <= 0)
                        result = hitTest(offX, offY, items);
                    // Fall back to the bottom buttons when no mode button was hit
                    if (result < 0)
                        hitTest(offX, offY, items1);
                    break;
                case BOX_SETT_8:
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
                // Picker pages 1 and 2 list their areas here, and pages 3 and 4 in their own
                // handlers. All four share NEXT at the bottom-left and EXIT at the bottom-right.
                case BOX_BLD_1:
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
                    this.handleMinimapFirstSet(offX, offY);
                    break;
                case BOX_BLD_4:
                    this.handleMinimapSecondSet(offX, offY);
                    break;
                case BOX_BLD_STOCK:
                    this.handleCloseBox(offX, offY);
                    break;
                case BOX_PLAYER_FACES:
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
                // Any other page ignores the click and logs its type.
                default:
                    Logger.debug("Unhandled case: " + this.boxType);
            }
        }
    }

	/**
	 * Starts the search at the first entry.
	 */
	private int hitTest(int x, int y, int[] layout) {
		return hitTest( x, y, layout, 0 );
	}
	
	// layout entries: action code, x, y, width, height; a negative code ends the list
	private int hitTest(int x, int y, int[] layout, int offset) {
		// Entries are tested in order, and the first one containing the point wins. Where areas
		// overlap, such as picker items 19 (x 32 to 63) and 20 (x 61 to 95), the earlier entry
		// takes the shared pixels.
		while ( 0 <= layout[ offset ] ) {
			// Left and top edges are inclusive, right and bottom edges exclusive: an entry at x
			// 112 with width 16 takes x 112 to 127. On a hit, the action also gets the click's x
			// within the area, which the sliders turn into a value through wrapValue.
			if (layout[ offset + 1] <= x
					&& x < (layout[ offset + 1] + layout[ offset + 3])
					&& layout[ offset + 2] <= y
					&& y < (layout[ offset + 2] + layout[ offset + 4])) {
				// same for all items:
				SoundController.playSound( SoundEffects.click );
				// action:
				handleAction( UiAction.fromCode( layout[ offset ] ).getCode(), x
						- layout[ offset + 1] );
				// 0 reports a hit. The -1 returned after the terminator reports none, and the
				// BOX_RESDIR fallback relies on it.
				return 0;
			}
			offset += 5;
		}
		return -1;
	}
	
	/**
	 * A single close area, 16 by 16, at the bottom-right.
	 */
	private void handleCloseBox(int x, int y) {
		// click on "escape" -> close rectangle:
		final int[] layout = { UiAction.ACTION_CLOSE_BOX.getCode(), 112, 128,
				16, 16, -1 };
		hitTest( x, y, layout );
	}
	
	/**
	 * Build page 1. With type above 0 the search starts at the first entry; otherwise it starts at
	 * offset 5, one whole entry later, so the flip area is not tested.
	 */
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
	
	/**
	 * The 26 item areas follow the zigzag of drawSettingValues' offsets, so item k covers the icon
	 * drawn for slot k-1. The move buttons and the reset button follow the items.
	 */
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
	 * Picker page 4: four tall areas across the top and two below, with NEXT and EXIT as on the
	 * other picker pages.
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



    @Override
    protected final void paintContent(OffsetBitmap canvas) {
        // The frame is drawn before every page, and the page content goes on top of it.
        this.drawLayout(canvas, (Sprite)null);
        switch(this.boxType) {
            case BOX_BASIC_BLD:
                drawBasicBuildings(canvas, 0);
                return;
            case BOX_BASIC_BLD_FLIP:
                drawBasicBuildings(canvas, 1);
                return;
            case BOX_RESDIR:
                this.drawResDirBox(canvas);
                return;
            case BOX_QUIT_CONFIRM:
                drawQuitConfirm((Bitmap) canvas);
                return;
            case BOX_NO_SAVE_QUIT_CONFIRM:
                drawQuitConfirm((Bitmap) canvas);
                NotificationPanel.drawLines(canvas, Messages.split(Messages.get("window.exit.save")), 6);
                return;
            case BOX_BLD_1:
                this.drawBld1Box(canvas);
                return;
            case BOX_BLD_2:
                this.drawBld2Box(canvas);
                return;
            case BOX_BLD_3:
                this.drawBld3Box(canvas);
                return;
            case BOX_BLD_4:
                this.drawBld4Box(canvas);
                return;
            case BOX_STAT_SELECT: {
                // Each icon sits on its matching ACTION_SHOW_STAT hit area: icon 72 at column 1, y
                // 12 is pixel (8, 12), the area for page 1.
                int[] statsSubpanelButtons = new int[]{72, 1, 12, 73, 6, 12, 77, 11, 12, 74, 1, 56, 76, 6, 56, 75, 11, 56, 71, 1, 100, 70, 6, 100, 61, 12, 104, 60, 14, 128, -1};
                fillIconGrid((Bitmap)canvas, 129);
                drawButtons(canvas, statsSubpanelButtons);
                return;
            }
            case BOX_STAT_1: {
                int[] buildingCountersLayout = new int[]{24, 0, 0, 180, 0, 16, 179, 0, 24, 178, 0, 32, 179, 0, 40, 178, 0, 48, 179, 0, 56, 178, 0, 64, 179, 0, 72, 178, 0, 80, 179, 0, 88, 212, 0, 96, 177, 0, 112, 19, 0, 120, 21, 2, 48, 180, 2, 64, 179, 2, 72, 212, 2, 80, 164, 2, 96, 164, 2, 112, 174, 4, 4, 174, 4, 36, 166, 4, 80, 166, 4, 96, 166, 4, 112, 38, 6, 0, 35, 6, 32, 181, 6, 64, 36, 6, 76, 39, 6, 92, 34, 6, 108, 182, 6, 124, 23, 8, 0, 20, 8, 32, 166, 8, 64, 171, 8, 88, 171, 8, 104, 166, 8, 128, 186, 12, 8, 17, 12, 56, 17, 12, 80, 17, 12, 104, 17, 12, 128, 22, 14, 0, 37, 14, 16, 47, 14, 56, 46, 14, 80, 44, 14, 104, 43, 14, 128, -1};
                fillIconGrid((Bitmap)canvas, 129);
                drawButtons(canvas, buildingCountersLayout);
                // This is indexed by BuildingType value and filled by collectBuildingStats. Its
                // first size, 25, must exceed every value written there (CASTLE is 24).
                int[][][] demolish = new int[25][2][2];
                // Only slot 0 of each building type is shown on this page.
                collectBuildingStats(SerflingsGame.getInstance().getLocalView(), demolish);
                drawCountPair(canvas, 10, 0, demolish[BuildingType.WINDMILL.getValue()][0][0], demolish[BuildingType.WINDMILL.getValue()][0][1]);
                drawCountPair(canvas, 2, 0, demolish[BuildingType.BAKERY.getValue()][0][0], demolish[BuildingType.BAKERY.getValue()][0][1]);
                drawBoxedCountPair(canvas, 10, 32, demolish[BuildingType.FARMER_PIGS.getValue()][0][0], demolish[BuildingType.FARMER_PIGS.getValue()][0][1]);
                drawCountPair(canvas, 2, 32, demolish[BuildingType.BUTCHER.getValue()][0][0], demolish[BuildingType.BUTCHER.getValue()][0][1]);
                drawBoxedCountPair(canvas, 10, 56, demolish[BuildingType.GOLD_MINE.getValue()][0][0], demolish[BuildingType.GOLD_MINE.getValue()][0][1]);
                drawBoxedCountPair(canvas, 10, 80, demolish[BuildingType.COAL_MINE.getValue()][0][0], demolish[BuildingType.COAL_MINE.getValue()][0][1]);
                drawBoxedCountPair(canvas, 10, 104, demolish[BuildingType.ORE_MINE.getValue()][0][0], demolish[BuildingType.ORE_MINE.getValue()][0][1]);
                drawBoxedCountPair(canvas, 10, 128, demolish[BuildingType.STONE_MINE.getValue()][0][0], demolish[BuildingType.STONE_MINE.getValue()][0][1]);
                return;
            }
            case BOX_STAT_2: {
                int[] militaryBuildingCountersLayout = new int[]{17, 0, 0, 17, 0, 24, 17, 0, 56, 13, 0, 80, 17, 0, 104, 15, 0, 128, 47, 2, 0, 46, 2, 24, 176, 2, 40, 44, 2, 56, 40, 2, 80, 43, 2, 104, 43, 2, 128, 170, 4, 4, 171, 4, 24, 173, 4, 32, 168, 4, 40, 172, 4, 60, 170, 4, 84, 187, 4, 108, 164, 6, 32, 14, 6, 96, 165, 6, 132, 48, 8, 0, 18, 8, 16, 164, 8, 32, 45, 8, 40, 18, 8, 56, 184, 8, 80, 41, 8, 96, 175, 8, 112, 165, 8, 132, 170, 10, 4, 185, 10, 24, 171, 10, 40, 183, 10, 48, 166, 10, 80, 169, 10, 96, 166, 10, 112, 167, 10, 132, 33, 14, 0, 27, 14, 28, 26, 14, 64, 25, 14, 92, 12, 14, 120, -1};
                fillIconGrid((Bitmap)canvas, 129);
                drawButtons(canvas, militaryBuildingCountersLayout);
                // This page mixes slots 0 and 1 per type. The three military types are summed into
                // one icon, and bucket 0, the buildings collectBuildingStats found not passable,
                // gets the last two rows.
                int[][][] counterUpgrades = new int[25][2][2];
                collectBuildingStats(SerflingsGame.getInstance().getLocalView(), counterUpgrades);
                drawCountPair(canvas, 6, 0, counterUpgrades[BuildingType.GOLDSMITH.getValue()][1][0], counterUpgrades[BuildingType.GOLDSMITH.getValue()][1][1]);
                drawCountPair(canvas, 6, 16, counterUpgrades[BuildingType.GOLDSMITH.getValue()][0][0], counterUpgrades[BuildingType.GOLDSMITH.getValue()][0][1]);
                drawCountPair(canvas, 6, 40, counterUpgrades[BuildingType.STEEL_WORKER.getValue()][0][0], counterUpgrades[BuildingType.STEEL_WORKER.getValue()][0][1]);
                drawCountPair(canvas, 6, 56, counterUpgrades[BuildingType.STEEL_WORKER.getValue()][1][0], counterUpgrades[BuildingType.STEEL_WORKER.getValue()][1][1]);
                drawCountPair(canvas, 6, 80, counterUpgrades[BuildingType.SAWMILL.getValue()][1][0], counterUpgrades[BuildingType.SAWMILL.getValue()][1][1]);
                drawBoxedCountPair(canvas, 12, 0, counterUpgrades[BuildingType.GUARD_ROOM.getValue()][1][0] + counterUpgrades[BuildingType.WATCH_TOWER.getValue()][1][0] + counterUpgrades[BuildingType.GARRISON.getValue()][1][0], counterUpgrades[BuildingType.GUARD_ROOM.getValue()][1][1] + counterUpgrades[BuildingType.WATCH_TOWER.getValue()][1][1] + counterUpgrades[BuildingType.GARRISON.getValue()][1][1]);
                drawCountPair(canvas, 12, 20, counterUpgrades[BuildingType.ARMOURER.getValue()][0][0], counterUpgrades[BuildingType.ARMOURER.getValue()][0][1]);
                drawCountPair(canvas, 12, 36, counterUpgrades[BuildingType.ARMOURER.getValue()][1][0], counterUpgrades[BuildingType.ARMOURER.getValue()][1][1]);
                drawCountPair(canvas, 12, 56, counterUpgrades[BuildingType.TOOLMAKER.getValue()][1][0], counterUpgrades[BuildingType.TOOLMAKER.getValue()][1][1]);
                drawCountPair(canvas, 12, 72, counterUpgrades[BuildingType.TOOLMAKER.getValue()][0][0], counterUpgrades[BuildingType.TOOLMAKER.getValue()][0][1]);
                drawCountPair(canvas, 12, 92, counterUpgrades[BuildingType.BOAT_YARD.getValue()][0][0], counterUpgrades[BuildingType.BOAT_YARD.getValue()][0][1]);
                drawBoxedCountPair(canvas, 12, 112, counterUpgrades[0][0][0], counterUpgrades[0][0][1]);
                drawBoxedCountPair(canvas, 12, 128, counterUpgrades[0][1][0], counterUpgrades[0][1][1]);
                return;
            }
            case BOX_STAT_3: {
                // Indexed by profession type id, 27 entries.
                int[] breakdownValues = new int[27];
                fillIconGrid((Bitmap)canvas, 129);

                // Counts, by kind, the serfs whose map bit is set, whose tile type equals the
                // local view's getPlayerCount value, and which are staying inside a stock.
                for(int i = 1; i < SerflingsGame.getInstance().game.state.unitCount; ++i) {
                    if(TileFlags.getMapBit(i) > 0) {
                        ControllerWrapper cell = MapHelper.getSite(i);
                        if(TileFlags.getTileType(cell) == SerflingsGame.getInstance().getLocalView().getPlayerCount()) {
                            if(cell.getActiveLayer() == SerflingTask.STAYING_INSIDE_STOCK) {
                                ++breakdownValues[TileFlags.getTileKind(cell).getTypeId()];
                            }
                        }
                    }
                }

                // Then, for each owned zone with generic serfs, adds the generic serfs to the
                // kinds that need no tool, and the generic serfs capped by the tool count to the
                // others. Example: 5 generic serfs and 2 axes add 2 woodcutters. Toolmakers are
                // capped by the smaller of hammers and saws.
                for(int d = 0; d < SerflingsGame.getInstance().game.state.bridgeCount; ++d) {
                    if(BitMask.isSet(SerflingsGame.getInstance().game.state.buildingData[d >> 3], 7 - (d & 7)) > 0) {
                        ZoneInfo z2 = MapHelper.getZone(d);
                        if(z2.getOwner() == SerflingsGame.getInstance().getLocalView().getPlayerCount() && z2.getGenericSerfs() > 0) {
                            breakdownValues[SerflingProfession.CARRIER.getTypeId()] += z2.getGenericSerfs();
                            breakdownValues[SerflingProfession.FORESTER.getTypeId()] += z2.getGenericSerfs();
                            breakdownValues[SerflingProfession.STEEL_WORKER.getTypeId()] += z2.getGenericSerfs();
                            breakdownValues[SerflingProfession.FARMER_PIGS.getTypeId()] += z2.getGenericSerfs();
                            breakdownValues[SerflingProfession.MILLER.getTypeId()] += z2.getGenericSerfs();
                            breakdownValues[SerflingProfession.BAKER.getTypeId()] += z2.getGenericSerfs();
                            breakdownValues[SerflingProfession.JOINER.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.SAW.getIndex()]);
                            breakdownValues[SerflingProfession.FERRYMAN.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.BOAT.getIndex()]);
                            breakdownValues[SerflingProfession.GRADER.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.SHOVEL.getIndex()]);
                            breakdownValues[SerflingProfession.CONSTRUCTION_WORKER.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.HAMMER.getIndex()]);
                            breakdownValues[SerflingProfession.WOODCUTTER.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.AXE.getIndex()]);
                            breakdownValues[SerflingProfession.STONECUTTER.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.PICK.getIndex()]);
                            breakdownValues[SerflingProfession.MINE_WORKER.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.PICK.getIndex()]);
                            breakdownValues[SerflingProfession.FISHERMAN.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.FISHING_ROD.getIndex()]);
                            breakdownValues[SerflingProfession.BUTCHER.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.HATCHET.getIndex()]);
                            breakdownValues[SerflingProfession.FARMER_CORN.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.SCYTHE.getIndex()]);
                            breakdownValues[SerflingProfession.DOCKER.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.HAMMER.getIndex()]);
                            breakdownValues[SerflingProfession.TOOL_MAKER.getTypeId()] += Math.min(z2.getGenericSerfs(), Math.min(z2.getResources()[Good.HAMMER.getIndex()], z2.getResources()[Good.SAW.getIndex()]));
                            breakdownValues[SerflingProfession.SMITH.getTypeId()] += Math.min(z2.getGenericSerfs(), Math.min(z2.getResources()[Good.HAMMER.getIndex()], z2.getResources()[Good.NIPPERS.getIndex()]));
                            breakdownValues[SerflingProfession.GEOLOGIST.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.HAMMER.getIndex()]);
                            breakdownValues[SerflingProfession.KNIGHT_GRADE_1.getTypeId()] += Math.min(z2.getGenericSerfs(), Math.min(z2.getResources()[Good.SWORD.getIndex()], z2.getResources()[Good.SHIELD.getIndex()]));
                        }
                    }
                }

                // Same icon list as professionLayout, but counts are shown as drawSerfCount band
                // icons, not digits.
                drawButtons(canvas, new int[]{9, 1, 0, 10, 1, 16, 11, 1, 32, 12, 1, 48, 33, 1, 64, 32, 1, 80, 31, 1, 96, 30, 1, 112, 29, 1, 128, 13, 6, 0, 14, 6, 16, 18, 6, 32, 15, 6, 48, 16, 6, 64, 17, 6, 80, 25, 6, 96, 26, 6, 112, 27, 6, 128, 19, 11, 0, 20, 11, 16, 21, 11, 32, 22, 11, 48, 23, 11, 64, 24, 11, 80, 28, 11, 96, 130, 11, 112, -1});
                drawSerfCount(canvas, 3, 0, breakdownValues[SerflingProfession.CARRIER.getTypeId()]);
                drawSerfCount(canvas, 3, 16, breakdownValues[SerflingProfession.FERRYMAN.getTypeId()]);
                drawSerfCount(canvas, 3, 32, breakdownValues[SerflingProfession.GRADER.getTypeId()]);
                drawSerfCount(canvas, 3, 48, breakdownValues[SerflingProfession.CONSTRUCTION_WORKER.getTypeId()]);
                drawSerfCount(canvas, 3, 64, breakdownValues[SerflingProfession.KNIGHT_GRADE_5.getTypeId()]);
                drawSerfCount(canvas, 3, 80, breakdownValues[SerflingProfession.KNIGHT_GRADE_4.getTypeId()]);
                drawSerfCount(canvas, 3, 96, breakdownValues[SerflingProfession.KNIGHT_GRADE_3.getTypeId()]);
                drawSerfCount(canvas, 3, 112, breakdownValues[SerflingProfession.KNIGHT_GRADE_2.getTypeId()]);
                drawSerfCount(canvas, 3, 128, breakdownValues[SerflingProfession.KNIGHT_GRADE_1.getTypeId()]);
                drawSerfCount(canvas, 8, 0, breakdownValues[SerflingProfession.WOODCUTTER.getTypeId()]);
                drawSerfCount(canvas, 8, 16, breakdownValues[SerflingProfession.JOINER.getTypeId()]);
                drawSerfCount(canvas, 8, 32, breakdownValues[SerflingProfession.STEEL_WORKER.getTypeId()]);
                drawSerfCount(canvas, 8, 48, breakdownValues[SerflingProfession.STONECUTTER.getTypeId()]);
                drawSerfCount(canvas, 8, 64, breakdownValues[SerflingProfession.FORESTER.getTypeId()]);
                drawSerfCount(canvas, 8, 80, breakdownValues[SerflingProfession.MINE_WORKER.getTypeId()]);
                drawSerfCount(canvas, 8, 96, breakdownValues[SerflingProfession.DOCKER.getTypeId()]);
                drawSerfCount(canvas, 8, 112, breakdownValues[SerflingProfession.TOOL_MAKER.getTypeId()]);
                drawSerfCount(canvas, 8, 128, breakdownValues[SerflingProfession.SMITH.getTypeId()]);
                drawSerfCount(canvas, 13, 0, breakdownValues[SerflingProfession.FISHERMAN.getTypeId()]);
                drawSerfCount(canvas, 13, 16, breakdownValues[SerflingProfession.FARMER_PIGS.getTypeId()]);
                drawSerfCount(canvas, 13, 32, breakdownValues[SerflingProfession.BUTCHER.getTypeId()]);
                drawSerfCount(canvas, 13, 48, breakdownValues[SerflingProfession.FARMER_CORN.getTypeId()]);
                drawSerfCount(canvas, 13, 64, breakdownValues[SerflingProfession.MILLER.getTypeId()]);
                drawSerfCount(canvas, 13, 80, breakdownValues[SerflingProfession.BAKER.getTypeId()]);
                drawSerfCount(canvas, 13, 96, breakdownValues[SerflingProfession.GEOLOGIST.getTypeId()]);
                drawSerfCount(canvas, 13, 112, breakdownValues[SerflingProfession.NO_PROFESSION.getTypeId()]);
                return;
            }
            case BOX_STAT_4: {
                fillIconGrid((Bitmap)canvas, 129);
                int[] amounts = new int[26];

                // Sums the 26 goods of each zone that is marked in buildingData and owned by the
                // local view; drawGoodsPanel then adds the local extras.
                for(int t = 0; t < SerflingsGame.getInstance().game.state.bridgeCount; ++t) {
                    if(BitMask.isSet(SerflingsGame.getInstance().game.state.buildingData[t >> 3], 7 - (t & 7)) > 0) {
                        ZoneInfo z = MapHelper.getZone(t);
                        if(z.getOwner() == SerflingsGame.getInstance().getLocalView().getPlayerCount()) {
                            for(int j = 0; j < 26; ++j) {
                                amounts[j] += z.getResources()[j];
                            }
                        }
                    }
                }

                drawGoodsPanel(canvas, amounts, true);
                drawLandButton(canvas, 14, 128, 60);
                return;
            }
            case BOX_STAT_6: {
                fillIconGrid((Bitmap)canvas, 129);
                int total = 0;

                // The total skips CARRIER_INVENTORY and is drawn as the earnings line.
                for(int profession = 0; profession < 27; ++profession) {
                    if(profession != SerflingProfession.CARRIER_INVENTORY.getTypeId()) {
                        total += SerflingsGame.getInstance().getLocalView().getHarvestCounts()[profession];
                    }
                }

                drawSerfCounts(canvas, SerflingsGame.getInstance().getLocalView().getHarvestCounts(), total);
                return;
            }
            case BOX_STAT_8: {
                Bitmap bitmap = canvas;
                int[] statButtons = {88, 14, 0, 89, 0, 100, 65, 8, 112, 66, 10, 112, 67, 8, 128, 68, 10, 128, 69, 2, 112, 64,
                        4, 112, 62, 2, 128, 63, 4, 128, 307, 14, 112, 60, 14, 128, -1};
                // The selection packs the graph options: bits 2-3 are the time scale and bits 0-1
                // the category. For example, 13 (binary 1101) gives time scale 3 and category 1.
                // statistics below is indexed by the whole value, not by these four bits.
                int selection = SerflingsGame.getInstance().getFrameSkip();
                int timeScale = selection >> 2 & 3;
                int category = selection & 3;
                // Rows 0 to 96 take icon timeScale + 132, so the graph background changes with
                // those bits.
                drawIconRow(bitmap, timeScale + 132, 0);
                drawIconRow(bitmap, timeScale + 132, 16);
                drawIconRow(bitmap, timeScale + 132, 32);
                drawIconRow(bitmap, timeScale + 132, 48);
                drawIconRow(bitmap, timeScale + 132, 64);
                drawIconRow(bitmap, timeScale + 132, 80);
                drawIconRow(bitmap, timeScale + 132, 96);
                drawIconRow(bitmap, 136, 108);
                drawIconRow(bitmap, 129, 116);
                drawIconRow(bitmap, 137, 132);
                drawButtons(bitmap, statButtons);
                // Icon 106 marks the current choices. timeScale bit 0 picks column 1 or 6 and bit
                // 1 picks y 116 or 132; category does the same with columns 7 and 12. Example:
                // timeScale 2 marks column 1, y 132.
                drawLandButton(bitmap, BitMask.getBit(timeScale, 0) <= 0 ? 1 : 6, BitMask.getBit(timeScale, 1) <= 0 ? 116 : 132, 106);
                drawLandButton(bitmap, BitMask.getBit(category, 0) <= 0 ? 7 : 12, BitMask.getBit(category, 1) <= 0 ? 116 : 132, 106);
                // Each category has three icons, 94 + 3 * category up to that plus 2, drawn at
                // columns 2, 6 and 10.
                drawLandButton(bitmap, 2, 103, 94 + 3 * category);
                drawLandButton(bitmap, 6, 103, 94 + 3 * category + 1);
                drawLandButton(bitmap, 10, 103, 94 + 3 * category + 2);
                // The start index is the newest sample for this category.
                int start = SerflingsGame.getInstance().game.state.playerScores[category];
                // Players are drawn from view 3 down to view 0, so view 0's line is painted last.
                // Views without flag bit 6 are skipped.
                for (int playerSlot = 0; playerSlot < 4; playerSlot++) {
                    GameStateFacade player = BitMask.cellData.playerViews[4 - playerSlot - 1];
                    if (BitOps.getBit(player.state.flags, 6) != 0) {
                        int[] series = player.state.statistics[selection];
                        int color = ((PlayerSlot) SerflingsGame.getInstance().game.state.config.players
                                .get(player.state.getIndex())).color.getPalette()[0];
                        int index = start;
                        int previous;
                        // Zeros are raised to 1, so the line stays one pixel above the baseline at
                        // y 109. previous starts at the newest sample, so the first step is flat.
                        if ((previous = series[index]) == 0) {
                            previous++;
                        }
                        // The history is a ring buffer of 111 samples, drawn from newest (right) to oldest (left).
                        for (int x = 0; x < 111; x++) {
                            int value = series[index];
                            index = index > 0 ? index - 1 : 110;
                            if (value == 0) {
                                value++;
                            }
                            // A rise is split over two adjacent columns. Example: previous 4,
                            // value 10 gives half 3, filling y 102 to 104 in column 119 - x, and
                            // the other 3 pixels fill y 99 to 101 one column left. A fall is
                            // filled downward the same way, and an equal value draws a 2 by 1
                            // dash.
                            if (value > 0 || previous > 0) {
                                if (value > previous) {
                                    int diff = value - previous;
                                    int half = diff / 2;
                                    bitmap.fillRect(119 - x, 109 - half - previous, 1, half, color);
                                    bitmap.fillRect(119 - x - 1, 109 - value, 1, diff - half, color);
                                } else if (value == previous) {
                                    bitmap.fillRect(119 - x - 1, 109 - value, 2, 1, color);
                                } else {
                                    int diff = previous - value;
                                    int half = diff / 2;
                                    bitmap.fillRect(119 - x, 109 - previous, 1, half, color);
                                    int rest = diff - half;
                                    bitmap.fillRect(119 - x - 1, 109 - value - rest, 1, rest, color);
                                }
                            }
                            previous = value;
                        }
                    }
                }
                return;
            }
            // The building count pages share their sprite lists with picker pages 1 to 4 and put
            // each count near its building.
            case BOX_STAT_BLD_1:
                fillIconGrid((Bitmap)canvas, 129);
                drawTreeList(canvas, new int[]{192, 0, 5, 171, 2, 77, 158, 8, 7, 152, 6, 69, -1});
                drawBuildingTypeCount(canvas, 2, 105, BuildingType.GUARD_ROOM.getValue());
                drawBuildingTypeCount(canvas, 10, 53, BuildingType.WATCH_TOWER.getValue());
                drawBuildingTypeCount(canvas, 9, 130, BuildingType.GARRISON.getValue());
                drawBuildingTypeCount(canvas, 4, 61, BuildingType.STOCK.getValue());
                drawLandButton(canvas, 0, 128, 61);
                drawLandButton(canvas, 14, 128, 60);
                return;
            case BOX_STAT_BLD_2:
                fillIconGrid((Bitmap)canvas, 129);
                drawTreeList(canvas, new int[]{153, 0, 4, 160, 8, 6, 157, 0, 68, 169, 8, 65, 174, 12, 57, 170, 4, 105, 168, 8, 107, -1});
                drawBuildingTypeCount(canvas, 3, 54, BuildingType.TOOLMAKER.getValue());
                drawBuildingTypeCount(canvas, 10, 48, BuildingType.SAWMILL.getValue());
                drawBuildingTypeCount(canvas, 3, 95, BuildingType.ARMOURER.getValue());
                drawBuildingTypeCount(canvas, 8, 95, BuildingType.STONECUTTER.getValue());
                drawBuildingTypeCount(canvas, 12, 95, BuildingType.BOAT_YARD.getValue());
                drawBuildingTypeCount(canvas, 5, 132, BuildingType.FORESTER.getValue());
                drawBuildingTypeCount(canvas, 9, 132, BuildingType.WOODCUTTER.getValue());
                drawLandButton(canvas, 0, 128, 61);
                drawLandButton(canvas, 14, 128, 60);
                return;
            case BOX_STAT_BLD_3:
                fillIconGrid((Bitmap)canvas, 129);
                drawTreeList(canvas, new int[]{155, 0, 2, 154, 8, 3, 167, 0, 61, 156, 8, 60, 188, 4, 75, 162, 8, 100, -1});
                drawBuildingTypeCount(canvas, 3, 48, BuildingType.FARMER_PIGS.getValue());
                drawBuildingTypeCount(canvas, 11, 48, BuildingType.FARMER_CORN.getValue());
                drawBuildingTypeCount(canvas, 0, 92, BuildingType.FISHERMAN.getValue());
                drawBuildingTypeCount(canvas, 11, 87, BuildingType.BUTCHER.getValue());
                drawBuildingTypeCount(canvas, 5, 134, BuildingType.WINDMILL.getValue());
                drawBuildingTypeCount(canvas, 10, 134, BuildingType.BAKERY.getValue());
                drawLandButton(canvas, 0, 128, 61);
                drawLandButton(canvas, 14, 128, 60);
                return;
            case BOX_STAT_BLD_4:
                fillIconGrid((Bitmap)canvas, 129);
                drawTreeList(canvas, new int[]{163, 0, 4, 164, 4, 4, 165, 8, 4, 166, 12, 4, 161, 2, 90, 159, 8, 90, -1});
                drawBuildingTypeCount(canvas, 0, 71, BuildingType.STONE_MINE.getValue());
                drawBuildingTypeCount(canvas, 4, 71, BuildingType.COAL_MINE.getValue());
                drawBuildingTypeCount(canvas, 8, 71, BuildingType.ORE_MINE.getValue());
                drawBuildingTypeCount(canvas, 12, 71, BuildingType.GOLD_MINE.getValue());
                drawBuildingTypeCount(canvas, 4, 130, BuildingType.STEEL_WORKER.getValue());
                drawBuildingTypeCount(canvas, 9, 130, BuildingType.GOLDSMITH.getValue());
                drawLandButton(canvas, 0, 128, 61);
                drawLandButton(canvas, 14, 128, 60);
                return;
            default:
                return;
            case BOX_SETT_SELECT:
                fillIconGrid((Bitmap)canvas, 311);
                drawButtons(canvas, new int[]{230, 1, 8, 231, 6, 8, 232, 11, 8, 234, 1, 48, 235, 6, 48, 299, 11, 48, 233, 1, 88, 298, 6, 88, 61, 12, 104, 60, 14, 128, 285, 4, 128, 286, 0, 128, -1});
                // Icon 224 at column 8, y 128 sits on the ACTION_SHOW_SAVE area. It is drawn only
                // without platform restrictions or once they are lifted.
                if(!Platform.hasRestrictions() || Platform.hasRestrictions() && Platform.restrictionsLifted()) {
                    drawButtons(canvas, new int[]{224, 8, 128, -1});
                }

                return;
            case BOX_SETT_1: {
                // Settings page 1: four bars, each drawn one pixel above its slider hit area.
                int[] soundSettingsButtons = new int[]{34, 4, 1, 36, 7, 1, 39, 10, 1, 60, 14, 128, 295, 1, 8, -1};
                int[] soundSettingsLabels = new int[]{163, 12, 21, 164, 8, 41, 165, 4, 61, 166, 0, 81, -1};
                fillIconGrid((Bitmap)canvas, 311);
                drawTreeList(canvas, soundSettingsLabels);
                drawButtons(canvas, soundSettingsButtons);
                GameStateFacade player = SerflingsGame.getInstance().getLocalView();
                drawSettingBar(canvas, 4, 21, player.state.getStoneMinePriority());
                drawSettingBar(canvas, 0, 41, player.state.getCoalMinePriority());
                drawSettingBar(canvas, 8, 114, player.state.getOreMinePriority());
                drawSettingBar(canvas, 4, 133, player.state.getGoldMinePriority());
                return;
            }
            case BOX_SETT_2: {
                // Settings page 2: five bars in the same relation to their slider areas.
                int[] controlSettingsButtons = new int[]{41, 9, 25, 45, 9, 119, 60, 14, 128, 295, 13, 8, -1};
                int[] controlSettingsLabels = new int[]{186, 2, 0, 174, 2, 41, 153, 8, 54, 157, 0, 102, -1};
                fillIconGrid((Bitmap)canvas, 311);
                drawTreeList(canvas, controlSettingsLabels);
                drawButtons(canvas, controlSettingsButtons);
                GameStateFacade player = SerflingsGame.getInstance().getLocalView();
                drawSettingBar(canvas, 0, 26, player.state.getForesterOutput());
                drawSettingBar(canvas, 0, 36, player.state.getBoatYardPriority());
                drawSettingBar(canvas, 8, 44, player.state.getToolmakerPriorityA());
                drawSettingBar(canvas, 8, 103, player.state.getToolmakerPriorityB());
                drawSettingBar(canvas, 0, 130, player.state.getArmourerPriorityB());
                return;
            }
            case BOX_SETT_3: {
                // Settings page 3: five bars, again one pixel above their slider areas.
                int[] helpSettingsButtons = new int[]{46, 7, 19, 37, 8, 101, 60, 14, 128, 295, 1, 60, -1};
                int[] helpSettingsLabels = new int[]{161, 0, 1, 159, 10, 0, 157, 4, 56, 188, 12, 61, 155, 0, 101, -1};
                fillIconGrid((Bitmap)canvas, 311);
                drawTreeList(canvas, helpSettingsLabels);
                drawButtons(canvas, helpSettingsButtons);
                GameStateFacade player = SerflingsGame.getInstance().getLocalView();
                drawSettingBar(canvas, 0, 39, player.state.getSteelWorkerPriority());
                drawSettingBar(canvas, 8, 39, player.state.getGoldsmithPriority());
                drawSettingBar(canvas, 4, 47, player.state.getArmourerPriorityA());
                drawSettingBar(canvas, 0, 92, player.state.getPigFarmPriority());
                drawSettingBar(canvas, 8, 118, player.state.getWindmillPriority());
                return;
            }
            // Same layout as drawSett6Box, but the ranks come from flagPriorities.
            case BOX_SETT_5: {
                int[] gameSettingsButtons = new int[]{237, 1, 120, 238, 3, 120, 239, 9, 120, 240, 11, 120, 295, 1, 4, 60, 14, 128, -1};
                fillIconGrid((Bitmap)canvas, 311);
                drawButtons(canvas, gameSettingsButtons);
                drawSettingValues(canvas, SerflingsGame.getInstance().getLocalView().state.flagPriorities);
                // The sprite id moves with selectedTransport, starting at 33.
                drawLandButton(canvas, 6, 120, 33 + SerflingsGame.getInstance().getLocalView().state.selectedTransport);
                return;
            }
            case BOX_SETT_6:
                this.drawSett6Box(canvas);
                return;
            case BOX_SETT_4: {
                // Tool bars read getRoadGrid in the index order the ToolPriorityMessage cases
                // send.
                int[] roadStockButtons = new int[]{49, 1, 0, 50, 1, 16, 54, 1, 32, 55, 1, 48, 53, 1, 64, 56, 1, 80, 57, 1, 96, 52, 1, 112, 51, 1, 128, 60, 14, 128, 295, 13, 8, -1};
                fillIconGrid((Bitmap)canvas, 311);
                drawButtons(canvas, roadStockButtons);
                drawSettingBar(canvas, 4, 4, SerflingsGame.getInstance().getLocalView().getRoadGrid()[0]);
                drawSettingBar(canvas, 4, 20, SerflingsGame.getInstance().getLocalView().getRoadGrid()[1]);
                drawSettingBar(canvas, 4, 36, SerflingsGame.getInstance().getLocalView().getRoadGrid()[5]);
                drawSettingBar(canvas, 4, 52, SerflingsGame.getInstance().getLocalView().getRoadGrid()[6]);
                drawSettingBar(canvas, 4, 68, SerflingsGame.getInstance().getLocalView().getRoadGrid()[4]);
                drawSettingBar(canvas, 4, 84, SerflingsGame.getInstance().getLocalView().getRoadGrid()[7]);
                drawSettingBar(canvas, 4, 100, SerflingsGame.getInstance().getLocalView().getRoadGrid()[8]);
                drawSettingBar(canvas, 4, 116, SerflingsGame.getInstance().getLocalView().getRoadGrid()[3]);
                drawSettingBar(canvas, 4, 132, SerflingsGame.getInstance().getLocalView().getRoadGrid()[2]);
                return;
            }
            case BOX_KNIGHT_LEVEL: {
                // Each level is read as three bits; values 5 and 6 show ERROR.
                String[] levelTypes = new String[]{Messages.get("window.setting.border.minimum"), Messages.get("window.setting.border.weak"), Messages.get("window.setting.border.medium"), Messages.get("window.setting.border.good"), Messages.get("window.setting.border.full"), "ERROR", "ERROR"};
                int[] knightLevelButtons = new int[]{226, 0, 2, 227, 0, 36, 228, 0, 70, 229, 0, 104, 220, 4, 2, 221, 6, 2, 220, 4, 18, 221, 6, 18, 220, 4, 36, 221, 6, 36, 220, 4, 52, 221, 6, 52, 220, 4, 70, 221, 6, 70, 220, 4, 86, 221, 6, 86, 220, 4, 104, 221, 6, 104, 220, 4, 120, 221, 6, 120, 60, 14, 128, -1};
                fillIconGrid((Bitmap)canvas, 311);
                GameStateFacade cw = SerflingsGame.getInstance().getLocalView();
                // Entry 3 fills the top pair, its bits 4 to 6 on the first line and its low three
                // bits on the second, next to the MAX and MIN buttons. Entries 2, 1 and 0 follow,
                // 34 pixels apart.
                drawLabel(canvas, 8, 8, levelTypes[cw.getKnightLevels()[3] >> 4 & 7]);
                drawLabel(canvas, 8, 19, levelTypes[cw.getKnightLevels()[3] & 7]);
                drawLabel(canvas, 8, 42, levelTypes[cw.getKnightLevels()[2] >> 4 & 7]);
                drawLabel(canvas, 8, 53, levelTypes[cw.getKnightLevels()[2] & 7]);
                drawLabel(canvas, 8, 76, levelTypes[cw.getKnightLevels()[1] >> 4 & 7]);
                drawLabel(canvas, 8, 87, levelTypes[cw.getKnightLevels()[1] & 7]);
                drawLabel(canvas, 8, 110, levelTypes[cw.getKnightLevels()[0] >> 4 & 7]);
                drawLabel(canvas, 8, 121, levelTypes[cw.getKnightLevels()[0] & 7]);
                drawButtons(canvas, knightLevelButtons);
                return;
            }
            case BOX_MINE_BUILDING: {
                int[] mineLabels = new int[]{163, 2, 8, 164, 8, 8, 165, 4, 77, 166, 10, 77, -1};
                fillIconGrid((Bitmap)canvas, 131);
                // The player's sprite is drawn inside the BUILD_FLAG area only when a flag can be
                // placed at the selected position.
                if(BitMask.canPlaceFlag(BuildTool.getSelectedPosition(), SerflingsGame.getInstance().getLocalView())) {
                    drawSprite(canvas, 2, 114, 128 + 4 * SerflingsGame.getInstance().getLocalView().getPlayerCount());
                }

                drawTreeList(canvas, mineLabels);
                return;
            }
            case BOX_ADV_1_BLD: {
                int[] advancedBuildingLabels = new int[]{156, 0, 15, 157, 8, 15, 161, 0, 50, 160, 8, 50, 162, 2, 100, 159, 10, 96, -1};
                fillIconGrid((Bitmap)canvas, 131);
                drawTreeList(canvas, advancedBuildingLabels);
                drawLandButton(canvas, 0, 128, 61);
                return;
            }
            case BOX_ADV_2_BLD: {
                int[] advancedBuildingLabels = new int[]{158, 2, 99, 152, 8, 84, 153, 0, 1, 192, 0, 46, 154, 8, 1, 155, 8, 45, -1};
                int firstEntry = 0;
                // With allowedCount not above 0, firstEntry skips the first two triples, sprites
                // 158 and 152, which sit on or next to the ACTION_BUILD_TOWER and
                // ACTION_BUILD_FORTRESS areas.
                if(BitMask.allowedCount(SerflingsGame.getInstance().game) <= 0) {
                    firstEntry += 6;
                }
                fillIconGrid((Bitmap)canvas, 131);
                drawTreeListFrom(canvas, advancedBuildingLabels, firstEntry);
                drawLandButton(canvas, 0, 128, 61);
                return;
            }
            case BOX_BLD_STOCK:
                drawStockPanel(canvas);
                return;
            case BOX_DEMOLISH:
                drawDemolishWarning(canvas);
                break;
            // Repaints only the attackKnights count.
            case BOX_START_ATTACK_REDRAW:
                attach((Bitmap)canvas);
                return;
            case BOX_START_ATTACK: {
                int[] attackerLabels = new int[]{0, 2, 33, 10, 6, 30, 7, 10, 33, 12, 14, 30, 14, 2, 36, 2, 6, 39, 11, 10, 36, 4, 12, 39, 8, 8, 42, 15, 12, 42, -1};
                int[] attackTopButtons = new int[]{216, 1, 80, 217, 5, 80, 218, 9, 80, 219, 13, 80, 220, 4, 112, 221, 10, 112, 222, 0, 128, 60, 14, 128, -1};
                fillIconGrid((Bitmap)canvas, 131);

                // Uses its own loop with >= 0 because this list starts with sprite 0, which
                // drawTreeListFrom would take as the end.
                for(int i = 0; attackerLabels[i] >= 0; i += 3) {
                    drawSprite(canvas, attackerLabels[i + 1], attackerLabels[i + 2], attackerLabels[i]);
                }

                GameStateFacade cw2 = SerflingsGame.getInstance().getLocalView();
                CellInfo cell2 = BitMask.cellData.buildingViews[cw2.state.attackTarget];
                // The target sprite's y depends on the target type; an unexpected type is reported
                // through Assert.fail and keeps 0.
                int castleOnTop = 0;
                switch(cell2.getBuildingType()) {
                    case GUARD_ROOM:
                        castleOnTop = 50;
                        break;
                    case WATCH_TOWER:
                        castleOnTop = 32;
                        break;
                    case GARRISON:
                        castleOnTop = 17;
                        break;
                    case CASTLE:
                        castleOnTop = 0;
                        break;
                    default:
                        net.syretra.game.serflings.debug.Assert.fail("Unexpected attack target type", false);
                }

                drawSprite(canvas, 0, castleOnTop, BitMask.spriteIds[cell2.getBuildingType().getValue()]);
                drawButtons(canvas, attackTopButtons);

                // One count per distance at columns 1, 5, 9 and 13, below icons 216 to 219.
                for(int i = 0; i < 4; ++i) {
                    drawNumber(canvas, 1 + 4 * i, 96, SerflingsGame.getInstance().getLocalView().state.attackersByDistance[i]);
                }

                attach((Bitmap)canvas);
                return;
            }
            // Unlike the resource mode page, failed checks here close the box instead of playing
            // the error sound: boxIndex 0, a destroyed building, or a type other than stock or
            // castle.
            case BOX_CASTLE_RES: {
                fillIconGrid((Bitmap)canvas, 312);
                drawButtons(canvas, exitButtonLayout);
                if(boxIndex == 0) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    return;
                }

                CellInfo castle = BitMask.cellData.buildingViews[boxIndex];
                if(castle.isDestroyed()) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    return;
                }

                if(castle.getBuildingType().getValue() != BuildingType.STOCK.getValue() && castle.getBuildingType().getValue() != BuildingType.CASTLE.getValue()) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    return;
                }

                // The local extras are added only for the castle.
                drawGoodsPanel(canvas, BitMask.cellData.inventoryViews[castle.getOwnerId()].getResources(), castle.getBuildingType() == BuildingType.CASTLE);
                return;
            }
            case BOX_MINE_OUTPUT: {
                fillIconGrid((Bitmap)canvas, 312);
                if(this.boxIndex == 0) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    return;
                }

                CellInfo cellInfo = BitMask.cellData.buildingViews[this.boxIndex];
                if(cellInfo.isDestroyed()) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    return;
                }

                BuildingType buildingType = cellInfo.getBuildingType();
                if(buildingType != BuildingType.STONE_MINE && buildingType != BuildingType.COAL_MINE && buildingType != BuildingType.ORE_MINE && buildingType != BuildingType.GOLD_MINE) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    return;
                }

                drawSprite(canvas, 6, 60, BitMask.spriteIds[buildingType.getValue()]);
                drawLandButton(canvas, 10, 75, cellInfo.isActive() ? 17 : 220);
                // The count from slot 0's high nibble is split between left column 1, which gets
                // the larger half, and right column 13, each centred on y 90. Example: 5 gives
                // three left at y 66, 82 and 98, and two right at y 74 and 90.
                int pigCount = cellInfo.getSlots()[0].getHighNibble();
                int topPigs = pigCount + 1 >> 1;
                int bottomPigs = pigCount >> 1;
                Building building = cellInfo.building;
                boolean exactSlots = ConfigManager.getConfig().separateMineFood;
                boolean slotsValid = true;
                List<Integer> pigSlots = new ArrayList<>();
                // slots[1] packs two 4-bit counts. When they add up to more than the slot count,
                // painting clears slots[1] and every icon becomes 36. Otherwise the list holds
                // that many 34 icons and then that many 39 icons.
                int top = building.slots[1] & 0xF;
                int bottom = (building.slots[1] & 0xF0) >>> 4;
                if(pigCount - top - bottom < 0) {
                    slotsValid = false;
                    building.slots[1] = 0;
                } else {
                    for(; top > 0; --top) {
                        pigSlots.add(Integer.valueOf(34));
                    }

                    for(; bottom > 0; --bottom) {
                        pigSlots.add(Integer.valueOf(39));
                    }
                }

                int animalIndex = 0;

                int i;
                for(i = 0; i < topPigs; ++i) {
                    // With separateMineFood on and valid counts, the list is used up in order,
                    // left column first, and the remaining icons become 36; with it off, all icons
                    // are 36.
                    if(exactSlots && slotsValid && animalIndex < pigSlots.size()) {
                        drawLandButton(canvas, 1, 90 - topPigs * 8 + (i << 4), pigSlots.get(animalIndex));
                        ++animalIndex;
                    } else {
                        drawLandButton(canvas, 1, 90 - topPigs * 8 + (i << 4), 36);
                    }
                }

                for(i = 0; i < bottomPigs; ++i) {
                    if(exactSlots && slotsValid && animalIndex < pigSlots.size()) {
                        drawLandButton(canvas, 13, 90 - bottomPigs * 8 + (i << 4), pigSlots.get(animalIndex));
                        ++animalIndex;
                    } else {
                        drawLandButton(canvas, 13, 90 - bottomPigs * 8 + (i << 4), 36);
                    }
                }

                // Each set bit among bits 0 to 14 of getY adds its weight to pos. Example: bits 0
                // and 2 set give 10 + 9 = 19.
                int[] period = new int[]{10, 10, 9, 9, 8, 8, 7, 7, 6, 6, 5, 5, 4, 3, 2, 1};
                int pos = 0;

                String points;
                int x;
                int ohBabe;
                for(ohBabe = 0; ohBabe < 15; ++ohBabe) {
                    pos += BitMask.getBit(cellInfo.getY(), ohBabe) > 0?period[ohBabe]:0;
                }

                // ohBabe is reused as the column of the percent sign: 7 after one digit and one
                // further per extra digit, so 19 puts it at column 8.
                ohBabe = 7;
                if(pos >= 100) {
                    ++ohBabe;
                }

                if(pos >= 10) {
                    ++ohBabe;
                }

                drawLabel(canvas, ohBabe, 38, "%");
                drawNumber(canvas, 6, 38, pos);
                // Header lines start at column 1, y 14, 10 pixels apart.
                points = Messages.get("window.mine.header");
                String[] headerLines = Messages.split(points);
                x = 14;
                int lineCount = headerLines.length;

                for(int line = 0; line < lineCount; ++line) {
                    drawLabel(canvas, 1, x, headerLines[line]);
                    x += 10;
                }

                drawLandButton(canvas, 14, 128, 60);
                return;
            }
            // Failed checks break out of the switch, which ends painting just as return would.
            case BOX_ORDERED_BLD: {
                fillIconGrid((Bitmap)canvas, 312);
                if(boxIndex == 0) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    break;
                }

                CellInfo site = BitMask.cellData.buildingViews[boxIndex];
                if(site.isDestroyed()) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    break;
                }

                BuildingType siteType = site.getBuildingType();
                int siteSprite = BitMask.spriteIds[siteType.getValue()];
                int spriteX = 6;
                // Same column rule as drawStockPanel.
                if(siteSprite == 192 || siteSprite < 158) {
                    spriteX = 4;
                }
                drawSprite(canvas, spriteX, 40, siteSprite);
                String[] headerLines = Messages.split(Messages.get("window.site.header"));
                int y = 4;
                int lineCount = headerLines.length;

                for(int line = 0; line < lineCount; ++line) {
                    drawLabel(canvas, 2, y, headerLines[line]);
                    y += 10;
                }

                drawLandButton(canvas, 14, 128, 60);
                return;
            }
            case BOX_DEFENDERS: {
                fillIconGrid((Bitmap)canvas, 312);
                if(boxIndex == 0) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    break;
                }

                CellInfo tower = BitMask.cellData.buildingViews[boxIndex];
                if(tower.isDestroyed()) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    break;
                }

                // Closes unless bit 5 of cellData's bits is set or the tower's type equals the
                // local view's getPlayerCount value.
                if(BitMask.getBit(BitMask.cellData.getBits(), 5) <= 0 && tower.getType() != SerflingsGame.getInstance().getLocalView().getPlayerCount()) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    break;
                }

                if(tower.getBuildingType().getValue() != BuildingType.GUARD_ROOM.getValue() && tower.getBuildingType().getValue() != BuildingType.WATCH_TOWER.getValue() && tower.getBuildingType().getValue() != BuildingType.GARRISON.getValue()) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    break;
                }

                int towerSprite = BitMask.spriteIds[tower.getBuildingType().getValue()];
                int x1 = 0;
                int y1 = 0;
                // The sprite position depends on the military type; an unexpected type is reported
                // through Assert.fail and drawn at 0, 0.
                switch(tower.getBuildingType()) {
                    case GUARD_ROOM:
                        x1 = 6;
                        y1 = 20;
                        break;
                    case WATCH_TOWER:
                        x1 = 4;
                        y1 = 6;
                        break;
                    case GARRISON:
                        x1 = 4;
                        y1 = 1;
                        break;
                    default:
                        net.syretra.game.serflings.debug.Assert.fail("Unexpected military building type", false);
                }

                drawSprite(canvas, x1, y1, towerSprite);
                // Draws icon 48 once per unit of slot 1's high nibble, split like the mine page
                // but centred on y 32. Example: 3 gives two on the left at y 16 and 32 and one on
                // the right at y 24.
                if(tower.getSlots()[1].getHighNibble() > 0) {
                    int leftCount = (tower.getSlots()[1].getHighNibble() + 1) / 2;

                    for(int slot = 0; slot < leftCount; ++slot) {
                        drawLandButton(canvas, 1, 32 - leftCount * 8 + slot * 16, 48);
                    }

                    int rightCount = tower.getSlots()[1].getHighNibble() / 2;

                    for(int slot = 0; slot < rightCount; ++slot) {
                        drawLandButton(canvas, 13, 32 - rightCount * 8 + slot * 16, 48);
                    }
                }

                drawLabel(canvas, 3, 62, Messages.get("window.building.military.header"));
                int serfIndex = tower.getX();
                int position = 0;

                // Walks the chain of knights stationed in the building.
                while(serfIndex != 0) {
                    // Knights fill a grid three wide from column 3, 4 columns apart, in rows 16
                    // pixels apart from y 72, so position 4 lands at column 7, y 88. Each icon is
                    // 7 plus the knight's kind type id.
                    ControllerWrapper knight = MapHelper.getSite(serfIndex);
                    drawLandButton(canvas, 3 + 4 * (position % 3), 72 + 16 * (position / 3), 7 + TileFlags.getTileKind(knight).getTypeId());
                    serfIndex = knight.tileCache.position.getPosition();
                    ++position;
                }

                drawLandButton(canvas, 14, 128, 60);
                return;
            }
            case BOX_SETT_8:
                this.drawSett8Box(canvas);
                return;
            case BOX_PLAYER_FACES:
                this.drawPlayerFacesBox(canvas);
                return;
            case BOX_CASTLE_SERF: {
                int[] serfCounts = new int[27];
                fillIconGrid((Bitmap)canvas, 312);
                drawButtons(canvas, backButtonLayout);
                if(boxIndex == 0) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    break;
                }

                CellInfo stock = BitMask.cellData.buildingViews[boxIndex];
                if(stock.isDestroyed()) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    break;
                }

                BuildingType stockType = stock.getBuildingType();
                if(stockType != BuildingType.STOCK && stockType != BuildingType.CASTLE) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    break;
                }

                ZoneInfo zone = BitMask.cellData.inventoryViews[stock.getOwnerId()];

                // Counts the serfs staying inside a stock whose location's zone is this building's
                // inventory, compared by reference.
                for(int serf = 1; serf < SerflingsGame.getInstance().game.state.unitCount; ++serf) {
                    ControllerWrapper resident;
                    if(TileFlags.getMapBit(serf) > 0
                            && (resident = MapHelper.getSite(serf)).getActiveLayer() == SerflingTask.STAYING_INSIDE_STOCK
                            && zone == MapHelper.getZone(resident.tileCache.location.getLocation())) {
                        serfCounts[TileFlags.getTileKind(resident).getTypeId()]++;
                    }
                }

                // -1 hides the earnings line.
                drawSerfCounts(canvas, serfCounts, -1);
                return;
            }
            case BOX_TRANSPORT_INFO: {
                // boxIndex 0 closes the box before the background is drawn.
                if(boxIndex == 0) {
                    SerflingsGame.getInstance().getSoundManager().close();
                    break;
                }

                fillIconGrid((Bitmap)canvas, 312);
                MapView flag = MapHelper.getCell(boxIndex);
                // Icon 309 is drawn only when the same check as ACTION_UNKNOWN_TP_INFO_FLAG
                // passes, on that action's area at x 56, y 51.
                if(BuildSpotValidator.canPlaceBuilding(SerflingsGame.getInstance().game.state, SerflingsGame.getInstance().getLocalView().state)) {
                    drawLandButton(canvas, 7, 51, 309);
                }

                int flagSprite = 128 + 4 * SerflingsGame.getInstance().localView.state.getIndex();
                int[] colors = ((PlayerSlot) SerflingsGame.getInstance().game.state.config.players
                        .get(SerflingsGame.getInstance().getLocalView().state.getIndex())).color.getPalette();
                // Drawn at the fixed pixel (72, 49) rather than a grid column, with the local
                // player's palette applied.
                SpriteDrawer.drawSpritePalette(canvas, 72, 49, SpriteId.TREE.getFirstId() + flagSprite, false, colors);

                // For each direction d, path bit 5 - d decides whether a slot icon appears; a
                // marked path shows 288 instead of 220.
                for(int direction = 0; direction < 6; ++direction) {
                    int slotX = flagSlotLayout[2 * direction];
                    int slotY = flagSlotLayout[2 * direction + 1];
                    if(BitMask.pathBit(flag, 5 - direction) > 0) {
                        int sprite = 220;
                        if(BitMask.markedPathBit(flag, 5 - direction) > 0) {
                            sprite = 288;
                        }

                        drawLandButton(canvas, slotX, slotY, sprite);
                    }
                }

                drawLabel(canvas, 0, 4, Messages.get("window.flag.header"));
                // Icon 28 sits on the ACTION_SEND_GEOLOGIST area at x 56, y 96.
                drawLandButton(canvas, 7, 96, 28);
                drawLandButton(canvas, 14, 128, 60);
                return;
            }
        }

    }

    /**
     * Called by the SaveScreen opened from ACTION_SHOW_SAVE, which holds this screen as its
     * listener; it passes the event on to the game's afterSave.
     */
    @Override
    public final void onSaved() {
        SerflingsGame.getInstance().game.afterSave();
    }
}
