/*
 * Names four accessibility states, each with a fixed code from 0 to 3 in declaration order.
 */
package net.syretra.game.serflings.action;

public enum Accessibility {
	EMPTY(0),
	ACCESSIBLE_AND_ROADS(1),
	ACCESSIBLE(2),
	BLOCKED(3);
	
	private int code = 0;
	
	private Accessibility(int id) {
		code = id;
	}
	
	public final int getCode() {
		return code;
	}
}
