/*
 * Effects loaded from an archive must start a running Clip and be refused while the sound player
 * is paused. A MIDI sequence built in memory must play, be refused while the music player is
 * paused, and play again once unpaused. Both tests use the players that AudioManager shares, and
 * AudioManager is set up once for the class.
 */
package net.syretra.core.audio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.syretra.game.serflings.sound.SoundController;
import net.syretra.game.serflings.sound.SoundEffect;
import net.syretra.game.serflings.sound.SoundEffects;
import net.syretra.game.serflings.sound.SoundExporter;
import net.syretra.game.serflings.view.Archive;
import net.syretra.game.serflings.view.ArchiveEntry;

/** Runs on the stand-in sound device (stubs/sound-device) that the test class path registers. */
class AudioManagerTest {
    @BeforeAll
    static void init() {
        AudioManager.init();
    }

    @Test
    void effectFromTheDataFilePlaysOnTheDeviceAndNotWhilePaused() {
        Archive archive = new Archive();
        // Fills every archive index from 0 up to WIND's code, each with 8000 bytes, so every index
        // up to that code has an entry for loadSounds to read.
        for (int i = 0; i <= SoundEffect.WIND.getCode(); i++) {
            ArchiveEntry entry = new ArchiveEntry(i);
            entry.setData(new byte[8000]);
            archive.getEntries().add(entry);
        }
        SoundExporter.loadSounds(archive);
        SoundPlayer sound = AudioManager.getSound();
        // The player is shared, so any earlier pause is cleared before the play is checked.
        sound.resumeAll();

        SoundController.playSound(SoundEffects.click);
        // getMixer(null) gives the default mixer; the click counts as played if one of its source
        // lines is a running Clip.
        assertTrue(Arrays.stream(AudioSystem.getMixer(null).getSourceLines()).anyMatch(l -> l instanceof Clip && ((Clip) l).isRunning()));

        // While paused, play returns false; the second toggle undoes the pause for later use.
        sound.togglePause();
        assertFalse(sound.play(SoundEffects.confirm.getName(), SoundEffects.confirm.getData()));
        sound.togglePause();
    }

    @Test
    void musicStartsPausesAndResumes() throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 116, 0), 480));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 117, 0), 1920));
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        // Writes the sequence as a type 0 MIDI file into memory; the request below plays those
        // bytes with looping on.
        MidiSystem.write(sequence, 0, midi);
        MusicRequest main = MusicRequest.builder("music-3990.mid").bytes(midi.toByteArray()).loop(true).build();
        MusicPlayer music = AudioManager.getMusic();
        music.setPaused(false);

        assertTrue(music.play(main));
        assertTrue(music.isPlaying());

        music.togglePause();
        assertTrue(music.isPaused());
        assertFalse(music.isPlaying());
        assertFalse(music.play(main));

        music.setPaused(false);
        assertTrue(music.play(main));
        assertTrue(music.isPlaying());
        music.stopAndSave();
    }
}
