/*
 * Owns the master volume and the music and sound players, creating each player only when it is
 * first requested. Each player receives this mixer's getVolume as a supplier, so it reads the
 * current master volume whenever it scales its own output. setVolume pushes a new value to the
 * players that exist, and release closes them.
 */
package net.syretra.core.audio;

public final class AudioMixer {
    private float volume;
    private MusicPlayer music;
    private SoundPlayer sound;

    /**
     * Master volume starts at full scale, 1.0.
     */
    public AudioMixer() {
        this.volume = 1.0f;
    }

    /**
     * Lazy creation means a player that is never requested is never built and never receives
     * volume updates or a close call.
     */
    public final MusicPlayer getMusic() {
        if (this.music == null) {
            this.music = new MusicPlayer(this::getVolume);
        }
        return this.music;
    }

    public final SoundPlayer getSound() {
        if (this.sound == null) {
            this.sound = new SoundPlayer(this::getVolume);
        }
        return this.sound;
    }

    public final float getVolume() {
        return this.volume;
    }
    
    /**
     * Out-of-range values are clamped rather than rejected: -0.2 becomes 0.0 and 1.5 becomes 1.0.
     */
    public final void setVolume(float volume) {
        if (volume < 0.0f) {
            volume = 0.0f;
        } else if (volume > 1.0f) {
            volume = 1.0f;
        }
        this.volume = volume;
        // Only players already created are told to re-read the volume; a player created later
        // reads the current value through its supplier.
        if (this.music != null) {
            this.music.applyVolume();
        }
        if (this.sound != null) {
            this.sound.applyVolume();
        }
    }

    /** Same as setVolume. */
    public final void setMasterVolume(float volume) { setVolume(volume); }
    
    /**
     * Closes only the players that were created and keeps the references, so a player fetched
     * afterwards is the closed instance.
     */
    public final void release() {
        if (this.music != null) {
            this.music.close();
        }
        if (this.sound != null) {
            this.sound.close();
        }
    }
}
