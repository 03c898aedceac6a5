/*
 * Runs Main's data tools, each as a player would start them, in a JVM of its own on one shared
 * folder. The folder gets the data file once, before any test runs. Each tool test checks the exit
 * code and either the printed report or the files the tool wrote. The last case starts this
 * class's main in an empty folder. That main answers the program's error dialog with its button
 * and expects the program to end by itself, having written nothing.
 */
package net.syretra.game.serflings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.syretra.game.serflings.sound.SoundEffect;

/**
 * The data tools and the start without data, as a player runs them from Main (needs an X server),
 * each in its own process in a folder with the stand-in data (none for the missing-data case).
 */
class LauncherToolsTest {
    /**
     * The folder is static, so every test in the class shares it and the data file is written into
     * it only once.
     */
    @TempDir
    static Path data;

    @BeforeAll
    static void writeData() throws Exception {
        GameProcess.writeData(data);
    }

    private static String run(String tool) throws Exception {
        // The tool flag is Main's only argument, and each tool has up to 120 s.
        GameProcess.Result r = GameProcess.runMain(data, 120, net.syretra.Main.class, tool);
        assertEquals(0, r.exit(), r.output());
        return r.output();
    }

    @Test
    void validateDataPrintsTheFileAndTheIndexCheck() throws Exception {
        String out = run("--validate-data");
        // The reported length must equal the file's real size on disk.
        assertTrue(out.contains("File: ") && out.contains("spae.pa") && out.contains("Size: ")
                && out.contains("Length: " + Files.size(data.resolve("spae.pa"))) && out.contains("File index is valid."), out);
    }

    @Test
    void extractDataWritesPalettesSpritesSoundsAndMusic() throws Exception {
        run("--extract-data");
        Path raw = data.resolve("raw");
        Map<String, Long> byType;
        try (Stream<Path> files = Files.list(raw)) {
            // The key is the text after the last dot; a name without a dot counts under its whole
            // path and would break the map comparison below.
            byType = files.map(p -> p.toString().substring(p.toString().lastIndexOf('.') + 1))
                    .collect(Collectors.groupingBy(t -> t, Collectors.counting()));
        }
        for (String palette : new String[] {"3-game.png", "3997-ending.png", "3998-intro.png"}) {
            assertTrue(Files.exists(raw.resolve(palette)), palette);
        }
        int sounds = SoundEffect.values().length;
        // The expected counts are 3 palettes plus 2447 sprites as PNG, one PCM and one WAV per
        // sound effect plus 3 more WAVs, and 4 each of MID and XMI.
        assertEquals(Map.of("png", 3L + 2447, "wav", sounds + 3L, "pcm", (long) sounds, "mid", 4L, "xmi", 4L), byType);
        // The WAV files must start with the RIFF header and the MIDI files with MThd.
        assertEquals("RIFF", new String(Files.readAllBytes(raw.resolve("3901-message.wav")), 0, 4));
        assertEquals("MThd", new String(Files.readAllBytes(raw.resolve("3990-game.mid")), 0, 4));
    }

    @Test
    void systemInfoPrintsPropertiesProcessorsMemoryAndMixers() throws Exception {
        String out = run("--system-info");
        assertTrue(out.contains("Environment") && out.contains("java.version = " + System.getProperty("java.version"))
                && out.contains("Available = " + Runtime.getRuntime().availableProcessors()) && out.contains("Max = ")
                && out.contains("Audio - Available Mixers") && out.contains("  - Vendor: "), out);
    }

    @Test
    void withoutDataFileTheErrorDialogShowsNothingIsWrittenAndTheProgramEnds(@TempDir Path empty) throws Exception {
        // This folder has no data file, and the program's main runs on a thread of the child
        // process.
        GameProcess.Result r = GameProcess.runMain(empty, 60, LauncherToolsTest.class);
        assertEquals(0, r.exit(), r.output());
        assertTrue(r.output().contains("dialog: No valid SPA-File found") && r.output().contains("main returned"), r.output());
        try (Stream<Path> files = Files.list(empty)) {
            // Only GameProcess's own out*.txt capture file may exist afterwards.
            assertFalse(files.anyMatch(p -> !p.getFileName().toString().startsWith("out")), "a file was written");
        }
    }

    /** The missing-data process: starts the program, closes its error dialog with OK, and lets the JVM end by itself. */
    public static void main(String[] args) throws Exception {
        // Main runs on a thread of its own, so this thread can watch the windows and close the
        // dialog.
        Thread program = new Thread(() -> net.syretra.Main.main(args));
        program.start();
        for (int i = 0; i < 400 && program.isAlive(); i++) {
            for (Window w : Window.getWindows()) {
                // The JOptionPane is searched for inside every showing dialog, at any depth.
                JOptionPane pane = w instanceof Dialog && w.isShowing() ? find((Dialog) w, JOptionPane.class) : null;
                if (pane != null) {
                    System.out.println("dialog: " + pane.getMessage());
                    // The click runs on the event thread, and the loop waits for it to finish
                    // before going on.
                    SwingUtilities.invokeAndWait(() -> find(pane, JButton.class).doClick());
                }
            }
            Thread.sleep(50);
        }
        // There is no System.exit here. The JVM ends only when its other threads do, so exit code
        // 0 shows the program stopped by itself; a hang hits the 60 s time-out.
        program.join(10000);
        System.out.println(program.isAlive() ? "main still running" : "main returned");
    }

    /**
     * The search is depth-first in component order and returns the first match, or null if nothing
     * matches.
     */
    private static <T> T find(java.awt.Container c, Class<T> type) {
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            T found = child instanceof java.awt.Container ? find((java.awt.Container) child, type) : null;
            if (found != null) return found;
        }
        return null;
    }
}
