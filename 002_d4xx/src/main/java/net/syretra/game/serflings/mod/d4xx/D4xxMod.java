/*
 * Exposes the mod under the id d4xx and hands out one provider instance, so tracks it has loaded
 * stay cached across calls.
 */
package net.syretra.game.serflings.mod.d4xx;

import net.syretra.game.serflings.api.mod.Mod;
import net.syretra.game.serflings.api.mod.audio.MusicProvider;

public class D4xxMod implements Mod {
    private final DecryptingMusicProvider provider = new DecryptingMusicProvider();

    @Override
    public String getId() {
        return "d4xx";
    }

    @Override
    public MusicProvider getMusicProvider() {
        return provider;
    }
}
