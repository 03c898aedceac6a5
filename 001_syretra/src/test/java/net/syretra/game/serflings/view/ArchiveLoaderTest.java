/*
 * Builds archive images in memory, plain and wrapped in a TPWM container, writes them to a temp
 * file and loads them with ArchiveLoader.load. The tests then check the length, the entry list,
 * and the report that ArchiveLoader.validate prints. That report is captured by swapping
 * System.out. Two broken images are also checked: a wrong stored total length, which load rejects,
 * and an entry offset pointing into the header, which validate reports.
 */
package net.syretra.game.serflings.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveLoaderTest {
    @TempDir
    Path dir;

    /** Header (length, count), one size/offset pair per entry, then the entries back to back. */
    private static byte[] archive(byte[]... entries) {
        // Two entries of 3 and 5 bytes give a 24-byte header, a total of 32, and offsets 24 and
        // 27.
        int header = 8 + 8 * entries.length;
        int total = header;
        for (byte[] e : entries) total += e.length;
        ByteBuffer buf = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(total).putInt(entries.length);
        int offset = header;
        for (byte[] e : entries) {
            buf.putInt(e.length).putInt(offset);
            offset += e.length;
        }
        for (byte[] e : entries) buf.put(e);
        return buf.array();
    }

    /** TPWM container that stores every byte as a literal (flag byte 0 before each 8 bytes). */
    private static byte[] tpwm(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("TPWM".getBytes());
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(raw.length).array());
        for (int i = 0; i < raw.length; i++) {
            // The 32-byte image above gets 4 flag bytes, so its container is 8 + 4 + 32 = 44
            // bytes.
            if (i % 8 == 0) out.write(0);
            out.write(raw[i]);
        }
        return out.toByteArray();
    }

    private String validate(Archive arc) {
        // System.out is restored in finally, so an exception from validate still leaves later
        // output going to the console.
        PrintStream old = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text));
        try {
            ArchiveLoader.validate(arc);
        } finally {
            System.setOut(old);
        }
        return text.toString();
    }

    @Test
    void loadsPlainAndCompressedArchivesAndValidatesTheirIndex() throws Exception {
        byte[] raw = archive(new byte[]{1, 2, 3}, new byte[]{4, 5, 6, 7, 8});
        for (byte[] bytes : new byte[][]{raw, tpwm(raw)}) {
            File file = Files.write(dir.resolve("spae.pa"), bytes).toFile();
            Archive arc = ArchiveLoader.load(file);
            assertEquals(raw.length, arc.getLength());
            // Two entries in the header give three in the list, and the second one written is at
            // index 2.
            assertEquals(3, arc.getEntries().size());
            assertArrayEquals(new byte[]{4, 5, 6, 7, 8}, ((ArchiveEntry) arc.getEntries().get(2)).getData());
            assertTrue(validate(arc).contains("File index is valid."));
        }
    }

    @Test
    void rejectsWrongLengthAndReportsGaps() throws Exception {
        byte[] raw = archive(new byte[]{1, 2, 3});
        // One 3-byte entry makes a 19-byte file; raising the stored total to 20 no longer matches
        // the file, so load throws.
        raw[0]++;
        File bad = Files.write(dir.resolve("bad.pa"), raw).toFile();
        assertThrows(IllegalArgumentException.class, () -> ArchiveLoader.load(bad));

        byte[] gap = archive(new byte[]{1, 2, 3}, new byte[]{4});
        // Byte 12 is the first entry's offset field; writing 2 over its proper offset of 24 points
        // it into the header.
        ByteBuffer.wrap(gap).order(ByteOrder.LITTLE_ENDIAN).putInt(12, 2);
        Archive arc = ArchiveLoader.load(Files.write(dir.resolve("gap.pa"), gap).toFile());
        assertTrue(validate(arc).contains("File has invalid elements in index!"));
    }
}
