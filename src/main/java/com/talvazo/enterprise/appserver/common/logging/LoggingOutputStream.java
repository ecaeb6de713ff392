package com.talvazo.enterprise.appserver.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OutputStream that logs each completed line to a Logger at a fixed level. Used to send
 * System.out and System.err to java.util.logging.
 */
public class LoggingOutputStream extends OutputStream {

    private final Logger logger;
    private final Level level;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    /**
     * Every method locks this stream, so the buffer never changes while a line is logged.
     */
    @Override
    public synchronized void write(int b) throws IOException {
        // Only '\n' ends a line. For "\r\n", the '\r' is buffered and flushLine drops it.
        if (b == '\n') {
            flushLine();
        } else {
            // Bytes are decoded only at line end, so a multi-byte character is never split.
            buffer.write(b);
        }
    }

    @Override
    public synchronized void flush() {
        // A PrintStream flushes after every println; the line is logged when its end arrives.
    }

    @Override
    public synchronized void close() {
        // Logs a last line that was not ended by '\n'.
        flushLine();
    }

    /**
     * Logs the text written since the last line end; a trailing carriage return is dropped and
     * an empty line is not logged.
     */
    private void flushLine() {
        // Uses the default charset, which a PrintStream created without one also encodes with.
        String line = new String(buffer.toByteArray(), Charset.defaultCharset());
        buffer.reset();
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        if (line.length() > 0) {
            logger.log(level, line);
        }
    }

    /**
     * The PrintStream installed as System.out or System.err over this stream.
     */
    public class LoggingPrintStream extends PrintStream {
        /**
         * An inner class, so it needs an enclosing instance: los.new LoggingPrintStream(los).
         */
        public LoggingPrintStream(LoggingOutputStream los) {
            super(los, true);
        }
    }

    /**
     * A PrintStream that drops everything written to it.
     */
    public static class NullPrintStream extends PrintStream {
        /**
         * One shared instance, since it holds no state.
         */
        public static final NullPrintStream instance = new NullPrintStream();

        private NullPrintStream() {
            super(OutputStream.nullOutputStream());
        }
    }
}
