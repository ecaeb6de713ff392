package com.talvazo.enterprise.logger;

/**
 * Hands out {@link Logger}s, in the manner of slf4j's LoggerFactory, backed by java.util.logging.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        // A new wrapper on each call, over the logger java.util.logging keeps for that name.
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
