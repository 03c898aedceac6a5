/*
 * Parses startup flags into public static switches, then prepares the game configuration and
 * either runs a one-shot tool mode or starts SerflingsGame. main first scans all arguments for
 * mode flags, derives previewMode and the window title, loads or creates a GameConfig, fills
 * defaults, and stops with an error dialog when no SPA file is set. Only after the config is
 * installed and saved does a second scan handle --validate-data, --extract-data and --system-info,
 * each of which returns without starting the game, plus the dev-only unlock flags. The remaining
 * path copies video settings into SerflingsGame statics and starts it.
 */
package net.syretra.game.serflings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import net.syretra.framework.app.Product;
import net.syretra.messages.Messages;
import net.syretra.framework.app.ui.Dialogs;
import net.syretra.game.serflings.view.Archive;
import net.syretra.game.serflings.view.ArchiveLoader;
import net.syretra.game.serflings.assets.ImageExporter;
import net.syretra.game.serflings.assets.SpriteLoader;
import net.syretra.game.serflings.sound.MusicExporter;
import net.syretra.game.serflings.sound.SoundExporter;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.util.StringUtil;

/**
 * Launches the game and contains some variables used in the game, which 
 * might not fit to the GameConfig.
 */
public final class Launcher {
    
    /** The title to show on the game frame. */
    public static String title = Product.getName();
    
    /** Indicates whether to run the game in dev-mode (see startup-args). */
    public static boolean devMode = false;
    
    /** Indicates whether random mode is enabled (see startup-args). */
    public static boolean randomMode = false;
    
    /** Indicates whether preview mode is enabled. */
    public static boolean previewMode = false;

    /** Indicates whether the Amiga cheat mode is enabled. */
    public static boolean amigaCheat = false;
    
    /** Indicates whether to unlock a particular mission for the game. */
    public static int unlockMission = 0;
    
    /** Indicates whether to unlock all missions up until this mission for the game. */
    public static int unlockMissions = 0;
    
    /** Indicates whether to skip sleeping within the game loop. */
    public static boolean skipLoopSleep = false;
    
