package net.syretra.game.serflings.api.mod;

/**
 * Facade exposed to mods.
 */
public interface ModContext {

    /**
     * Version this context offers, to compare with the minimum a mod requires.
     */
    int getApiVersion();

    void log(String message);
}
