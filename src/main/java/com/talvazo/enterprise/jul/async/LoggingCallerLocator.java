package com.talvazo.enterprise.jul.async;

import java.util.logging.Logger;

/**
 * Finds the code that called a logger, from the current stack.
 */
public class LoggingCallerLocator {

    private static final String JUL_LOGGER = Logger.class.getName();

    private LoggingCallerLocator() {
    }

    /**
     * @param fqcn the logger class whose caller is wanted
     * @return the first frame below the frames of fqcn that is neither fqcn nor
     *         java.util.logging.Logger (whose methods a subclass inherits); null if fqcn is not on
     *         the stack
     */
    public static StackTraceElement getLocationInfo(String fqcn) {
        boolean inLogger = false;
        // Index 0 is this method. For a stack of this method, MyLogger.log,
        // java.util.logging.Logger.log, MyLogger.info and App.run, App.run is returned.
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String className = frame.getClassName();
            if (className.equals(fqcn)) {
                inLogger = true;
            } else if (inLogger && !className.equals(JUL_LOGGER)) {
                return frame;
            }
        }
        return null;
    }
}
