/*
 * Tests ConfigManager against real files in the working directory. It creates the data files
 * SPAD.PA and spae.pa, and applyDefaults must pick the German one despite its upper-case name. It
 * must also reset a sound volume of 3 to 1 and set VGA video. The saved serflings.conf is then
 * read back as JSON. Whatever existed before is put back afterwards.
 */
package net.syretra.game.serflings.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.syretra.game.serflings.display.GraphicsMode;
import net.syretra.game.serflings.i18n.Language;
import net.syretra.util.json.JsonFiles;

class ConfigManagerTest {

    /** Runs in the working directory, as the game does; restores what was there before. */
    @Test
    void findsTheLanguagesDataFileIgnoringCaseFillsDefaultsAndSaves() throws Exception {
        Path data = Path.of("data"), conf = Path.of("serflings.conf");
        // Records whether data and serflings.conf already existed so the finally block can restore
        // them.
        boolean madeData = Files.notExists(data);
        byte[] oldConf = Files.exists(conf) ? Files.readAllBytes(conf) : null;
        Files.createDirectories(data);
        Path german = Files.write(data.resolve("SPAD.PA"), new byte[0]), english = Files.write(data.resolve("spae.pa"), new byte[0]);
        try {
            GameConfig c = new GameConfig();
            c.language = Language.GERMAN;
            // 3 is above the volume range, and the defaults step must replace it with 1.
            c.soundVolume = 3f;
            ConfigManager.applyDefaults(c);
            assertEquals(german.toFile().getCanonicalFile(), c.spaFile.getCanonicalFile());
            assertEquals(1f, c.soundVolume);
            assertEquals(GraphicsMode.VGA, c.videoMode);

            ConfigManager.setConfig(c);
            assertTrue(ConfigManager.saveConfig());
            GameConfig saved = JsonFiles.readJson(conf, GameConfig.class);
            assertEquals(Language.GERMAN, saved.language);
            assertEquals(c.spaFile.getCanonicalFile(), saved.spaFile.getCanonicalFile());
            assertEquals(c.screenWidth, saved.screenWidth);
        } finally {
            Files.delete(german);
            Files.delete(english);
            if (madeData) Files.delete(data);
            if (oldConf != null) Files.write(conf, oldConf); else Files.deleteIfExists(conf);
        }
    }
}
