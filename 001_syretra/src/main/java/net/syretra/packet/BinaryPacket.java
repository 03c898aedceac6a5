/*
 * Base for packets that serialize themselves to a DataOutputStream and read themselves back.
 * Subclasses implement read and write with the same field order, and toBytes runs write into an
 * in-memory buffer. Strings and byte arrays share one nullable format. It is a marker byte, 255
 * for null or 0 for present, and a present value adds a four-byte length and the raw bytes.
 * Strings are encoded as UTF-8.
 */
package net.syretra.packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import net.syretra.util.StreamUtils;

public abstract class BinaryPacket implements Serializable {

    public abstract void read(DataInputStream in) throws IOException;

    public abstract void write(DataOutputStream out) throws IOException;

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();

            try (DataOutputStream out = new DataOutputStream(arrayOut)) {
                write(out);
            }

            return arrayOut.toByteArray();
        } catch (IOException ex) {
            // IO errors are wrapped unchecked so that callers of toBytes need not handle them.
            throw new RuntimeException("Error writing object", ex);
        }
    }

    protected final void writeString(DataOutputStream out, String val) throws IOException {
        byte[] data = null;
        if (val != null) data = val.getBytes(StandardCharsets.UTF_8);

        writeBytes(out, data);
    }

    protected final String readString(DataInputStream in) throws IOException {
        byte[] data = readBytes(in);
        if (data == null)
            return null;

        return new String(data, StandardCharsets.UTF_8);
    }

    protected static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        if (data == null) {
            // readBytes treats any marker other than 0 as null, including -1 at the end of the
            // stream.
            out.write(255);
        } else {
            out.write(0);
            out.writeInt(data.length);
            out.write(data);
        }

    }

    protected static byte[] readBytes(DataInputStream in) throws IOException {
        int state = in.read();
        if (state != 0) {
            return null;
        } else {
            int len = in.readInt();
            // Rejects a negative length read from the stream before it can reach the buffer size
            // or the copy loop.
            if (len < 0)
                throw new IOException("Invalid byte array length: " + len);

            // Starting capacity is capped at 1024 so a large declared length allocates nothing up
            // front; with len 5000, the buffer starts at 1024 and grows as bytes arrive.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(Math.min(len, 1024));
            StreamUtils.copyBytes(in, byteOut, len);
            return byteOut.toByteArray();
        }
    }
}
