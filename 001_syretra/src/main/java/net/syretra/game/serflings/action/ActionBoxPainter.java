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

// Draws the contents of the action boxes.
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
     * Same format as castleLayout: triples of sprite, column and y offset, ended by -1.
     */
    private static final int[] castleOverlayLayout = {
/*00*/	33,	12,	16,
            32,	12,	36,
            31,	12,	56,
            30,	12,	76,
            29,	12,	96,
            -1
    };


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

    public ActionBoxPainter(BoxType boxType, int boxIndex) {
        this.boxType = boxType;
        this.boxIndex = boxIndex;
    }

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

    private static void drawLandButton(Bitmap screen, int x, int y, int icon) {
        // Converts a column to pixels: column 3 is x 32, and y is moved down by 9, the same
        // offsets the other draw helpers use.
        SpriteDrawer.drawSprite(screen, x * 8 + 8, y + 9, SpriteId.MINIMAP_BUTTON_LAND.getFirstId() + icon);
    }

    private static void drawTreeButton(Bitmap screen, int x, int y, int tree) {
        SpriteDrawer.drawSpriteOffset(screen, x * 8 + 8, y + 9, SpriteId.TREE.getFirstId() + tree, false);
    }


    private static void fillIconGrid(Bitmap screen, int icon) {
        // Nine rows 16 pixels apart (y 0 to 128) by eight icons in columns 0, 2, ..., 14.
        for (int y = 0; y < 144; y += 16) {
            for (int x = 0; x < 16; x += 2) {
                drawLandButton(screen, x, y, icon);
            }
        }
    }


    private static void drawIconRow(Bitmap screen, int icon, int y) {
        for (int x = 0; x < 16; x += 2) {
            drawLandButton(screen, x, y, icon);
        }
    }


    private static void drawLabel(Bitmap screen, int x, int y, String text) {
        SpriteDrawer.drawText(screen, x * 8 + 8, y + 9, Palettes.menuPalette, null, text);
    }


    // Draws the value as digit icons and returns the column of the last one drawn.
    private static int drawNumber(Bitmap screen, int x, int y, int value) {
        // Negative values are clamped and drawn as a single 0 digit.
        if (value < 0) value = 0;

        // Values of 1000 or more are not spelled out; three fixed icons 213, 214 and 215 fill
        // columns x to x+2, and x+2 is returned as the last column.
        if (value >= 1000) {
            drawLandButton(screen, x, y, 213);
            drawLandButton(screen, x + 1, y, 214);
            drawLandButton(screen, x + 2, y, 215);

            x += 2;
        } else {
            // Set once a hundreds digit is drawn, so an inner zero still gets its own column: 205
            // draws 2, 0, 5 in columns x, x+1, x+2 and returns x+2, while 7 draws one icon at x
            // and returns x.
            boolean skipZeroes = false;

            if (value >= 100) {
                int digit = (int) Math.floor(value / 100.0f);
                value -= digit * 100;

                // Digit icons are consecutive from 78, so digit d is icon 78 + d.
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

            drawLandButton(screen, x, y, value + 78);
        }

        return x;
    }


    private static void drawText(Bitmap screen, int x, int y, int textNum) {
        SpriteDrawer.drawNumber(screen, x * 8 + 8, y + 9, Palettes.menuPalette, null, textNum);
    }


    private static void drawWorkerSlot(Bitmap screen, int x, int y, int slotNum) {
        // Without an occupied slot, the color comes from player color code slotNum + 1 and the
        // face stays 0.
        int color = Palettes.getPlayerColors(PlayerColor.fromCode(1 + slotNum)) [0];
        int faceGraphic = 0;
        GameState gameState = SerflingsGame.getInstance().game.state;

        // The slot's player number is used only if the slot exists and the number, taken as a
        // short, is not -1.
        if (BitOps.slotTable.slots[slotNum] != null && (short) BitOps.slotTable.slots[slotNum].player.getNumber() != -1) {
            color = ((PlayerSlot) gameState.session.playerSlots.get(BitOps.slotTable.slots[slotNum].player.getNumber())).color.getPalette() [0];
            faceGraphic = ((PlayerSlot) gameState.session.playerSlots.get(BitOps.slotTable.slots[slotNum].player.getNumber())).face.getSpriteIndex();
        }

        // The colored block starts one column left of x and is 64 by 72 pixels.
        screen.fillRect(x * 8 - 8, y + 5, 64, 72, color);

        // Face 0 selects icon 0x119; any other face selects 267 + face.
        drawLandButton(screen, x, y, faceGraphic != 0 ? 267 + faceGraphic : 0x119);
    }


    // A TreeList is an array of triples of tree graphics and their x and y
    // offset on the screen, terminated by -1. Draw one.
    private static void drawTreeList(Bitmap background, int[] list) {
        drawTreeListFrom(background, list, 0);
    }


    private static void drawTreeListFrom(Bitmap background, int[] list, int startIndex) {
        // Stops at the first entry that is not positive, so the -1 terminator ends the list, and a
        // tree sprite of 0 would end it too. startIndex must be a multiple of 3 to land on a
        // sprite entry.
        for (int i = startIndex; list[i] > 0; i += 3) {
            SpriteDrawer.drawSpriteOffset(background, 8 + list[i + 1] * 8, 9 + list[i + 2], SpriteId.TREE.getFirstId() + list[i], false);
        }
    }


    private static void drawIconList(Bitmap background, int[] list) {
        // Same end rule as drawTreeListFrom: the first non-positive icon stops the list.
        for (int i = 0; list[i] > 0; i += 3) {
            drawLandButton(background, list[i + 1], list[i + 2], list[i]);
        }
    }


    // Stock panel.
    private static void drawStockPanel(OffsetBitmap background, int trashcanPressedFrames) {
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

        fillIconGrid(background, 0x83);

        int start = 0;
        // With no stock, starting at 3 skips the first triple, so the tree at column 10, y 13 is
        // left out.
        if (BitOps.stockOf(SerflingsGame.getInstance().camera.getSelection()) <= 0) {
            start += 3;
        }

        // Draw the trees
        drawTreeListFrom(background, trees, start);

        if (BitOps.hasFlag(SerflingsGame.getInstance().camera.getSelection(), SerflingsGame.getInstance().localView)) {
            // The flag sprite is chosen by city number, in steps of 4: city 2 uses tree sprite
            // 0x80 + 8.
            drawTreeButton(background, 8, 0x6C, 0x80 + 4 * SerflingsGame.getInstance().localView.city.getNumber());
        }

        // The trashcan icon is drawn only while frames remain in trashcanPressedFrames.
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

    private static void drawGoodsPanel(Bitmap background, int[] goods, boolean localGoods) {
        drawIconList(background, goodsLayout);

        // The goods of the city
        CityState city = SerflingsGame.getInstance().localView.city;

        // The count columns 3, 8 and 13 sit two columns right of the icon columns 1, 6 and 11 in
        // goodsLayout; y starts 4 below each icon row.
        int x = 3;
        int y = 4;
        drawNumber(background, x, y + 0x0, goods[Good.TRUNK.getIndex()]);
        // Only timber and stones add the city's extra amounts, and only for local goods.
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

    private static void drawProfessionPanel(Bitmap background, int[] professions, int earnings) {
        drawIconList(background, professionLayout);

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

        // A negative earnings value leaves the earnings text out.
        if (earnings >= 0) {
            drawText(background, 11, 0x84, earnings);
        }
    }


    // The count of one building type, followed by an icon for the second count if there is one.
    private static void drawBuildingInfo(Bitmap background, int x, int y, int buildingIndex) {
        LocalView localView = SerflingsGame.getInstance().localView;

        // buildingIndex is 1-based; both count arrays are read at buildingIndex - 1. The pending
        // icon goes one column right of the last digit drawn.
        x = drawNumber(background, x, y, localView.city.buildingCounts[buildingIndex - 1]) + 1;
        int uphillPeople = localView.city.pendingCounts[buildingIndex - 1];

        if (uphillPeople > 0) {
            // Pending counts above 10 show the same icon as 10, icon 250.
            drawLandButton(background, x, y, 240 + Math.min(uphillPeople, 10));
        }
    }


    // Draw the correct icon for the progressTime and totalTime
    private static void drawProgressIcon(Bitmap background, int x, int y, int progressTime, int totalTime) {
        int iconToDraw = 211;

        // A totalTime of zero or less keeps icon 211 and skips the division.
        if (totalTime > 0) {
            // Progress is scaled to 16ths of totalTime, e.g. progress 3 of total 4 gives 12. Each
            // band of 23 picks the next icon, from 200 below 23 up to 210 at 230 or more.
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


    // Same as drawProgressIcon, with the second icon set.
    private static void drawProgressIconAlt(Bitmap background, int x, int y, int progressTime, int totalTime) {
        int iconToDraw = 199;

        // A totalTime of zero or less keeps icon 199 and skips the division.
        if (totalTime > 0) {
            // Same scale as drawProgressIcon: each band of 23 picks the next icon, from 188 below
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

}
