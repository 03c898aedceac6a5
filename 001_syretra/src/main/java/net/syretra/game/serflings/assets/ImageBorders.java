/*
 * Returns a copy padded by one pixel per side in which each non-zero pixel also colours its four
 * neighbours, outlining the image.
 */
package net.syretra.game.serflings.assets;

import net.syretra.image.Bitmap;

public final class ImageBorders {

    /** Adds a border to the given Image. */
    public static Bitmap addBorder(Bitmap org) {
        Bitmap mask = new Bitmap(org.width + 2, org.height + 2);
        int[] pixels = org.pixels;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            if (c != 0) {
                // Maps the source index into the padded grid, e.g. width 3, i=4 (row 1, col 1)
                // gives 4+6+2=12, row 2 col 2 at width 5.
                int z = i + (mask.width + 1) + ((i / org.width) << 1);
                mask.pixels[z] = c;
                mask.pixels[z - 1] = c;
                mask.pixels[z - mask.width] = c;
                mask.pixels[z + 1] = c;
                mask.pixels[z + mask.width] = c;
            }
        }
        return mask;
    }
}
