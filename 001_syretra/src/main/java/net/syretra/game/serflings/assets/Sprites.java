/*
 * Keeps the game's sprites and fonts in public static fields and builds three sets of small ring
 * markers once, at class initialization. Apart from the circle arrays, no field is assigned in
 * this class, so each stays null until other code sets it. The static block calls createCircle for
 * radii 1 to 5 in the primary, secondary and tertiary colors, each against the background color,
 * reading the colors as RGB ints at that moment, so later color changes do not reach these
 * bitmaps.
 */
package net.syretra.game.serflings.assets;

import net.syretra.image.Bitmap;
import net.syretra.framework.app.paint.Colors;

/**
 * Holds sprites and fonts.
 * Also provides static images like circles.
 * @see Bitmap
 */
public final class Sprites {

    public static Sprite cursor;
    public static String[] fontCharacters;
    public static Sprite[][] fontImage;
    public static Sprite[][] fontMetrics;
    public static Sprite flagImage;
    public static Sprite soldierImage;
    public static Sprite knightImage;
    public static Sprite archerImage;
    public static Sprite catapultImage;
    public static Sprite shieldImage;
    public static Sprite arrowImage;
    public static Sprite bannerImage;
    public static Sprite towerImage;
    public static Bitmap smallFont;
    public static Bitmap mediumFont;
    public static Bitmap largeFont;
    public static Bitmap menuFont;
    public static Sprite logoImage;
    public static Bitmap hudFont;
    public static Bitmap textFont;
    public static Bitmap boldFont;
    public static Sprite gateImage;
    public static Bitmap titleFont;
    public static Sprite wallImage;
    public static Bitmap infoFont;
    public static Sprite[] soldierFrames;
    public static Sprite[] knightFrames;
    public static Sprite skyImage;
    public static Sprite grassImage;
    public static Sprite roadImage;
    public static Sprite waterImage;
    public static Sprite rockImage;
    public static Sprite treeImage;
    public static Sprite[] archerFrames;
    public static Sprite cloudImage;
    public static Sprite sunImage;
    public static Sprite moonImage;
    public static Sprite starImage;
    public static Sprite houseImage;
    public static Sprite barnImage;
    public static Sprite millImage;
    public static Sprite[] catapultFrames;
    public static Sprite chestImage;
    public static Sprite exitImage;
    public static Sprite coinImage;
    public static Sprite gemImage;
    public static Sprite bombImage;
    public static Sprite fireImage;
    public static Sprite smokeImage;
    public static Sprite iceImage;
    public static Sprite snowImage;
    public static Sprite[] explosionFrames;
    public static Sprite[] sparkFrames;

    public static Sprite dustImage;
    public static Sprite mudImage;
    public static Sprite sandImage;

    public static Bitmap ringMask;
    public static Bitmap dotMask;

    public static Sprite cursorImage;

    // The screens read some of the sprites above under these names as well
    public static Sprite cancelImage, backIcon, backImage, closeIcon, closeButtonImage, CLOSE_BUTTON, transferImage;
    public static Sprite[] DIALOG_BACKGROUNDS, toggleImages;

    /**
     * Index k holds the marker of radius k+1, a square bitmap 2k+3 pixels wide.
     */
    public static Bitmap[] primaryCircles;
    public static Bitmap[] secondaryCircles;
    public static Bitmap[] tertiaryCircles;

    static {

        // Fixed at five entries to match the radii 1..5 created below.
        primaryCircles = new Bitmap[5];
        secondaryCircles = new Bitmap[5];
        tertiaryCircles = new Bitmap[5];

        // Circles in Colors Constants
        primaryCircles[0] = createCircle(1, Colors.primaryColor.getRGB(), Colors.backgroundColor.getRGB());
        primaryCircles[1] = createCircle(2, Colors.primaryColor.getRGB(), Colors.backgroundColor.getRGB());
        primaryCircles[2] = createCircle(3, Colors.primaryColor.getRGB(), Colors.backgroundColor.getRGB());
        primaryCircles[3] = createCircle(4, Colors.primaryColor.getRGB(), Colors.backgroundColor.getRGB());
        primaryCircles[4] = createCircle(5, Colors.primaryColor.getRGB(), Colors.backgroundColor.getRGB());
        // Same radii as the primary set; only the first color differs, and the background color
        // stays the second.
        secondaryCircles[0] = createCircle(1, Colors.secondaryColor.getRGB(), Colors.backgroundColor.getRGB());
        secondaryCircles[1] = createCircle(2, Colors.secondaryColor.getRGB(), Colors.backgroundColor.getRGB());
        secondaryCircles[2] = createCircle(3, Colors.secondaryColor.getRGB(), Colors.backgroundColor.getRGB());
        secondaryCircles[3] = createCircle(4, Colors.secondaryColor.getRGB(), Colors.backgroundColor.getRGB());
        secondaryCircles[4] = createCircle(5, Colors.secondaryColor.getRGB(), Colors.backgroundColor.getRGB());
        tertiaryCircles[0] = createCircle(1, Colors.tertiaryColor.getRGB(), Colors.backgroundColor.getRGB());
        tertiaryCircles[1] = createCircle(2, Colors.tertiaryColor.getRGB(), Colors.backgroundColor.getRGB());
        tertiaryCircles[2] = createCircle(3, Colors.tertiaryColor.getRGB(), Colors.backgroundColor.getRGB());
        tertiaryCircles[3] = createCircle(4, Colors.tertiaryColor.getRGB(), Colors.backgroundColor.getRGB());
        tertiaryCircles[4] = createCircle(5, Colors.tertiaryColor.getRGB(), Colors.backgroundColor.getRGB());
    }

    /**
     * Creates a circle with given radius.
     * @param circleSize the radius of the circle (starts at 1)
     * @param firstColor the first color
     * @param secondColor the second color
     * @return the circle
     */
    private static Bitmap createCircle(int circleSize, int firstColor, int secondColor) {
        // Non-positive sizes yield an empty 0x0 bitmap; the static block never passes one.
        if (circleSize <= 0) {
            return new Bitmap(0, 0);
        }
        // The side length is 2r+1 so the bitmap has a center pixel, e.g. radius 2 gives 5x5.
        Bitmap b = new Bitmap((circleSize << 1) + 1, (circleSize << 1) + 1);
        boolean first = true;
        // Draws r+1 rectangles, each inset by one more pixel per side and shrinking by two,
        // alternating colors from firstColor at the outside inwards; for radius 2 that is 5x5
        // first, 3x3 second and 1x1 first at (2,2).
        for (int i = 0; i < circleSize + 1; i++) {
            b.drawRect(i, i, b.width - (i << 1), b.height - (i << 1), first ? firstColor : secondColor);
            first = !first;
        }
        return b;
    }

}
