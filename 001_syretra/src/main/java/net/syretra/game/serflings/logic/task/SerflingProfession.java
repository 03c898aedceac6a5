/*
 * Lists the serfling professions, each with a numeric type id, an icon sprite id and a title key,
 * plus a grade for the five knight ranks. Lookups scan the cached constant list in order by type
 * id or by grade and return null when nothing matches. The knight and soldier checks both come
 * down to whether a grade is present.
 */
package net.syretra.game.serflings.logic.task;

import net.syretra.game.serflings.assets.SpriteId;

public enum SerflingProfession {
	/**
	 * NONE carries -1 ids, so findByTypeId(-1) returns it rather than null.
	 */
	NONE(-1, -1, null),
	CARRIER(0, 879, "serfling.title.carrier"),
	FERRYMAN(1, 880, "serfling.title.ferryman"),
	GRADER(2, 881, "serfling.title.grader"),
	CONSTRUCTION_WORKER(3, 882, "serfling.title.construction_worker"),
	/**
	 * Shares the carrier's icon and title key but keeps its own type id.
	 */
	CARRIER_INVENTORY(4, 879, "serfling.title.carrier"),
	WOODCUTTER(5, 883, "serfling.title.woodcutter"),
	JOINER(6, 884, "serfling.title.joiner"),
	STONECUTTER(7, 885, "serfling.title.stonecutter"),
	FORESTER(8, 886, "serfling.title.forester"),
	MINE_WORKER(9, 887, "serfling.title.mineworker"),
	STEEL_WORKER(10, 888, "serfling.title.steelworker"),
	FISHERMAN(11, 889, "serfling.title.fisherman"),
	FARMER_PIGS(12, 890, "serfling.title.farmer_pigs"),
	BUTCHER(13, 891, "serfling.title.butcher"),
	FARMER_CORN(14, 892, "serfling.title.farmer_corn"),
	MILLER(15, 893, "serfling.title.miller"),
	BAKER(16, 894, "serfling.title.baker"),
	DOCKER(17, 895, "serfling.title.docker"),
	TOOL_MAKER(18, 896, "serfling.title.toolmaker"),
	SMITH(19, 897, "serfling.title.smith"),
	GEOLOGIST(20, 898, "serfling.title.geologist"),
	NO_PROFESSION(21, SpriteId.ICON_SERF_UNKNOWN.getFirstId(), "serfling.title.no_profession"),
	
	KNIGHT_GRADE_1(22, 899, "serfling.title.knight_grade_1", 0),
	KNIGHT_GRADE_2(23, 900, "serfling.title.knight_grade_2", 1),
	KNIGHT_GRADE_3(24, 901, "serfling.title.knight_grade_3", 2),
	KNIGHT_GRADE_4(25, 902, "serfling.title.knight_grade_4", 3),
	KNIGHT_GRADE_5(26, 903, "serfling.title.knight_grade_5", 4),

	DEAD(27, SpriteId.ICON_SERF_UNKNOWN.getFirstId(), "serfling.title.dead");

	/**
	 * Cached because values() returns a fresh array on each call.
	 */
	private static SerflingProfession[] VALUES = values();
	
	private int typeId;
	private int iconId;
	private String titleKey;
	private Integer grade;
	
	private SerflingProfession(final int typeId, final int iconId, final String titleKey) {
		this.typeId = typeId;
		this.iconId = iconId;
		this.titleKey = titleKey;
	}

	private SerflingProfession(final int typeId, final int iconId, final String titleKey, final Integer grade) {
		this.typeId = typeId;
		this.iconId = iconId;
		this.titleKey = titleKey;
		this.grade = grade;
	}

	/**
	 * Search for a profession by its type id. Return null
	 * if no profession for given type id found.
	 */
	public static SerflingProfession findByTypeId(final int typeId) {
		for (SerflingProfession profession: SerflingProfession.VALUES) {
			if (profession.typeId == typeId) {
				return profession;
			}
		}
		return null;
	}

	/**
	 * Search for a profession by a knight grade.
	 * 
	 * @return Profession with the given grade, or null if there is none.
	 */
	public static SerflingProfession findByGrade(final int grade) {
		for (SerflingProfession profession: SerflingProfession.VALUES) {
			// hasGrade is tested first because grade is a nullable Integer and the comparison
			// unboxes it. Example: findByGrade(2) returns KNIGHT_GRADE_3, while grade 5 returns
			// null.
			if (profession.hasGrade() && profession.grade == grade) {
				return profession;
			}
		}
		return null;
	}

	public final int getTypeId() {
		return this.typeId;
	}

	/**
	 * Call only when hasGrade is true, since unboxing the null grade of a non-knight throws
	 * NullPointerException.
	 */
	public final int getGrade() {
		return this.grade;
	}

	public final boolean hasGrade() {
		return this.grade != null;
	}

	public final int getIconId() {
		return this.iconId;
	}

	/**
	 * Both give the same answer, because only the knight ranks carry a grade.
	 */
	public final boolean isKnight() { return hasGrade(); }
	public final boolean isSoldier() { return hasGrade(); }
	public final int getSpriteId() { return getIconId(); }
}
