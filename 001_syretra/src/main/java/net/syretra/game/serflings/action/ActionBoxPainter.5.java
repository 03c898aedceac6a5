package net.syretra.game.serflings.action;

import java.util.ArrayList;
import java.util.List;

import net.syretra.image.Bitmap;
import net.syretra.image.OffsetBitmap;
import net.syretra.engine.core.platform.Platform;
import net.syretra.messages.Messages;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.assets.Sprite;
import net.syretra.game.serflings.assets.SpriteId;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.savegame.listener.SaveListener;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.screens.BuildSpotValidator;
import net.syretra.util.BitOps;

// Paints the contents of each action box in the side panel.
public final class ActionBoxPainter extends BaseScreen implements SaveListener {
    /**
     * Selects which branch of paintContent runs.
     */
    private BoxType boxType;
    /**
     * For per-object boxes, this indexes BitMask.cellData.flags or the flag views; 0 means no
     * object.
     */
    private int boxIndex;

    /**
     * Button layouts are groups of three ints ended by -1.
     */
    private static int[] exitButtonLayout = {61, 12, 128, 60, 14, 128, -1};
    /**
     * Six (x, y) pairs, one per flag direction, read at 2 * direction.
     */
    private static final int[] flagSlotLayout = {9, 24, 5, 24, 3, 44, 5, 64, 9, 64, 11, 44};
    private static final int[] backButtonLayout = {61, 12, 128, 60, 14, 128, -1};
    private static final int[] castleLayout = {296, 4, 16, 297, 4, 80, 220, 9, 16, 220, 9, 32, 220, 9, 48, 220, 9, 80, 220, 9, 96, 220, 9, 112, 61, 12, 128, 60, 14, 128, -1};
    private static final int[] castleOverlayLayout = {33, 12, 16, 32, 12, 36, 31, 12, 56, 30, 12, 76, 29, 12, 96, -1};

    private static final int[] iconByBuildingType = {-1, 19, 13, 25, 15, -1, -1, -1, -1, 16, -1, -1, 22, 21, 20, 23, 24, 14, 18, 26, 27, -1, -1, 18, -1};

