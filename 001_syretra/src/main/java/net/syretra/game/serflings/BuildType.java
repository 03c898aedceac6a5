/*
 * Lists the build categories a player can pick, each with a numeric code and the ButtonState label
 * shown for it.
 */
package net.syretra.game.serflings;

public enum BuildType {

	NONE(0, ButtonState.BUTTON1_BUILD_NONE),
	FLAG(1, ButtonState.BUTTON1_BUILD_FLAG),
	MINE(2, ButtonState.BUTTON1_BUILD_MINE),
	SMALL(3, ButtonState.BUTTON1_BUILD_SMALL),
	LARGE(4, ButtonState.BUTTON1_BUILD_LARGE),
	CASTLE(5, ButtonState.BUTTON1_BUILD_CASTLE),
	;

	private int value;
	private ButtonState label;

	BuildType(final int value, final ButtonState label) {
		this.value = value;
		this.label = label;
	}

	/**
	 * Scans every constant for a matching code and returns the fallback, which may be null, when
	 * none matches; fromValue(4, NONE) gives LARGE, fromValue(9, NONE) gives NONE.
	 */
	public static BuildType fromValue(final int value, final BuildType fallback) {
		for (BuildType buildType : values()) {
			if (buildType.value == value) {
				return buildType;
			}
		}
		return fallback;
	}

	public final int getValue() {
		return value;
	}

	public final ButtonState getLabel() {
		return label;
	}

}
