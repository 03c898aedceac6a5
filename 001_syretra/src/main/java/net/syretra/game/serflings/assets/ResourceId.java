package net.syretra.game.serflings.assets;

/**
 * Defines Resource ids for animations frames.
 * @see ResourceHolder#resources
 */
public enum ResourceId {

    /**
     * Refers to the third entry, index 2, of the archive's entry list.
     */
    ANIMATIONS(2);

    private int index;

    private ResourceId(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return this.index;
    }

}
