package com.talvazo.enterprise.logger;

import java.util.logging.Level;

/**
 * A logger with the slf4j method shape over a java.util.logging logger: debug maps to FINE,
 * info to INFO, warn to WARNING and error to SEVERE.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public String getName() {
        return delegate.getName();
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public void debug(String msg) {
        delegate.log(Level.FINE, msg);
    }

    public void debug(String msg, Throwable t) {
        delegate.log(Level.FINE, msg, t);
    }

    public boolean isInfoEnabled() {
        return delegate.isLoggable(Level.INFO);
    }

    public void info(String msg) {
        delegate.log(Level.INFO, msg);
    }

    public void warn(String msg) {
        delegate.log(Level.WARNING, msg);
    }

    public void warn(String msg, Throwable t) {
        delegate.log(Level.WARNING, msg, t);
    }

    public void error(String msg) {
        delegate.log(Level.SEVERE, msg);
    }

    public void error(String msg, Throwable t) {
        delegate.log(Level.SEVERE, msg, t);
    }
}
