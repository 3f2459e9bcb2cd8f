/*
 * Wraps one named java.util.logging logger whose only output is its own console handler, and puts
 * the caller's tag before every message.
 */
package ru.melrano.meta.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One java.util.logging logger for the whole program, writing to the console. Each line starts
 * with the TAG of the class that logs it.
 */
public class MainLogger {

    private static final Logger LOGGER = Logger.getLogger("ru.melrano");
    private static final ConsoleHandler HANDLER = new ConsoleHandler();

    static {
        // Without this, records would also reach the root logger's console handler and print
        // twice.
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(HANDLER);
    }

    /**
     * Sets the level of the logger and of its console handler, so that every level let through
     * also reaches the console.
     */
    public static void setLevel(Level level) {
        LOGGER.setLevel(level);
        HANDLER.setLevel(level);
    }

    public static void info(String tag, String message) {
        LOGGER.info(tag + ": " + message);
    }

    public static void error(String tag, Exception e) {
        // The exception is passed along too, so the handler prints its stack trace after the
        // message.
        LOGGER.log(Level.SEVERE, tag + ": " + e.getMessage(), e);
    }

    private MainLogger() {
    }
}
