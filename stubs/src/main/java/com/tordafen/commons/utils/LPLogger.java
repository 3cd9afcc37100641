/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger handing its messages on to java.util.logging (debug is FINE, info INFO, warn WARNING,
 * error SEVERE).
 */
public final class LPLogger {

    private final Logger logger;

    private LPLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Gets the logger named after the given class.
     *
     * @param clazz the class that logs
     * @return the logger
     */
    public static LPLogger getLogger(Class<?> clazz) {
        return new LPLogger(Logger.getLogger(clazz.getName()));
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void info(Object message) {
        log(Level.INFO, message, null);
    }

    public void warn(Object message) {
        log(Level.WARNING, message, null);
    }

    public void warn(Object message, Throwable throwable) {
        log(Level.WARNING, message, throwable);
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Object message, Throwable throwable) {
        log(Level.SEVERE, message, throwable);
    }

    private void log(Level level, Object message, Throwable throwable) {
        if (logger.isLoggable(level)) {
            // logp names the logging class, so the record does not point at this wrapper.
            logger.logp(level, logger.getName(), null, String.valueOf(message), throwable);
        }
    }
}
