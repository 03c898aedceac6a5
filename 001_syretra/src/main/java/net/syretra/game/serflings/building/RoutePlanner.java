/*
 * Manages building slots through a bitmap in state.buildingData, where each byte covers eight
 * slots and bit 7 stands for the lowest slot of that byte. state.bridgeCount tracks one past the
 * highest used slot as slots are allocated and freed. allocateSlot takes the lowest clear bit and
 * resets that slot's inventory, and freeSlot clears an inventory's bit and pulls the count back
 * over trailing free slots. findRoute runs a breadth-first search over state.cities until it
 * reaches a node whose blocked byte is negative.
 */
package net.syretra.game.serflings.building;

import java.util.Arrays;

import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.view.CountRecord;
import net.syretra.game.serflings.view.PayloadRecord;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.util.BitOps;
import net.syretra.util.IntOps;

/**
 * <code>RoutePlanner</code> allocates and frees building slots
 * and searches routes between map nodes.
 */
public final class RoutePlanner {
    // Layout tables of value triples, the last value of each triple being a good code
    // (-1 for none); each table ends with 65535.
    public static final int[] STOCK_LAYOUT_TIMBER_FIRST = {0, 1, Good.TIMBER.getCode(), 1, 4,
            Good.STONES.getCode(), 1, 2, Good.PIG_IRON.getCode(), 0,
            2, Good.COAL.getCode(), 1, 5, Good.TRUNK.getCode(), 1,
            1, Good.IRON_ORE.getCode(), 0, 0, -1, 0, 3,
            Good.PIG.getCode(), 0, 5, Good.FLOUR.getCode(), 0, 4,
            Good.CORN.getCode(), 1, 3, Good.GOLDBARS.getCode(), 1,
            0, Good.GOLD_ORE.getCode(), 65535};
    /**
     * These are the same twelve triples as the table above, in another order. Each good keeps its
     * first two values, and those pairs cover every combination of 0 or 1 with 0 to 5 exactly
     * once; for example, STONES is 1,4 and the empty entry is 0,0.
     */
    public static final int[] STOCK_LAYOUT_STONES_FIRST = {1, 4, Good.STONES.getCode(), 1, 1,
            Good.IRON_ORE.getCode(), 1, 0, Good.GOLD_ORE.getCode(),
            0, 2, Good.COAL.getCode(), 1, 2,
            Good.PIG_IRON.getCode(), 1, 3, Good.GOLDBARS.getCode(),
            0, 0, -1, 0, 3, Good.PIG.getCode(), 0, 5,
            Good.FLOUR.getCode(), 0, 4, Good.CORN.getCode(), 1, 5,
            Good.TRUNK.getCode(), 0, 1, Good.TIMBER.getCode(),
            65535};
    /**
     * The same twelve triples again, here starting with the empty 0,0 entry and then CORN at 0,4.
     */
    public static final int[] STOCK_LAYOUT_CORN_FIRST = {0, 0, -1, 0, 4, Good.CORN.getCode(), 0, 3,
            Good.PIG.getCode(), 0, 5, Good.FLOUR.getCode(), 1, 3,
            Good.GOLDBARS.getCode(), 1, 4, Good.STONES.getCode(), 0,
            1, Good.TIMBER.getCode(), 1, 2, Good.PIG_IRON.getCode(),
            0, 2, Good.COAL.getCode(), 1, 5, Good.TRUNK.getCode(),
            1, 0, Good.GOLD_ORE.getCode(), 1, 1,
            Good.IRON_ORE.getCode(), 65535};

    /**
     * Returns PayloadRecord(-1) when no clear bit lies below buildings.length. Otherwise it marks
     * the slot used and returns PayloadRecord(0, slot index, reset inventory).
     */
    public static PayloadRecord allocateSlot( GameState state )
    {
        int iByteIndex=0;
        // iSlot and iNext always advance together and hold the same slot number; iSlot indexes
        // buildings, and iNext is bounds-checked and returned.
        int iSlot=0;
        int iNext=0;
        boolean bFound=false;
        byte mask;
        // Find the first byte of the slot bitmap that still has a free bit
        do
        {
            mask=state.buildingData[iByteIndex];
            iByteIndex++;
            // A byte with all eight bits set matches -1, so the loop skips to the next eight
            // slots. Any other byte has a clear bit, which the bit scan below needs in order to
            // stop.
            if( IntOps.maskByte( mask )!=IntOps.maskByte( -1 ) )
            {
                bFound=true;
                break;
            }

            iSlot+=8;
            iNext+=8;
        } while( iNext<state.buildings.length );

        if( !bFound )
            return new PayloadRecord( -1 );

        // Bits are scanned from 7 downward. For example, byte 0 holding 0xF8 stops at bit 2, which
        // gives slot 5.
        int iBit=7;
        while( BitOps.getBit( mask,iBit )!=0 )
        {
            iNext++;
            iBit--;
            iSlot++;
        }

        // When buildings.length is not a multiple of eight, the last byte has bits past the array
        // end, so such a bit is rejected rather than allocated.
        if( iNext>=state.buildings.length )
            return new PayloadRecord( -1 );

        int newMask=BitOps.setBit( mask,iBit );
        // iByteIndex was already advanced past the byte it read, hence the -1.
        state.buildingData[iByteIndex-1]=(byte) newMask;
        // Only taking the slot equal to bridgeCount extends the range; reusing a lower gap leaves
        // the count alone. With slots 0 to 4 used and a count of 5, slot 5 is taken and the count
        // becomes 6.
        if( IntOps.maskWord( iNext )==state.bridgeCount )
            state.bridgeCount++;

        BuildingInventory building=state.buildings[iSlot];
        building.trademarks=0;
        Arrays.fill( building.counters,0 );
        Arrays.fill( building.inputs,Good.NONE );
        Arrays.fill( building.requests,0 );
        building.freeCount=0;
        Arrays.fill( building.queueCounts,0 );
        building.clearStock();

        return new PayloadRecord( 0,iNext,building );
    }

