/*
 * Gives mods API version 1 and a logger that prints each message to standard output, prefixed with
 * "[Mod] ".
 */
package net.syretra.game.serflings.mod;

import net.syretra.game.serflings.api.mod.ModContext;

final class ConsoleModContext
        implements ModContext {

    @Override
    public final int getApiVersion() {
        return 1;
    }

    @Override
    public final void log(String string) {
        System.out.println("[Mod] " + string);
    }

}
