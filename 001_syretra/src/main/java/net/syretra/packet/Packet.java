/*
 * Adds an id registry on top of BinaryPacket so that packets of different classes can share one
 * stream. Each class is registered under a unique id. writePacket puts the id before the packet
 * body as a short. readPacket reads that short, creates the registered class through its
 * no-argument constructor and lets the new packet read its own fields. The static block registers
 * the three packet types when the class loads.
 */
package net.syretra.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;

public abstract class Packet extends BinaryPacket {
    private static HashMap idToClass = new HashMap();
    private static HashMap classToId = new HashMap();

    public static void register(int id, Class cls) {
        // Ids are written as shorts, so a value above Short.MAX_VALUE would not survive the round
        // trip.
        if (id > Short.MAX_VALUE)
            throw new IllegalArgumentException("Id is bigger than allowed:" + id);

        if (idToClass.containsKey(id))
            throw new IllegalArgumentException("Duplicate packet id:" + id);
        if (classToId.containsKey(cls))
            throw new IllegalArgumentException("Duplicate packet class:" + cls);

        idToClass.put(id, cls);
        classToId.put(cls, id);
    }

    public static void writePacket(Packet pkg, DataOutputStream out) throws IOException {
        // The class must already be registered; for an unregistered class the lookup yields null
        // and the unboxing throws NullPointerException.
        int id = (Integer) classToId.get(pkg.getClass());
        out.writeShort(id);

        pkg.write(out);
    }

    public static Packet readPacket(DataInputStream in) throws IOException {
        try {
            short id = in.readShort();
            // An id of -1 means no packet, and null is returned without reading a body.
            if (id == -1) return null;

            Packet pkg = createPacket(id);
            if (pkg == null) throw new IOException("Unknown package id: " + id);

            pkg.read(in);
            return pkg;
        } catch (EOFException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void accept(PacketVisitor visitor) {
        visitor.visit(this);
    }

    private static Packet createPacket(int id) {
        try {
            Class cls = (Class) idToClass.get(id);

            if (cls == null)
                return null;

            // Needs an accessible no-argument constructor; a failure is logged, and the id is then
            // handled like an unknown one.
            return (Packet) cls.newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Skipping packet with id " + id);

            return null;
        }
    }

    static {
        // Registration runs when the class loads, so these ids exist before any packet is read or
        // written.
        register(10, DataPacket.class);
        register(11, TurnPacket.class);
        register(99, ReadyPacket.class);
    }
}
