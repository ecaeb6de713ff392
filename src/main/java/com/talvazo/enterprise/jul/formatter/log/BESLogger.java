package com.talvazo.enterprise.jul.formatter.log;

import com.talvazo.enterprise.jul.async.LoggingCallerLocator;
import com.talvazo.enterprise.jul.util.RuntimeConstant;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Wrap the Logger class.
 * 
 */
public class BESLogger extends Logger {

    protected BESLogger(String name, String resourceBundleName) {
        super(name, resourceBundleName);
    }
    /* Get a logger based on given parameter, falling back to no resource bundle.
     * 
     */
    public static Logger getLogger(String name, String resourceBundleName) {
        Logger lr = null;
        // If the named resource bundle cannot be used, the logger is created without one instead
        // of failing.
        try {
            lr = new BESLogger(name, resourceBundleName);
        } catch (Exception e) {
            lr = new BESLogger(name, null);
        }
        return lr;
    }

    /**
     * Override log method, add source information if needed.
     *
     * @param record
     */
    @Override
    public void log(LogRecord record) {
        // Source lookup is done here only for synchronous logging.
        if (!RuntimeConstant.ASYNC_LOGGER) {
            if (needLogSource(record)) {
                StackTraceElement locationInfo = LoggingCallerLocator.getLocationInfo(BESLogger.class.getName());
                if (null != locationInfo) {
                    record.setSourceClassName(locationInfo.getClassName());
                    record.setSourceMethodName(locationInfo.getMethodName());
                }
            }
        }
        // A record without a logger name takes this logger's name.
        if (record.getLoggerName() == null) {
            record.setLoggerName(this.getName());
        }
        super.log(record);
    }

    //log source for fine messages, or for all messages in key-value mode
    private static boolean needLogSource(LogRecord record) {
        // Levels at or below FINE (500), meaning FINE, FINER, FINEST and ALL, get source info. In
        // key-value mode every level gets it.
        return RuntimeConstant.LOG_SOURCE_IN_KEY_VALUE
                || record.getLevel().intValue() <= Level.FINE.intValue();
    }
}
