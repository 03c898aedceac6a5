/*
 * Reads every line of a character stream into a list, with the line terminators removed, then
 * closes the stream.
 */
package net.syretra.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

@UtilityClass
public class LineReader {

	@SneakyThrows
	public static List<String> readLines(final InputStreamReader inputStream) {
		BufferedReader reader = new BufferedReader(inputStream);
		List<String> lines = new ArrayList<>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}
		finally {
			// A failure while closing is swallowed so it cannot replace the lines already read;
			// read errors still propagate, unchecked, through SneakyThrows.
			try {
				reader.close();
			}
			catch (IOException ignored) { }
		}
		return lines;
	}

}
