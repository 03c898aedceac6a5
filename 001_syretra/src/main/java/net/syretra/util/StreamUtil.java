/*
 * Copies an exact number of bytes from a data stream into a byte buffer, reading chunks of up to
 * 1024 bytes and failing if the stream ends early.
 */
package net.syretra.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class StreamUtil
{
    public static void copyBytes(DataInputStream in, ByteArrayOutputStream out, int length)
    {
        try
        {
            // A length of zero or less copies nothing and reads nothing.
            if (length > 0)
            {
                byte[] buffer = new byte[1024];
                int read;
                for (int written=0; written<length; written+=read)
                {
                    // The last chunk asks only for the remaining count, so bytes past length stay
                    // in the stream for the next reader.
                    if ((length-written) <= buffer.length) read = in.read(buffer, 0, length-written);
                    else read = in.read(buffer);
                    // read may return fewer bytes than asked for; the loop adds whatever arrived
                    // and repeats until length is reached.
                    if (read == -1) throw new EOFException("Unexpected end of stream");

                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        } catch (IOException e) { throw sneakyThrow(e); }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
