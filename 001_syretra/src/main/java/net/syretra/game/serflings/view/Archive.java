/*
 * Holds an archive's expected byte length and its entry list; getEntries returns the live list,
 * which ArchiveLoader fills in place.
 */
package net.syretra.game.serflings.view;

import java.util.ArrayList;
import java.util.List;

public final class Archive {
    private long length;
    private ArrayList<ArchiveEntry> entries = new ArrayList<>();

    public final long getLength() {
        return this.length;
    }

    /**
     * Setzt die Länge des Archivs.
     */
    public final void setLength(final long l) {
        this.length = l;
    }

    public final List<ArchiveEntry> getEntries() {
        return this.entries;
    }
}
