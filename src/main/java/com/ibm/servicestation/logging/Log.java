package com.ibm.servicestation.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's logger, over java.util.logging: trace is FINEST, debug FINE, info INFO, warn
 * WARNING and error SEVERE. The second argument of the two-argument forms is a Throwable, whose
 * stack is logged, or the object the message is about.
 */
public final class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> c) {
        return new Log(Logger.getLogger(c.getName()));
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public void trace(String message) {
        log(Level.FINEST, message, null);
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    public void debug(String message, Object detail) {
        log(Level.FINE, message, detail);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void warn(String message, Object detail) {
        log(Level.WARNING, message, detail);
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(String message, Object detail) {
        log(Level.SEVERE, message, detail);
    }

    private void log(Level level, String message, Object detail) {
        if (!logger.isLoggable(level)) {
            return;
        }
        if (detail instanceof Throwable) {
            logger.logp(level, logger.getName(), null, message, (Throwable) detail);
        } else if (detail != null) {
            logger.logp(level, logger.getName(), null, message + " [" + detail + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            logger.logp(level, logger.getName(), null, message);
        }
    }
}
