package net.syretra.game.serflings.sound;

import net.syretra.engine.core.audio.AudioManager;
import net.syretra.game.serflings.config.ConfigManager;

public final class SoundController {
	/**
	 * sound must be non-null, and SoundEffects.getSound returns null for some effects.
	 */
	public static void playSound(AudioAsset sound) {
		AudioManager.getSounds().play(sound.getName(), sound.getData());
	}
	
	public static void playSoundAtVolume(AudioAsset sound, float volume) {
		AudioManager.getSounds().play(sound.getName(), sound.getData(), 0.5f);
	}
	
	public static void toggleSoundMute() {
		AudioManager.getSounds().toggleMute();
		// Both mute and pause record the player's enabled state under soundMuted.
		ConfigManager.getConfig().soundMuted = !AudioManager.getSounds().isEnabled();
		ConfigManager.saveConfig();
	}
	
	public static void toggleSoundPause() {
		AudioManager.getSounds().togglePause();
		ConfigManager.getConfig().soundMuted = !AudioManager.getSounds().isEnabled();
		ConfigManager.saveConfig();
	}
	
	public static void setSoundVolume(float volume) {
		AudioManager.getSounds().setVolume(volume);
		// Stores the volume read back from the player rather than the argument.
		ConfigManager.getConfig().soundVolume = AudioManager.getSounds().getVolume();
		ConfigManager.saveConfig();
	}
}
