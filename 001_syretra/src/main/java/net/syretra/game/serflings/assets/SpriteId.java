/*
 * Catalogues sprite graphics by numeric id. Each constant holds one or more ids, an image-mode int
 * taken from ImageMode, a PaletteKind and an optional step value. The id arrays are built when the
 * class loads, using the private helpers rangeOf, idsOf and concat. A constant can therefore cover
 * a contiguous run, an explicit list, or several disjoint runs joined in order. fromId maps a raw
 * id back to the constant that lists it, and the getters expose the stored data unchanged. Ids
 * that no constant lists, such as 0x0002, 0x0003 or 0x058e, resolve to null.
 */
package net.syretra.game.serflings.assets;

public enum SpriteId {
	
	// 0x0001 - 0x0039 (Intro, menus and endscreens)
	ENDING_LANDSCAPE(0x0001, ImageMode.SOLID, PaletteKind.ENDING),
	
	/**
	 * Uses the constructor that takes a single int. It wraps the id in a one-element array and
	 * sets step to -1. Ids 0x0002 and 0x0003 lie between this constant and ENDING_LANDSCAPE and
	 * belong to no constant.
	 */
	SERF_SHADOW(0x0004, ImageMode.OVERLAY, PaletteKind.GAME),
	
	/**
	 * rangeOf(0x0005, 7) yields 0x0005 through 0x000b. The next animation starts at 0x000f, so
	 * 0x000c to 0x000e are listed nowhere.
	 */
	ENDING_OWL_EYES_ANIMATION(rangeOf(0x0005, 7), ImageMode.SOLID, PaletteKind.ENDING),
	/**
	 * Covers 0x000f through 0x0015, so fromId(0x0012) returns this constant and that id sits at
	 * index 3 of getIds.
	 */
	ENDING_FLAG_ANIMATION(rangeOf(0x000f, 7), ImageMode.SOLID, PaletteKind.ENDING),
	
	SCENE_WIN(0x0019, ImageMode.SOLID, PaletteKind.GAME),
	
