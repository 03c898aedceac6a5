/*
 * Prints log messages to standard output or standard error, dropping those ranked below a static
 * minimum level and printing the stack trace of a cause when one is given.
 */
package net.syretra.logging;

import net.syretra.log.LogLevel;

public final class Logger
{
    private static LogLevel minLevel = LogLevel.INFO;

    public static void debug(String message)
    {
        log(LogLevel.DEBUG, message, null);
    }

    public static void warn(String message, Exception cause)
    {
        log(LogLevel.WARN, message, cause);
    }

    private static void log(LogLevel level, String message, Throwable cause)
    {
        // Levels declared before minLevel in LogLevel are dropped, so this filter depends on the
        // enum's declaration order.
        if (level.ordinal() < minLevel.ordinal()) return;
        switch (level)
        {
            case DEBUG: System.out.println("["+level.name()+"] "+message); break;
            // INFO lines print without a level prefix, while WARN and ERROR go to standard error.
            case INFO: System.out.println(message); break;
            case WARN: System.err.println("["+level.name()+"] "+message); break;
            case ERROR: System.err.println("["+level.name()+"] "+message); break;
            default: System.out.println("["+level.name()+"] "+message); break;
        }
        if (cause != null) cause.printStackTrace();
    }
}
