package net.syretra.core.audio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs on the stand-in sound device (stubs/sound-device) that the test class path registers. */
class AudioManagerTest {
    @BeforeAll
    static void init() {
        try {
            AudioManager.init();
        } catch (IllegalStateException alreadyInitialized) {
            // another test of this JVM did it
        }
    }

    @Test
    void effectPlaysOnTheDeviceAndNotWhilePaused() throws Exception {
        SoundPlayer sound = AudioManager.getSound();
        sound.resumeAll();
        byte[] pcm = new byte[16000];
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000f, 16, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, wav);

        assertTrue(sound.play("sound-3902.wav", wav.toByteArray()));
        assertTrue(Arrays.stream(AudioSystem.getMixer(null).getSourceLines()).anyMatch(l -> l instanceof Clip && ((Clip) l).isRunning()));

        sound.togglePause();
        assertFalse(sound.play("sound-3902.wav", wav.toByteArray()));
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
