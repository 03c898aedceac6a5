/*
 * Packs this module's compiled classes from target/classes into mods/d4xx.jar and loads it through
 * ModLoader. The loaded mod must have the right id and come from its own class loader. It then
 * plays the mod's main track through MusicController. Success means a running SourceDataLine at
 * 8000 Hz shows up on the default mixer within 5 seconds.
 */
package net.syretra.game.serflings.mod.d4xx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.core.audio.AudioManager;
import net.syretra.game.serflings.api.mod.Mod;
import net.syretra.game.serflings.api.mod.audio.MusicTrack;
import net.syretra.game.serflings.config.ConfigManager;
import net.syretra.game.serflings.config.GameConfig;
import net.syretra.game.serflings.mod.ModLoader;
import net.syretra.game.serflings.sound.MusicController;

/**
 * The mod's classes are kept off the test class path (see the pom), so it can only come from the
 * jar this test packs into mods/. Sound goes to the stand-in device (stubs/sound-device).
 */
class D4xxModTest {
    @TempDir
    Path dir;

    @Test
    void modJarInModsIsLoadedAndItsMainTrackPlays() throws Exception {
        Path mods = Files.createDirectory(dir.resolve("mods"));
        // Resolved against the working directory, which must be the module's folder for this to
        // find its classes.
        Path classes = Path.of("target", "classes");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(mods.resolve("d4xx.jar")));
                Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the classes folder with forward slashes, as JAR
                // entry names need, even where paths use backslashes.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                // The cast picks Files.copy(Path, OutputStream), which writes into the current
                // entry without closing the jar.
                Files.copy(file, (OutputStream) jar);
            }
        }

        List<Mod> loaded = ModLoader.loadMods(mods.toFile());
        assertEquals(1, loaded.size());
        Mod mod = loaded.get(0);
        assertEquals("d4xx", mod.getId());
        // A class loader other than the test's proves the mod class came from the jar.
        assertNotSame(getClass().getClassLoader(), mod.getClass().getClassLoader());

        MusicTrack main = mod.getMusicProvider().getMainMusic();
        assertEquals("main.ogg", main.getFilename());
        // Audio is set up and the music mod is enabled in the config before the provider is set
        // and playback starts.
        AudioManager.init();
        GameConfig c = new GameConfig();
        c.musicModEnabled = true;
        ConfigManager.setConfig(c);
        MusicController.setProvider(mod.getMusicProvider());
        MusicController.playMain();
        long end = System.currentTimeMillis() + 5000;
        boolean streaming = false;
        while (!streaming && System.currentTimeMillis() < end) {
            // getMixer(null) returns the default mixer; any of its source lines may be the one
            // playing.
            for (Line line : AudioSystem.getMixer(null).getSourceLines()) {
                streaming |= line instanceof SourceDataLine && ((SourceDataLine) line).isRunning()
                        && ((SourceDataLine) line).getFormat().getSampleRate() == 8000f;
            }
            Thread.sleep(10);
        }
        assertTrue(streaming);
        // Stops the music so it does not keep streaming after the test.
        AudioManager.getMusic().stopAndSave();
    }
}
