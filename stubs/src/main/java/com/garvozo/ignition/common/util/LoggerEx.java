// Stand-in for the client platform's logger, over java.util.logging.
package com.garvozo.ignition.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerEx {
    private final Logger logger;

    public LoggerEx(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public void trace(String message) {
        logger.finer(message);
    }

    public void tracef(String format, Object... args) {
        logger.log(Level.FINER, () -> String.format(format, args));
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void debugf(String format, Object... args) {
        logger.log(Level.FINE, () -> String.format(format, args));
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    public void warnf(String format, Object... args) {
        logger.log(Level.WARNING, () -> String.format(format, args));
    }
}
