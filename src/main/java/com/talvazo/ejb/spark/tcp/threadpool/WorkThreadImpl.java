/*
 * Pool thread that repeatedly takes a Task from its WorkQueueImpl and runs it until terminate is
 * called. It keeps a per-thread request buffer that ReaderProcessorTask reuses, and a start time
 * that the queue's alarm monitor reads to spot long-running requests.
 */
package com.talvazo.ejb.spark.tcp.threadpool;

import com.talvazo.enterprise.ejb.util.LogCategory;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkThreadImpl extends Thread {
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    private WorkQueueImpl workQueue;
    private int index;
    /**
     * Volatile so terminate from another thread stops the loop; a thread blocked in getTask
     * notices only after an interrupt or its idle timeout.
     */
    private volatile boolean running = true;
    private ByteBuffer byteBuffer = null;

    public static final ThreadGroup threadGroup = new ThreadGroup("Spark");
    /**
     * Processing start in milliseconds, or -1 while no request is being timed.
     */
    private volatile long startTime = -1;

    public WorkThreadImpl(WorkQueueImpl workQueue, String name, int _index) {
        super(threadGroup, name);
        this.workQueue = workQueue;
        this.index = _index;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Task t = workQueue.getTask();
                if (t != null) {
                    if(!(t instanceof ReaderProcessorTask)) {
                        // ReaderProcessorTask sets its own start time once the request is read, so
                        // waiting for network data is not reported as slow processing.
                        setStartTime(System.currentTimeMillis());
                    }
                    t.execute();
                }
            } catch (Throwable t) {
                // Clearing resets the cached buffer's position and limit for the next task.
                if (byteBuffer != null) {
                    byteBuffer.clear();
                }
                logger.log(Level.SEVERE, "Exception occurred on work thread.", t);
            } finally {
                // Reset after every task, whether it succeeded or failed, so the monitor ignores
                // idle threads.
                setStartTime(-1);
            }
        }

        if (byteBuffer != null) {
            byteBuffer.clear();
            byteBuffer = null;
        }
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public void setByteBuffer(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    public ByteBuffer allocateBuffer() {
        // Uses the calling thread's buffer, which is this thread when called from a task's
        // execute.
        WorkThreadImpl workThread = (WorkThreadImpl) Thread.currentThread();
        // check to see if we have a thread specific buffer allocated
        ByteBuffer buffer = workThread.getByteBuffer();
        if (buffer == null) {
            int bufferSize = workQueue.getWorkThreadCachedBufferSize();
            // Configured sizes outside 1 KB to 64 KB fall back to 8 KB, e.g. 100000 becomes 8192.
            if (bufferSize < 1024 || bufferSize > 64 * 1024) {
                // invalid buffer size, use default
                bufferSize = 8 * 1024;
            }
            buffer = ByteBuffer.allocate(bufferSize);
            workThread.setByteBuffer(buffer);
        }

        // Cleared on every call so a reused buffer starts empty at full capacity.
        buffer.clear();
        return buffer;
    }

    public void terminate() {
        this.running = false;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
