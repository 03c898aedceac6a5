/*
 * Chooses and starts background music. It prefers a track from a MusicProvider when the music mod
 * setting is on, and otherwise falls back to the archive tracks in MusicAssets. Shared state is
 * the provider and currentTrack, the MusicId last started, where 0 means none. The pause, resume
 * and volume methods change the AudioManager music player first, then copy the player's resulting
 * state into the config and save it.
 */
package net.syretra.game.serflings.sound;

import net.syretra.core.audio.MusicPlayer;
import net.syretra.core.audio.AudioManager;
import net.syretra.core.audio.MusicRequest;
import net.syretra.screens.ScreenSystem;
import net.syretra.game.serflings.api.mod.audio.MusicProvider;
import net.syretra.game.serflings.api.mod.audio.MusicTrack;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.menu.EndingScreen;

public final class MusicController {
	private static MusicProvider provider;
	
	public static void setProvider(MusicProvider provider) {
		MusicController.provider = provider;
	}
	
	public static boolean hasProvider() {
		return MusicController.provider != null;
	}
	
	/**
	 * The MusicId of the track last started through playTrack; it is 0 before any play and after
	 * stop.
	 */
	private static int currentTrack;
	
	public static void setMusicEnabled(boolean musicEnabled) {
		// Returns early when the setting is unchanged, so the config is not saved and the track is
		// not restarted.
		if (ConfigManager.getConfig().musicModEnabled == musicEnabled) return;
		ConfigManager.getConfig().musicModEnabled = musicEnabled;
		ConfigManager.saveConfig();
		int currentTrack = MusicController.currentTrack;
		// Restarts only a track that is actually playing and not paused.
		if (currentTrack == 0 || AudioManager.getMusic().isPaused() || !AudioManager.getMusic().isPlaying()) return;
		// A restart is needed only when a custom track exists for this id. playTrack then picks
		// the custom or built-in track by the new setting; e.g. turning the mod off while a custom
		// MAIN plays switches to MusicAssets.main.
		MusicTrack custom = findTrack(currentTrack);
		if (custom != null) {
			playTrack(currentTrack);
		}
	}
	
	/**
	 * Returns null when there is no provider, when the provider gives null or a track without
	 * bytes, or when it throws. Because Throwable is caught, the error thrown for an unknown id
	 * also ends as null.
	 */
	private static MusicTrack findTrack(int trackId) {
		if (provider == null) return null;
		try {
			MusicTrack track;
			switch (trackId) {
				case MusicId.MAIN:
					track = provider.getMainMusic();
					break;
				case MusicId.ENDING:
					track = provider.getEndingMusic();
					break;
				case MusicId.INTRO:
					track = provider.getIntroMusic();
					break;
				default:
					throw new IncompatibleClassChangeError();
			}
			return track == null || track.getBytes() == null ? null : track;			
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Records trackId as current and starts it. Custom tracks loop only for MAIN, while built-in
	 * tracks always loop. For INTRO without a usable custom track, nothing is started.
	 */
	private static void playTrack(int trackId) {
		// Positions are cleared only when the track changes; calling again with the same id leaves
		// them alone.
		if (currentTrack != trackId) {
			AudioManager.getMusic().clearPositions();
		}		
		currentTrack = trackId;
		
		MusicPlayer music = AudioManager.getMusic();
		boolean loop = trackId == MusicId.MAIN;
		
		MusicTrack track;
		if (ConfigManager.getConfig().musicModEnabled && (track = findTrack(trackId)) != null) {
			music.play(MusicRequest.builder(track.getFilename()).bytes(track.getBytes()).loop(loop).build());
		} else {
			switch (trackId) {
				case MusicId.MAIN:
					music.play(MusicRequest.builder(MusicAssets.main.getName()).bytes(MusicAssets.main.getData()).loop(true).resume(true).build());
					break;
				case MusicId.ENDING:
					music.play(MusicRequest.builder(MusicAssets.ending.getName()).bytes(MusicAssets.ending.getData()).loop(true).resume(true).build());
					break;
			}
		}
	}
	
	public static void playMain() {
		playTrack(MusicId.MAIN);
	}
	
	public static void playEnding() {
		playTrack(MusicId.ENDING);
	}
	
	public static void stop() {
		currentTrack = 0;
		AudioManager.getMusic().stopAndSave();
	}
	
	public static void togglePause() {
		AudioManager.getMusic().togglePause();
		// Stores whether music is enabled as the inverse of the paused state after the toggle.
		ConfigManager.getConfig().music = !AudioManager.getMusic().isPaused();
		ConfigManager.saveConfig();
	}	

	/** Pauses playing music; does nothing when the music is already paused. */
	public static void pause() { if (!AudioManager.getMusic().isPaused()) togglePause(); }
	
	public static void resume() {
		if (!AudioManager.getMusic().isPaused()) return;
		AudioManager.getMusic().setPaused(false);
		ConfigManager.getConfig().music = !AudioManager.getMusic().isPaused();
		ConfigManager.saveConfig();
		
		int currentTrack = MusicController.currentTrack;
		// After stop the current track is 0, so the track is chosen from the screen: ENDING on an
		// EndingScreen, otherwise MAIN.
		if (currentTrack == 0) {
			currentTrack = ScreenSystem.getCurrent() instanceof EndingScreen ? MusicId.ENDING : MusicId.MAIN;
		}
		playTrack(currentTrack);
	}

	/**
	 * @param volume the volume to set
	 */
	public static void setVolume(float volume) {
		// The player refuses to start a track at volume 0 (MusicPlayer.isSilenced), so the track
		// is started once the volume is raised from 0, unless the music is paused.
		boolean silent = AudioManager.getMusic().getVolume() == 0.0f;
		AudioManager.getMusic().setVolume(volume);
		ConfigManager.getConfig().musicVolume = AudioManager.getMusic().getVolume();
		ConfigManager.saveConfig();
		if (silent && currentTrack != 0 && !AudioManager.getMusic().isPaused()) playTrack(currentTrack);
	}
}
