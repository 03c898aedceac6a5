/*
 * Builds a small XMI file in memory, puts it into a music archive and converts it with
 * MusicExporter.loadMusic. Every music slot is empty except GAME, which holds the whole XMI, and
 * ENDING, which holds a cut-off copy. The result for the GAME slot is read from MusicAssets.main
 * as a standard MIDI file with javax.sound.midi, and its timing and event order are checked. The
 * broken ending must come out as empty data.
 */
package net.syretra.game.serflings.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;

import net.syretra.game.serflings.view.Archive;
import net.syretra.game.serflings.view.ArchiveEntry;

class MusicExporterTest {

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** IFF chunk: id, big-endian length, body, pad byte after an odd length. */
    private static byte[] chunk(String id, byte[]... parts) {
        byte[] body = concat(parts);
        // 8 header bytes, the body, and one pad byte when the length is odd: a 2-byte INFO body
        // gives 10 bytes and the 12-byte EVNT body gives 20.
        return ByteBuffer.allocate(8 + body.length + (body.length & 1)).put(id.getBytes()).putInt(body.length).put(body).array();
    }

    /** FORM XDIR + CAT XMID with one sequence: a note lasting 60 ticks, a controller at 60, the end at 120. */
    private static byte[] xmi() {
        byte[] events = { (byte) 0x90, 60, 100, 60, 60, (byte) 0xB0, 116, 0, 60, (byte) 0xFF, 0x2F, 0 };
        byte[] dir = chunk("FORM", "XDIR".getBytes(), chunk("INFO", new byte[] { 1, 0 }));
        // Sizes: the XDIR form is 22 bytes and the CAT chunk is 44, so the whole file is 66 bytes.
        return concat(dir, chunk("CAT ", "XMID".getBytes(), chunk("FORM", "XMID".getBytes(), chunk("EVNT", events))));
    }

    @Test
    void convertsXmiToMidiAndLeavesBrokenMusicEmpty() throws Exception {
        Archive arc = new Archive();
        // Every index up to ENDING gets an entry so that both slots in use exist.
        for (int i = 0; i <= MusicSlot.ENDING.getValue(); i++) {
            ArchiveEntry entry = new ArchiveEntry(i);
            entry.setData(new byte[0]);
            arc.getEntries().add(entry);
        }
        byte[] xmi = xmi();
        arc.getEntries().get(MusicSlot.GAME.getValue()).setData(xmi);
        // 60 of the 66 bytes cuts into the EVNT body, so this copy cannot be converted.
        arc.getEntries().get(MusicSlot.ENDING.getValue()).setData(java.util.Arrays.copyOf(xmi, 60));

        MusicExporter.loadMusic(arc);

        Sequence seq = MidiSystem.getSequence(new ByteArrayInputStream(MusicAssets.main.getData()));
        assertEquals(60, seq.getResolution());
        // 120 ticks at 60 per quarter note is two quarters, and one second for them means 500000
        // microseconds per quarter.
        assertEquals(1_000_000, seq.getMicrosecondLength());
        Track track = seq.getTracks()[0];
        StringBuilder shorts = new StringBuilder();
        for (int i = 0; i < track.size(); i++) {
            MidiEvent e = track.get(i);
            if (e.getMessage() instanceof ShortMessage m) shorts.append(e.getTick()).append(':').append(m.getCommand()).append(' ');
        }
        // 144, 128 and 176 are note on, note off and control change; the note off made from the
        // 60-tick duration comes before the controller at the same tick.
        assertEquals("0:144 60:128 60:176 ", shorts.toString());
        assertEquals(0, MusicAssets.ending.getData().length);
    }
}
