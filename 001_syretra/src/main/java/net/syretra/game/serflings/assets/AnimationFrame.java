package net.syretra.game.serflings.assets;

/**
 * A single frame of an animation.
 */
public final class AnimationFrame {

    /**
     * colorIndex holds 0 to 255; the offsets are signed bytes from -128 to 127 (see
     * AnimationLoader).
     */
    public int colorIndex;
    public int offsetX, offsetY;
    
}
