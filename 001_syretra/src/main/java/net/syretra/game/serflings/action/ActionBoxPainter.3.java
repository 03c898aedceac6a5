package net.syretra.game.serflings.action;

import net.syretra.engine.core.network.Network;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.SerflingsGame;
import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.screen.BaseScreen;
import net.syretra.game.serflings.message.EmptyMessageB;
import net.syretra.game.serflings.message.EmptyMessageG;
import net.syretra.game.serflings.message.EmptyMessageM;
import net.syretra.game.serflings.message.EmptyMessageU;
import net.syretra.game.serflings.message.EmptyMessageV;
import net.syretra.game.serflings.message.EmptyMessageW;
import net.syretra.game.serflings.message.EmptyMessageX;
import net.syretra.game.serflings.message.EmptyMessageY;
import net.syretra.game.serflings.message.IntPairMessageH;
import net.syretra.game.serflings.message.IntPairMessageI;
import net.syretra.game.serflings.message.IntValue1;
import net.syretra.game.serflings.message.IntValue2;
import net.syretra.game.serflings.message.IntValue3;
import net.syretra.game.serflings.message.IntValue4;
import net.syretra.game.serflings.message.IntValue5;
import net.syretra.game.serflings.message.IntValue6;
import net.syretra.game.serflings.message.IntValue7;
import net.syretra.game.serflings.message.IntValue8;
import net.syretra.game.serflings.message.IntValue9;
import net.syretra.game.serflings.message.IntValue10;
import net.syretra.game.serflings.message.IntValue11;
import net.syretra.game.serflings.message.IntValue12;
import net.syretra.game.serflings.message.IntValue13;
import net.syretra.game.serflings.message.IntValue14;
import net.syretra.game.serflings.message.IntValue15;
import net.syretra.game.serflings.message.PairValue3;
import net.syretra.game.serflings.message.IntValue16;
import net.syretra.game.serflings.message.IntValue17;
import net.syretra.game.serflings.message.IntValue18;
import net.syretra.game.serflings.message.ShortPairMessage;
import net.syretra.game.serflings.message.SingleIntMessageZ;
import net.syretra.game.serflings.message.TripleValue;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.savegame.ui.SaveScreen;
import net.syretra.game.serflings.screens.BuildSpotValidator;
import net.syretra.game.serflings.screens.BuildingClickHandler;
import net.syretra.game.serflings.screens.InventoryDialog;
import net.syretra.game.serflings.screens.OptionsScreen;
import net.syretra.game.serflings.screens.ProductionStatsDialog;

/**
 * Screen that turns clicks in the action box into local UI changes or network messages. It also
 * acts as the SaveListener given to the SaveScreen it opens.
 */
public final class ActionBoxPainter extends BaseScreen implements net.syretra.game.serflings.savegame.listener.SaveListener {
	/**
	 * Page of the box being shown. Many actions switch it, and the flip and next actions step
	 * through it by numeric code.
	 */
	private BoxType boxType;
	/**
	 * Index of the object the box refers to. 0 means none for the inventory action; otherwise it
	 * indexes gameState.roads and is the first value of the resource and serf mode messages.
	 */
	private int boxIndex;

	/**
	 * Layout tables are groups of three ints ending with a -1 terminator. Keep the -1 when
	 * editing.
	 */
	private static int[] exitButtonLayout = new int[] { 61, 12, 128, 60, 14, 128, -1 };
	private static final int[] backButtonLayout = new int[] { 61, 12, 128, 60, 14, 128, -1 };
	/**
	 * The last two groups repeat the exit/back button layout.
	 */
	private static final int[] castleLayout = new int[] { 296, 4, 16, 297, 4, 80, 220, 9, 16, 220, 9, 32, 220, 9, 48,
			220, 9, 80, 220, 9, 96, 220, 9, 112, 61, 12, 128, 60, 14, 128, -1 };
	private static final int[] castleOverlayLayout = new int[] { 33, 12, 16, 32, 12, 36, 31, 12, 56, 30, 12, 76, 29,
			12, 96, -1 };

