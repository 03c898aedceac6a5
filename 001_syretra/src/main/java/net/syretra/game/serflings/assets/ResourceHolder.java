package net.syretra.game.serflings.assets;

import net.syretra.game.serflings.view.Archive;

/**
 * This static class holds the raw SPA-file and can be used to access the original resources within.
 */
public final class ResourceHolder {

    /** The Archive that holds the SPA-file. */
    public static Archive resources;
    
}
