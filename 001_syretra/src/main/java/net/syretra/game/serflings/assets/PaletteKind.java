package net.syretra.game.serflings.assets;

/**
 * Identifying palettes for loading palettes from SPA. 
 * @see Palettes
 */
public enum PaletteKind {

    /**
     * Palettes.getPalette maps each of these kinds to its own palette field.
     */
    GAME(3), ENDING(3997), INTRO(3998);

    private int paletteId;

    private PaletteKind(int paletteId) {
        this.paletteId = paletteId;
    }

    public final int getPaletteId() {
        return this.paletteId;
    }
}
