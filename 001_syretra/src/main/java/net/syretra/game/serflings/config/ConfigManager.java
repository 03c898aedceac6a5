/*
 * Holds one process-wide GameConfig, loaded from JSON in serflings.conf when the class is first
 * used and written back by saveConfig. If that file is missing or unreadable, the config stays
 * null until setConfig supplies one. applyDefaults fills the unset keys and clamps out-of-range
 * values. The click and scroll helpers read fields from the held config, so a config must be set
 * and its defaults applied before they are called; unboxing a null flag throws.
 */
package net.syretra.game.serflings.config;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import net.syretra.engine.platform.display.ScreenUtil;
import net.syretra.game.serflings.display.GraphicsMode;
import net.syretra.game.serflings.i18n.Language;
import net.syretra.game.serflings.view.SpeechPack;
import net.syretra.logging.Logger;
import net.syretra.util.file.FileFinder;
import net.syretra.util.json.JsonFiles;

public final class ConfigManager {

	/**
	 * A relative path, so the file is read and written in the current working directory.
	 */
	private static final Path configPath;
	/**
	 * Fixed Windows install directory, searched last by findDataFile.
	 */
	private static final Path gameDataDir;

	private static GameConfig config;

	static {
		configPath = Paths.get("serflings.conf");
		gameDataDir = Paths.get("C:\\Program Files (x86)\\Ubisoft\\Ubisoft Game Launcher\\games\\thesettlers\\loca");

		if(Files.exists(configPath)) {
			try(InputStream in = Files.newInputStream(configPath)) {
				// A load failure is only logged, which leaves config null.
				config = JsonFiles.readJson(configPath, GameConfig.class);
			}catch(IOException e) {
				Logger.warn("Error loading config file", e);
			}
		}
	}

	/**
	 * Writes the held config over the config file and returns false when writing fails, instead of
	 * throwing.
	 */
	public static boolean saveConfig() {
		try {
			JsonFiles.writeJson(configPath, config);

			return true;
		}catch(AccessDeniedException e) {
			// Logs the absolute working directory so the user can see where the write was denied.
			Logger.warn("Access denied on saving config for path: " + Path.of(".").toAbsolutePath(), e);
		}catch(IOException e) {
			Logger.warn("Error saving config", e);
		}

		return false;
	}