    /**
     * Flags are matched exactly and unknown ones are ignored; each match overwrites the fields, so
     * the last dev flag wins and '-sgdev98rnd -sgdev98x' leaves both devMode and randomMode false.
     */
    public static void main(String[] args) {
        // Launch parameters
        for (String arg : args) {
            if (arg.equals("-sgdev98")) {
                devMode = true;
            } else if (arg.equals("-sgdev98rnd")) {
                devMode = true;
                randomMode = true;
            } else if (arg.equals("-sgdev98x")) {
                devMode = false;
                randomMode = false;
            } else if (arg.equals("--enable-preview")) {
                previewMode = true;
            } else if (arg.equals("--enable-amiga-cheat")) {
                amigaCheat = true;
            } else if (arg.equals("--skip-game-loop-sleep")) {
                skipLoopSleep = true;
            }
        }
        // Runs after the whole scan, so dev mode forces preview mode whatever the flag order, and
        // no flag can switch preview off again.
        if (devMode) previewMode = true;
        // Suffixes stack in this order, e.g. both flags give the product name followed by '
        // (Preview Mode) (Amiga Cheat Mode)'.
        if (previewMode) title += " (Preview Mode)";
        if (amigaCheat) title += " (Amiga Cheat Mode)";

        // UI strings
        Messages.addBundle("messages-serflings");
        
        // Try to load system configuration
        GameConfig c = ConfigManager.getConfig();
        
        // Initialize system configuration, if necessary
        if (c == null) {
            c = new GameConfig();
        }

        // Assign defaults to unset values
        ConfigManager.applyDefaults(c);
        
        // Check for valid SPA-file
        if (c.spaFile == null) {
            // Returns before setConfig and saveConfig, so a config without an SPA file is neither
            // installed nor written back.
            Dialogs.showError("No valid SPA-File found", () -> "Serflings " + title);
            return;
        }
        
        // Load system configuration
        ConfigManager.setConfig(c);

        // Save system configuration
        ConfigManager.saveConfig();

        // Set locale
        Messages.setLocale(c.language.getLocale());

        // Check for data-validation
        for (String arg : args) {
            // Tool flags are checked in argument order inside one loop, so the first tool flag
            // found decides the mode and ends main; unlock flags placed before it are still
            // applied but never used.
            if (arg.equals("--validate-data")) {
                try {
                    // Reads the SPA path back through ConfigManager, which works only because
                    // setConfig ran above.
                    Archive a = ArchiveLoader.load(ConfigManager.getConfig().spaFile);
                    System.out.println("File: " + ConfigManager.getConfig().spaFile);
                    System.out.println("Length: " + a.getLength());
                    System.out.println("Size: " + a.getEntries().size());
                    System.out.println();
                    ArchiveLoader.validate(a);
                    return;
                } catch (IOException ex) {
                    // A read failure ends main with an unchecked exception instead of falling
                    // through to the game start.
                    throw new RuntimeException("Error loading data", ex);
                }
            }
            if (arg.equals("--extract-data")) {
                try {
                    Archive a = ArchiveLoader.load(ConfigManager.getConfig().spaFile);
                    System.out.println("Extracting " + a.getEntries().size() + " resources...");
                    int i = 0;
                    // The raw directory is relative to the working directory; the result of mkdir
                    // is ignored, so an existing directory is simply reused.
                    File rawDir = new File("raw");
                    rawDir.mkdir();
                    ImageExporter.exportPngs(a, rawDir);
                    // Palettes are loaded between PNG export and sprite export; all exporters run
                    // in this fixed order on the same archive.
                    ImageExporter.loadPalettes(a);
                    SpriteLoader.exportSprites(a, rawDir);
                    SoundExporter.exportSounds(a, rawDir);
                    MusicExporter.exportMusic(a, rawDir);
                    return;
                } catch (IOException ex) {
                    throw new RuntimeException("Error loading data", ex);
                }
            }
            if (arg.equals("--system-info")) {
                System.out.println("Serflings " + title);

                System.out.println();
                System.out.println("Environment");
                System.out.println("-----------");
                // Keys are sorted so the listing comes out in the same order on every run.
                List<String> sortedProperties = System.getProperties().keySet().stream().map(o -> o.toString()).sorted().toList();
                for (String key : sortedProperties) {
                    String v = System.getProperty(key);
                    // Escaping keeps each property on one output line, e.g. a line.separator of CR
                    // LF prints as the literal text \r\n.
                    v = v.replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
                    System.out.println(key + " = " + v);
                }

                System.out.println();
                Runtime r = Runtime.getRuntime();
                System.out.println("Processors");
                System.out.println("------");
                System.out.println("Available = " + r.availableProcessors());

                System.out.println();
                System.out.println("Memory");
                System.out.println("------");
                System.out.println("Max = " + r.maxMemory());
                System.out.println("Total = " + r.totalMemory());
                System.out.println("Free = " + r.freeMemory());
                
                System.out.println();
                System.out.println("Audio - Available Mixers");
                System.out.println("-------------");
                // Fetches each mixer object just to list its supported source and target lines.
                for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                    Mixer m = AudioSystem.getMixer(info);
                    System.out.println(info.getName());
                    System.out.println("  - Version: " + info.getVersion());
                    System.out.println("  - Vendor: " + info.getVendor());
                    System.out.println("  - Description: " + info.getDescription());
                    System.out.println("  - Source Line Info: " + Arrays.toString(m.getSourceLineInfo()));
                    System.out.println("  - Target Line Info: " + Arrays.toString(m.getTargetLineInfo()));
                }
                
                System.out.println();
                return;
            }
            // Dev-Mode Arguments
            if (devMode) {
                // Unlock flags count only in dev mode, which the first scan has already settled,
                // so their position relative to -sgdev98 does not matter.
                if (arg.startsWith("--unlock-mission=")) {
                    // Takes the text after the first '='; only 1..30 is kept, so a value such as
                    // 31 or 0 leaves unlockMission unchanged.
                    int mn = StringUtil.parseIntOrZero(arg.substring(arg.indexOf("=") + 1), 0);
                    if (mn > 0 && mn <= 30) {
                        unlockMission = mn;
                    }
                } else if (arg.startsWith("--unlock-missions=")) {
                    // Same 1..30 range check as above, applied to unlockMissions.
                    int mc = StringUtil.parseIntOrZero(arg.substring(arg.indexOf("=") + 1), 0);
                    if (mc > 0 && mc <= 30) {
                        unlockMissions = mc;
                    }
                }
            }
        }
        
        // Pass video settings to the game
        SerflingsGame.mapScale = c.videoMode.getScale();
        // Screen size is copied as-is from the config, unlike mapScale, which comes from the video
        // mode.
        SerflingsGame.screenWidth = c.screenWidth;
        SerflingsGame.screenHeight = c.screenHeight;

        // SaveLoader keeps saves in save/ once it exists (a legacy ARCHIV.DS in the working directory still wins)
        new File("save").mkdir();

        // Launch game
        SerflingsGame game = new SerflingsGame();
        // Reached only when no tool flag ended main earlier.
        game.start();
    }
    
}
