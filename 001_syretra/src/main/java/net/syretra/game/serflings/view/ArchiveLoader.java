/*
 * Loads an archive file into an Archive and can check its layout. load reads the whole file into
 * memory and, if it starts with the TPWM magic, inflates it with a flag-byte back-reference
 * scheme. It then parses a little-endian header of length, entry count and size/offset pairs, and
 * copies each entry's bytes out. Format violations raise IllegalArgumentException. validate works
 * separately on a loaded Archive and prints whether the entries tile the data with no gaps or
 * overlaps.
 */
package net.syretra.game.serflings.view;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Lademanager für {@link Archive}.
 */
public final class ArchiveLoader {
    /**
     * Read errors throw IOException; format errors raise IllegalArgumentException.
     */
    public static Archive load(final File file) throws IOException {
        Archive arc = new Archive();

        InputStream is = new BufferedInputStream(new FileInputStream(file));
        byte[] data;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];

            int numRead;
            // The whole file is read into memory in 512-byte chunks before any parsing.
            while((numRead = is.read(buffer)) != -1) {
                bos.write(buffer, 0, numRead);
            }

            data = bos.toByteArray();
            // Komprimierte Archive beginnen mit "TPWM" und der entpackten Größe
            if ("TPWM".equals(new String(Arrays.copyOfRange(data, 0, 4)))) {
                byte[] raw = data;
                byte[] spaDecompressed;
                if (data[0] == 84 && raw[1] == 80 && raw[2] == 87 && raw[3] == 77) {
                    // Bytes 4 to 7 hold the inflated size as a little-endian int, and the
                    // compressed stream starts at byte 8.
                    int uncompressedSize = ByteBuffer.wrap(Arrays.copyOfRange(raw, 4, 8)).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // Ein Flag-Byte und 8 Rückverweise à 2 Bytes ergeben höchstens 8 * 18 Bytes
                    if (uncompressedSize < 0 || (long)uncompressedSize > 9L * Math.max(0, raw.length - 8)) {
                        throw new IllegalArgumentException("Invalid SPA compression");
                    }
                    ByteBuffer compressed = ByteBuffer.wrap(Arrays.copyOfRange(raw, 8, raw.length)).order(ByteOrder.LITTLE_ENDIAN);
                    int pos = 0;
                    int limit = compressed.limit();
                    int outPos = 0;
                    // The output is a fixed buffer of the declared size; if the stream ends early,
                    // the remaining bytes stay zero.
                    ByteBuffer out = ByteBuffer.wrap(new byte[uncompressedSize]);

                    // Je Flag-Byte folgen 8 Einträge: gesetztes Bit = Rückverweis
                    // (12 Bit Abstand, 4 Bit Länge + 3), sonst ein Literal-Byte
                    while(pos < limit && outPos < uncompressedSize) {
                        // Each flag byte governs up to eight following items, tested from its
                        // highest bit down.
                        int flags = compressed.get(pos++) & 255;
                        // A flag byte must be followed by at least one more byte.
                        if (pos >= limit) {
                            throw new IllegalArgumentException("Invalid SPA compression");
                        }

                        for(int i = 0; i < 8 && pos < limit && outPos < uncompressedSize; ++i) {
                            // Shifting moves the tested bit above bit 7, where the mask -256 sees
                            // it; for example, flags 0x80 becomes 0x100, which counts as a
                            // reference and is then cut back to 0x00.
                            flags <<= 1;
                            if ((flags & -256) > 0) {
                                flags &= 255;
                                int reference = compressed.get(pos++) & 255;
                                // A back-reference needs both of its bytes, so the stream must not
                                // end after the first one.
                                if (pos >= limit) {
                                    throw new IllegalArgumentException("Invalid SPA compression");
                                }

                                int length = (reference & 15) + 3;
                                // The distance is the second byte plus the first byte's high
                                // nibble as bits 8 to 11; for example, bytes 0x2A, 0x10 give
                                // length 10 + 3 = 13 and distance 0x210 = 528.
                                int offset = outPos - (compressed.get(pos++) & 255 | reference << 4 & 3840);

                                while(length-- > 0) {
                                    // Copying fails if the output would overrun or the source
                                    // position reaches the declared size.
                                    if (outPos >= uncompressedSize || offset >= uncompressedSize) {
                                        throw new IllegalArgumentException("Invalid SPA compression");
                                    }

                                    // Copying byte by byte lets a reference overlap its own
                                    // output; distance 1 with length 5 repeats the last byte five
                                    // times.
                                    out.put(outPos++, out.get(offset++));
                                }
                            } else {
                                out.put(outPos++, compressed.get(pos++));
                            }
                        }
                    }

                    spaDecompressed = out.array();
                } else {
                    spaDecompressed = null;
                }

                data = spaDecompressed;
                // For compressed input, the header length is checked against the inflated size
                // rather than the file size.
                arc.setLength((long)data.length);
            } else {
                arc.setLength(file.length());
            }
        } finally {
            try {
                // A failure on close is ignored, since the data is already in memory.
                is.close();
            } catch (IOException e) {
                ;
            }
        }

        ByteBuffer buf = ByteBuffer.wrap(data);
        // The buffer's byte order is saved so it can be restored once the little-endian header has
        // been read.
        ByteOrder order = buf.order();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // The header is int length, int count, then count pairs of int size and int offset.
        int len = buf.getInt();
        // The stored length must equal the file size, or the inflated size for compressed input.
        if (arc.getLength() != (long)len) {
            throw new IllegalArgumentException("Length-Header not matching file size");
        } else {
            int count = buf.getInt();
            // Each table entry takes 8 bytes; for example, 100 bytes of data leave 92 after length
            // and count, so count can be at most 11.
            if (count < 0 || count > buf.remaining() / 8) {
                throw new IllegalArgumentException("Entry count exceeds archive size");
            }
            List entries = arc.getEntries();
            // Entry 0 is a placeholder with size 0 and ends up with an empty data array, while the
            // real entries are numbered 1 to count.
            entries.add(new ArchiveEntry(0));

            for(int entryIdx = 1; entryIdx <= count; ++entryIdx) {
                ArchiveEntry ae = new ArchiveEntry(entryIdx);
                // Within each pair, size is read before offset.
                ae.setSize(buf.getInt());
                ae.setOffset(buf.getInt());
                entries.add(ae);
            }

            buf.order(order);
            Iterator iter = arc.getEntries().iterator();

            while(iter.hasNext()) {
                ArchiveEntry ae = (ArchiveEntry) iter.next();
                // Zero-size entries skip the offset check; writing the bound as size > length -
                // offset avoids int overflow. For example, offset 90 and size 20 in 100 bytes
                // fails.
                if (ae.getSize() < 0 || ae.getSize() > 0 && (ae.getOffset() < 0 || ae.getSize() > data.length - ae.getOffset())) {
                    throw new IllegalArgumentException("Entry exceeds archive bounds: " + ae.getIndex());
                }
                byte[] entryData = new byte[ae.getSize()];
                if (ae.getSize() > 0) {
                    // Only entry data is read here, by absolute position, so the restored byte
                    // order does not matter.
                    buf.position(ae.getOffset());
                    buf.get(entryData);
                }

                ae.setData(entryData);
            }

            return arc;
        }
    }

    /**
     * Überprüft, ob die Einträge des Archivs lückenlos und ohne Überlappung
     * aufeinander folgen, und gibt das Ergebnis aus.
     */
    public static void validate(final Archive arc) {
        // Sorting works on a copy, so the archive's own entry order is unchanged.
        List sorted = new ArrayList(arc.getEntries());
        Collections.sort(sorted, new EntryOffsetComparator());
        Iterator iter = sorted.iterator();

        while(iter.hasNext()) {
            // Entries at offset 0 are removed, including the placeholder entry 0; the header
            // pseudo-entry takes their place.
            if (((ArchiveEntry) iter.next()).getOffset() == 0) {
                iter.remove();
            }
        }

        // Kopf: Länge und Anzahl, dann je Eintrag Größe und Offset
        int nullOffset = 8 + 8 * (arc.getEntries().size() - 1);
        ArchiveEntry nullEntry = new ArchiveEntry();
        nullEntry.setOffset(0);
        nullEntry.setSize(nullOffset);
        sorted.add(0, nullEntry);
        boolean isValid = true;

        for(int i = 0; i < sorted.size(); ++i) {
            ArchiveEntry oldEntry = (ArchiveEntry)sorted.get(i);
            // Each entry's end must equal the next entry's start.
            int oldEntryMax = oldEntry.getOffset() + oldEntry.getSize();
            long newEntryMin;
            if (i + 1 >= sorted.size()) {
                // The last entry must end exactly at the archive length.
                newEntryMin = arc.getLength();
            } else {
                ArchiveEntry newEntry = (ArchiveEntry)sorted.get(i + 1);
                newEntryMin = (long)newEntry.getOffset();
            }

            // An entry that ends past the next start is reported by its offset as too long.
            if (oldEntryMax > newEntryMin) {
                isValid = false;
                System.out.println("Offset element too long: " + oldEntry.getOffset());
            } else if (oldEntryMax < newEntryMin) {
                isValid = false;
                System.out.println("Missing index: " + oldEntryMax + " - " + newEntryMin);
            }
        }

        if (!isValid) {
            System.out.println("File has invalid elements in index!");
        } else {
            System.out.println("File index is valid.");
        }

    }
}
