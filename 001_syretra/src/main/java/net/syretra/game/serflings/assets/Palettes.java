package net.syretra.game.serflings.assets;

import net.syretra.image.Bitmap;
import net.syretra.game.serflings.setup.PlayerColor;

/**
 * Provides access to the palettes.
 * Also creates palette preview images.
 */
public final class Palettes {

    public static int[] gamePalette;
    public static int[] endingPalette;
    public static int[] introPalette;
    public static int[] menuPalette;
    
    public static int[] bluePalette;
    public static int[] redPalette;
    public static int[] violetPalette;
    public static int[] yellowPalette;
    public static int[] greenPalette;
    public static int[] pinkPalette;
    public static int[] turquoisePalette;
    public static int[] orangePalette;

    /**
     * Returns the palette array for the given PlayerColor.
     * @param playerColor the PlayerColor
     * @return the palette array
     */
    public static int[] getPlayerColors(PlayerColor playerColor) {
        // Returns the stored array itself, which is null if that palette was never loaded. A null
        // color throws NullPointerException at the switch.
        switch (playerColor) {
            case BLUE: return bluePalette;
            case RED: return redPalette;
            case VIOLET: return violetPalette;
            case YELLOW: return yellowPalette;
            case GREEN: return greenPalette;
            case PINK: return pinkPalette;
            case TURQUOISE: return turquoisePalette;
            case ORANGE: return orangePalette;
        }
        throw new IllegalArgumentException("Unknown player color: " + playerColor);
    }
    
    /**
     * Returns the palette array for the given PaletteKind.
     * @param resourceId the PaletteKind
     * @return the palette array
     */
    public static int[] getPalette(PaletteKind resourceId) {
        // Only INTRO, GAME and ENDING are handled; menuPalette cannot be reached through this
        // method.
        switch (resourceId) {
            case INTRO: return introPalette;
            case GAME: return gamePalette;
            case ENDING: return endingPalette;
        }
        throw new IllegalArgumentException("Unknown palette: " + resourceId);
    }

    /**
     * Converts a palette array to a bitmap for rendering purposes. 
     * @param palette the palette to convert
     * @return a bitmap with the palette rendered to it
     */
    public static Bitmap toImage(int[] palette) {
        // Ten entries per row, rows rounded up. For example, 256 entries give a 10x26 bitmap whose
        // last 4 pixels keep their initial value.
        Bitmap pi = new Bitmap(10, (int)Math.ceil(palette.length / 10f));
        for (int i = 0; i < palette.length; i++) {
            pi.pixels[i] = palette[i];
        }
        return pi;
    }
        
}