	SCENE_LOST_AGAINST_HUMAN(0x001a, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_LOST_AGAINST_COMPUTER(0x001b, ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * The eleven bonus scenes take consecutive ids, one each, from 0x001c to 0x0026. The numbers
	 * in their names play no part in the id.
	 */
	SCENE_BONUS_WIN_MISSION_1(0x001c, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_BONUS_WIN_MISSION_4(0x001d, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_BONUS_WIN_MISSION_7(0x001e, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_BONUS_WIN_MISSION_10(0x001f, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_BONUS_WIN_MISSION_13(0x0020, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_BONUS_WIN_MISSION_16(0x0021, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_BONUS_WIN_MISSION_19(0x0022, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_BONUS_WIN_MISSION_22(0x0023, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_BONUS_WIN_MISSION_25(0x0024, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_BONUS_WIN_MISSION_28(0x0025, ImageMode.SOLID, PaletteKind.GAME),
	SCENE_BONUS_WIN_MISSION_30(0x0026, ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * Id 0x0027 is listed by no constant, so fromId returns null for it.
	 */
	CREDITS_LANDSCAPE(0x0028, ImageMode.SOLID, PaletteKind.INTRO),
	
	LOGO_BB(0x0029, ImageMode.SOLID, PaletteKind.INTRO),
	
	/**
	 * Sixteen ids, 0x002a through 0x0039, which close the intro block named in the section
	 * comment.
	 */
	COPY_PROTECTION(rangeOf(0x002a, 16), ImageMode.SOLID, PaletteKind.INTRO),
	
	
	// 0x003c - 0x0135 (Map sprites)
	MAP_GROUND_MASK_UP(concat(
			rangeOf(0x003c, 5),		// 0x003c - 0x0040 : 5x3
			rangeOf(0x0045, 6), 	// 0x0045 - 0x004a : 6x5
			rangeOf(0x004e, 7), 	// 0x004e - 0x0054 : 7x7
			rangeOf(0x0057, 8), 	// 0x0057 - 0x005e : 8x9
			rangeOf(0x0060, 9), 	// 0x0060 - 0x0068 : 9x11
			rangeOf(0x006a, 8), 	// 0x006a - 0x0071 : 8x9
			rangeOf(0x0074, 7), 	// 0x0074 - 0x007a : 7x7
			rangeOf(0x007e, 6),		// 0x007e - 0x0083 : 6x5
			rangeOf(0x0088, 5)), ImageMode.MASK), 	// 0x0088 - 0x008c : 5x3
	
	/**
	 * Uses the same nine run lengths as MAP_GROUND_MASK_UP, 61 ids in all. Each run starts 81
	 * (0x51) ids after its counterpart there, for example 0x003c + 0x51 = 0x008d. The two ground
	 * masks and PATH_MASK are the only constants built with the two-argument constructor.
	 */
	MAP_GROUND_MASK_DOWN(concat(
			rangeOf(0x008d, 5), 	// 0x008d - 0x0091 : 5x3
			rangeOf(0x0096, 6), 	// 0x0096 - 0x009b : 6x5
			rangeOf(0x009f, 7), 	// 0x009f - 0x00a5 : 7x7
			rangeOf(0x00a8, 8), 	// 0x00a8 - 0x00af : 8x9
			rangeOf(0x00b1, 9), 	// 0x00b1 - 0x00b9 : 9x11
			rangeOf(0x00bb, 8), 	// 0x00bb - 0x00c2 : 8x9
			rangeOf(0x00c5, 7), 	// 0x00c5 - 0x00cb : 7x7
			rangeOf(0x00cf, 6), 	// 0x00cf - 0x00d4 : 6x5
			rangeOf(0x00d9, 5)), ImageMode.MASK), 	// 0x00d9 - 0x00dd : 5x3
	
	/**
	 * Twenty-seven ids, 0x00e6 through 0x0100. No PaletteKind is passed, so getScope returns null
	 * and getStep returns -1.
	 */
	PATH_MASK(rangeOf(0x00e6, 27), ImageMode.MASK),
	
	
	/**
	 * The four terrain types take 8 consecutive ids each: grass 0x0104-0x010b, hill 0x010c-0x0113,
	 * snow 0x0114-0x011b and desert 0x011c-0x0123.
	 */
	MAP_GROUND_GRASS(rangeOf(0x0104, 8), ImageMode.SOLID, PaletteKind.GAME),
	MAP_GROUND_HILL(rangeOf(0x010c, 8), ImageMode.SOLID, PaletteKind.GAME),
	MAP_GROUND_SNOW(rangeOf(0x0114, 8), ImageMode.SOLID, PaletteKind.GAME),
	MAP_GROUND_DESERT(rangeOf(0x011c, 8), ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * Water has a single id, and 0x0125 to 0x012b belong to no constant.
	 */
	MAP_GROUND_WATER(0x0124, ImageMode.SOLID, PaletteKind.GAME),

	
	/**
	 * Three ids each: grass 0x012c-0x012e, hill/desert 0x012f-0x0131 and snow 0x0132-0x0134. Water
	 * has the single id 0x0135.
	 */
	PATH_GRASS(rangeOf(0x012c, 3), ImageMode.SOLID, PaletteKind.GAME),
	PATH_HILL_DESERT(rangeOf(0x012f, 3), ImageMode.SOLID, PaletteKind.GAME),
	PATH_SNOW(rangeOf(0x0132, 3), ImageMode.SOLID, PaletteKind.GAME),
	PATH_WATER(0x0135, ImageMode.SOLID, PaletteKind.GAME),
	
	
	// 0x0141 - 0x015a (Items)
	ITEM_FISH(0x0141, ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * Items run one id apiece from 0x0141 (ITEM_FISH) to 0x015a (ITEM_SHIELD), 26 in all. That is
	 * the same count as the ICON_ITEM range.
	 */
	ITEM_PIG(0x0142, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_HAM(0x0143, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_WHEAT(0x0144, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_FLOUR(0x0145, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_BREAD(0x0146, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_TREE_TRUNK(0x0147, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_WOOD(0x0148, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_BOAT(0x0149, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_STONE(0x014a, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_IRON_ORE(0x014b, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_IRON(0x014c, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_COAL(0x014d, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_GOLD_ORE(0x014e, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_GOLD(0x014f, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_SHOVEL(0x0150, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_HAMMER(0x0151, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_FISHING_ROD(0x0152, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_BUTCHERS_KNIFE(0x0153, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_SCYTHE(0x0154, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_AXE(0x0155, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_SAW(0x0156, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_PICKAXE(0x0157, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_PLIERS(0x0158, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_SWORD(0x0159, ImageMode.TRANSPARENT, PaletteKind.GAME),
	ITEM_SHIELD(0x015a, ImageMode.TRANSPARENT, PaletteKind.GAME),

	
	/**
	 * Ids 0x015b to 0x015f belong to no constant.
	 */
	POINTER_ARROWS(0x0160, ImageMode.TRANSPARENT, PaletteKind.GAME),
	POINTER_DOT(0x0161, ImageMode.TRANSPARENT, PaletteKind.GAME),
	MINIMAP_MARKER(0x0162, ImageMode.TRANSPARENT, PaletteKind.GAME),

	
	// 0x0163 - 0x016d (Build Images)
	PATH_BUILD_RED_DOWN(0x0163, ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * The nine coloured path-build sprites run from 0x0163 to 0x016b. The colours go down the list
	 * from red to green, then come back up in reverse, followed by the single ids for invalid and
	 * undo.
	 */
	PATH_BUILD_LIGHTRED_DOWN(0x0164, ImageMode.TRANSPARENT, PaletteKind.GAME),
	PATH_BUILD_YELLOW_DOWN(0x0165, ImageMode.TRANSPARENT, PaletteKind.GAME),
	PATH_BUILD_LIGHTGREEN_DOWN(0x0166, ImageMode.TRANSPARENT, PaletteKind.GAME),
	PATH_BUILD_GREEN_EVEN(0x0167, ImageMode.TRANSPARENT, PaletteKind.GAME),
	PATH_BUILD_LIGHTGREEN_UP(0x0168, ImageMode.TRANSPARENT, PaletteKind.GAME),
	PATH_BUILD_YELLOW_UP(0x0169, ImageMode.TRANSPARENT, PaletteKind.GAME),
	PATH_BUILD_LIGHTRED_UP(0x016a, ImageMode.TRANSPARENT, PaletteKind.GAME),
	PATH_BUILD_RED_UP(0x016b, ImageMode.TRANSPARENT, PaletteKind.GAME),
	PATH_BUILD_INVALID(0x016c, ImageMode.TRANSPARENT, PaletteKind.GAME),
	PATH_BUILD_UNDO(0x016d, ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	/**
	 * Id 0x016e is skipped; the pointer sprites take 0x016f through 0x0174, one each.
	 */
	POINTER_FLAG(0x016f, ImageMode.TRANSPARENT, PaletteKind.GAME),
	POINTER_MINE(0x0170, ImageMode.TRANSPARENT, PaletteKind.GAME),
	POINTER_HUT(0x0171, ImageMode.TRANSPARENT, PaletteKind.GAME),
	POINTER_CASTLE(0x0172, ImageMode.TRANSPARENT, PaletteKind.GAME),
	POINTER_PATH(0x0173, ImageMode.TRANSPARENT, PaletteKind.GAME),
	POINTER_DEMOLISH(0x0174, ImageMode.TRANSPARENT, PaletteKind.GAME),


	// 0x01c0 - 0x025b (Animations, Decoration, Map Border)
	SMOKE_DARK(rangeOf(0x01c0, 8), ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * Eight ids each, FIRE 0x01c8-0x01cf and FIRE_TALL 0x01d0-0x01d7, directly after SMOKE_DARK's
	 * 0x01c0-0x01c7.
	 */
	FIRE(rangeOf(0x01c8, 8), ImageMode.TRANSPARENT, PaletteKind.GAME),
	FIRE_TALL(rangeOf(0x01d0, 8), ImageMode.TRANSPARENT, PaletteKind.GAME),
	LIFT_CABIN(0x01d8, ImageMode.TRANSPARENT, PaletteKind.GAME),
	LIFT_WIRE(0x01d9, ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * Starts at 0x01da, after the two single lift ids, and covers 0x01da through 0x01e1.
	 */
	SMOKE_LIGHT(rangeOf(0x01da, 8), ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * Twelve ids, 0x01e2 through 0x01ed. BOAT_CONSTRUCTION follows at 0x01ee-0x01f5.
	 */
	PIG(rangeOf(0x01e2, 12), ImageMode.TRANSPARENT, PaletteKind.GAME),
	BOAT_CONSTRUCTION(rangeOf(0x01ee, 8), ImageMode.TRANSPARENT, PaletteKind.GAME),

	/**
	 * Uses the four-argument constructor: 16 ids, 0x01f6 through 0x0205, and getStep returns 4.
	 * Only six constants pass a step. MILITARY_FLAG, FLAG and SHADOW_FLAG pass 4; SIGN_RESOURCE,
	 * SHADOW_SIGN_RESOURCE and PANEL_BORDER_TOP pass 2.
	 */
	MILITARY_FLAG(rangeOf(0x01f6, 16), ImageMode.TRANSPARENT, PaletteKind.GAME, 4),

	/**
	 * Four ids, 0x0206 through 0x0209. No constant lists anything from 0x020a up to BORDER_LEFT at
	 * 0x0258.
	 */
	FIGHT_HITPOINT(rangeOf(0x0206, 4), ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	/**
	 * The map border pieces take 0x0258 through 0x025b, one each, and all use the SOLID mode.
	 */
	BORDER_LEFT(0x0258, ImageMode.SOLID, PaletteKind.GAME),
	BORDER_RIGHT(0x0259, ImageMode.SOLID, PaletteKind.GAME),
	BORDER_TOP(0x025a, ImageMode.SOLID, PaletteKind.GAME),
	BORDER_MIDDLE(0x025b, ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x0262 - 0x0285 (Wave Animations, Landmark)
	LANDMARK_GRASS(rangeOf(0x0262, 3), ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * Three ids each: 0x0262-0x0264 for grass, 0x0265-0x0267 here and 0x0268-0x026a for snow.
	 * Water is the single id 0x026b, and 0x026c to 0x0275 belong to no constant.
	 */
	LANDMARK_HILL_DESERT(rangeOf(0x0265, 3), ImageMode.TRANSPARENT, PaletteKind.GAME),
	LANDMARK_SNOW(rangeOf(0x0268, 3), ImageMode.TRANSPARENT, PaletteKind.GAME),
	LANDMARK_WATER(0x026b, ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	/**
	 * Sixteen ids, 0x0276 through 0x0285.
	 */
	WATER_WAVES(rangeOf(0x0276, 16), ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	
	// 0x0294 - 0x02a5 (Dialog Border, Player Change Button)
	DIALOG_BORDER_TOP(0x0294, ImageMode.SOLID, PaletteKind.GAME),
	DIALOG_BORDER_BOTTOM(0x0295, ImageMode.SOLID, PaletteKind.GAME),
	DIALOG_BORDER_LEFT(0x0296, ImageMode.SOLID, PaletteKind.GAME),
	DIALOG_BORDER_RIGHT(0x0297, ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * Eight ids, 0x029e through 0x02a5. Ids 0x0298 to 0x029d, between the dialog borders and this
	 * range, belong to no constant.
	 */
	PLAYER_CHANGE_BUTTON(rangeOf(0x029e, 8), ImageMode.SOLID, PaletteKind.GAME),
	
	
	// 0x02ee - 0x0355 (Font and Shadow)
	FONT(rangeOf(0x02ee, 44), ImageMode.COLORMODEL, PaletteKind.GAME),
	/**
	 * FONT spans 0x02ee-0x0319 and FONT_SHADOW spans 0x032a-0x0355, 44 ids each. Index i in one
	 * array and index i in the other are always exactly 60 (0x3c) ids apart. Both use the
	 * COLORMODEL mode.
	 */
	FONT_SHADOW(rangeOf(0x032a, 44), ImageMode.COLORMODEL, PaletteKind.GAME),

	
	// 0x0366 - 0x0460 (Minimap, Interface Icons, Numbers)
	MINIMAP_BUTTON_LAND(rangeOf(0x0366, 3), ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * The minimap buttons split 0x0366-0x036e: three ids for land, then two each for streets
	 * (0x0369-0x036a), buildings (0x036b-0x036c) and map borders (0x036d-0x036e).
	 */
	MINIMAP_BUTTON_STREETS(rangeOf(0x0369, 2), ImageMode.SOLID, PaletteKind.GAME),
	MINIMAP_BUTTON_BUILDINGS(rangeOf(0x036b, 2), ImageMode.SOLID, PaletteKind.GAME),
	MINIMAP_BUTTON_MAP_BORDERS(rangeOf(0x036d, 2), ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * Twenty-five ids, 0x036f through 0x0387. ICON_ITEM follows with 26 ids, 0x0388 through
	 * 0x03a1.
	 */
	ICON_SERF(rangeOf(0x036f, 25), ImageMode.SOLID, PaletteKind.GAME),
	ICON_ITEM(rangeOf(0x0388, 26), ImageMode.SOLID, PaletteKind.GAME),
	
	ICON_EXIT(0x03a2, ImageMode.SOLID, PaletteKind.GAME),
	ICON_BACK(0x03a3, ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x03a4 - 0x03aa
	STATS_COMPARE_ICON_TYPE(rangeOf(0x03a4, 3), ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * The type icons take 0x03a4-0x03a6 and the time icons take 0x03a7-0x03aa.
	 */
	STATS_COMPARE_ICON_TIME(rangeOf(0x03a7, 4), ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x03ab - 0x03b3
	ICON_ALL(0x03ab, ImageMode.SOLID, PaletteKind.GAME),
	ICON_STATS_COMPARE(0x03ac, ImageMode.SOLID, PaletteKind.GAME),
	ICON_STATS_PRODUCTION(0x03ad, ImageMode.SOLID, PaletteKind.GAME),
	ICON_STATS_FOODSUPPLY(0x03ae, ImageMode.SOLID, PaletteKind.GAME),
	ICON_STATS_GOODSSUPPLY(0x03af, ImageMode.SOLID, PaletteKind.GAME),
	ICON_STATS_ITEMSTORE(0x03b0, ImageMode.SOLID, PaletteKind.GAME),
	ICON_STATS_SERFSUPPLY(0x03b1, ImageMode.SOLID, PaletteKind.GAME),
	ICON_STATS_BUILDINGS(0x03b2, ImageMode.SOLID, PaletteKind.GAME),
	ICON_STATS_SERFSTORE(0x03b3, ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * Ten ids, 0x03b4 through 0x03bd. For example, fromId(0x03b7) returns NUMBERS, and that id is
	 * at index 3 of getIds.
	 */
	NUMBERS(rangeOf(0x03b4, 10), ImageMode.SOLID, PaletteKind.GAME),
	STATS_SCALE_Y_PERCENT(0x03be, ImageMode.SOLID, PaletteKind.GAME), // 100%
	STATS_SCALE_X(0x03bf, ImageMode.SOLID, PaletteKind.GAME),
	STATS_SCALE_Y_EMPTY(0x03c0, ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * Two ids, 0x03c1 and 0x03c2. They are apart from the other minimap buttons, so a lookup by id
	 * cannot treat all minimap buttons as one run.
	 */
	MINIMAP_BUTTON_ZOOM(rangeOf(0x03c1, 2), ImageMode.SOLID, PaletteKind.GAME),
	
	ICON_DISK(0x03c3, ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * Twelve ids, 0x03c4 through 0x03cf.
	 */
	STATS_SCALE_X_NUMBERS(rangeOf(0x03c4, 12), ImageMode.SOLID, PaletteKind.GAME),
	
	CHECK_MARK(0x03d0, ImageMode.SOLID, PaletteKind.GAME),

	/**
	 * Twenty-two ids, 0x03d1 through 0x03e6, ending just before STATS_BACKGROUNDS begins at
	 * 0x03e7.
	 */
	STATS_SCALE_Y_NUMBERS(rangeOf(0x03d1, 22), ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * Built from two disjoint runs, so getIds is {0x03e7, 0x03ee, 0x03ef} and getFirstId returns
	 * 0x03e7. The ids between the runs belong to ICON_SERF_UNKNOWN and STATS_BACKGROUND_ICONS.
	 */
	STATS_BACKGROUNDS(concat(
			rangeOf(0x03e7, 1), 
			rangeOf(0x03ee, 2)), ImageMode.SOLID, PaletteKind.GAME), // 0x03e7 -> 999, 0x03ee -> 1006 - 1007
	ICON_SERF_UNKNOWN(0x03e8, ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * concat yields 31 ids: 0x03e9-0x03ed at indices 0-4, then 0x03f0-0x0409 at indices 5-30. The
	 * array index is therefore not the id minus the first id.
	 */
	STATS_BACKGROUND_ICONS(concat(
			rangeOf(0x03e9, 5), 
			rangeOf(0x03f0, 26)), ImageMode.SOLID, PaletteKind.GAME), // 0x03e9 -> 1001 - 1005, 0x03f0 -> 1008 - 1033
	/**
	 * Twenty-five ids: 0x040a-0x0421 at indices 0-23, then 0x043a alone at index 24, past both
	 * rating ranges.
	 */
	STATS_ARROWS(concat(
			rangeOf(0x040a, 24),
			rangeOf(0x043a, 1)), ImageMode.SOLID, PaletteKind.GAME), // 0x040a -> 1034 - 1057, 0x043a -> 1082
	/**
	 * Twelve ids each, RATING_A 0x0422-0x042d and RATING_B 0x042e-0x0439. Together they fill the
	 * gap between STATS_ARROWS' two runs.
	 */
	STATS_RATING_A(rangeOf(0x0422, 12), ImageMode.SOLID, PaletteKind.GAME), // 1058 - 1069
	STATS_RATING_B(rangeOf(0x042e, 12), ImageMode.SOLID, PaletteKind.GAME), // 1070 - 1081
	
	NUMBER_TOO_BIG(rangeOf(0x043b, 3), ImageMode.SOLID, PaletteKind.GAME), // 0x043b - 0x043d (1083-1085) too big numbers
	
	/**
	 * Four ids, 0x043e through 0x0441.
	 */
	DIALOG_ICON_RANGES(rangeOf(0x043e, 4), ImageMode.SOLID, PaletteKind.GAME), // 1086-1089
	
	ICON_MINUS(0x0442, ImageMode.SOLID, PaletteKind.GAME),
	ICON_PLUS(0x0443, ImageMode.SOLID, PaletteKind.GAME),
	ICON_ATTACK(0x0444, ImageMode.SOLID, PaletteKind.GAME),
	
	SAVEGAME_NEW(0x0445, ImageMode.SOLID, PaletteKind.GAME),
	SAVEGAME_SAVE(0x0446, ImageMode.SOLID, PaletteKind.GAME),
	SAVEGAME_LOAD(0x0447, ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * Four ids, 0x0448 through 0x044b.
	 */
	CONF_MILITARY_RANGES(rangeOf(0x0448, 4), ImageMode.SOLID, PaletteKind.GAME), // 1096 - 1099
	
	// 0x044c - 0x044f
	ICON_CONF_FOOD(0x044c, ImageMode.SOLID, PaletteKind.GAME),
	ICON_CONF_WOOD_IRON(0x044d, ImageMode.SOLID, PaletteKind.GAME),
	ICON_CONF_COAL_WHEAT(0x044e, ImageMode.SOLID, PaletteKind.GAME),
	ICON_CONF_MILITARY_RANGES(0x044f, ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x0450 - 0x0451
	ICON_CONF_TOOLMAKER(0x0450, ImageMode.SOLID, PaletteKind.GAME),
	ICON_CONF_CARRY(0x0451, ImageMode.SOLID, PaletteKind.GAME),
	
	CONF_AMOUNT_BAR(0x0452, ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x0453 - 0x0456
	ICON_UP_BIG(0x0453, ImageMode.SOLID, PaletteKind.GAME),
	ICON_UP_SMALL(0x0454, ImageMode.SOLID, PaletteKind.GAME),
	ICON_DOWN_SMALL(0x0455, ImageMode.SOLID, PaletteKind.GAME),
	ICON_DOWN_BIG(0x0456, ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * Ten ids, 0x0457 through 0x0460, the last of the block named in the section comment.
	 */
	NUMBERS_ADD(rangeOf(0x0457, 10), ImageMode.SOLID, PaletteKind.GAME), // 1111 - 1120
	

	// 0x0461 - 0x04a3 (Main Menu things)
	MAIN_BORDER_TOP(0x0461, ImageMode.SOLID, PaletteKind.GAME),
	MAIN_BORDER_BOTTOM(0x0462, ImageMode.SOLID, PaletteKind.GAME),
	MAIN_BORDER_LEFT(0x0463, ImageMode.SOLID, PaletteKind.GAME),
	MAIN_BORDER_MIDDLE(0x0464, ImageMode.SOLID, PaletteKind.GAME),
	MAIN_BORDER_RIGHT(0x0465, ImageMode.SOLID, PaletteKind.GAME),

	MOUSE_SETTINGS(rangeOf(0x0466, 3), ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * getIds is {0x0469, 0x0485}, and fromId returns BUTTON_COMMON for either id. The ids between
	 * them belong to other main-menu constants.
	 */
	BUTTON_COMMON(concat(
			rangeOf(0x0469, 1), 
			rangeOf(0x0485, 1)), ImageMode.SOLID, PaletteKind.GAME), // 0x0469 -> 1129, 0x0485 -> 1157
	
	// 0x046a - 0x046e
	MAIN_BUTTON_GAME_TYPE(rangeOf(0x046a, 5), ImageMode.SOLID, PaletteKind.GAME),
	
	MAIN_BUTTON_MAP_SETTINGS(0x046f, ImageMode.SOLID, PaletteKind.GAME),
	MAIN_BUTTON_START(0x0470, ImageMode.SOLID, PaletteKind.GAME),
	MAIN_BUTTON_SETTINGS(0x0471, ImageMode.SOLID, PaletteKind.GAME),
	
	/**
	 * Thirteen ids, 0x0472 through 0x047e, with ICON_PLAYER_NONE directly after at 0x047f.
	 */
	ICON_PLAYER(rangeOf(0x0472, 13), ImageMode.SOLID, PaletteKind.GAME),
	ICON_PLAYER_NONE(0x047f, ImageMode.SOLID, PaletteKind.GAME),
	
	MAIN_PLAYER_CONF(0x0480, ImageMode.SOLID, PaletteKind.GAME),
	MAIN_TITLE(0x0481, ImageMode.SOLID, PaletteKind.GAME),
	
	BUTTON_CANCEL(0x0482, ImageMode.SOLID, PaletteKind.GAME),
	BUTTON_CONF_SMALL(0x0483, ImageMode.SOLID, PaletteKind.GAME),
	BUTTON_EXIT_SMALL(0x0484, ImageMode.SOLID, PaletteKind.GAME),
	
	BUTTON_CHECK(0x0486, ImageMode.SOLID, PaletteKind.GAME),
	
	BUTTON_KNIGHTS(0x0487, ImageMode.SOLID, PaletteKind.GAME),
	MAIN_BACKGROUND(rangeOf(0x0488, 5), ImageMode.SOLID, PaletteKind.GAME), // 1160 - 1164
	

	BUTTON_DEFAULT(0x048d, ImageMode.SOLID, PaletteKind.GAME),
	
	BUTTON_STORE_CONF_GOODS(0x048e, ImageMode.SOLID, PaletteKind.GAME),
	BUTTON_STORE_CONF_SERF(0x048f, ImageMode.SOLID, PaletteKind.GAME),
	// 0x0490 - 0x049a
	
	// 0x0490 - 0x0491
	ICON_CONF_MILITARY(0x0490, ImageMode.SOLID, PaletteKind.GAME),
	ICON_CONF_DELIVERY(0x0491, ImageMode.SOLID, PaletteKind.GAME),
	
	CONF_MILITARY_TRAIN(0x0492, ImageMode.SOLID, PaletteKind.GAME),
	CONF_MILITARY_SWAP(0x0493, ImageMode.SOLID, PaletteKind.GAME),
	CONF_MILITARY_ATTACK(0x0494, ImageMode.SOLID, PaletteKind.GAME),
	CONF_MILITARY_STRONG(0x0495, ImageMode.SOLID, PaletteKind.GAME),
	CONF_MILITARY_WEAK(0x0496, ImageMode.SOLID, PaletteKind.GAME),
	
	MINIMAP_BUTTON_BUILDING(0x0497, ImageMode.SOLID, PaletteKind.GAME),
	MINIMAP_BUTTON_FLAG(0x0498, ImageMode.SOLID, PaletteKind.GAME),
	
	BUTTON_OPPONENTS(0x0499, ImageMode.SOLID, PaletteKind.GAME),
	BUTTON_ARROW_LEFT(0x049a, ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x049b - 0x04a0 COMBINE BUTTON SPRITES
	FLAG_BUTTON_COMBINE(0x049b, ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * Five ids, 0x049c through 0x04a0, after FLAG_BUTTON_COMMON's single 0x049b.
	 */
	DIALOG_BACKGROUNDS(rangeOf(0x049c, 5), ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x04a1 - 0x04a3
	BUTTON_DISK_RED(0x04a1, ImageMode.SOLID, PaletteKind.GAME),
	BUTTON_LOAD(0x04a2, ImageMode.SOLID, PaletteKind.GAME),
	BUTTON_MENU_EXIT(0x04a3, ImageMode.SOLID, PaletteKind.GAME),

	
	// 0x04e2 - 0x04f9
	TREE(rangeOf(0x04e2, 8), ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * TREE takes 0x04e2-0x04e9 and TREE_FIR 0x04ea-0x04f1; PALM and WATER_TREE take four each up
	 * to 0x04f9. Each SHADOW_ counterpart starts exactly 250 (0xfa) ids higher, for example 0x04e2
	 * + 0xfa = 0x05dc.
	 */
	TREE_FIR(rangeOf(0x04ea, 8), ImageMode.TRANSPARENT, PaletteKind.GAME),
	PALM(rangeOf(0x04f2, 4), ImageMode.TRANSPARENT, PaletteKind.GAME),
	WATER_TREE(rangeOf(0x04f6, 4), ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	// 0x0522 - 0x0529
	STONE(rangeOf(0x0522, 8), ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	// 0x052a - 0x0552 (Tree Animations)
	OBSTACLE_STONE_BIG(rangeOf(0x052a, 2), ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * The obstacles fill 0x052a through 0x0536 with no gaps, mixing single ids and pairs.
	 */
	OBSTACLE_CROSS(0x052c, ImageMode.TRANSPARENT, PaletteKind.GAME),
	OBSTACLE_STUMP(0x052d, ImageMode.TRANSPARENT, PaletteKind.GAME),
	OBSTACLE_STONE_SMALL_GRASS(rangeOf(0x052e, 2), ImageMode.TRANSPARENT, PaletteKind.GAME),
	OBSTACLE_SKELETON(rangeOf(0x0530, 2), ImageMode.TRANSPARENT, PaletteKind.GAME),
	OBSTACLE_STONE_SMALL(rangeOf(0x0532, 2), ImageMode.TRANSPARENT, PaletteKind.GAME),	
	OBSTACLE_CACTUS(rangeOf(0x0534, 2), ImageMode.TRANSPARENT, PaletteKind.GAME),
	OBSTACLE_TREE_DEAD(0x0536, ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * Five ids each: LUMBER_TREE_FIR 0x0537-0x053b and LUMBER_TREE 0x053c-0x0540.
	 */
	LUMBER_TREE_FIR(rangeOf(0x0537, 5), ImageMode.TRANSPARENT, PaletteKind.GAME),
	LUMBER_TREE(rangeOf(0x053c, 5), ImageMode.TRANSPARENT, PaletteKind.GAME),
	TREE_SMALL_FIR(0x0541, ImageMode.TRANSPARENT, PaletteKind.GAME),
	TREE_SMALL(0x0542, ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * Seven ids, 0x0543 through 0x0549.
	 */
	WHEAT_FIELD(rangeOf(0x0543, 7), ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * Eight ids, 0x054a through 0x0551, with step 2. The "none" sign is a separate constant at
	 * 0x0552.
	 */
	SIGN_RESOURCE(rangeOf(0x054a, 8), ImageMode.TRANSPARENT, PaletteKind.GAME, 2),
	SIGN_RESOURCE_NONE(0x0552, ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	// 0x0562 - 0x0571 (Flag Animations)
	FLAG(rangeOf(0x0562, 16), ImageMode.TRANSPARENT, PaletteKind.GAME, 4),

	
	// 0x0572 - 0x0573 (Building Sprites)
	BUILDING_SITE_MARK(0x0572, ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * 0x0572 + 0x01 is a constant expression equal to 0x0573, the id next to BUILDING_SITE_MARK.
	 */
	BUILDING_SITE(0x0572 + 0x01, ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	// 0x57a - 0x5a3
	BUILDING_GARRISON(0x57a, ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * The finished buildings take one id each from 0x57a to 0x58d. BUILDING_BOAT_YARD jumps to
	 * 0x590, so fromId returns null for 0x58e and 0x58f.
	 */
	BUILDING_TOOLMAKER(0x57b, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_FARMER_CORN(0x57c, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_FARMER_PIGS(0x57d, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_BUTCHER(0x57e, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_ARMOURER(0x57f, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_WATCH_TOWER(0x580, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_GOLDSMITH(0x581, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SAWMILL(0x582, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_STEEL_WORKER(0x583, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_BAKERY(0x584, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_STONE_MINE(0x585, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_COAL_MINE(0x586, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_ORE_MINE(0x587, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_GOLD_MINE(0x588, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_FISHERMAN(0x589, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_WOODCUTTER(0x58a, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_STONECUTTER(0x58b, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_FORESTER(0x58c, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_GUARD_ROOM(0x58d, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_BOAT_YARD(0x590, ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	BUILDING_SHELL_GARRISON(0x591, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_TOOLMAKER(0x592, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_FARM(0x593, ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * The castle's id 0x594 sits inside the SHELL run 0x591-0x59d rather than with the other
	 * finished buildings.
	 */
	BUILDING_CASTLE(0x594, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_GUARD_TOWER(0x595, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_FOUNDRY_GOLD(0x596, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_SAWMILL(0x597, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_FONDRY_IRON(0x598, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_BAKERY(0x599, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_BUTCHER_BLACKSMITH(0x59a, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_MINE(0x59b, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_HUT(0x59c, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_WINDMILL(0x59d, ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	/**
	 * Four ids, 0x059e through 0x05a1, followed by the single ids 0x5a2 and 0x5a3.
	 */
	BUILDING_WINDMILL(rangeOf(0x059e, 4), ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_STOCK(0x5a2, ImageMode.TRANSPARENT, PaletteKind.GAME),
	BUILDING_SHELL_WAREHOUSE(0x5a3, ImageMode.TRANSPARENT, PaletteKind.GAME),
	
	
	// 0x5dc - 0x5f3
	SHADOW_TREE(rangeOf(0x05dc, 8), ImageMode.OVERLAY, PaletteKind.GAME),
	/**
	 * Every shadow id in this section is 250 above its object, for example 0x05e4 - 0x04ea = 250.
	 * Shadows use the OVERLAY mode where their objects use TRANSPARENT.
	 */
	SHADOW_TREE_FIR(rangeOf(0x05e4, 8), ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_PALM(rangeOf(0x05ec, 4), ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_WATER_TREE(rangeOf(0x05f0, 4), ImageMode.OVERLAY, PaletteKind.GAME),
	
	// 0x061c - 0x064c
	SHADOW_STONE(rangeOf(0x061c, 8), ImageMode.OVERLAY, PaletteKind.GAME),
	/**
	 * This keeps the 250 offset from the obstacle ids: 0x052a + 0xfa = 0x0624. The run lengths
	 * also match one for one.
	 */
	SHADOW_OBSTACLE_STONE_BIG(rangeOf(0x0624, 2), ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_OBSTACLE_CROSS(0x0626, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_OBSTACLE_STUMP(0x0627, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_OBSTACLE_STONE_SMALL_GRASS(rangeOf(0x0628, 2), ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_OBSTACLE_SKELETON(rangeOf(0x062a, 2), ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_OBSTACLE_STONE_SMALL(rangeOf(0x062c, 2), ImageMode.OVERLAY, PaletteKind.GAME),	
	SHADOW_OBSTACLE_CACTUS(rangeOf(0x062e, 2), ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_OBSTACLE_TREE_DEAD(0x0630, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_LUMBER_TREE_FIR(rangeOf(0x0631, 5), ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_LUMBER_TREE(rangeOf(0x0636, 5), ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_TREE_SMALL_FIR(0x063b, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_TREE_SMALL(0x063c, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_WHEAT_FIELD(rangeOf(0x063d, 7), ImageMode.OVERLAY, PaletteKind.GAME),
	/**
	 * Eight ids, 0x0644 through 0x064b, with step 2, mirroring SIGN_RESOURCE at 250 ids higher.
	 */
	SHADOW_SIGN_RESOURCE(rangeOf(0x0644, 8), ImageMode.OVERLAY, PaletteKind.GAME, 2),
	SHADOW_SIGN_RESOURCE_NONE(0x064c, ImageMode.OVERLAY, PaletteKind.GAME), 
	
	
	// 0x065c - 0x066b (Flag Shadows)
	SHADOW_FLAG(rangeOf(0x065c, 16), ImageMode.OVERLAY, PaletteKind.GAME, 4),
	
	// 0x066c 0x066d : Shadows
	
	// 0x66c - 0x069d
	SHADOW_BUILDING_SITE_MARK(0x066c, ImageMode.OVERLAY, PaletteKind.GAME),
	/**
	 * 0x066c + 0x01 evaluates to 0x066d, which is 250 above BUILDING_SITE's 0x0573.
	 */
	SHADOW_BUILDING_SITE(0x066c + 0x01, ImageMode.OVERLAY, PaletteKind.GAME),
	
	/**
	 * The building shadows sit 250 above the buildings, for example 0x57a + 0xfa = 0x674.
	 */
	SHADOW_BUILDING_GARRISON(0x674, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_TOOLMAKER(0x675, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_FARM(0x676, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_FARM_PIG(0x677, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_BUTCHER(0x678, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_BLACKSMITH(0x679, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_GUARD_TOWER(0x67a, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_FOUNDRY_GOLD(0x67b, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SAWMILL(0x67c, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_FOUNDRY_IRON(0x67d, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_BAKERY(0x67e, ImageMode.OVERLAY, PaletteKind.GAME),
	/**
	 * The four ids 0x67f-0x682 are 250 above the four separate mine constants 0x585-0x588. So
	 * fromId(0x680) returns SHADOW_BUILDING_MINE, while fromId(0x586) returns BUILDING_COAL_MINE.
	 */
	SHADOW_BUILDING_MINE(rangeOf(0x67f, 4), ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_FISHERMAN(0x683, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_LUMBERJACK(0x684, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_STONECUTTER(0x685, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_FOREST_RANGER(0x686, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_GUARD_HUT(0x687, ImageMode.OVERLAY, PaletteKind.GAME),
	/**
	 * Id 0x68a is 250 above BUILDING_BOAT_YARD's 0x590; ids 0x688 and 0x689 belong to no constant.
	 */
	SHADOW_BUILDING_SHIPMAKER(0x68a, ImageMode.OVERLAY, PaletteKind.GAME),
	
	SHADOW_BUILDING_SHELL_GARRISON(0x68b, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_TOOLMAKER(0x68c, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_FARM(0x68d, ImageMode.OVERLAY, PaletteKind.GAME),
	/**
	 * Id 0x68e is 250 above BUILDING_CASTLE's 0x594, so it too sits among the shell shadows.
	 */
	SHADOW_BUILDING_CASTLE(0x68e, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_GUARD_TOWER(0x68f, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_FOUNDRY_GOLD(0x690, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_SAWMILL(0x691, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_FONDRY_IRON(0x692, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_BAKERY(0x693, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_BUTCHER_BLACKSMITH(0x694, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_MINE(0x695, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_HUT(0x696, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_WINDMILL(0x697, ImageMode.OVERLAY, PaletteKind.GAME),
	
	/**
	 * Four ids, 0x0698 through 0x069b. The next id, 0x69c, is 250 above BUILDING_STOCK's 0x5a2.
	 */
	SHADOW_BUILDING_WINDMILL(rangeOf(0x0698, 4), ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_WAREHOUSE(0x69c, ImageMode.OVERLAY, PaletteKind.GAME),
	SHADOW_BUILDING_SHELL_WAREHOUSE(0x69d, ImageMode.OVERLAY, PaletteKind.GAME),
	
	
	// 0x06d6 - 0x06de
	PANEL_BUTTON_BUILD_DISABLED(0x6d6, ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * The build panel buttons take one id each, 0x6d6 through 0x6de, with no gaps.
	 */
	PANEL_BUTTON_BUILD_FLAG(0x6d7, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_BUILD_MINE(0x6d8, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_BUILD_HUT(0x6d9, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_BUILD_HOUSE(0x6da, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_BUILD_CASTLE(0x6db, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_DEMOLISH(0x6dc, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_DEMOLISH_DISABLED(0x6dd, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_BUILD_ROAD(0x6de, ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x06df - 0x06e6
	PANEL_BUTTON_MAP_DISABLED(0x6df, ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * The disabled and enabled forms of each panel button sit on adjacent ids, disabled first:
	 * 0x6df/0x6e0, 0x6e1/0x6e2 and 0x6e3/0x6e4.
	 */
	PANEL_BUTTON_MAP(0x6e0, ImageMode.SOLID, PaletteKind.GAME),
	
	PANEL_BUTTON_STATS_DISABLED(0x6e1, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_STATS(0x6e2, ImageMode.SOLID, PaletteKind.GAME),
	
	PANEL_BUTTON_CONF_DISABLED(0x6e3, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_CONF(0x6e4, ImageMode.SOLID, PaletteKind.GAME),
	
	PANEL_BUTTON_DEMOLISH_ROAD(0x6e5, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_GEOLOGIST(0x6e6, ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x6e7 - 0x06ee
	PANEL_BUTTON_BUILD_HUT_ACTIVE(0x6e7, ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * The active forms take one id each, 0x6e7 through 0x6ee. Their order differs from the order
	 * of the plain buttons above.
	 */
	PANEL_BUTTON_BUILD_HOUSE_ACTIVE(0x6e8, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_MAP_ACTIVE(0x6e9, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_STATS_ACTIVE(0x6ea, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_CONF_ACTIVE(0x6eb, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_GEOLOGIST_ACTIVE(0x6ec, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_BUILD_MINE_ACTIVE(0x6ed, ImageMode.SOLID, PaletteKind.GAME),
	PANEL_BUTTON_BUILD_ROAD_ACTIVE(0x6ee, ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x06f4 - 0x06f5
	PANEL_BUTTONS_TIMER(rangeOf(0x6f4, 2), ImageMode.SOLID, PaletteKind.GAME),
	
	// 0x6f6 - 0x6f9
	PANEL_BUTTON_MESSAGE(rangeOf(0x6f6, 2), ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * Two ids each: PANEL_BUTTON_MESSAGE 0x6f6-0x6f7 and MESSAGE_BACK 0x6f8-0x6f9.
	 */
	PANEL_BUTTON_MESSAGE_BACK(rangeOf(0x6f8, 2), ImageMode.SOLID, PaletteKind.GAME),
	
	PANEL_BOUNDARY(0x6fa, ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * Ten ids, 0x6fb through 0x704, with step 2. Ids 0x705 to 0x707 belong to no constant before
	 * PANEL_BACKGROUND's 0x0708-0x070d.
	 */
	PANEL_BORDER_TOP(rangeOf(0x6fb, 10), ImageMode.SOLID, PaletteKind.GAME, 2),
	
	// 0x0708 -  0x070d
	PANEL_BACKGROUND(rangeOf(0x0708, 6), ImageMode.SOLID, PaletteKind.GAME),
	
	
	// 0x073a - 0x0ec3
	SERF_PARTS_1(concat(
			rangeOf(0x073a, 202), 	// 0x73a - 0x803
			rangeOf(0x082a, 226),	// 0x82a - 0x90b
			rangeOf(0x092e, 41)), ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * Uses the same run lengths as SERF_PARTS_1, 202, 226 and 41 (469 ids). Each run starts 650
	 * (0x28a) ids after its counterpart, for example 0x073a + 0x28a = 0x09c4, so index i of the
	 * two arrays always differs by 650. This constant uses COLORMODEL where SERF_PARTS_1 uses
	 * TRANSPARENT.
	 */
	SERF_BODY(concat(
			rangeOf(0x09c4, 202), 	// 0x09c4 - 0xa8d
			rangeOf(0x0ab4, 226),	// 0x0ab4 - 0xb95
			rangeOf(0x0bb8, 41)), ImageMode.COLORMODEL, PaletteKind.GAME),
	/**
	 * Joins four parts in order, 387 ids in all. They are 0x0c4e-0x0d7a (301 ids), then 47 listed
	 * ids from 0x0d80 to 0x0e94 spaced six apart. Then come 0x0e9a-0x0eb4 (27 ids) and
	 * 0x0eb8-0x0ec3 (12 ids). Ids between the listed ones, such as 0x0d81, belong to no constant,
	 * and fromId returns null for them.
	 */
	SERF_PARTS_2(concat(rangeOf(0x0c4e, 301), idsOf(
			0x0d80, 0x0d86, 0x0d8c, 0x0d92, 0x0d98, 0x0d9e, 0x0da4, 0x0daa, 0x0db0, 0x0db6, 0x0dbc, 0x0dc2, 0x0dc8, 0x0dce, 0x0dd4,
			0x0dda, 0x0de0, 0x0de6, 0x0dec, 0x0df2, 0x0df8, 0x0dfe, 0x0e04, 0x0e0a, 0x0e10, 0x0e16, 0x0e1c, 0x0e22, 0x0e28, 0x0e2e, 
			0x0e34, 0x0e3a, 0x0e40, 0x0e46, 0x0e4c, 0x0e52, 0x0e58, 0x0e5e, 0x0e64, 0x0e6a, 0x0e70, 0x0e76, 0x0e7c, 0x0e82, 0x0e88, 
			0x0e8e, 0x0e94), rangeOf(0x0e9a, 27), rangeOf(0x0eb8, 12)), ImageMode.TRANSPARENT, PaletteKind.GAME),

	
	// 0xf28 - 0xf2a : BIG BORDER
	BORDER_BOTTOM_LEFT(0xf28, ImageMode.SOLID, PaletteKind.GAME),
	/**
	 * 0xf28 + 0x01 is 0xf29; the next line's 0xf28 + 0x02 is 0xf2a.
	 */
	BORDER_BOTTOM(0xf28 + 0x01, ImageMode.SOLID, PaletteKind.GAME),
	BORDER_BOTTOM_RIGHT(0xf28 + 0x02, ImageMode.SOLID, PaletteKind.GAME),

	/**
	 * At 0x0f9f, this is the highest id any constant lists.
	 */
	MOUSE_CURSOR(0x0f9f, ImageMode.TRANSPARENT, PaletteKind.GAME),
	/**
	 * The lone semicolon ends the constant list so that fields, constructors and methods can
	 * follow in the enum body.
	 */
	;

	/**
	 * Non-empty for every declared constant, since each rangeOf count and each explicit id adds at
	 * least one element. getFirstId relies on that.
	 */
	private int[] ids;
	/**
	 * Holds the ImageMode int exactly as passed; nothing here checks it.
	 */
	private int imageType;
	/**
	 * Null for the three constants built with the two-argument constructor; every other constant
	 * passes a PaletteKind.
	 */
	private PaletteKind scope;
	/**
	 * Stays -1 unless the four-argument constructor receives an explicit step.
	 */
	private int step;
	
	/**
	 * Fills scope with null and step with -1. Only the mask constants use this form.
	 */
	SpriteId(int[] ids, int imageType) {
		this(ids, imageType, null, -1);
	}

	/**
	 * Wraps the single id in a new one-element array, so single-id and range constants share one
	 * representation.
	 */
	SpriteId(int id, int imageType, PaletteKind scope) {
		this(new int[] { id }, imageType, scope, -1);
	}
	
	/**
	 * For array-based constants without a step, which get -1.
	 */
	SpriteId(int[] ids, int imageType, PaletteKind scope) {
		this(ids, imageType, scope, -1);
	}

	/**
	 * Every other constructor delegates here. It stores the array reference as given, with no copy
	 * or check. Each array is made fresh by the helpers or by the single-id constructor, so no two
	 * constants share one.
	 */
	SpriteId(int[] ids, int imageType, PaletteKind scope, int step) {
		this.ids = ids;
		this.imageType = imageType;
		this.scope = scope;
		this.step = step;
	}

	/**
	 * Builds count consecutive ints starting at start, for example rangeOf(0x0206, 4) gives
	 * {0x0206, 0x0207, 0x0208, 0x0209}. A count of 0 gives an empty array, and a negative count
	 * throws NegativeArraySizeException.
	 */
	private static int[] rangeOf(int start, int count) {
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = start + i;
		}
		return result;

	}

	/**
	 * Works in two passes: it first sums the lengths to size the result, then copies each array in
	 * argument order. Duplicates are kept and nothing is sorted, so concat({0x0469}, {0x0485})
	 * gives {0x0469, 0x0485}. With no arguments it returns an empty array.
	 */
	private static int[] concat(int[]... arrays) {
		int count = 0;
		for (int[] ids : arrays) {
			count += ids.length;
		}
		int[] result = new int[count];
		int current = 0;
		for (int[] ids : arrays) {
			for (int id : ids) {
				result[current] = id;
				++current;
			}
		}

		return result;
	}

	/**
	 * Returns the varargs array itself. This lets a literal list of ids be passed to concat beside
	 * rangeOf results.
	 */
	private static int[] idsOf(int... ids) {
		return ids;
	}

	/**
	 * Walks values() in declaration order and scans each constant's ids. It returns the first
	 * constant that lists id, so if two constants ever listed the same id, the earlier one would
	 * win. Each call scans up to every listed id and gets a fresh copy of the constants from
	 * values(), so the cost grows with the total id count.
	 */
	public static SpriteId fromId(int id) {
		for (SpriteId sprite : values()) {
			for (int currentId : sprite.ids) {
				if (id == currentId) {
					return sprite;
				}
			}
		}

		// Reached for any id that no constant lists, such as 0x0000 or 0x0d81, so callers must
		// handle null.
		return null;
	}


	/** Same as getFirstId. */
	public final int getId() { return getFirstId(); }

	/**
	 * Returns index 0 of the array as built, which for joined constants is the start of the first
	 * run: 0x073a for SERF_PARTS_1 and 0x0c4e for SERF_PARTS_2. An empty array would make this
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public final int getFirstId() {
		return this.ids[0];
	}

	/**
	 * Returns the stored array itself, not a copy. fromId and getFirstId read the same array, so
	 * callers must treat it as read-only.
	 */
	public final int[] getIds() {
		return this.ids;
	}
	
	/**
	 * Returns the int passed from ImageMode at construction.
	 */
	public final int getImageType() {
		return this.imageType;
	}
	
	/**
	 * Null for MAP_GROUND_MASK_UP, MAP_GROUND_MASK_DOWN and PATH_MASK.
	 */
	public final PaletteKind getScope() {
		return this.scope;
	}

	/**
	 * Returns -1 unless a step was given: 4 for the three flag constants, 2 for the two sign
	 * constants and PANEL_BORDER_TOP.
	 */
	public final int getStep() {
		return this.step;
	}
}
