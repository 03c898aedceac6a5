package net.syretra.game.serflings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program, or a test's own main that drives it, in a separate JVM whose working directory
 * is a test folder: the engine exists once per process, and the game keeps its files (config, saves,
 * screenshots) in the working directory. Needs an X server (the tests run under xvfb-run).
 */
public final class GameProcess {
    private GameProcess() {
    }

    /** Writes the stand-in data file spae.pa into dir with the generator from stubs/. */
    public static void writeData(Path dir) throws Exception {
        String generator = new File("../stubs/spa-generator/SpaGenerator.java").getAbsolutePath();
        Result r = run(dir, 120, List.of(java(), "-cp", System.getProperty("java.class.path"), generator));
        if (r.exit != 0 || !Files.exists(dir.resolve("spae.pa"))) {
            throw new IllegalStateException("generator failed: " + r.output);
        }
    }

    /** Runs mainClass (with the test class path) in dir; gives its exit code and its output. */
    public static Result runMain(Path dir, int timeoutSeconds, Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path"),
                mainClass.getName()));
        command.addAll(List.of(args));
        return run(dir, timeoutSeconds, command);
    }

    private static Result run(Path dir, int timeoutSeconds, List<String> command) throws Exception {
        Path out = Files.createTempFile(dir, "out", ".txt");
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
        if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
            return new Result(-1, "timed out\n" + Files.readString(out));
        }
        return new Result(p.exitValue(), Files.readString(out));
    }

    /** A private field of a game object, read by reflection (the tests drive the menus' own buttons). */
    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the button and waits until the game's thread has delivered the click. */
    public static void press(Object owner, String name) throws Exception {
        net.syretra.gui.widget.Button button = (net.syretra.gui.widget.Button) field(owner, name);
        button.click();
        java.lang.reflect.Field clicked = net.syretra.gui.widget.Button.class.getDeclaredField("clicked");
        clicked.setAccessible(true);
        await(name, () -> {
            try {
                return !clicked.getBoolean(button);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Waits up to 30 s for done; ends the driving process with exit code 1 if it does not come. */
    public static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!done.getAsBoolean()) {
            System.out.println("timed out: " + what);
            System.exit(1);
        }
    }

    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Exit code (-1 on time-out) and everything the process printed. */
    public record Result(int exit, String output) {
    }
}
