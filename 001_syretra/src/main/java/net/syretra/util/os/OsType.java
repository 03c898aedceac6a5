/*
 * Integer codes 1 to 4 for operating system families.
 */
package net.syretra.util.os;

import lombok.experimental.UtilityClass;

@UtilityClass
public class OsType {

	public static final int WINDOWS = 1;
	public static final int LINUX = 2;
	public static final int MAC = 3;
	public static final int OTHER = 4;

	private static final int[] CODES = { WINDOWS, LINUX, MAC, OTHER };

	public static int[] values() {
		// Returns a clone, so callers cannot change the shared array.
		return CODES.clone();
	}

}
