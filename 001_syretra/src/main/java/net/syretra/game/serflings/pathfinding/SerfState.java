/*
 * Holds one map node as a fixed 70-byte binary record, which read and write decode and encode at
 * matching offsets. slotType is set by the constructor and is not part of the record. Several
 * public fields alias the same arrays under other names, so a write through one name is seen
 * through all of them. clone copies the arrays and re-points the aliases at the copies.
 */
package net.syretra.game.serflings.pathfinding;

import java.io.Serializable;
import java.nio.ByteBuffer;

import net.syretra.game.serflings.BinaryRecord;
import net.syretra.game.serflings.archive.BufferCodec;

/**
 * <code>SerfState</code> is a map node record of 70 bytes,
 * linked to its neighbours by index.
 *
 */
public final class SerfState extends BinaryRecord implements Serializable,Cloneable
{
    public int visitStamp=0;
    public int kind=0;
    public int flags=0;
    public int level=0;
    public int distance=0;
    /**
     * Array lengths are fixed by the layout: six, eight, eight, six and six entries, of 1, 1, 2, 4
     * and 1 bytes respectively.
     */
    public int[] cargoSlots=new int[6];
    public int[] inputSlots=new int[8];
    public int[] ioBuffer=new int[8];
    public int[] neighbours=new int[6];
    public int[] deliveries=new int[6];
    public int stockA;
    public int stockB;
    public int blocked;
    public int priority;
    public int slotType;

    public SerfState( int type ) { this.slotType=type; }

    private SerfState copyState()
    {
        SerfState copy;
        try
        {
            copy=(SerfState)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            throw new RuntimeException( e );
        }
        copy.cargoSlots=cargoSlots.clone();
        copy.inputSlots=inputSlots.clone();
        copy.ioBuffer=ioBuffer.clone();
        copy.neighbours=neighbours.clone();
        copy.deliveries=deliveries.clone();
        // super.clone left the alias fields pointing at this object's arrays, so they are
        // re-pointed at the copy's arrays here.
        copy.aliasArrays();

        return copy;
    }

    @Override
    public final int getSize()
    {
        // Six scalar bytes, 60 array bytes and four trailing bytes make 70. This value must change
        // together with any offset in read or write.
        return 70;
    }

    @Override
    public final void read( ByteBuffer buffer, int pos )
    {
        visitStamp=BufferCodec.getValue( buffer,pos,2 );
        kind=BufferCodec.getValue( buffer,pos+2,1 );
        flags=BufferCodec.getValue( buffer,pos+3,1 );
        level=BufferCodec.getValue( buffer,pos+4,1 );
        distance=BufferCodec.getValue( buffer,pos+5,1 );

        // The arrays are filled in place rather than reassigned, so the alias fields still see the
        // loaded values.
        BufferCodec.getValues( cargoSlots,buffer,pos+6,1 );
        BufferCodec.getValues( inputSlots,buffer,pos+12,1 );
        BufferCodec.getValues( ioBuffer,buffer,pos+20,2 );
        BufferCodec.getValues( neighbours,buffer,pos+36,4 );
        BufferCodec.getValues( deliveries,buffer,pos+60,1 );

        stockA=BufferCodec.getValue( buffer,pos+66,1 );
        stockB=BufferCodec.getValue( buffer,pos+67,1 );
        blocked=BufferCodec.getValue( buffer,pos+68,1 );
        priority=BufferCodec.getValue( buffer,pos+69,1 );
    }

    @Override
    public final void write( ByteBuffer buffer, int pos )
    {
        BufferCodec.putValue( buffer,pos,2,visitStamp );
        BufferCodec.putValue( buffer,pos+2,1,kind );
        BufferCodec.putValue( buffer,pos+3,1,flags );
        BufferCodec.putValue( buffer,pos+4,1,level );
        BufferCodec.putValue( buffer,pos+5,1,distance );

        BufferCodec.putValues( buffer,pos+6,1,cargoSlots );
        BufferCodec.putValues( buffer,pos+12,1,inputSlots );
        BufferCodec.putValues( buffer,pos+20,2,ioBuffer );
        BufferCodec.putValues( buffer,pos+36,4,neighbours );
        BufferCodec.putValues( buffer,pos+60,1,deliveries );

        BufferCodec.putValue( buffer,pos+66,1,stockA );
        BufferCodec.putValue( buffer,pos+67,1,stockB );
        BufferCodec.putValue( buffer,pos+68,1,blocked );
        BufferCodec.putValue( buffer,pos+69,1,priority );
    }

    public final int getCargoType()
    {
        // These are the top two bits of flags, giving 0 to 3; for example, flags 0xA5 gives 2.
        return( flags & 0xC0 )>>>6;
    }

    public final void setCargoType( int t )
    {
        // Keeps the low six bits and stores only t's low two bits. For example, flags 0x25 with t
        // 2 becomes 0xA5, while t 5 stores 1.
        flags&=0x3F;
        flags|=( t<<6 )&0xC0;
    }

    @Override
    public final Object clone()
    {
        return copyState();
    }

    /** The same arrays under the names the callers use. */
    public int[] neighbourFlags=neighbours, buildingIds=neighbours, slotTypes=inputSlots, slotValues=ioBuffer, priorityStop=ioBuffer,
            pathGoodCounts=cargoSlots, pathInfo=deliveries;

    private void aliasArrays()
    {
        neighbourFlags=buildingIds=neighbours; slotTypes=inputSlots; slotValues=priorityStop=ioBuffer;
        pathGoodCounts=cargoSlots; pathInfo=deliveries;
    }

    /**
     * Both methods read and write the same two top bits of flags as the cargo type.
     */
    public final int getCityIndex() { return getCargoType(); }
    public final void setOwner( int owner ) { setCargoType( owner ); }
}