	/**
	 * Fills any missing keys of the given config with default values
	 */
	public static void applyDefaults(GameConfig config) {
		// Uses the default locale's language code and falls back to English when Language has no
		// match.
		if(config.language == null) {
			Locale loc = Locale.getDefault();
			String lang = loc.getLanguage();

			Language plang = Language.fromCode(lang);
			if(plang == null) plang = Language.ENGLISH;

			config.language = plang;
		}
		// Runs after the language step because it needs config.language; the file is also replaced
		// when the saved path no longer exists.
		if(config.spaFile == null || config.spaFile.exists() == false) {
			File spaFile = null;

			//check if file for our locale exist
			SpeechPack pack = SpeechPack.forLanguage(config.language);
			if(pack != null) {
				File file = findDataFile(pack.getFileName());
				if(file != null) spaFile = file;
			}

			//load any other file if not found yet
			if(spaFile == null) {
				// Tries every speech pack in enum order and keeps the first file found; spaFile
				// stays null if none exists.
				for(SpeechPack sp : SpeechPack.values()) {
					File file = findDataFile(sp.getFileName());
					if(file != null) {
						spaFile = file;
						break;
					}
				}
			}

			config.spaFile = spaFile;
		}
		if(config.videoMode == null) {
			config.videoMode = GraphicsMode.VGA;
		}
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gds = ge.getScreenDevices();
		// Keeps an index that points past the current screens from causing an out-of-range access
		// on gds below.
		if(config.screenNumber == null || config.screenNumber < 0 || config.screenNumber >= gds.length) {
			config.screenNumber = ScreenUtil.primaryIndex();
		}

		GraphicsDevice screen = gds[config.screenNumber];
		int sw = screen.getDisplayMode().getWidth();
		int sh = screen.getDisplayMode().getHeight();
		// Values under 100 count as unset. The width is chosen from the screen width: 1920 gives
		// 1280, 1200 gives 1024, 1000 gives 800, and 850 gives 750.
		if(config.screenWidth == null || config.screenWidth < 100) {
			if(sw > 1380) {
				config.screenWidth = 1280;
			}else if(sw > 1124) {
				config.screenWidth = 1024;
			}else if(sw > 900) {
				config.screenWidth = 800;
			}else {
				config.screenWidth = sw -100;
			}
		}

		// Uses the same scheme for height: 1200 gives 1024, 1080 gives 768 because it is not over
		// 1124, 800 gives 600, and 650 gives 550.
		if(config.screenHeight == null || config.screenHeight < 100) {
			if(sh > 1124) {
				config.screenHeight = 1024;
			}else if(sh > 868) {
				config.screenHeight = 768;
			}else if(sh > 700) {
				config.screenHeight = 600;
			}else {
				config.screenHeight = sh -100;
			}
		}
		if(config.fullscreen == null) {
			config.fullscreen = false;
		}
		if(config.sound == null) {
			config.sound = true;
		}
		// Each volume defaults to 0.8, or 0.4 for master, and is clamped into the range 0 to 1, so
		// 1.5 becomes 1 and -0.2 becomes 0.
		if(config.soundVolume == null) {
			config.soundVolume = 0.8f;
		}else if(config.soundVolume < 0) {
			config.soundVolume = 0f;
		}else if(config.soundVolume > 1) {
			config.soundVolume = 1f;
		}
		if(config.music == null) {
			config.music = true;
		}
		if(config.musicModEnabled == null) {
			config.musicModEnabled = true;
		}
		if(config.musicVolume == null) {
			config.musicVolume = 0.8f;
		}else if(config.musicVolume < 0) {
			config.musicVolume = 0f;
		}else if(config.musicVolume > 1) {
			config.musicVolume = 1f;
		}
		if(config.masterVolume == null) {
			config.masterVolume = 0.4f;
		}else if(config.masterVolume < 0) {
			config.masterVolume = 0f;
		}else if(config.masterVolume > 1) {
			config.masterVolume = 1f;
		}
		if(config.fastBuildClick == null) {
			config.fastBuildClick = true;
		}
		if(config.fastMapClick == null) {
			config.fastMapClick = false;
		}
		if(config.fastInfoClick == null) {
			config.fastInfoClick = false;
		}
		if(config.specialClickAdditional == null) {
			config.specialClickAdditional = false;
		}
		if(config.specialClick == null) {
			config.specialClick = true;
		}
		if(config.invertMouseScrolling == null) {
			config.invertMouseScrolling = false;
		}
		if(config.lockMouseWhileScrolling == null) {
			config.lockMouseWhileScrolling = true;
		}
		if(config.displayWinConditions == null) {
			config.displayWinConditions = true;
		}
		if(config.separateMineFood == null) {
			config.separateMineFood = true;
		}
		if(config.displayWorkingRadius == null) {
			config.displayWorkingRadius = true;
		}
		if(config.pathBuildPreview == null) {
			config.pathBuildPreview = true;
		}
		if(config.autoPathBuild == null) {
			config.autoPathBuild = true;
		}
		if(config.autoPathCalculationMode == null) {
			config.autoPathCalculationMode = AutoPathMode.SHORT;
		}
		if(config.displayAdditionalTransportData == null) {
			config.displayAdditionalTransportData = true;
		}
	}

	/**
	 * Finds and returns File for loaded data files. Tries Path ".", "data" or, on Windows, the game local directory.
	 */
	private static File findDataFile(String name) {
		// Searches the working directory, then "data", then the install directory only on Windows,
		// and returns null when every search fails.
		File dataFile = FileFinder.findFile(".", name);
		if(dataFile == null) {
			dataFile = FileFinder.findFile("data", name);
			if(dataFile == null) {
				String osname = System.getProperty("os.name").toLowerCase(Locale.ROOT);
				if(osname.contains("windows")) {
					File gameDataFile = FileFinder.findFileIn(gameDataDir.toFile(), name);
					if(gameDataFile != null) {
						dataFile = gameDataFile;
					}
				}
			}
		}

		return dataFile;
	}

	/**
	 * Returns {@code hasSpecial} if the specialClick flag is set, {@code hasNormal} otherwise.
	 */
	public static boolean chooseBySpecialClick(boolean hasSpecial, boolean hasNormal) {
		// The precondition above applies: a null specialClick throws on unboxing.
		if(getConfig().specialClick) {
			return hasSpecial;
		}else {
			return hasNormal;
		}
	}
	
	public static int applyScrollInversion(int direction) {
		if(getConfig().invertMouseScrolling) {
			// Negation flips the scroll sign, so 1 becomes -1.
			return -direction;
		}else {
			return direction;
		}
	}

	public static GameConfig getConfig() {
		return config;
	}

	public static void setConfig(GameConfig config) {
		ConfigManager.config = config;
	}
}
