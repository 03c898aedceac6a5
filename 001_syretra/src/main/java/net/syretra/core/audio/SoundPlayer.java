/*
 * Plays short sounds through javax.sound Clips and keeps up to three clips per sound key, so one
 * sound can overlap itself up to three times. playInternal looks for an idle or empty slot and
 * loads clips lazily from the given bytes. A key whose load fails is remembered and is not loaded
 * again. Each clip's gain is its own volume times the master volume times the supplier factor,
 * converted to decibels and clamped to the control's range. The player listens to its own clips
 * and rewinds each one when it stops, so an idle slot can start again from frame 0.
 */
package net.syretra.core.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

public final class SoundPlayer implements LineListener {

    private boolean paused = false;
    private float masterVolume = 1f;
    private final Supplier<Float> volumeSupplier;
    /**
     * Each key gets three slots on its first play; empty slots are filled from the front, so
     * loaded clips always sit before null ones.
     */
    private final ConcurrentHashMap<String, SoundClip[]> clipsByName = new ConcurrentHashMap<>();
    /**
     * Keys whose clip once failed to load; play returns false for them from then on.
     */
    private final Set<String> failedSounds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean disposed = false;

    public SoundPlayer() {
        this(null);
    }

    public SoundPlayer(Supplier<Float> volumeSupplier) {
        this.volumeSupplier = volumeSupplier;
    }

    /**
     * Returns null, after printing a message, when the resource is missing, no Clip line supports
     * the format, or opening fails. The listener is added before open, so this player receives the
     * clip's STOP events.
     */
    private SoundClip loadClip(String soundKey, String resourcePath, byte[] data) {
        InputStream inputStream;
        if (data != null) {
            inputStream = new ByteArrayInputStream(data);
        } else {
            inputStream = getClass().getResourceAsStream(resourcePath);
            if (inputStream == null) {
                System.out.println("Sound resource not found: " + resourcePath);
                return null;
            }
        }
        SoundClip soundClip = new SoundClip();
        try {
            soundClip.audioStream = AudioSystem.getAudioInputStream(inputStream);
            AudioFormat format = soundClip.audioStream.getFormat();
            DataLine.Info info = new DataLine.Info(Clip.class, format);
            if (!AudioSystem.isLineSupported(info)) {
                System.out.println("Audio format not supported for sound: " + soundKey);
                return null;
            }
            soundClip.clip = (Clip) AudioSystem.getLine(info);
            soundClip.clip.addLineListener(this);
            soundClip.clip.open(soundClip.audioStream);
            return soundClip;
        }
        catch (LineUnavailableException ex) {
            System.out.println("No audio lines available for sound '" + soundKey + "': " + ex.getMessage());
            return null;
        }
        catch (Exception ex) {
            System.out.println("Error preparing sound '" + soundKey + "': " + ex.getMessage());
            try {
                inputStream.close();
            }
            catch (IOException ignored) {}
            return null;
        }
    }

    public final boolean play(String soundKey, byte[] data) {
        return playInternal(soundKey, null, data, 1.0f, false);
    }

    public final boolean play(String soundKey, byte[] data, float volume) {
        return playInternal(soundKey, null, data, volume, false);
    }

    private boolean playInternal(String soundKey, String resourcePath, byte[] preloadedBytes, float volume, boolean allowAnySound) {
        if (isSilent() || disposed) {
            return false;
        }
        if (failedSounds.contains(soundKey)) {
            return false;
        }

        // Takes the first null slot or the first clip that is not running. Example: with slots 0
        // and 1 running and slot 2 null, a new clip is loaded into slot 2; with all three running,
        // candidate stays null and the call returns false.
        SoundClip[] slots = clipsByName.computeIfAbsent(soundKey, k -> new SoundClip[3]);
        SoundClip candidate = null;
        for (int i = 0; i < slots.length; i++) {
            SoundClip slot = slots[i];

            if (slot == null) {
                candidate = loadClip(soundKey, null, preloadedBytes);
                if (candidate == null) {
                    // One failed load marks the whole key, even if other slots already hold
                    // working clips.
                    failedSounds.add(soundKey);
                    return false;
                }
                slots[i] = candidate;
                break;
            }
            slot.clip.isRunning();
            if (!slot.clip.isRunning()) {
                candidate = slot;
                break;
            }
        }

        if (candidate == null) {
            return false;
        }

        // The volume is stored so that applyVolume can later recompute this clip's gain.
        candidate.volume = volume;
        setClipGain(candidate.clip, candidate.volume * masterVolume * getGainFactor());
        candidate.clip.start();
        return true;
    }

