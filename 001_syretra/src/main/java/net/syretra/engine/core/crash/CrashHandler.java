package net.syretra.engine.core.crash;

import java.util.function.Supplier;

/**
 * Reports an uncaught exception of any thread on standard error, with the text the game adds
 * (its title and version) when it has one.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Supplier<String> info;

    public CrashHandler(Supplier<String> info) {
        this.info = info;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        String text = info.get();
        System.err.println("Uncaught exception in thread \"" + thread.getName() + "\"" + (text != null ? " (" + text + ")" : ""));
        error.printStackTrace();
    }
}
