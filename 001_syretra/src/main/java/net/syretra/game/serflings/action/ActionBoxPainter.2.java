package net.syretra.game.serflings.action;

import net.syretra.messages.Messages;
import net.syretra.game.serflings.message.SettlementSlotMoveMessage;
import net.syretra.game.serflings.message.SlotMoveMessage;
import net.syretra.util.BitOps;

// Paints the detail windows of the action box (buildings, castle, stock, statistics and legends)
// and reorders the entries of its priority lists.
public final class ActionBoxPainter extends net.syretra.game.serflings.screen.BaseScreen implements net.syretra.game.serflings.savegame.listener.SaveListener {

    private BoxType boxType;

    // index of the map cell whose details the box shows; 0 means none
    private int boxIndex;

    private static void tallyProduction(final GameStateFacade gameState, final int[][][] tallies) {
        for (int tileIndex = 1; tileIndex < net.syretra.game.serflings.SerflingsGame.getInstance().game.world.tileCount; tileIndex++) {
            final int tile = tileIndex;
            // Flags are packed eight tiles per byte, highest bit first. Tile 10 is byte 1, bit 5.
            // Tile 0 is never counted.
            if (BitMask.isSet(net.syretra.game.serflings.SerflingsGame.getInstance().game.world.tileFlags[tile >> 3], 7 - (tile & 7)) <= 0) {
            } else {
@SuppressWarnings("hiding")
final CellInfo cell;
cell = BitMask.mapData.cells[tileIndex];
if (cell.isReserved()) {
                } else if (cell.getType() != gameState.state.getCurrentPlayer() || !cell.isLocked()) {
                } else {
                    int value = cell.getBuildingType().getValue();
                    if (!cell.isPassable()) {
                        // Impassable cells are tallied under row 0, whatever their building type.
                        value = 0;
                    }
                    for (int edge = 0; edge < cell.getEdges().length; edge++) {
                        // Edges without capacity are skipped, which also keeps the division below
                        // from dividing by zero.
                        if (cell.getEdges()[edge].getCapacity() > 0) {
                            final int edgeSum = 2 * cell.getEdges()[edge].getCount() + cell.getEdges()[edge].getBonus();
                            // This is the fill level on a 0..16 scale, truncated per edge. Count
                            // 3, bonus 1 and capacity 4 give 7 * 16 / 8 = 14. Slot [1] counts how
                            // many edges were added into slot [0].
                            tallies[value][edge][0] += edgeSum * 16 / (2 * cell.getEdges()[edge].getCapacity());
                            tallies[value][edge][1]++;
                        }
                    }
                }
            }
        }
    }

