/*
 * Carries session settings (an id, a seed, a name, a timestamp, a player limit and a byte payload)
 * and is registered as packet id 10. On the wire the fields appear as two ints, a nullable string,
 * a long, an int and then a nullable byte array. readFrom and writeTo keep that same order.
 */
package net.syretra.network.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SessionInfoPacket extends Packet
{
    private int id;
    private int seed;
    private String name;
    private long timestamp;
    private int maxPlayers;

    private byte[] data;

    public SessionInfoPacket() { }

    /**
     * Leaves timestamp at 0; only the six-argument constructor sets it.
     */
    public SessionInfoPacket(int id, int seed, String name, int maxPlayers, byte[] data)
    {
        this.id = id;
        this.seed = seed;
        this.name = name;
        this.maxPlayers = maxPlayers;
        // The array is stored as given, so later changes by the caller show up in the packet.
        this.data = data;
    }

    public SessionInfoPacket(int id, int seed, String name, long timestamp, int maxPlayers, byte[] data)
    {
        this.id = id;
        this.seed = seed;
        this.name = name;
        this.timestamp = timestamp;
        this.maxPlayers = maxPlayers;
        this.data = data;
    }

    @Override
    public final void readFrom(DataInputStream stream)
    {
        try {
            id = stream.readInt();
            seed = stream.readInt();
            // The string and the byte array use SerializablePacket's marker and length framing, so
            // a null value survives the round trip.
            name = readString(stream);
            timestamp = stream.readLong();
            maxPlayers = stream.readInt();
            data = readBytes(stream);
        }
        catch (IOException e) { throw sneakyThrow(e); }
    }

    @Override
    public final void writeTo(DataOutputStream stream)
    {
        try {
            stream.writeInt(id);
            stream.writeInt(seed);
            writeString(stream, name);
            stream.writeLong(timestamp);
            stream.writeInt(maxPlayers);
            writeBytes(stream, data);
        }
        catch (IOException e) { throw sneakyThrow(e); }
    }

    public final long getTimestamp()
    {
        return timestamp;
    }

    public final int getId()
    {
        return id;
    }

    public final int getSeed() { return seed; }

    public final String getName()
    {
        return name;
    }

    public final int getMaxPlayers()
    {
        return maxPlayers;
    }

    public final byte[] getData()
    {
        // Returns the stored array itself, not a copy.
        return data;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
