/*
 * Maps a flag value to one of three move modes using its two lowest bits.
 */
package net.syretra.game.serflings.building;

import net.syretra.util.BitOps;

/**
 * <code>MoveMode</code> is decoded from the two lowest flag bits.
 *
 */
public enum MoveMode {
    DEFAULT( 0 ), STOP( 1 ), RELEASE( 2 );

    private MoveMode( int code ) { this.code=code; }
    public static MoveMode fromFlags( int flags ) {
        // Bit 1 is tested first, so flags 3 give RELEASE.
        if( BitOps.isBitSet( flags,1 ) )
            return RELEASE;
        if( BitOps.isBitSet( flags,0 ) )
            return STOP;
        return DEFAULT;
    }

    private int code;
}
