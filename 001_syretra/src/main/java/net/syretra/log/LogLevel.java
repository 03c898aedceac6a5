/*
 * Four log levels, with ordinals in the order DEBUG, INFO, WARN, ERROR.
 */
package net.syretra.log;

public enum LogLevel {
    DEBUG, INFO, WARN, ERROR
}