    /**
     * Paints the box chosen by boxType. Boxes tied to a map object read it through boxIndex, where
     * 0 means none.
     */
    @Override
    protected final void paintContent(OffsetBitmap canvas) {
        // Draws the shared frame for every box type before the specific content is painted over
        // it.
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
                // These casts only widen, since OffsetBitmap is assignable to Bitmap, as
                // BOX_STAT_8 shows.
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
                // first size, 24, must exceed every value read below.
                int[][][] demolish = new int[24][2][2];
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
                int[][][] counterUpgrades = new int[24][2][2];
                collectBuildingStats(SerflingsGame.getInstance().getLocalView(), counterUpgrades);
                drawCountPair(canvas, 6, 0, counterUpgrades[BuildingType.GOLDSMITH.getValue()][1][0], counterUpgrades[BuildingType.GOLDSMITH.getValue()][1][1]);
                drawCountPair(canvas, 6, 16, counterUpgrades[BuildingType.GOLDSMITH.getValue()][0][0], counterUpgrades[BuildingType.GOLDSMITH.getValue()][0][1]);
                drawCountPair(canvas, 6, 40, counterUpgrades[BuildingType.STEEL_WORKER.getValue()][0][0], counterUpgrades[BuildingType.STEEL_WORKER.getValue()][0][1]);
                drawCountPair(canvas, 6, 56, counterUpgrades[BuildingType.STEEL_WORKER.getValue()][1][0], counterUpgrades[BuildingType.STEEL_WORKER.getValue()][1][1]);
                drawCountPair(canvas, 6, 80, counterUpgrades[BuildingType.SAWMILL.getValue()][1][0], counterUpgrades[BuildingType.SAWMILL.getValue()][1][1]);
                // The three military building types share one boxed pair, summed field by field.
                drawBoxedCountPair(canvas, 12, 0, counterUpgrades[BuildingType.GUARD_ROOM.getValue()][1][0] + counterUpgrades[BuildingType.WATCH_TOWER.getValue()][1][0] + counterUpgrades[BuildingType.GARRISON.getValue()][1][0], counterUpgrades[BuildingType.GUARD_ROOM.getValue()][1][1] + counterUpgrades[BuildingType.WATCH_TOWER.getValue()][1][1] + counterUpgrades[BuildingType.GARRISON.getValue()][1][1]);
                drawCountPair(canvas, 12, 20, counterUpgrades[BuildingType.ARMOURER.getValue()][0][0], counterUpgrades[BuildingType.ARMOURER.getValue()][0][1]);
                drawCountPair(canvas, 12, 36, counterUpgrades[BuildingType.ARMOURER.getValue()][1][0], counterUpgrades[BuildingType.ARMOURER.getValue()][1][1]);
                drawCountPair(canvas, 12, 56, counterUpgrades[BuildingType.TOOLMAKER.getValue()][1][0], counterUpgrades[BuildingType.TOOLMAKER.getValue()][1][1]);
                drawCountPair(canvas, 12, 72, counterUpgrades[BuildingType.TOOLMAKER.getValue()][0][0], counterUpgrades[BuildingType.TOOLMAKER.getValue()][0][1]);
                drawCountPair(canvas, 12, 92, counterUpgrades[BuildingType.BOAT_YARD.getValue()][0][0], counterUpgrades[BuildingType.BOAT_YARD.getValue()][0][1]);
                // Index 0 is read directly rather than through a BuildingType.
                drawBoxedCountPair(canvas, 12, 112, counterUpgrades[0][0][0], counterUpgrades[0][0][1]);
                drawBoxedCountPair(canvas, 12, 128, counterUpgrades[0][1][0], counterUpgrades[0][1][1]);
                return;
            }
            case BOX_STAT_3: {
                // This is indexed by profession type id. Its 27 entries must cover every id used
                // below, matching the 27 that BOX_STAT_6 iterates.
                int[] breakdownValues = new int[27];
                fillIconGrid((Bitmap)canvas, 129);

                // Index 0 is skipped. Only serfs with a positive slot state, staying inside a
                // stock and matching the local view's getPlayerCount() value, are counted.
                for(int i = 1; i < SerflingsGame.getInstance().game.world.serfCount; ++i) {
                    if(TileFlags.getSlotState(i) > 0) {
                        ControllerWrapper cell = MapHelper.getController(i);
                        if(TileFlags.getTileType(cell) == SerflingsGame.getInstance().getLocalView().getPlayerCount()) {
                            if(cell.getActiveLayer() == SerflingTask.STAYING_INSIDE_STOCK) {
                                ++breakdownValues[TileFlags.getTileKind(cell).getTypeId()];
                            }
                        }
                    }
                }

                // Adds the serfs each zone could still turn into each profession. The counts are
                // not exclusive: every generic serf is added to each tool-free profession, and
                // tool professions are capped by the tools in stock. So 5 generic serfs and 2 saws
                // add 2 joiners.
                for(int d = 0; d < SerflingsGame.getInstance().game.world.inventoryCount; ++d) {
                    if(BitMask.getInventoryFlag(d) > 0) {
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
                            // Professions that need two goods take the scarcer one, so 5 serfs, 3
                            // hammers and 1 saw add 1 toolmaker.
                            breakdownValues[SerflingProfession.TOOL_MAKER.getTypeId()] += Math.min(z2.getGenericSerfs(), Math.min(z2.getResources()[Good.HAMMER.getIndex()], z2.getResources()[Good.SAW.getIndex()]));
                            breakdownValues[SerflingProfession.SMITH.getTypeId()] += Math.min(z2.getGenericSerfs(), Math.min(z2.getResources()[Good.HAMMER.getIndex()], z2.getResources()[Good.NIPPERS.getIndex()]));
                            breakdownValues[SerflingProfession.GEOLOGIST.getTypeId()] += Math.min(z2.getGenericSerfs(), z2.getResources()[Good.HAMMER.getIndex()]);
                            breakdownValues[SerflingProfession.KNIGHT_GRADE_1.getTypeId()] += Math.min(z2.getGenericSerfs(), Math.min(z2.getResources()[Good.SWORD.getIndex()], z2.getResources()[Good.SHIELD.getIndex()]));
                        }
                    }
                }