    private static void drawLevelIcon(final net.syretra.image.Bitmap bitmap, final int x, final int y, final int count) {
        int iconId;
        // 0 or less, 1, 2, 3 and 4 each get their own icon. After that the bands are 5-6, 7-9,
        // 10-19 and 20 or more.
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

    private static void attach(final net.syretra.image.Bitmap bitmap) {
        drawLabel(bitmap, 6, 116, "    ");
        drawNumber(bitmap, 7, 116, net.syretra.game.serflings.SerflingsGame.getInstance().localView.state.gold);
    }

    private static void drawCountBadge(final net.syretra.image.Bitmap bitmap, final int x, final int y, final int count) {
        drawLandButton(bitmap, x, y, 236);
        int packs;
        // The bar is one pixel wide per full 1310 of count, so 6550 draws 5 pixels. Below 1310, or
        // for negative counts, no bar is drawn. x is in 8-pixel columns.
        if ((packs = count / 1310) > 0) {
            bitmap.fillRect(x * 8 + 15, y + 11, packs, 4, net.syretra.game.serflings.assets.Palettes.gamePalette[30]);
        }
    }

    private static void drawCounterRows(final net.syretra.image.Bitmap bitmap, final int[] counters) {
        final int[] offsets = { 5, 4, 7, 6, 9, 8, 11, 10, 13, 12, 13, 28, 11, 30, 9, 32, 7, 34, 5, 36, 3, 38, 1, 40, 1, 56, 3, 58, 5, 60, 7, 62, 9, 64, 11, 66, 13, 68, 13, 84, 11, 86, 9, 88, 7, 90, 5, 92, 3, 94, 1, 96 };
        for (int index = 0; index < 26; ++index) {
            // Each counter must be 1..26. Rank 26 takes the first (x, y) pair of offsets and rank
            // 1 takes the last, while 0 would read past the 26 pairs.
            final int slot = 26 - counters[index];
            // The icon id is 34 plus the entry's index, the same numbering that drawTradeInfo uses
            // for the selected entry.
            drawLandButton(bitmap, offsets[2 * slot], offsets[2 * slot + 1], index + 34);
        }
    }

    private static void onClick(final net.syretra.image.Bitmap bitmap) {
        fillIconGrid(bitmap, 310);
        NotificationPanel.drawCenteredLines(bitmap, Messages.split(Messages.get("window.exit", new Object[0])));
    }

    private static int[] exitButtonLayout = { 61, 12, 128, 60, 14, 128, -1 };

    /**
     * These are pairs of column and row, with no terminator.
     */
    private static final int[] flagSlotLayout = new int[] { 9, 24, 5, 24, 3, 44, 5, 64, 9, 64, 11, 44 };

    private static final int[] backButtonLayout = { 61, 12, 128, 60, 14, 128, -1 };

    /**
     * These are triples of icon, column and row, ending in -1. The six icon-220 rows at 16, 32, 48
     * and 80, 96, 112 are the places that drawBuildingDetails marks with icon 288.
     */
    private static final int[] castleLayout = { 296, 4, 16, 297, 4, 80, 220, 9, 16, 220, 9, 32, 220, 9, 48, 220, 9, 80, 220, 9, 96, 220, 9, 112, 61, 12, 128, 60, 14, 128, -1 };

    private static final int[] castleOverlayLayout = { 33, 12, 16, 32, 12, 36, 31, 12, 56, 30, 12, 76, 29, 12, 96, -1 };

    private void drawBuildingDetails(final net.syretra.image.OffsetBitmap canvas) {
        // The frame is painted before the checks, so the error sound comes with an empty window
        // rather than stale content.
        fillIconGrid((net.syretra.image.Bitmap) canvas, 312);
        drawIconList(canvas, ActionBoxPainter.castleLayout);
        if (this.boxIndex == 0) {
            net.syretra.game.serflings.SerflingsGame.getInstance().getSoundManager().playError();
            return;
        }
        @SuppressWarnings("hiding")
final CellInfo cell;
cell = BitMask.mapData.cells[this.boxIndex];
        if (cell.isReserved()) {
            net.syretra.game.serflings.SerflingsGame.getInstance().getSoundManager().playError();
            return;
        }
        final net.syretra.game.serflings.building.BuildingType buildingType;
        if ((buildingType = cell.getBuildingType()) == net.syretra.game.serflings.building.BuildingType.CASTLE) {
            final int[] counts = { 0, 0, 0, 0, 0 };
            drawIconList(canvas, ActionBoxPainter.castleOverlayLayout);
            // count the knights of each grade in the castle's linked list of serfs
            for (int slotId = cell.data.firstSlot; slotId != 0; ) {
@SuppressWarnings("hiding")
final ControllerWrapper slot;
slot = MapHelper.getSite(slotId);
                ++counts[TileFlags.getTileKind(slot).getTypeId() - net.syretra.game.serflings.logic.task.SerflingProfession.KNIGHT_GRADE_1.getTypeId()];
                slotId = slot.tileCache.next.getValue();
            }
            // The highest grade is shown at the top, in rows 4 pixels below the overlay icons.
            drawNumber(canvas, 14, 20, counts[4]);
            drawNumber(canvas, 14, 40, counts[3]);
            drawNumber(canvas, 14, 60, counts[2]);
            drawNumber(canvas, 14, 80, counts[1]);
            drawNumber(canvas, 14, 100, counts[0]);
        } else if (buildingType != net.syretra.game.serflings.building.BuildingType.STOCK) {
            net.syretra.game.serflings.SerflingsGame.getInstance().getSoundManager().playError();
            return;
        }
@SuppressWarnings("hiding")
final ExploredZoneRecord zone = BitMask.mapData.zones[cell.data.getZoneIndex()];
        int slotRow;
        // Bits 0-1 pick the upper marker, and bits 2-3 pick the lower one. The values 2 and 3 both
        // select the third row.
        if ((slotRow = zone.inner.zoneBits & 0x3) == 0) {
            drawLandButton(canvas, 9, 16, 288);
        } else if (slotRow == 1) {
            drawLandButton(canvas, 9, 32, 288);
        } else {
            drawLandButton(canvas, 9, 48, 288);
        }
        int slotCol;
        if ((slotCol = zone.inner.zoneBits >> 2 & 0x3) == 0) {
            drawLandButton(canvas, 9, 80, 288);
        } else if (slotCol == 1) {
            drawLandButton(canvas, 9, 96, 288);
        } else {
            drawLandButton(canvas, 9, 112, 288);
        }
    }

    private static void drawStatistics(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 9, 2, 8, 29, 12, 8, 300, 2, 28, 59, 7, 44, 130, 8, 28, 58, 9, 44, 304, 3, 64, 303, 11, 64, 302, 2, 84, 220, 6, 84, 220, 6, 100, 301, 10, 84, 220, 3, 120, 221, 9, 120, 60, 14, 128, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 311);
        drawIconList(canvas, layout);
        final GameStateFacade view = net.syretra.game.serflings.SerflingsGame.getInstance().localView;
        drawCountBadge(canvas, 4, 12, view.state.settlementLevel);
        // 4096 stands for 100%, so 2048 shows as 50.
        final int percent = 100 * view.state.satisfaction / 4096;
        drawNumber(canvas, 6, 63, percent);
        // The percent sign goes one column after the last digit of a 1-, 2- or 3-digit number.
        if (percent < 10) {
            drawLabel(canvas, 7, 63, "%");
        } else if (percent < 100) {
            drawLabel(canvas, 8, 63, "%");
        } else {
            drawLabel(canvas, 9, 63, "%");
        }
        drawText(canvas, 6, 73, view.state.population);
        drawNumber(canvas, 6, 119, view.state.taxRate);
        drawNumber(canvas, 6, 129, view.state.productionRate);
        if (!BitOps.isBitSet(view.state.flags, 1)) {
            drawLandButton(canvas, 6, 84, 288);
        } else {
            drawLandButton(canvas, 6, 100, 288);
        }
        // sum of the knights the player's zones can still equip with sword and shield
        int defence = 0;
        for (int zoneIndex = 0; zoneIndex < net.syretra.game.serflings.SerflingsGame.getInstance().game.world.zoneCount; ++zoneIndex) {
            // Zones whose count is 0 or less are skipped.
            if (BitMask.getCount(zoneIndex) > 0) {
@SuppressWarnings("hiding")
final ExploredZoneRecord zone;
zone = MapHelper.getZone(zoneIndex);
                if (zone.inner.owner == view.state.getCurrentPlayer()) {
                    final int swords = zone.inner.goods[net.syretra.game.serflings.logic.goods.Good.SWORD.getIndex()];
                    final int min = Math.min(swords, zone.inner.goods[net.syretra.game.serflings.logic.goods.Good.SHIELD.getIndex()]);
                    // Each zone adds the smallest of swords, shields and strength, never less than
                    // 0. Five swords, three shields and strength 4 add 3.
                    defence += Math.max(0, Math.min(min, zone.inner.strength));
                }
            }
        }
        drawNumber(canvas, 12, 40, defence);
    }

