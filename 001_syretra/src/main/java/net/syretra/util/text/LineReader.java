/*
 * Reads every line of a character stream into a list of strings and then closes the stream.
 */
package net.syretra.util.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class LineReader {

    public static List readLines(InputStreamReader reader) throws IOException {
        BufferedReader inputReader = new BufferedReader(reader);
        List inputLines = new ArrayList();

        try {
            String s;
            // readLine strips the line terminators; empty input gives an empty list.
            while((s = inputReader.readLine()) != null) {
                inputLines.add(s);
            }
        } finally {
            // Closing the BufferedReader also closes the given reader; a failure to close is
            // swallowed, so it never hides the lines already read or an exception thrown while
            // reading.
            try {
                inputReader.close();
            } catch(IOException e) {
                // io exception at this point, nothing to do
            }
        }

        return inputLines;
    }
}
