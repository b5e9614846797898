/*
 * Writes application messages to one java.util.logging logger at INFO, WARNING or SEVERE; each
 * level has a variant taking a Throwable, so its stack trace is logged with the message. Handlers
 * and thresholds come from the logging configuration.
 */
package com.fendenex.environet.evo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application log, on java.util.logging.
 */
public final class EvoLogger {

    private static final Logger LOGGER = Logger.getLogger("com.fendenex.environet.evo");

    private EvoLogger() {
    }

    public static void info(String message) {
        LOGGER.log(Level.INFO, message);
    }

    public static void info(String message, Throwable t) {
        LOGGER.log(Level.INFO, message, t);
    }

    public static void warning(String message) {
        LOGGER.log(Level.WARNING, message);
    }

    public static void warning(String message, Throwable t) {
        LOGGER.log(Level.WARNING, message, t);
    }

    public static void severe(String message) {
        LOGGER.log(Level.SEVERE, message);
    }

    public static void severe(String message, Throwable t) {
        LOGGER.log(Level.SEVERE, message, t);
    }
}
