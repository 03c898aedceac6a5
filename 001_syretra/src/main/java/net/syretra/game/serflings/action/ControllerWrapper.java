/*
 * Ties one TileData host to an AccessorSet built over it, and reads and writes go straight through
 * to that host.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.TileData;

public final class ControllerWrapper {

    public AccessorSet tileCache;

    public TileData host;

    public final SerflingTask getActiveLayer() {
        return host.getKind();
    }

    public ControllerWrapper(TileData host) {
        this.host = host;
        this.tileCache = new AccessorSet(host);
    }

    public final void setMode(int flags) {
        // Replaces the whole packed word, which TileFlags splits into a type in the low two bits
        // and a kind in bits 2 to 6.
        this.host.flags = flags;
    }
}
