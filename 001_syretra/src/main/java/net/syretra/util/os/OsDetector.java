/*
 * Classifies the running OS once, at class load, by substrings of the lower-cased os.name
 * property; a name matching none of them leaves the code at 0.
 */
package net.syretra.util.os;

import java.util.Locale;

import lombok.experimental.UtilityClass;

@UtilityClass
public class OsDetector {

	private static String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);

	private static int os;

	static {
		if (osName == null) {
			os = 0;
		}
		else if (osName.contains("win")) {
			os = OsType.WINDOWS;
		}
		else if (osName.contains("mac")) {
			os = OsType.MAC;
		}
		else if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
			os = OsType.LINUX;
		}
	}

	public static boolean isLinux() {
		return os == OsType.LINUX;
	}

}