    private static void setClipGain(Clip clip, float gain) {
        FloatControl masterGain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        // Converts linear gain to decibels: 0.5 gives about -6.02 dB and 1 gives 0 dB. A gain of 0
        // gives negative infinity, which the clamp below raises to the control's minimum.
        float dBGain = 20f * (float) Math.log10(gain);
        if (dBGain < masterGain.getMinimum()) dBGain = masterGain.getMinimum();
        else if (dBGain > masterGain.getMaximum()) dBGain = masterGain.getMaximum();
        masterGain.setValue(dBGain);
    }

    /**
     * Queried on every call, so supplier changes apply at the next play or applyVolume().
     */
    private float getGainFactor() {
        if (volumeSupplier == null) {
            return 1f;
        } else {
            return volumeSupplier.get();
        }
    }

    /**
     * Recomputes the gain of every loaded clip, running or not, from its last stored volume.
     */
    public final void applyVolume() {
        for (SoundClip[] slots : clipsByName.values()) {
            for (SoundClip clip : slots) {
                if (clip != null) {
                    setClipGain(clip.clip, clip.volume * masterVolume * getGainFactor());
                }
            }
        }
    }

    @Override
    public final void update(LineEvent event) {
        if (LineEvent.Type.START == event.getType()) {

            // ignored

        } else if (LineEvent.Type.STOP == event.getType()) {

            // After close, STOP events from clips being shut down are not handled.
            if (disposed) {
                return;
            }
            Clip closedClip = (Clip) event.getLine();
            // Flushing and rewinding on STOP let playInternal restart this clip from its start the
            // next time it is picked.
            closedClip.flush();
            closedClip.setFramePosition(0);

        }
    }

    public final void pauseAll() {
        // The stop calls below fire STOP events, which rewind each clip in update, so resumeAll
        // does not continue these sounds; it only lets new plays through again.
        paused = true;
        for (SoundClip[] slots : clipsByName.values()) {
            for (SoundClip clip : slots) {
                if (clip != null) {
                    clip.clip.stop();
                }
            }
        }
    }

    /** Same as pauseAll. */
    public final void mute() { pauseAll(); }

    public final boolean isSilent() {
        // When any of these holds, play returns false without touching any clip.
        return (paused || masterVolume == 0.0f || getGainFactor() == 0.0f);
    }

    public final void resumeAll() {
        this.paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void togglePause() {
        if (paused) resumeAll();
        else pauseAll();
    }

    public final float getVolume() {
        return masterVolume;
    }

    public final void setVolume(float volume) {
        // Clamps to 0..1: 1.5 becomes 1 and -0.2 becomes 0. Gains of loaded clips are then updated
        // at once.
        if (volume < 0f) volume = 0f;
        else if (volume > 1f) volume = 1f;

        this.masterVolume = volume;

        applyVolume();
    }

    public final void close() {
        // Set first, so play starts no new clips and update ignores the STOP events caused by the
        // stop calls below.
        disposed = true;
        for (SoundClip[] slots : clipsByName.values()) {
            for (SoundClip clip : slots) {
                if (clip != null) {
                    clip.clip.stop();
                    clip.clip.flush();
                    clip.clip.close();
                    try {
                        clip.audioStream.close();
                    }
                    catch (IOException ex) {
                    }
                }
            }
        }
        // Only the clip map is cleared; failedSounds keeps its keys.
        clipsByName.clear();
    }

}
