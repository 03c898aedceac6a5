/*
 * Banner plus eye and flag frames; EndingScreen caches one per scale.
 */
package net.syretra.game.serflings.menu;

import net.syretra.image.Bitmap;

public final class SpriteSet {
    public Bitmap banner;
    public Bitmap[] eyeFrames;
    public Bitmap[] flagFrames;
}
