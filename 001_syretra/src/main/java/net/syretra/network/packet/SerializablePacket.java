/*
 * Base for packets that write and read their own fields on data streams, with helpers for
 * length-prefixed byte arrays and UTF-8 strings that both encode null. toBytes runs writeTo into
 * an in-memory buffer, giving a packet's field bytes without any id header. readFrom and writeTo
 * must handle the same fields in the same order, since the stream carries no field tags.
 */
package net.syretra.network.packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public abstract class SerializablePacket implements Serializable
{
    public final byte[] toBytes()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes))
        { writeTo(out); }
        catch (IOException e) { throw new RuntimeException("Error writing object", e); }
        // Closing the DataOutputStream at the end of the try block flushes it before the buffer is
        // copied out.
        return bytes.toByteArray();
    }

    public abstract void readFrom(DataInputStream stream);

    public abstract void writeTo(DataOutputStream stream);

    // -----------------------
    // Serialize helpers
    // -----------------------

    protected final void writeString(DataOutputStream stream, String s)
    {
        byte[] bs = null;
        // A null string stays null here, so readString returns null for it.
        if (s != null) bs = s.getBytes(StandardCharsets.UTF_8);
        writeBytes(stream, bs);
    }

    protected final String readString(DataInputStream stream)
    {
        byte[] bs;
        if ((bs = readBytes(stream)) == null) return null;
        return new String(bs, StandardCharsets.UTF_8);
    }

    // A marker byte of 0 precedes the length and content; 0xFF marks null
    protected static void writeBytes(DataOutputStream stream, byte[] bs)
    {
        try
        {
            // write(-1) emits only the low eight bits, so the null marker is the byte 0xFF.
            if (bs == null) stream.write(-1);
            else
            {
                stream.write(0);
                // A 3-byte array is written as 0x00, then the int 00 00 00 03, then its three
                // bytes: eight bytes in all.
                stream.writeInt(bs.length);
                stream.write(bs);
            }
        }
        catch (IOException e) { throw sneakyThrow(e); }
    }

    protected static byte[] readBytes(DataInputStream stream)
    {
        try
        {
            // Any marker other than 0 reads as null, including 0xFF and the -1 that read returns
            // at end of stream.
            if (stream.read() != 0) return null;
            int length = stream.readInt();
            // A negative length is refused before any buffer is sized.
            if (length < 0) throw new IOException("Invalid byte array length: " + length);
            // Capping the initial capacity at 1024 avoids a large allocation for a large claimed
            // length; the buffer grows as bytes arrive.
            ByteArrayOutputStream os = new ByteArrayOutputStream(Math.min(length, 1024));
            // copyBytes throws EOFException if the stream ends before length bytes are read.
            net.syretra.util.StreamUtil.copyBytes(stream, os, length);
            return os.toByteArray();
        }
        catch (IOException e) { throw sneakyThrow(e); }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
