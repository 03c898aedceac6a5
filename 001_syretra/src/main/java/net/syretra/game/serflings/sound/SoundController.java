package net.syretra.game.serflings.sound;

import net.syretra.core.audio.AudioManager;
import net.syretra.game.serflings.config.ConfigManager;

public final class SoundController {
	/**
	 * sound must be non-null, and SoundEffects.getSound returns null for some effects.
	 */
	public static void playSound(AudioAsset sound) {
		AudioManager.getSound().play(sound.getName(), sound.getData());
	}

	/** Same as playSound. */
	public static void play(AudioAsset sound) { playSound(sound); }
	
	public static void playSoundAtVolume(AudioAsset sound, float volume) {
		AudioManager.getSound().play(sound.getName(), sound.getData(), volume);
	}
	
	public static void toggleSoundMute() {
		AudioManager.getSound().togglePause();
		// Both mute and pause record the player's enabled state under sound.
		ConfigManager.getConfig().sound = !AudioManager.getSound().isPaused();
		ConfigManager.saveConfig();
	}

	/** Mutes a playing sound player; does nothing when the sound is already muted. */
	public static void mute() { if (!AudioManager.getSound().isPaused()) toggleSoundMute(); }

	/** Unmutes a muted sound player; does nothing when the sound is not muted. */
	public static void unmute() { if (AudioManager.getSound().isPaused()) toggleSoundMute(); }
	
	public static void toggleSoundPause() {
		AudioManager.getSound().togglePause();
		ConfigManager.getConfig().sound = !AudioManager.getSound().isPaused();
		ConfigManager.saveConfig();
	}
	
	public static void setSoundVolume(float volume) {
		AudioManager.getSound().setVolume(volume);
		// Stores the volume read back from the player rather than the argument.
		ConfigManager.getConfig().soundVolume = AudioManager.getSound().getVolume();
		ConfigManager.saveConfig();
	}
}