                drawButtons(canvas, new int[]{9, 1, 0, 10, 1, 16, 11, 1, 32, 12, 1, 48, 33, 1, 64, 32, 1, 80, 31, 1, 96, 30, 1, 112, 29, 1, 128, 13, 6, 0, 14, 6, 16, 18, 6, 32, 15, 6, 48, 16, 6, 64, 17, 6, 80, 25, 6, 96, 26, 6, 112, 27, 6, 128, 19, 11, 0, 20, 11, 16, 21, 11, 32, 22, 11, 48, 23, 11, 64, 24, 11, 80, 28, 11, 96, 130, 11, 112, -1});
                // Each count sits two columns right of its icon in the layout above, at the same
                // y. The order of these calls therefore follows that layout, not the profession
                // order.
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
                // NO_PROFESSION only receives serfs from the first loop; the zone loop never adds
                // to it.
                drawSerfCount(canvas, 13, 112, breakdownValues[SerflingProfession.NO_PROFESSION.getTypeId()]);
                return;
            }
            case BOX_STAT_4: {
                fillIconGrid((Bitmap)canvas, 129);
                // Sums 26 goods over every inventory whose owner matches the local view's
                // getPlayerCount() value. Each getResources() array must hold at least 26 entries.
                int[] amounts = new int[26];

                for(int t = 0; t < SerflingsGame.getInstance().game.world.inventoryCount; ++t) {
                    if(BitMask.getInventoryFlag(t) > 0) {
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

                // The total leaves out CARRIER_INVENTORY, though its entry is still in the array
                // passed to drawSerfCounts.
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
                // statHistory below is indexed by the whole value, not by these four bits.
                int selection = SerflingsGame.getInstance().getStatSelection();
                int timeScale = selection >> 2 & 3;
                int category = selection & 3;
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
                // Bit 0 of the time scale picks x 1 or 6 and bit 1 picks y 116 or 132, marking one
                // of four buttons. Time scale 2 lands at (1, 132).
                drawLandButton(bitmap, BitMask.getBit(timeScale, 0) <= 0 ? 1 : 6, BitMask.getBit(timeScale, 1) <= 0 ? 116 : 132, 106);
                // The category uses the same 2x2 placement, with x 7 or 12.
                drawLandButton(bitmap, BitMask.getBit(category, 0) <= 0 ? 7 : 12, BitMask.getBit(category, 1) <= 0 ? 116 : 132, 106);
                // Each category uses three consecutive sprites, so category 2 uses 100, 101 and
                // 102.
                drawLandButton(bitmap, 2, 103, 94 + 3 * category);
                drawLandButton(bitmap, 6, 103, 94 + 3 * category + 1);
                drawLandButton(bitmap, 10, 103, 94 + 3 * category + 2);
                // This is the newest sample index of the ring buffer for this category; the loop
                // below walks backwards from it.
                int start = BitMask.cellData.statCursor.positions[category];
                // Players are visited from slot 3 down to 0, so player 0's line is painted last
                // and stays on top wherever lines overlap.
                for (int playerSlot = 0; playerSlot < 4; playerSlot++) {
                    GameStateFacade player = BitMask.cellData.players[4 - playerSlot - 1];
                    // Only players with bit 6 of their flags set get a line.
                    if (BitOps.testBit(player.state.flags, 6) != 0) {
                        int[] series = player.state.statHistory[selection];
                        int color = ((PlayerSlot) SerflingsGame.getInstance().game.world.setup.slots
                                .get(player.state.getColorIndex())).palette.getColors()[0];
                        int index = start;
                        int previous;
                        // The comparison is seeded with the newest sample itself, so the first
                        // column gets no vertical step.
                        if ((previous = series[index]) == 0) {
                            previous++;
                        }
                        // The history is a ring buffer of 111 samples, drawn from newest (right) to oldest (left).
                        for (int x = 0; x < 111; x++) {
                            int value = series[index];
                            // Steps to the next older sample, wrapping from 0 to 110.
                            index = index > 0 ? index - 1 : 110;
                            // A zero sample is lifted to 1, so zero plots at row 108 just like 1.
                            // No clamp is applied: a value v lands at row 109 - v.
                            if (value == 0) {
                                value++;
                            }
                            // With zeros lifted, this only skips pairs where both samples are
                            // negative.
                            if (value > 0 || previous > 0) {
                                // The vertical step is split between two columns: half in the
                                // newer column 119 - x and the rest in the older column to its
                                // left. With previous 10 and value 15, rows 97-98 are filled in
                                // column 119 - x and rows 94-96 in column 118 - x.
                                if (value > previous) {
                                    int diff = value - previous;
                                    int half = diff / 2;
                                    bitmap.fillRect(119 - x, 109 - half - previous, 1, half, color);
                                    bitmap.fillRect(119 - x - 1, 109 - value, 1, diff - half, color);
                                } else if (value == previous) {
                                    // Equal samples draw a 2-pixel horizontal segment spanning
                                    // both columns.
                                    bitmap.fillRect(119 - x - 1, 109 - value, 2, 1, color);
                                } else {
                                    // In the falling case, previous 15 and value 10 fill rows
                                    // 94-95 in column 119 - x and rows 96-98 in column 118 - x.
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
                // This reduces to: no restrictions, or restrictions lifted.
                if(!Platform.hasRestrictions() || Platform.hasRestrictions() && Platform.restrictionsLifted()) {
                    drawButtons(canvas, new int[]{224, 8, 128, -1});
                }

                return;
            case BOX_SETT_1: {
                int[] soundSettingsButtons = new int[]{34, 4, 1, 36, 7, 1, 39, 10, 1, 60, 14, 128, 295, 1, 8, -1};
                int[] soundSettingsLabels = new int[]{163, 12, 21, 164, 8, 41, 165, 4, 61, 166, 0, 81, -1};
                fillIconGrid((Bitmap)canvas, 311);
                drawTreeList(canvas, soundSettingsLabels);
                drawButtons(canvas, soundSettingsButtons);
                GameStateFacade player = SerflingsGame.getInstance().getLocalView();
                drawSettingBar(canvas, 4, 21, player.state.getFoodForStoneMine());
                drawSettingBar(canvas, 0, 41, player.state.getFoodForCoalMine());
                drawSettingBar(canvas, 8, 114, player.state.getFoodForOreMine());
                drawSettingBar(canvas, 4, 133, player.state.getFoodForGoldMine());
                return;
            }
            case BOX_SETT_2: {
                int[] controlSettingsButtons = new int[]{41, 9, 25, 45, 9, 119, 60, 14, 128, 295, 13, 8, -1};
                int[] controlSettingsLabels = new int[]{186, 2, 0, 174, 2, 41, 153, 8, 54, 157, 0, 102, -1};
                fillIconGrid((Bitmap)canvas, 311);
                drawTreeList(canvas, controlSettingsLabels);
                drawButtons(canvas, controlSettingsButtons);
                GameStateFacade player = SerflingsGame.getInstance().getLocalView();
                drawSettingBar(canvas, 0, 26, player.state.getPlanksForConstruction());
                drawSettingBar(canvas, 0, 36, player.state.getPlanksForBoatYard());
                drawSettingBar(canvas, 8, 44, player.state.getPlanksForToolmaker());
                drawSettingBar(canvas, 8, 103, player.state.getSteelForToolmaker());
                drawSettingBar(canvas, 0, 130, player.state.getSteelForArmourer());
                return;
            }
            case BOX_SETT_3: {
                int[] helpSettingsButtons = new int[]{46, 7, 19, 37, 8, 101, 60, 14, 128, 295, 1, 60, -1};
                int[] helpSettingsLabels = new int[]{161, 0, 1, 159, 10, 0, 157, 4, 56, 188, 12, 61, 155, 0, 101, -1};
                fillIconGrid((Bitmap)canvas, 311);
                drawTreeList(canvas, helpSettingsLabels);
                drawButtons(canvas, helpSettingsButtons);
                GameStateFacade player = SerflingsGame.getInstance().getLocalView();
                drawSettingBar(canvas, 0, 39, player.state.getCoalForSteelWorker());
                drawSettingBar(canvas, 8, 39, player.state.getCoalForGoldsmith());
                drawSettingBar(canvas, 4, 47, player.state.getCoalForArmourer());
                drawSettingBar(canvas, 0, 92, player.state.getWheatForPigFarm());
                drawSettingBar(canvas, 8, 118, player.state.getWheatForWindmill());
                return;
            }
            case BOX_SETT_5: {
                int[] gameSettingsButtons = new int[]{237, 1, 120, 238, 3, 120, 239, 9, 120, 240, 11, 120, 295, 1, 4, 60, 14, 128, -1};
                fillIconGrid((Bitmap)canvas, 311);
                drawButtons(canvas, gameSettingsButtons);
                drawSettingValues(canvas, SerflingsGame.getInstance().getLocalView().getBuildingCounts());
                // The sprite id moves with getGold(), starting at 33.
                drawLandButton(canvas, 6, 120, 33 + SerflingsGame.getInstance().getLocalView().getGold());
                return;
            }
            case BOX_SETT_6:
                this.drawSett6Box(canvas);
                return;
            case BOX_SETT_4: {
                int[] roadStockButtons = new int[]{49, 1, 0, 50, 1, 16, 54, 1, 32, 55, 1, 48, 53, 1, 64, 56, 1, 80, 57, 1, 96, 52, 1, 112, 51, 1, 128, 60, 14, 128, 295, 13, 8, -1};
                fillIconGrid((Bitmap)canvas, 311);
                drawButtons(canvas, roadStockButtons);
                // Rows follow the button layout, not array order: the road grid entries are shown
                // as 0, 1, 5, 6, 4, 7, 8, 3, 2 from top to bottom.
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
                String[] levelTypes = new String[]{Messages.get("window.setting.border.minimum"), Messages.get("window.setting.border.weak"), Messages.get("window.setting.border.medium"), Messages.get("window.setting.border.good"), Messages.get("window.setting.border.full"), "ERROR", "ERROR"};
                int[] knightLevelButtons = new int[]{226, 0, 2, 227, 0, 36, 228, 0, 70, 229, 0, 104, 220, 4, 2, 221, 6, 2, 220, 4, 18, 221, 6, 18, 220, 4, 36, 221, 6, 36, 220, 4, 52, 221, 6, 52, 220, 4, 70, 221, 6, 70, 220, 4, 86, 221, 6, 86, 220, 4, 104, 221, 6, 104, 220, 4, 120, 221, 6, 120, 60, 14, 128, -1};
                fillIconGrid((Bitmap)canvas, 311);
                GameStateFacade cw = SerflingsGame.getInstance().getLocalView();
                // Each knight-level entry packs two 3-bit indices into levelTypes, in bits 4-6 and
                // bits 0-2, so 0x23 shows medium above good. Entries are drawn from index 3 at the
                // top down to index 0.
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
                if(BitMask.isAllowed(GameSession.current(), SerflingsGame.getInstance().getLocalView())) {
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
                // firstEntry is an offset into the int array, so skipping 6 drops the first two
                // triples. It must stay a multiple of 3.
                if(BitMask.allowedCount(GameSession.current()) <= 0) {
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
                // break leaves the switch and the method ends, the same as return.
                break;
            case BOX_START_ATTACK_REDRAW:
                attach((Bitmap)canvas);
                return;
            case BOX_START_ATTACK: {
                int[] attackerLabels = new int[]{0, 2, 33, 10, 6, 30, 7, 10, 33, 12, 14, 30, 14, 2, 36, 2, 6, 39, 11, 10, 36, 4, 12, 39, 8, 8, 42, 15, 12, 42, -1};
                int[] attackTopButtons = new int[]{216, 1, 80, 217, 5, 80, 218, 9, 80, 219, 13, 80, 220, 4, 112, 221, 10, 112, 222, 0, 128, 60, 14, 128, -1};
                fillIconGrid((Bitmap)canvas, 131);

                // Entries are triples of sprite, x and y. The loop stops at the first negative
                // sprite id, so 0 is a valid first entry.
                for(int i = 0; attackerLabels[i] >= 0; i += 3) {
                    drawSprite(canvas, attackerLabels[i + 1], attackerLabels[i + 2], attackerLabels[i]);
                }

                GameStateFacade cw2 = SerflingsGame.getInstance().getLocalView();
                CellInfo cell2 = BitMask.cellData.flags[cw2.state.castleIndex];
                int castleOnTop = 0;
                // Sets the vertical offset of the building sprite by type. Any other type is
                // reported and still drawn at offset 0.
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
                        BitMask.reportError();
                }

                drawSprite(canvas, 0, castleOnTop, BitMask.spriteIds[cell2.getBuildingType().getValue()]);
                drawButtons(canvas, attackTopButtons);

                for(int i = 0; i < 4; ++i) {
                    // Draws four numbers, one every 4 columns, at x 1, 5, 9 and 13.
                    drawNumber(canvas, 1 + 4 * i, 96, SerflingsGame.getInstance().getLocalView().getBlockedTiles()[i]);
                }

                // BOX_START_ATTACK_REDRAW only calls attach, without repainting this content.
                attach((Bitmap)canvas);
                return;
            }
            case BOX_CASTLE_RES: {
                fillIconGrid((Bitmap)canvas, 312);
                drawButtons(canvas, exitButtonLayout);
                // boxIndex 0 means no building is selected: the sound manager is reset and the box
                // keeps only the grid and exit buttons. Destroyed buildings and wrong types below
                // take the same exit.
                if(boxIndex == 0) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    return;
                }

                CellInfo castle = BitMask.cellData.flags[boxIndex];
                if(castle.isDestroyed()) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    return;
                }

                if(castle.getBuildingType().getValue() != BuildingType.STOCK.getValue() && castle.getBuildingType().getValue() != BuildingType.CASTLE.getValue()) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    return;
                }

                // Goods are read from markers indexed by getOwnerId(), and the third argument is
                // true only for a castle.
                drawGoodsPanel(canvas, BitMask.cellData.markers[castle.getOwnerId()].getResources(), castle.getBuildingType() == BuildingType.CASTLE);
                return;
            }
            case BOX_MINE_OUTPUT: {
                fillIconGrid((Bitmap)canvas, 312);
                if(this.boxIndex == 0) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    return;
                }

                CellInfo cellInfo = BitMask.cellData.flags[this.boxIndex];
                if(cellInfo.isDestroyed()) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    return;
                }

                BuildingType buildingType = cellInfo.getBuildingType();
                if(buildingType != BuildingType.STONE_MINE && buildingType != BuildingType.COAL_MINE && buildingType != BuildingType.ORE_MINE && buildingType != BuildingType.GOLD_MINE) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    return;
                }

                drawSprite(canvas, 6, 60, BitMask.spriteIds[buildingType.getValue()]);
                drawLandButton(canvas, 10, 75, cellInfo.isActive() ? 17 : 220);
                int pigCount = cellInfo.getStocks()[0].getAmount();
                // The odd pig goes to the top row, so 5 gives 3 on top and 2 below.
                int topPigs = pigCount + 1 >> 1;
                int bottomPigs = pigCount >> 1;
                Building building = cellInfo.building;
                // This is read on every paint, so a config change shows on the next repaint.
                boolean exactSlots = ConfigManager.getConfig().showMineFoodDetails;
                boolean slotsValid = true;
                List<Integer> pigSlots = new ArrayList<>();
                // building.slots[1] packs two 4-bit counts: the low nibble for the top row and the
                // high nibble for the bottom row. For example, 0x21 gives top 1 and bottom 2.
                int top = building.slots[1] & 0xF;
                int bottom = (building.slots[1] & 0xF0) >>> 4;
                // If the packed counts add up to more than the stocked amount, they are discarded.
                // Painting writes 0 back to building.slots[1], and every pig then falls back to
                // sprite 36.
                if(pigCount - top - bottom < 0) {
                    slotsValid = false;
                    building.slots[1] = 0;
                } else {
                    // The list holds all top entries (sprite 34) before all bottom entries (sprite
                    // 39). It is consumed in that order across both rows, so top entries beyond
                    // topPigs spill into the bottom row.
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
                    // Exact sprites are used only when the config flag is on, the packed counts
                    // were valid and list entries remain. Otherwise sprite 36 is drawn.
                    if(exactSlots && slotsValid && animalIndex < pigSlots.size()) {
                        // Each row is centred on y 90 with a 16-pixel step, so 3 pigs sit at 66,
                        // 82 and 98.
                        drawLandButton(canvas, 1, 90 - topPigs * 8 + (i << 4), ((Integer)pigSlots.get(animalIndex)).intValue());
                        ++animalIndex;
                    } else {
                        drawLandButton(canvas, 1, 90 - topPigs * 8 + (i << 4), 36);
                    }
                }

                for(i = 0; i < bottomPigs; ++i) {
                    if(exactSlots && slotsValid && animalIndex < pigSlots.size()) {
                        drawLandButton(canvas, 13, 90 - bottomPigs * 8 + (i << 4), ((Integer)pigSlots.get(animalIndex)).intValue());
                        ++animalIndex;
                    } else {
                        drawLandButton(canvas, 13, 90 - bottomPigs * 8 + (i << 4), 36);
                    }
                }

                int[] period = new int[]{10, 10, 9, 9, 8, 8, 7, 7, 6, 6, 5, 5, 4, 3, 2, 1};
                int pos = 0;

                String points;
                int x;
                int ohBabe;
                // Bit n of the output history adds period[n] to the percentage. Only bits 0 to 14
                // are read, so all of them set gives 10+10+9+9+8+8+7+7+6+6+5+5+4+3+2 = 99, and
                // bits 0 and 1 alone give 20.
                for(ohBabe = 0; ohBabe < 15; ++ohBabe) {
                    pos += BitMask.getBit(cellInfo.getOutputHistory(), ohBabe) > 0?period[ohBabe]:0;
                }

                // The percent sign starts at x 7 and moves one column right for each extra digit,
                // so 45 puts it at x 8.
                ohBabe = 7;
                if(pos >= 100) {
                    ++ohBabe;
                }

                if(pos >= 10) {
                    ++ohBabe;
                }

                drawLabel(canvas, ohBabe, 38, "%");
                drawNumber(canvas, 6, 38, pos);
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
            case BOX_ORDERED_BLD: {
                fillIconGrid((Bitmap)canvas, 312);
                if(boxIndex == 0) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    break;
                }

                CellInfo site = BitMask.cellData.flags[boxIndex];
                if(site.isDestroyed()) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    break;
                }

                BuildingType siteType = site.getBuildingType();
                int siteSprite = BitMask.spriteIds[siteType.getValue()];
                int spriteX = 6;
                // Sprite id 192 and ids below 158 are drawn at x 4; all others are drawn at x 6.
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
                    SerflingsGame.getInstance().getSoundManager().reset();
                    break;
                }

                CellInfo tower = BitMask.cellData.flags[boxIndex];
                if(tower.isDestroyed()) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    break;
                }

                // Unless bit 5 of the options is set, only buildings matching the local view's
                // getPlayerCount() value can be inspected.
                if(BitMask.getBit(BitMask.cellData.getOptions(), 5) <= 0 && tower.getPlayer() != SerflingsGame.getInstance().getLocalView().getPlayerCount()) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    break;
                }

                if(tower.getBuildingType().getValue() != BuildingType.GUARD_ROOM.getValue() && tower.getBuildingType().getValue() != BuildingType.WATCH_TOWER.getValue() && tower.getBuildingType().getValue() != BuildingType.GARRISON.getValue()) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    break;
                }

                int towerSprite = BitMask.spriteIds[tower.getBuildingType().getValue()];
                int x1 = 0;
                int y1 = 0;
                // The type check above limits this to the three listed types.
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
                        BitMask.reportError();
                }

                drawSprite(canvas, x1, y1, towerSprite);
                if(tower.getStocks()[1].getAmount() > 0) {
                    // Defenders are split like pigs: the odd one goes left, so 3 gives 2 left and
                    // 1 right, each column centred on y 32.
                    int leftCount = (tower.getStocks()[1].getAmount() + 1) / 2;

                    for(int slot = 0; slot < leftCount; ++slot) {
                        drawLandButton(canvas, 1, 32 - leftCount * 8 + slot * 16, 48);
                    }

                    int rightCount = tower.getStocks()[1].getAmount() / 2;

                    for(int slot = 0; slot < rightCount; ++slot) {
                        drawLandButton(canvas, 13, 32 - rightCount * 8 + slot * 16, 48);
                    }
                }

                drawLabel(canvas, 3, 62, Messages.get("window.building.military.header"));
                // getX() holds the index of the first knight, and a next index of 0 ends the
                // chain.
                int serfIndex = tower.getX();
                int position = 0;

                // Walks the chain of knights stationed in the building.
                while(serfIndex != 0) {
                    ControllerWrapper knight = MapHelper.getController(serfIndex);
                    // Three knights fit per row, at x 3, 7 and 11, with rows 16 apart starting at
                    // y 72, so position 4 lands at (7, 88).
                    drawLandButton(canvas, 3 + 4 * (position % 3), 72 + 16 * (position / 3), 7 + TileFlags.getTileKind(knight).getTypeId());
                    serfIndex = knight.data.next.getIndex();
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
                    SerflingsGame.getInstance().getSoundManager().reset();
                    break;
                }

                CellInfo stock = BitMask.cellData.flags[boxIndex];
                if(stock.isDestroyed()) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    break;
                }

                BuildingType stockType = stock.getBuildingType();
                if(stockType != BuildingType.STOCK && stockType != BuildingType.CASTLE) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    break;
                }

                ZoneInfo zone = BitMask.cellData.markers[stock.getOwnerId()];

                // Counts serfs staying inside a stock whose inventory zone is the same object as
                // this building's owner zone. Index 0 is skipped.
                for(int serf = 1; serf < SerflingsGame.getInstance().game.world.serfCount; ++serf) {
                    ControllerWrapper resident;
                    if(TileFlags.getSlotState(serf) > 0
                            && (resident = MapHelper.getController(serf)).getActiveLayer() == SerflingTask.STAYING_INSIDE_STOCK
                            && zone == MapHelper.getZone(resident.data.inventory.getIndex())) {
                        serfCounts[TileFlags.getTileKind(resident).getTypeId()]++;
                    }
                }

                // -1 is passed as the total here, while BOX_STAT_6 passes a computed sum.
                drawSerfCounts(canvas, serfCounts, -1);
                return;
            }
            case BOX_TRANSPORT_INFO: {
                // This is checked before the grid is filled, so with no flag selected only the
                // base layout remains.
                if(boxIndex == 0) {
                    SerflingsGame.getInstance().getSoundManager().reset();
                    break;
                }

                fillIconGrid((Bitmap)canvas, 312);
                MapView flag = MapHelper.getMapView(boxIndex);
                if(BuildSpotValidator.canPlaceBuilding(SerflingsGame.getInstance().game.world, SerflingsGame.getInstance().getLocalView().state)) {
                    drawLandButton(canvas, 7, 51, 309);
                }

                int flagSprite = 128 + 4 * SerflingsGame.getInstance().localView.getIndex();
                int[] colors = ((PlayerSlot) SerflingsGame.getInstance().game.world.setup.slots
                        .get(SerflingsGame.getInstance().getLocalView().state.getColorIndex())).palette.getColors();
                MapObjectRenderer.draw(canvas, 72, 49, SpriteId.TREE.getId() + flagSprite, false, colors);

                // Layout entry d pairs with path bit 5 - d, so the first (x, y) pair shows bit 5.
                // A marked path swaps sprite 220 for 288.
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
                drawLandButton(canvas, 7, 96, 28);
                drawLandButton(canvas, 14, 128, 60);
                return;
            }
        }

    }

    @Override
    public final void onSaved() {
        // Passes the save notification on to the game's afterSave.
        SerflingsGame.getInstance().game.afterSave();
    }
}
