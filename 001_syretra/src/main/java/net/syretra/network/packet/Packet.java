/*
 * Keeps a two-way registry between numeric ids and packet classes and uses it to frame packets on
 * a data stream. writePacket emits the class's id as a short and then lets the packet write its
 * fields. readPacket reads the short, creates the registered class through its no-argument
 * constructor and lets it read its own fields. The registry is filled in the static initializer,
 * and subclasses dispatch themselves to a PacketHandler through accept.
 */
package net.syretra.network.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;

public abstract class Packet extends SerializablePacket
{
    // -----------------------
    // Static
    // -----------------------

    private static HashMap classesById;
    private static HashMap idsByClass;

    public static void register(int id, Class type)
    {
        // Ids must fit the signed short written on the wire, so an id of 40000 is refused.
        if (id > Short.MAX_VALUE) throw new IllegalArgumentException("Id is bigger than allowed:" + id);
        if (classesById.containsKey(id)) throw new IllegalArgumentException("Duplicate packet id:" + id);
        if (idsByClass.containsKey(type)) throw new IllegalArgumentException("Duplicate packet class:" + type);

        classesById.put(id, type);
        idsByClass.put(type, id);
    }

    public static void writePacket(Packet packet, DataOutputStream stream)
    {
        try
        {
            // An unregistered class gets null from the map, and unboxing that null throws
            // NullPointerException.
            stream.writeShort((Integer)idsByClass.get(packet.getClass()));
            packet.writeTo(stream);
        }
        catch (IOException e) { throw sneakyThrow(e); }
    }

    public static Packet readPacket(DataInputStream stream)
    {
        try
        {
            try
            {
                short id;
                // A short of -1 in the id position is read as end of input and yields null.
                if ((id = stream.readShort()) == -1) return null;

                Packet packet;
                // Unknown ids, and classes that cannot be instantiated, surface as an IOException
                // that is rethrown unchecked.
                if ((packet = createPacket(id)) == null) throw new IOException("Unknown package id: " + id);
                packet.readFrom(stream);
                return packet;
            }
            catch (EOFException e) { e.printStackTrace(); return null; }
        }
        catch (IOException e) { throw sneakyThrow(e); }
    }

    private static Packet createPacket(int id)
    {
        try
        {
            Class type;
            if ((type = (Class) classesById.get(id)) == null) return null;
            // newInstance needs an accessible no-argument constructor, which each of the three
            // registered classes declares.
            return (Packet) type.newInstance();
        }
        catch (Exception e) { e.printStackTrace(); System.out.println("Skipping packet with id " + id); return null; }
    }

    /**
     * The maps are created before the register calls, which would otherwise fail on null maps.
     */
    static
    {
        classesById = new HashMap();
        idsByClass = new HashMap();

        register(10, SessionInfoPacket.class);
        register(11, TurnPacket.class);

        register(99, StatusPacket.class);
    }


    // -----------------------
    // Handling
    // -----------------------

    public void accept(PacketHandler handler)
    {
        // CommandPacket overrides this to throw, so command packets never reach a handler this
        // way.
        handler.handle(this);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
