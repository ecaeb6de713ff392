/*
 * Checks that a logger from BESLogger records the calling class and method, both for a Logger.fine
 * call and for a LogRecord passed straight to log. A handler that only collects records captures
 * what is published, with the async flag off for the duration of the test.
 */
package com.talvazo.enterprise.jul.formatter.log;

import com.talvazo.enterprise.jul.util.RuntimeConstant;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;

public class BESLoggerTest {

    @Test
    public void fineRecordsNameTheirCaller() {
        // The flag is a shared static, so it is saved here and put back in the finally block
        // whatever the test outcome.
        boolean async = RuntimeConstant.ASYNC_LOGGER;
        RuntimeConstant.ASYNC_LOGGER = false;
        try {
            final List<LogRecord> records = new ArrayList<LogRecord>();
            Logger logger = BESLogger.getLogger("bes.logger.test", null);
            logger.setLevel(Level.ALL);
            logger.addHandler(new Handler() {
                public void publish(LogRecord record) {
                    records.add(record);
                }
                public void flush() {
                }
                public void close() {
                }
            });
            logger.fine("through Logger.fine");
            logger.log(new LogRecord(Level.FINE, "direct"));
            for (LogRecord record : records) {
                assertEquals(BESLoggerTest.class.getName(), record.getSourceClassName());
                assertEquals("fineRecordsNameTheirCaller", record.getSourceMethodName());
            }
            // Checked after the loop because an empty list would pass the loop vacuously; one
            // record per call means exactly two.
            assertEquals(2, records.size());
        } finally {
            RuntimeConstant.ASYNC_LOGGER = async;
        }
    }
}
