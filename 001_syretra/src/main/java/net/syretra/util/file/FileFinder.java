package net.syretra.util.file;

import java.io.File;

/**
 * Finds files by name in a directory, ignoring the case of the name.
 */
public final class FileFinder {

	private FileFinder() {
	}

	public static File findFile(String dir, String name) {
		return findFileIn(new File(dir), name);
	}

	/**
	 * Returns the first regular file in dir whose name equals name, ignoring case; null when there
	 * is none or dir is no directory.
	 */
	public static File findFileIn(File dir, String name) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().equalsIgnoreCase(name)) {
					return file;
				}
			}
		}
		return null;
	}
}
