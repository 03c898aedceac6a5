package net.syretra.game.serflings.assets;

/**
 * Stores all animationFrames.
 * @see AnimationLoader
 * @see AnimationFrame
 */
public final class AnimationData {

    /**
     * Indexed by animation, then by frame. Stays null until AnimationLoader.loadAnimations runs.
     */
    public static AnimationFrame[][] animationFrames;
    
}
