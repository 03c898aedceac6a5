/*
 * Holds one process-wide AudioMixer and forwards music, sound and master-volume calls to it. init
 * must be called exactly once before any other method: a second call throws IllegalStateException,
 * and until the first call the stored mixer is null, so every accessor throws
 * NullPointerException.
 */
package net.syretra.core.audio;

public final class AudioManager {
    private static AudioMixer instance;
    
    public static AudioMixer init() {
        if (instance != null) {
            throw new IllegalStateException("System already initialized");
        }
        return instance = new AudioMixer();
    }
    
    public static MusicPlayer getMusic() {
        return instance.getMusic();
    }
    
    public static SoundPlayer getSound() {
        return instance.getSound();
    }
    
    public static float getMasterVolume() {
        return instance.getVolume();
    }
    
    public static void setMasterVolume(final float volume) {
        AudioManager.instance.setVolume(volume);
    }
}
