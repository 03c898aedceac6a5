/*
 * Orders ArchiveEntry objects by ascending offset, so validate can check them in file order for
 * gaps and overlaps.
 */
package net.syretra.game.serflings.view;

import java.util.Comparator;

final class EntryOffsetComparator implements Comparator {
    @Override
    public final int compare(final Object o1, final Object o2) {
        ArchiveEntry ae1 = (ArchiveEntry)o1;
        ArchiveEntry ae2 = (ArchiveEntry)o2;
        return Integer.valueOf(ae1.getOffset()).compareTo(Integer.valueOf(ae2.getOffset()));
    }
}
