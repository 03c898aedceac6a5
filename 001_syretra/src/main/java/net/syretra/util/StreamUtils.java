/*
 * Copies an exact number of bytes from a stream into a byte buffer in chunks of up to 1024 bytes,
 * and fails if the stream ends first.
 */
package net.syretra.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class StreamUtils {

    public static void copyBytes(DataInputStream in, ByteArrayOutputStream out, int numBytes) throws IOException {
        if(numBytes > 0) {
            byte[] buffer = new byte[1024];
            int n;

            for(int offset = 0; offset < numBytes; offset += n) {
                // Caps each read at the bytes still owed, so nothing beyond numBytes is consumed;
                // with 1500 to copy and a full first read of 1024, the next read asks for 476.
                if(numBytes - offset <= buffer.length)
                    n = in.read(buffer, 0, numBytes - offset);
                else
                    n = in.read(buffer);

                // A read may return fewer bytes than asked, so the loop goes on until offset
                // reaches numBytes; -1 means the stream ended early.
                if(n == -1)
                    throw new EOFException("Unexpected end of stream");

                out.write(buffer, 0, n);
            }

            out.flush();
        }
    }
}
