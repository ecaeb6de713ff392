package com.talvazo.enterprise.logger;

import java.util.logging.Level;

/**
 * A logger with the slf4j method shape over a java.util.logging logger: debug maps to FINE,
 * info to INFO and warn to WARNING.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    /**
     * Package-private: instances come from LoggerFactory.
     */
    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        // Tests the same level debug writes at, so a guard around debug matches what it logs.
        return delegate.isLoggable(Level.FINE);
    }

    public void debug(String msg) {
        delegate.log(Level.FINE, msg);
    }

    public void info(String msg) {
        delegate.log(Level.INFO, msg);
    }

    public void warn(String msg, Throwable t) {
        delegate.log(Level.WARNING, msg, t);
    }
}