    private static void drawTradeInfo(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 237, 1, 120, 238, 3, 120, 239, 9, 120, 240, 11, 120, 295, 1, 4, 60, 14, 128, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 311);
        drawIconList(canvas, layout);
        final GameStateFacade view = net.syretra.game.serflings.SerflingsGame.getInstance().localView;
        drawCounterRows(canvas, view.state.counters);
        final GameStateFacade gameStateFacade;
        gameStateFacade = net.syretra.game.serflings.SerflingsGame.getInstance().localView;
        // selectedIndex is 1-based, so 33 + selectedIndex matches the icon 34 + index drawn for
        // that entry in drawCounterRows.
        drawLandButton(canvas, 6, 120, 33 + gameStateFacade.state.selectedIndex);
    }

    private static void drawMilitaryInfo(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 192, 0, 5, 171, 2, 77, 158, 8, 7, 152, 6, 69, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 313);
        final GameStateFacade view;
        view = net.syretra.game.serflings.SerflingsGame.getInstance().localView;
        drawTreeButton(canvas, 4, 112, 128 + 4 * view.state.getCurrentPlayer());
        drawTreeListFrom(canvas, layout, 0);
        drawLandButton(canvas, 0, 128, 61);
        drawLandButton(canvas, 14, 128, 60);
    }

    private static void drawDefenceInfo(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 153, 0, 4, 160, 8, 6, 157, 0, 68, 169, 8, 65, 174, 12, 57, 170, 4, 105, 168, 8, 107, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 313);
        drawTreeListFrom(canvas, layout, 0);
        drawLandButton(canvas, 0, 128, 61);
        drawLandButton(canvas, 14, 128, 60);
    }

    private static void drawWorkforceInfo(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 155, 0, 2, 154, 8, 3, 167, 0, 61, 156, 8, 60, 188, 4, 75, 162, 8, 100, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 313);
        drawTreeListFrom(canvas, layout, 0);
        drawLandButton(canvas, 0, 128, 61);
        drawLandButton(canvas, 14, 128, 60);
    }

    private static void drawMiningInfo(final net.syretra.image.OffsetBitmap canvas) {
        final int[] layout = { 163, 0, 4, 164, 4, 4, 165, 8, 4, 166, 12, 4, 161, 2, 90, 159, 8, 90, -1 };
        fillIconGrid((net.syretra.image.Bitmap) canvas, 313);
        drawTreeListFrom(canvas, layout, 0);
        drawLandButton(canvas, 0, 128, 61);
        drawLandButton(canvas, 14, 128, 60);
    }

    /**
     * The index is the building type value, so values must stay below 25. -1 means no icon is
     * drawn.
     */
    private static final int[] iconByBuildingType = { -1, 19, 13, 25, 15, -1, -1, -1, -1, 16, -1, -1, 22, 21, 20, 23, 24, 14, 18, 26, 27, -1, -1, 18, -1 };

    private void drawStockPanel(final net.syretra.image.OffsetBitmap canvas) {
        fillIconGrid((net.syretra.image.Bitmap) canvas, 312);
        if (this.boxIndex == 0) {
            net.syretra.game.serflings.SerflingsGame.getInstance().getSoundManager().playError();
            return;
        }
        @SuppressWarnings("hiding")
final CellInfo cell;
cell = BitMask.mapData.cells[this.boxIndex];
        if (cell.isReserved()) {
            net.syretra.game.serflings.SerflingsGame.getInstance().getSoundManager().playError();
            return;
        }
        // Edge rows are 20 pixels apart, going up from row 110. Edges with a negative kind index
        // get no row.
        for (int edgeIndex = 0; edgeIndex < cell.getEdges().length; edgeIndex++) {
            if (cell.getEdges()[edgeIndex].getKind().getIndex() >= 0) {
                int count;
                if ((count = cell.getEdges()[edgeIndex].getCount()) > 0) {
                    final int iconId = 34 + cell.getEdges()[edgeIndex].getKind().getIndex();
                    for (int k = 0; k < count; ++k) {
                        // The icons are spaced two columns apart and centred near column 8, so a
                        // count of 3 uses columns 5, 7 and 9.
                        drawLandButton(canvas, 8 - count + 2 * k, 110 - edgeIndex * 20, iconId);
                    }
                } else {
                    drawLandButton(canvas, 7, 110 - edgeIndex * 20, 220);
                }
            }
        }
        int index = 220;
        // Unlocked cells always show icon 220.
        if (cell.isLocked()) {
            index = ActionBoxPainter.iconByBuildingType[cell.getBuildingType().getValue()];
        }
        if (index != -1) {
            drawLandButton(canvas, 1, 36, index);
        }
        final int buildingIcon = BitMask.buildingIcons[cell.getBuildingType().getValue()];
        int iconX = 6;
        // Icon 192 and icons below 158 are drawn two columns further left.
        if (buildingIcon == 192 || buildingIcon < 158) {
            iconX = 4;
        }
        drawTreeButton(canvas, iconX, 30, buildingIcon);
        int y = 4;
        final String[] lines = Messages.split(Messages.get("window.building.stock.header", new Object[0]));
        for (final String line : lines) {
            drawLabel(canvas, 0, y, line);
            y += 10;
        }
        drawLandButton(canvas, 14, 128, 60);
    }

    private static void drawLegend(final net.syretra.image.OffsetBitmap canvas) {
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
        // Part 1 starts at 30 and part 2 at 70, with 10 pixels per line, so more than four lines
        // of part 1 run into part 2.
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

    private void sendPlacement(final int x, final int y) {
        // The settlement box sends its own message type, matching the separate list that moveSlot
        // picks for BOX_SETT_5.
        if (this.boxType == BoxType.BOX_SETT_5) {
            net.syretra.engine.core.network.PacketSender.send(new SettlementSlotMoveMessage(x, y));
        } else {
            net.syretra.engine.core.network.PacketSender.send(new SlotMoveMessage(x, y));
        }
    }

    // Moves the selected entry of a priority list one place, or to the first or last place,
    // shifting the entries in between.
    public static void moveSlot(final GameStateFacade gameState, final BoxType type, final int dx, final int dy) {
        // The two priority lists hold ranks 1 to 26 for their 26 entries. The settlement box uses
        // its own list, and selectedIndex and settlementIndex are 1-based, so the entry being
        // moved sits at index - 1.
        final int[] counters;
        int lastIndex;
        if (type == BoxType.BOX_SETT_5) {
            counters = gameState.state.settlementCounters;
            lastIndex = gameState.state.settlementIndex - 1;
        } else {
            counters = gameState.state.counters;
            lastIndex = gameState.state.selectedIndex - 1;
        }
        final int current = counters[lastIndex];
        int target;
        // With dy set, the entry jumps to the last (26) or first (1) place. Without it, dx picks
        // one step down or up.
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
        // A target outside 1..26 leaves the list unchanged, so moving the first entry up or the
        // last entry down does nothing.
        if (target > 0 && target < 27) {
            // Only the ranks between the old and new place shift by one toward the gap. For
            // example, moving rank 3 to 5 turns 4 and 5 into 3 and 4, and the moved entry gets 5.
            // If the ranks started out distinct, they stay distinct.
            final int shift = (target > current) ? -1 : 1;
            final int low = (target > current) ? (current + 1) : target;
            final int high = (target > current) ? target : (current - 1);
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
}