	/**
	 * 25 entries, with -1 where no value is given.
	 */
	private static final int[] iconByBuildingType = new int[] { -1, 19, 13, 25, 15, -1, -1, -1, -1, 16, -1, -1, 22, 21,
			20, 23, 24, 14, 18, 26, 27, -1, -1, 18, -1 };

	/**
	 * direction is read only by the ADJUST actions, always through BitOps.wrapValue. Actions
	 * without a case here do nothing.
	 */
	private void handleAction(int optionId, int direction) {
		switch (UiAction.fromCode(optionId)) {
			case ACTION_BUILD_STONEMINE -> SerflingsGame.getInstance().camera.select(BuildingType.STONE_MINE);
			case ACTION_BUILD_COALMINE -> SerflingsGame.getInstance().camera.select(BuildingType.COAL_MINE);
			case ACTION_BUILD_IRONMINE -> SerflingsGame.getInstance().camera.select(BuildingType.ORE_MINE);
			case ACTION_BUILD_GOLDMINE -> SerflingsGame.getInstance().camera.select(BuildingType.GOLD_MINE);
			case ACTION_BUILD_FLAG -> BuildTool.setFlagMode(true);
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

			// Steps to the next page code and wraps to BOX_BASIC_BLD_FLIP after BOX_ADV_2_BLD.
			// This relies on those pages having consecutive codes.
			case ACTION_BLD_FLIP_PAGE -> boxType = boxType.getCode() + 1 <= BoxType.BOX_ADV_2_BLD.getCode()
					? BoxType.fromCode(boxType.getCode() + 1)
					: BoxType.BOX_BASIC_BLD_FLIP;
			case ACTION_SHOW_STAT_1 -> boxType = BoxType.BOX_STAT_1;
			case ACTION_SHOW_STAT_2 -> boxType = BoxType.BOX_STAT_2;
			case ACTION_SHOW_STAT_8 -> boxType = BoxType.BOX_STAT_8;
			case ACTION_SHOW_STAT_BLD -> boxType = BoxType.BOX_STAT_BLD_1;
			case ACTION_SHOW_STAT_6 -> boxType = BoxType.BOX_STAT_6;
			case ACTION_SHOW_STAT_7 -> {
				ProductionStatsDialog prodStats = new ProductionStatsDialog(SerflingsGame.getInstance().game.gameState,
						SerflingsGame.getInstance().localPlayer, SerflingsGame.getInstance().game.cities[0]);
				SerflingsGame.getInstance().getSoundManager().show(prodStats);
			}
			case ACTION_SHOW_STAT_4 -> boxType = BoxType.BOX_STAT_4;
			case ACTION_SHOW_STAT_3 -> boxType = BoxType.BOX_STAT_3;
			case ACTION_SHOW_STAT_SELECT -> boxType = BoxType.BOX_STAT_SELECT;
			// Cycles BOX_STAT_BLD_1..4 and wraps after 4. The bound is checked before fromCode, so
			// no code past BOX_STAT_BLD_4 is ever requested.
			case ACTION_STAT_BLD_FLIP -> boxType = boxType.getCode() + 1 <= BoxType.BOX_STAT_BLD_4.getCode()
					? BoxType.fromCode(boxType.getCode() + 1)
					: BoxType.BOX_STAT_BLD_1;
			case ACTION_CLOSE_BOX, ACTION_CLOSE_SETT_BOX, ACTION_CLOSE_GROUND_ANALYSIS -> SerflingsGame
					.getInstance().getSoundManager().close();

			// frameSkip packs two fields: bits 2-3 hold the aspect (0, 4, 8, 0xc) and bits 0-1
			// hold the scale (0-3). Each setter keeps the other field, e.g. frameSkip 9 (aspect 8,
			// scale 1) with ASPECT_LAND gives 4 | (9 & 3) = 5.
			case ACTION_SETT_8_SET_ASPECT_ALL ->
				SerflingsGame.getInstance().setFrameSkip(0 | (SerflingsGame.getInstance().getFrameSkip() & 3));
			case ACTION_SETT_8_SET_ASPECT_LAND ->
				SerflingsGame.getInstance().setFrameSkip(4 | (SerflingsGame.getInstance().getFrameSkip() & 3));
			case ACTION_SETT_8_SET_ASPECT_BUILDINGS ->
				SerflingsGame.getInstance().setFrameSkip(8 | (SerflingsGame.getInstance().getFrameSkip() & 3));
			case ACTION_SETT_8_SET_ASPECT_MILITARY ->
				SerflingsGame.getInstance().setFrameSkip(0xc | (SerflingsGame.getInstance().getFrameSkip() & 3));
			// & binds tighter than |, so the later lines read (frameSkip & 0xc) | n. For example,
			// 9 with SCALE_3000 gives 8 | 3 = 11.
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

			// Decrement is sent only while towerCount is above 0.
			case ACTION_ATTACKING_KNIGHTS_DEC ->
				{ if (SerflingsGame.getInstance().localView.state.towerCount > 0) {
					Network.send(new net.syretra.game.serflings.message.ByteValue1((byte) -1));
				} }
			// Increment is sent only while towerCount is below both selectedUnit and 100.
			case ACTION_ATTACKING_KNIGHTS_INC ->
				{ if (SerflingsGame.getInstance().localView.state.towerCount < SerflingsGame
						.getInstance().localView.state.selectedUnit
						&& SerflingsGame.getInstance().localView.state.towerCount < 100) {
					Network.send(new net.syretra.game.serflings.message.ByteValue1((byte) 1));
				} }
			// Needs towerCount and scrollY both above 0. Otherwise a deny sound plays and the box
			// stays open.
			case ACTION_START_ATTACK -> {
				if (SerflingsGame.getInstance().localView.state.towerCount > 0
						&& SerflingsGame.getInstance().localView.state.scrollY > 0) {
					Network.send(new EmptyMessageB());
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
					SerflingsGame.getInstance().getSoundManager().close();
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

			// Each adjust action reselects its settings page, then sends the wrapped direction in
			// a message type of its own.
			case ACTION_SETT_1_ADJUST_STONEMINE -> {
				boxType = BoxType.BOX_SETT_1;
				Network.send(new IntValue7(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_1_ADJUST_COALMINE -> {
				boxType = BoxType.BOX_SETT_1;
				Network.send(new IntValue4(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_1_ADJUST_IRONMINE -> {
				boxType = BoxType.BOX_SETT_1;
				Network.send(new IntValue6(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_1_ADJUST_GOLDMINE -> {
				boxType = BoxType.BOX_SETT_1;
				Network.send(new IntValue5(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_2_ADJUST_CONSTRUCTION -> {
				boxType = BoxType.BOX_SETT_2;
				Network.send(new IntValue12(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_2_ADJUST_BOATBUILDER -> {
				boxType = BoxType.BOX_SETT_2;
				Network.send(new IntValue11(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_2_ADJUST_TOOLMAKER_PLANKS -> {
				boxType = BoxType.BOX_SETT_2;
				Network.send(new IntValue13(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_2_ADJUST_TOOLMAKER_STEEL -> {
				boxType = BoxType.BOX_SETT_2;
				Network.send(new IntValue14(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_2_ADJUST_WEAPONSMITH -> {
				boxType = BoxType.BOX_SETT_2;
				Network.send(new IntValue15(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_3_ADJUST_STEELSMELTER -> {
				boxType = BoxType.BOX_SETT_3;
				Network.send(new IntValue2(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_3_ADJUST_GOLDSMELTER -> {
				boxType = BoxType.BOX_SETT_3;
				Network.send(new IntValue1(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_3_ADJUST_WEAPONSMITH -> {
				boxType = BoxType.BOX_SETT_3;
				Network.send(new IntValue3(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_3_ADJUST_PIGFARM -> {
				boxType = BoxType.BOX_SETT_3;
				Network.send(new IntValue17(BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_3_ADJUST_MILL -> {
				boxType = BoxType.BOX_SETT_3;
				Network.send(new IntValue16(BitOps.wrapValue(direction)));
			}

			// BOX_KNIGHT_LEVEL
			case ACTION_KNIGHT_LEVEL_CLOSEST_MIN_DEC -> {
				// Arguments are (group, bound, delta). Group runs 3 closest, 2 close, 1 far, 0
				// farthest; bound is 0 for min and 1 for max; delta is -1 or 1.
				Network.send(new TripleValue(3, 0, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSEST_MIN_INC -> {
				Network.send(new TripleValue(3, 0, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSEST_MAX_DEC -> {
				Network.send(new TripleValue(3, 1, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSEST_MAX_INC -> {
				Network.send(new TripleValue(3, 1, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSE_MIN_DEC -> {
				Network.send(new TripleValue(2, 0, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSE_MIN_INC -> {
				Network.send(new TripleValue(2, 0, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSE_MAX_DEC -> {
				Network.send(new TripleValue(2, 1, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_CLOSE_MAX_INC -> {
				Network.send(new TripleValue(2, 1, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FAR_MIN_DEC -> {
				Network.send(new TripleValue(1, 0, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FAR_MIN_INC -> {
				Network.send(new TripleValue(1, 0, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FAR_MAX_DEC -> {
				Network.send(new TripleValue(1, 1, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FAR_MAX_INC -> {
				Network.send(new TripleValue(1, 1, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FARTHEST_MIN_DEC -> {
				Network.send(new TripleValue(0, 0, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FARTHEST_MIN_INC -> {
				Network.send(new TripleValue(0, 0, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FARTHEST_MAX_DEC -> {
				Network.send(new TripleValue(0, 1, -1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}
			case ACTION_KNIGHT_LEVEL_FARTHEST_MAX_INC -> {
				Network.send(new TripleValue(0, 1, 1));
				boxType = BoxType.BOX_KNIGHT_LEVEL;
			}

			// The first value is a fixed tool index that does not follow case order: shovel 0,
			// hammer 1, rod 2, cleaver 3, scythe 4, axe 5, saw 6, pick 7, pincer 8.
			case ACTION_SETT_4_ADJUST_SHOVEL -> {
				boxType = BoxType.BOX_SETT_4;
				Network.send(new PairValue3(0, BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_HAMMER -> {
				boxType = BoxType.BOX_SETT_4;
				Network.send(new PairValue3(1, BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_AXE -> {
				boxType = BoxType.BOX_SETT_4;
				Network.send(new PairValue3(5, BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_SAW -> {
				boxType = BoxType.BOX_SETT_4;
				Network.send(new PairValue3(6, BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_SCYTHE -> {
				boxType = BoxType.BOX_SETT_4;
				Network.send(new PairValue3(4, BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_PICK -> {
				boxType = BoxType.BOX_SETT_4;
				Network.send(new PairValue3(7, BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_PINCER -> {
				boxType = BoxType.BOX_SETT_4;
				Network.send(new PairValue3(8, BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_CLEAVER -> {
				boxType = BoxType.BOX_SETT_4;
				Network.send(new PairValue3(3, BitOps.wrapValue(direction)));
			}
			case ACTION_SETT_4_ADJUST_ROD -> {
				boxType = BoxType.BOX_SETT_4;
				Network.send(new PairValue3(2, BitOps.wrapValue(direction)));
			}

			case ACTION_SETT_5_6_ITEM_1, ACTION_SETT_5_6_ITEM_2, ACTION_SETT_5_6_ITEM_3, ACTION_SETT_5_6_ITEM_4,
					ACTION_SETT_5_6_ITEM_5, ACTION_SETT_5_6_ITEM_6, ACTION_SETT_5_6_ITEM_7, ACTION_SETT_5_6_ITEM_8,
					ACTION_SETT_5_6_ITEM_9, ACTION_SETT_5_6_ITEM_10, ACTION_SETT_5_6_ITEM_11, ACTION_SETT_5_6_ITEM_12,
					ACTION_SETT_5_6_ITEM_13, ACTION_SETT_5_6_ITEM_14, ACTION_SETT_5_6_ITEM_15, ACTION_SETT_5_6_ITEM_16,
					ACTION_SETT_5_6_ITEM_17, ACTION_SETT_5_6_ITEM_18, ACTION_SETT_5_6_ITEM_19, ACTION_SETT_5_6_ITEM_20,
					ACTION_SETT_5_6_ITEM_21, ACTION_SETT_5_6_ITEM_22, ACTION_SETT_5_6_ITEM_23, ACTION_SETT_5_6_ITEM_24,
					ACTION_SETT_5_6_ITEM_25, ACTION_SETT_5_6_ITEM_26 -> {
				// Maps the clicked row to an item type in reverse: ITEM_1 gives 26, ITEM_26 gives
				// 1. This assumes ITEM_1..26 have consecutive codes.
				int type = 26 - (optionId - UiAction.ACTION_SETT_5_6_ITEM_1.getCode());

				// BOX_SETT_5 searches state.map; every other box searches state.wood. The array
				// must hold at least 26 entries.
				if (boxType == BoxType.BOX_SETT_5) {
					int i = 0;
					while (i < 26 && SerflingsGame.getInstance().localView.state.map[i] != type) {
						++i;
					}

					// Sends the 1-based position of the type. If the type is absent the loop ends
					// at 26, so 27 is sent.
					Network.send(new IntValue8(i + 1));
				} else {
					int i = 0;
					while (i < 26 && SerflingsGame.getInstance().localView.state.wood[i] != type) {
						++i;
					}

					Network.send(new IntValue9(i + 1));
				}
			}
			// The first argument is 1 for upward moves. The second is 1 for moves to the very top
			// or bottom.
			case ACTION_SETT_5_6_TOP -> sendPlacement(1, 1);
			case ACTION_SETT_5_6_UP -> sendPlacement(1, 0);
			case ACTION_SETT_5_6_DOWN -> sendPlacement(0, 0);
			case ACTION_SETT_5_6_BOTTOM -> sendPlacement(0, 1);

			// OPTIONS SCREEN
			case ACTION_QUIT_CONFIRM -> {
				// Unsaved changes lead to an extra confirm page instead of quitting at once.
				if (SerflingsGame.getInstance().game.isDirty()) {
					boxType = BoxType.BOX_NO_SAVE_QUIT_CONFIRM;
				} else {
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.sorrow);
					Network.send(new EmptyMessageM());
				}
			}
			case ACTION_QUIT_CANCEL -> SerflingsGame.getInstance().getSoundManager().close();
			// Quits without checking isDirty again.
			case ACTION_NO_SAVE_QUIT_CONFIRM -> {
				SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.sorrow);
				Network.send(new EmptyMessageM());
			}
			case ACTION_SHOW_QUIT -> SerflingsGame.getInstance().getSoundManager().show(BoxType.BOX_QUIT_CONFIRM);
			case ACTION_SHOW_OPTIONS -> {
				OptionsScreen options = new OptionsScreen();
				options.setModal(true);
				SerflingsGame.getInstance().getSoundManager().show(options);
			}
			case ACTION_SHOW_SAVE -> {
				// Saving is offered only offline or to the host. This reads the same as
				// !isConnected() || isHost().
				if (!Network.isConnected() || Network.isConnected() && Network.isHost()) {
					SaveScreen saveScreen = new SaveScreen(this, SerflingsGame.getInstance().game.gameState);
					saveScreen.setModal(true);
					SerflingsGame.getInstance().getSoundManager().show(saveScreen);
				}
			}

			case ACTION_SETT_8_CYCLE -> {
				// Sends and confirms but leaves the box open.
				Network.send(new EmptyMessageG());
				SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
			}
			case ACTION_DEFAULT_SETT_1 -> {
				boxType = BoxType.BOX_SETT_1;
				Network.send(new EmptyMessageV());
			}
			case ACTION_DEFAULT_SETT_2 -> {
				boxType = BoxType.BOX_SETT_2;
				Network.send(new EmptyMessageX());
			}
			case ACTION_DEFAULT_SETT_5_6 -> {
				// Only BOX_SETT_5 and BOX_SETT_6 have a reset message; any other page goes to
				// BitOps.fail().
				switch (boxType) {
					case BOX_SETT_5 -> Network.send(new EmptyMessageU());
					case BOX_SETT_6 -> Network.send(new EmptyMessageW());
					default -> BitOps.fail();
				}
			}
			case ACTION_BUILD_STOCK -> SerflingsGame.getInstance().camera.select(BuildingType.STOCK);
			case ACTION_SHOW_CASTLE_SERF -> boxType = BoxType.BOX_CASTLE_SERF;
			case ACTION_SHOW_RESDIR -> boxType = BoxType.BOX_RESDIR;
			case ACTION_SHOW_CASTLE_RES -> boxType = BoxType.BOX_CASTLE_RES;
			case SHOW_INVENTORY_TRANSPORT_DATA -> {
				// With no object selected (boxIndex 0) no dialog opens.
				if (boxIndex != 0) {
					GameState gameState = SerflingsGame.getInstance().game.gameState;
					CityState currentPlayer = SerflingsGame.getInstance().localPlayer;
					net.syretra.game.serflings.building.Building building = gameState.roads[boxIndex];
					InventoryDialog inventory = new InventoryDialog(gameState, currentPlayer, building);
					SerflingsGame.getInstance().getSoundManager().show(inventory);
				}
			}
			case ACTION_SEND_GEOLOGIST -> {
				// A negative pos means no free cell was found, so a deny sound plays and the box
				// stays open. On success the picked site is sent, not pos.
				int site = BuildTool.pickSite();
				MapView map = MapHelper.getCell(BitOps.unpackPosition(site));
				int pos = GameContext.findFreeCell(SerflingsGame.getInstance().game, map.state);
				if (pos < 0) {
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.deny);
				} else {
					Network.send(new SingleIntMessageZ(site));
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
					SerflingsGame.getInstance().getSoundManager().close();
				}
			}
			case ACTION_RES_MODE_IN, ACTION_RES_MODE_STOP, ACTION_RES_MODE_OUT -> {
				// Mode is the offset from the IN action: IN 0, STOP 1, OUT 2. This assumes the
				// three codes are consecutive; the same holds for the serf modes below.
				int mode = optionId - UiAction.ACTION_RES_MODE_IN.getCode();
				Network.send(new IntPairMessageH(boxIndex, mode));
			}
			case ACTION_SERF_MODE_IN, ACTION_SERF_MODE_STOP, ACTION_SERF_MODE_OUT -> {
				int mode = optionId - UiAction.ACTION_SERF_MODE_IN.getCode();
				Network.send(new IntPairMessageI(boxIndex, mode));
			}
			case ACTION_SHOW_SETT_8 -> boxType = BoxType.BOX_SETT_8;
			case ACTION_SHOW_SETT_6 -> boxType = BoxType.BOX_SETT_6;
			case ACTION_SETT_8_ADJUST_RATE -> Network.send(new IntValue10(BitOps.wrapValue(direction)));
			case ACTION_SETT_8_TRAIN_1 -> Network.send(new IntValue18(1));
			case ACTION_SETT_8_TRAIN_5 -> Network.send(new IntValue18(5));
			case ACTION_SETT_8_TRAIN_20 -> Network.send(new IntValue18(20));
			case ACTION_SETT_8_TRAIN_100 -> Network.send(new IntValue18(100));

			case ACTION_DEFAULT_SETT_3 -> {
				boxType = BoxType.BOX_SETT_3;
				Network.send(new net.syretra.game.serflings.message.EmptyMessageT());
			}
			// false selects weak combat mode, true selects strong.
			case ACTION_SETT_8_SET_COMBAT_MODE_WEAK -> {
				Network.send(new net.syretra.game.serflings.message.BooleanValue(false));
				SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
			}
			case ACTION_SETT_8_SET_COMBAT_MODE_STRONG -> {
				Network.send(new net.syretra.game.serflings.message.BooleanValue(true));
				SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
			}
			// These share ByteValue1 with the -1/+1 adjustments above; only the byte value
			// differs.
			case ACTION_ATTACKING_SELECT_ALL_1 -> Network.send(new net.syretra.game.serflings.message.ByteValue1((byte) 11));
			case ACTION_ATTACKING_SELECT_ALL_2 -> Network.send(new net.syretra.game.serflings.message.ByteValue1((byte) 12));
			case ACTION_ATTACKING_SELECT_ALL_3 -> Network.send(new net.syretra.game.serflings.message.ByteValue1((byte) 13));
			case ACTION_ATTACKING_SELECT_ALL_4 -> Network.send(new net.syretra.game.serflings.message.ByteValue1((byte) 14));
			case ACTION_MINIMAP_BLD_NEXT -> {
				// Unlike the flips above, fromCode is called before the bound check. It must
				// accept the code one past BOX_BLD_4, which is then replaced by BOX_BLD_1.
				boxType = BoxType.fromCode(boxType.getCode() + 1);

				if (boxType.getCode() > BoxType.BOX_BLD_4.getCode()) {
					boxType = BoxType.BOX_BLD_1;
				}
			}
			case ACTION_DEFAULT_SETT_4 -> {
				boxType = BoxType.BOX_SETT_4;
				Network.send(new EmptyMessageY());
			}
			case ACTION_SHOW_PLAYER_FACES -> boxType = BoxType.BOX_PLAYER_FACES;
			case ACTION_SETT_8_CASTLE_DEF_DEC ->
				{ if (SerflingsGame.getInstance().localView.state.uuid > 1) {
					Network.send(new net.syretra.game.serflings.message.ByteValue2((byte) -1));
				} }
			case ACTION_SETT_8_CASTLE_DEF_INC ->
				{ if (SerflingsGame.getInstance().localView.state.uuid < 99) {
					Network.send(new net.syretra.game.serflings.message.ByteValue2((byte) 1));
				} }
			case ACTION_DEMOLISH -> {
				GameContext game = SerflingsGame.getInstance().game;
				CityState player = SerflingsGame.getInstance().localPlayer;
				// The box closes only when the handler reports success.
				boolean result = BuildingClickHandler.handleBuildingAction(game, game.cities[player.getCityIndex()],
						player);
				if (result) {
					SerflingsGame.getInstance().getSoundManager().close();
				}
			}
			case ACTION_UNKNOWN_TP_INFO_FLAG -> {
				GameContext game = SerflingsGame.getInstance().game;
				CityState player = SerflingsGame.getInstance().localView.state;
				// If the spot is refused nothing is sent, no sound plays and the box stays open.
				boolean result = BuildSpotValidator.canPlaceBuilding(game.gameState, player);
				if (result) {
					// Sends the coordinates of localView.state, not of localPlayer.
					Network.send(new ShortPairMessage(player.getX(), player.getY()));
					SoundController.playSound(net.syretra.game.serflings.sound.SoundEffects.confirm);
					SerflingsGame.getInstance().getSoundManager().close();
				}
			}
		}
	}

}