    /**
     * Only the bitmap and the count change here; the inventory's fields stay as they are until
     * allocateSlot resets them on reuse.
     */
    public static void freeSlot( GameState state, BuildingInventory inventory )
    {
        int buildingId=inventory.buildingId;
        int idWord=IntOps.maskWord( buildingId );
        // The byte index is the id shifted right by three, so id 13 lies in byte 1.
        int byteReg=IntOps.setWord( idWord,IntOps.maskWord( idWord )>>>3 );
        int iByteIndex=0+IntOps.maskWord( byteReg );

        // Bit index inside the byte: 7 - (id & 7)
        int bitReg=IntOps.setWord( byteReg,IntOps.maskWord( buildingId ) );
        // For id 13, 13&7 is 5 and 5^7 is 2, the same as 7-5.
        bitReg=IntOps.setWord( bitReg,IntOps.maskWord( bitReg )&7 );
        int iBit=IntOps.setWord( bitReg,IntOps.maskWord( bitReg )^7 );

        byte[] data=state.buildingData;
        data[iByteIndex]=(byte) BitOps.clearBit( data[iByteIndex],IntOps.maskByte( iBit ) );

        int nextWord=IntOps.maskWord( buildingId );
        int nextReg=IntOps.setWord( nextWord,IntOps.maskWord( nextWord )+1 );
        // Only freeing the highest used slot, where id+1 equals bridgeCount, moves the count; a
        // lower slot just leaves a gap.
        if( IntOps.maskWord( nextReg )==state.bridgeCount )
        {
            // Shrink the count past the trailing free slots
            do
            {
                // Example: with slots 0, 1 and 3 used and a count of 4, freeing slot 3 gives a
                // count of 3. Slot 2's bit is clear, so the count drops to 2. Slot 1's bit is set,
                // so the loop stops.
                state.bridgeCount--;
                if( state.bridgeCount==0 )
                    return;

                // The next lower slot has the next higher bit number. Below a byte's bit 7 comes
                // bit 0 of the previous byte.
                if( IntOps.maskWord( iBit=IntOps.setWord( iBit,IntOps.maskWord( iBit )+1 ) )==8 )
                {
                    iBit=0;
                    iByteIndex--;
                }
            } while( BitOps.getBit( state.buildingData[iByteIndex],IntOps.maskByte( iBit ) )==0 );
        }
    }

