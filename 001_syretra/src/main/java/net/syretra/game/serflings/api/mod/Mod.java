package net.syretra.game.serflings.api.mod;

import net.syretra.game.serflings.api.mod.audio.MusicProvider;

/**
 * Entry point implemented by a mod.
 */
public interface Mod {

    String getId();

    /**
     * Returns the minimum API version required by this mod.
     */
    default int getApiVersion() {
        // Defaults to 1; a mod that needs a later API overrides this.
        return 1;
    }

    default void onLoad(ModContext context) {
    }

    default MusicProvider getMusicProvider() {
        // Mods that supply no music can keep this null default.
        return null;
    }
}