    /**
     * Returns CountRecord(-1,-1) when the start node is itself blocked or when the search runs out
     * of new nodes. Otherwise it returns CountRecord(0, typeId) for the first blocked node
     * reached.
     */
    public static CountRecord findRoute( GameState state, SerfState route )
    {
        SerfState node=route;
        if( IntOps.isByteNegative( route.blocked ) )
            return new CountRecord( -1,-1 );

        // A level is read from one buffer while unvisited neighbours are appended to the other.
        // The 994 cap below keeps each level within these 1000 entries.
        SerfState[] nodes0=new SerfState[1000];
        SerfState[] nodes1=new SerfState[1000];
        nodes0[0]=node;
        // A node counts as visited only when its visitStamp equals this search's stamp, so marks
        // left by other searches need no clearing. The start node is marked first so it is never
        // queued again.
        int[] stamp=GameContext.nextSearchStamp( state );
        int visitStamp=stamp[0];
        int toggle=stamp[1];
        node.visitStamp=visitStamp;
        int lastCount=0;
        boolean bFound=false;

        // Breadth-first search, the two node buffers swap roles on every level
        while( true )
        {
            SerfState[] current=nodes0;
            int iIndex=0;
            SerfState[] neighbours=nodes1;
            int iNext=0;
            // toggle is inverted once per level, and the buffers trade roles whenever the result
            // is zero. Both indexes restart at 0 either way.
            if( ( toggle^=0xffffffff )==0 )
            {
                SerfState[] swap=current;
                current=neighbours;
                iIndex=0;
                neighbours=swap;
                iNext=0;
            }

            // lastCount holds the previous level's size minus one, which suits the
            // decrement-then-test below. A value of 0 scans only the start node, and a level of 3
            // nodes (lastCount 2) scans exactly 3.
            int remaining=lastCount;
            int lastIndex=-1;
            boolean bStop=false;
            while( true )
            {
                SerfState from=current[iIndex];
                iIndex++;
                scan:
                {
                    // Each path bit of the node is shifted into bit 7 in turn
                    int paths=from.distance;
                    int shifted=paths+paths;
                    int upBits=shifted+shifted;
                    if( IntOps.isByteNegative( upBits ) )
                    {
                        node=state.cities[from.neighbours[Direction.UP.getIndex()]];
                        if( visitStamp!=node.visitStamp )
                        {
                            // A blocked neighbour ends the whole search before it is marked or
                            // queued. node still refers to it for the result.
                            if( IntOps.isByteNegative( node.blocked ) )
                            {
                                bFound=true;
                                bStop=true;
                                break scan;
                            }
                            // Marking on enqueue keeps a node reachable from two parents in one
                            // level from being queued twice.
                            node.visitStamp=visitStamp;
                            neighbours[iNext]=node;
                            iNext++;
                            lastIndex++;
                        }
                    }

                    int upLeftBits=upBits+upBits;
                    if( IntOps.isByteNegative( upLeftBits ) )
                    {
                        node=state.cities[from.neighbours[Direction.UP_LEFT.getIndex()]];
                        if( visitStamp!=node.visitStamp )
                        {
                            if( IntOps.isByteNegative( node.blocked ) )
                            {
                                bFound=true;
                                bStop=true;
                                break scan;
                            }
                            node.visitStamp=visitStamp;
                            neighbours[iNext]=node;
                            iNext++;
                            lastIndex++;
                        }
                    }

                    int leftBits=upLeftBits+upLeftBits;
                    if( IntOps.isByteNegative( leftBits ) )
                    {
                        node=state.cities[from.neighbours[Direction.LEFT.getIndex()]];
                        if( visitStamp!=node.visitStamp )
                        {
                            if( IntOps.isByteNegative( node.blocked ) )
                            {
                                bFound=true;
                                bStop=true;
                                break scan;
                            }
                            node.visitStamp=visitStamp;
                            neighbours[iNext]=node;
                            iNext++;
                            lastIndex++;
                        }
                    }

                    int downBits=leftBits+leftBits;
                    if( IntOps.isByteNegative( downBits ) )
                    {
                        node=state.cities[from.neighbours[Direction.DOWN.getIndex()]];
                        if( visitStamp!=node.visitStamp )
                        {
                            if( IntOps.isByteNegative( node.blocked ) )
                            {
                                bFound=true;
                                bStop=true;
                                break scan;
                            }
                            node.visitStamp=visitStamp;
                            neighbours[iNext]=node;
                            iNext++;
                            lastIndex++;
                        }
                    }

                    int downRightBits=downBits+downBits;
                    if( IntOps.isByteNegative( downRightBits ) )
                    {
                        node=state.cities[from.neighbours[Direction.DOWN_RIGHT.getIndex()]];
                        if( visitStamp!=node.visitStamp )
                        {
                            if( IntOps.isByteNegative( node.blocked ) )
                            {
                                bFound=true;
                                bStop=true;
                                break scan;
                            }
                            node.visitStamp=visitStamp;
                            neighbours[iNext]=node;
                            iNext++;
                            lastIndex++;
                        }
                    }

                    int rightBits=downRightBits+downRightBits;
                    if( IntOps.isByteNegative( rightBits ) )
                    {
                        node=state.cities[from.neighbours[Direction.RIGHT.getIndex()]];
                        if( visitStamp!=node.visitStamp )
                        {
                            if( IntOps.isByteNegative( node.blocked ) )
                            {
                                bFound=true;
                                bStop=true;
                                break scan;
                            }
                            node.visitStamp=visitStamp;
                            neighbours[iNext]=node;
                            iNext++;
                            lastIndex++;
                        }
                    }

                    // At lastIndex 993, 994 entries are used, and one more node adds at most six,
                    // reaching index 999. From 994 on, the level ends and its unscanned nodes are
                    // skipped, because the short-circuit leaves remaining undecremented.
                    if( lastIndex<994 && --remaining>=0 )
                        continue;
                }

                if( !bStop )
                {
                    lastCount=lastIndex;
                    // A level that added at least one node leads on to the next level. One that
                    // added none ends the search with -1.
                    if( !IntOps.isWordNegative( lastIndex ) )
                        break;
                }

                if( !bFound )
                    return new CountRecord( -1,-1 );

                // The found node's UP_LEFT neighbours entry is used as an index into state.roads,
                // not into cities.
                Building building=state.roads[node.neighbours[Direction.UP_LEFT.getIndex()]];
                int index=building.typeId;
                return new CountRecord( 0,index );
            }
        }
    }

}
