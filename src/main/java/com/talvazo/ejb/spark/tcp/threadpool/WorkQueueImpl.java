/*
 * Holds pending Tasks in a FIFO list and manages the pool of WorkThreadImpl threads that drain it.
 * addTask and getTask synchronize on the queue itself: producers block once the queue exceeds
 * maxQueueSize, consumers wait while it is empty, and each side notifies the other. Threads are
 * started in batches of threadsIncrement when too few are idle. They retire themselves after
 * threadIdleTimeOut of idleness while more than minThreads exist. When requestAlarmThreshold is
 * positive, a daemon ThreadMonitor periodically logs the stack of any thread whose current request
 * has run at least that many seconds.
 */
package com.talvazo.ejb.spark.tcp.threadpool;

import com.talvazo.ejb.spark.config.SparkTcpThreadPool;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkQueueImpl extends LinkedList<Task> {
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    /**
     * Number of threads currently waiting inside getTask; read by addTask to decide on growth and
     * by tooBusy.
     */
    private int idleThreads = 0;
    private int maxQueueSize = 4096;
    private int maxThreads = 50;
    private int minThreads = 3;
    /**
     * Live threads, incremented and decremented alongside filling and clearing slots in
     * workThreads.
     */
    private int threadCount = 0;
    private int threadsIncrement = 5;
    private int threadIdleTimeOut = 120000;
    private int workThreadCachedBufferSize = 8 * 1024;
    /**
     * Set when a producer blocks on a full queue, so getTask knows to notify after removing a
     * task.
     */
    private boolean queueFull = false;
    private ThreadMonitor threadMonitor;
    /**
     * Seconds a request may run before its thread's stack is logged; the monitor is only created
     * when this is positive at initWorkThread.
     */
    protected int requestAlarmThreshold = 0;
    protected int alarmMonitorInterval = 0;
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Slot array indexed by each thread's index, so a retiring thread can clear its own slot.
     */
    private WorkThreadImpl[] workThreads;

    public void initWorkThread() {
        // Slots are sized from maxThreads here and the monitor is decided here, so maxThreads,
        // minThreads and requestAlarmThreshold must be set before this call.
        workThreads = new WorkThreadImpl[maxThreads];
        addWorkThreads(minThreads);

        if (requestAlarmThreshold > 0) {
            threadMonitor = new ThreadMonitor(this);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Spark-thread-pool config: [MaxThreads: {0},MinThreads: {1},"
                    + "ThreadIncrement: {2},ThreadIdleTimeOut: {3},MaxQueueSize: {4}]",
                    new Object[]{maxThreads, minThreads,
                        threadsIncrement, threadIdleTimeOut, maxQueueSize});
        }
    }

    private void addWorkThreads(int increment) {
        // Fills the lowest free slots first, and the slot gives the thread its name and index,
        // e.g. slot 4 yields Spark_4. The loop stops early once no free slot remains.
        for (int i = 0; i < maxThreads && increment > 0; i++) {
            if (null == workThreads[i]) {
                workThreads[i] = new WorkThreadImpl(this, "Spark_" + i, i);
                workThreads[i].start();
                increment--;
                threadCount++;
            }
        }
    }

    public void stopWorkThread() {
        for (int i = 0; i < maxThreads; i++) {
            if (null != workThreads[i]) {
                // terminate ends the run loop, and the interrupt wakes a thread blocked in
                // getTask, where the interrupt makes it retire.
                workThreads[i].terminate();
                workThreads[i].interrupt();
                workThreads[i] = null;
                threadCount--;
            }
        }
        if (threadMonitor != null) {
            threadMonitor.terminate();
            threadMonitor = null;
        }
    }

    public synchronized void addTask(Task task) {
        int queueSize = size();
        // Above maxQueueSize the producer waits until getTask removes a task and notifies, or
        // until interrupted, then enqueues.
        if (size() > maxQueueSize) {
            try {
                queueFull = true;
                wait();
            } catch (InterruptedException ex) {
                //we ignore this
                Thread.interrupted();
            }
        }
        offer(task);
        // Wakes one thread waiting in getTask for work.
        notify();
        // check to see if we need to add work threads
        //if number of threads created smaller than the max thread pools
        //and idleThreads smaller than the total work in the work queue then
        // add threads
        if (threadCount < maxThreads && idleThreads < queueSize + 1) {
            int left = (maxThreads - threadCount);
            addWorkThreads((threadsIncrement > left ? left : threadsIncrement));
        }
    }

    public synchronized Task getTask() {
        Task t;
        // Only an empty queue makes the thread wait. A thread woken early goes on to poll, which
        // returns null if another thread took the task first; WorkThreadImpl skips a null task.
        if (size() <= 0) {
            idleThreads++;
            long timeOutOfTime = System.currentTimeMillis() + threadIdleTimeOut;
            try {
                wait(threadIdleTimeOut);
                // A full timeout with more than minThreads alive retires the calling thread: it
                // stops its loop, frees its slot and returns null. At minThreads it stays and
                // polls instead.
                if (System.currentTimeMillis() >= timeOutOfTime && threadCount > minThreads) {
                    WorkThreadImpl currentThread = (WorkThreadImpl) Thread.currentThread();
                    currentThread.terminate();

                    workThreads[currentThread.getIndex()] = null;
                    threadCount--;
                    return null;
                }
            } catch (InterruptedException inE) {
                // An interrupt, as sent by stopWorkThread, retires the thread regardless of
                // minThreads.
                WorkThreadImpl currentThread = (WorkThreadImpl) Thread.currentThread();
                currentThread.terminate();

                workThreads[currentThread.getIndex()] = null;
                threadCount--;
                return null;
            } finally {
                idleThreads--;
            }
        }
        t = poll();
        // Releases a producer blocked in addTask now that the queue has shrunk.
        if (queueFull) {
            queueFull = false;
            notify();
        }
        return t;
    }

    /**
     * Counts busy threads plus queued tasks against 80% of maxThreads. For example, maxThreads 50
     * with 20 threads, 2 idle and 25 queued gives 43, which is at least 40, so the result is true;
     * integer division rounds the threshold down.
     */
    public synchronized boolean tooBusy() {
        int totalWorks = threadCount - idleThreads + size();
        return totalWorks >= maxThreads || totalWorks >= (maxThreads * 80 / 100);
    }

    public synchronized int totalWorks() {
        return threadCount - idleThreads + size();
    }
    
    /**
     * Only the work thread buffer size is taken from the pool bean; a missing, non-numeric or
     * non-positive value keeps the current size, and allocateBuffer later replaces sizes outside 1
     * KB to 64 KB with 8 KB.
     */
    public void configWorkQueue(SparkTcpThreadPool sparkThreadPoolBean){
        String workThreadBufferSizeVal = sparkThreadPoolBean.getWorkThreadBufferSize();
        if (workThreadBufferSizeVal != null){
            int workThreadBufferSize=0;
            try {
                workThreadBufferSize = Integer.parseInt(workThreadBufferSizeVal);
                if (workThreadBufferSize>0) {
                   this.setWorkThreadCachedBufferSize(workThreadBufferSize);
                }
            } catch (NumberFormatException e){
                // invalid config is ignored
            }
             
        }
        
    }

    /**
     * @return the maxQueueSize
     */
    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    /**
     * @param maxQueueSize the maxQueueSize to set
     */
    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    /**
     * @return the maxThreads
     */
    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * @param maxThreads the maxThreads to set
     */
    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * @return the minThreads
     */
    public int getMinThreads() {
        return minThreads;
    }

    /**
     * @param minThreads the minThreads to set
     */
    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    /**
     * @return the threadsIncrement
     */
    public int getThreadsIncrement() {
        return threadsIncrement;
    }

    /**
     * @param threadsIncrement the threadsIncrement to set
     */
    public void setThreadsIncrement(int threadsIncrement) {
        this.threadsIncrement = threadsIncrement;
    }

    /**
     * @return the threadIdleTimeOut
     */
    public int getThreadIdleTimeOut() {
        return threadIdleTimeOut;
    }

    /**
     * @param threadIdleTimeOut the threadIdleTimeOut to set
     */
    public void setThreadIdleTimeOut(int threadIdleTimeOut) {
        this.threadIdleTimeOut = threadIdleTimeOut;
    }

    /**
     * @return the workThreadCachedBufferSize
     */
    public int getWorkThreadCachedBufferSize() {
        return workThreadCachedBufferSize;
    }

    /**
     * @param workThreadCachedBufferSize the workThreadCachedBufferSize to set
     */
    public void setWorkThreadCachedBufferSize(int workThreadCachedBufferSize) {
        this.workThreadCachedBufferSize = workThreadCachedBufferSize;
    }

    /**
     * Daemon watcher that wakes every intervalMillis to run checkThreadTime until terminate is
     * called; its own monitor is used only for the timed wait and the wake-up.
     */
    private class ThreadMonitor implements Runnable {

        WorkQueueImpl workQueue;
        Thread thread;
        boolean terminated;
        long intervalMillis;

        ThreadMonitor(WorkQueueImpl workQueue) {
            this.workQueue = workQueue;
            if (alarmMonitorInterval <= 0) {
                // Without an explicit interval it checks three times per threshold, e.g. a
                // 30-second threshold gives 10000 ms.
                this.intervalMillis = ((long) requestAlarmThreshold * 1000) / 3;
            } else {
                this.intervalMillis = (long) alarmMonitorInterval * 1000;
            }
            start();
        }

        public void start() {
            this.terminated = false;
            this.thread = new Thread(this);
            thread.setDaemon(true);
            thread.setName("SparkThreadPool-ThreadMonitor");
            thread.start();
        }

        @Override
        public void run() {
            do {
                try {
                    synchronized (this) {
                        if (this.terminated) {
                            break;
                        }
                        // Checking the flag and waiting under the same lock terminate takes means
                        // a terminate call is either seen before waiting or wakes the wait.
                        this.wait(this.intervalMillis);
                    }

                    if (this.terminated) {
                        break;
                    }

                    workQueue.checkThreadTime();

                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Unexpected exception occurred.", t);
                }
            } while (!this.terminated);
        }

        public void stop() {
            terminate();
        }

        public synchronized void terminate() {
            this.terminated = true;
            this.notify();
        }
    }

    protected void checkThreadTime() {
        if (this.workThreads == null) {
            return;
        }
        StringBuilder stack = new StringBuilder(512);

        long systemTime = System.currentTimeMillis();
        WorkThreadImpl[] workerThreadsClone = null;
        synchronized (this) {
            // The snapshot is taken under the queue lock so the scan and stack capture run without
            // blocking addTask and getTask.
            workerThreadsClone = this.workThreads.clone();
        }

        int length = workerThreadsClone.length;

        long threadStartTime = 0;
        long usedSeconds = 0;
        for (int i = 0; i < length; i++) {
            WorkThreadImpl workThread = workerThreadsClone[i];

            if (workThread == null) {
                continue;
            }

            threadStartTime = workThread.getStartTime();

            // A negative start time means the thread is between tasks. For example, with a
            // 30-second threshold, a request started 45 s earlier is logged with the thread's
            // current stack.
            if (threadStartTime >= 0) {
                usedSeconds = (systemTime - threadStartTime) / 1000;
                if (usedSeconds >= requestAlarmThreshold) {
                    StackTraceElement[] trace = workThread.getStackTrace();
                    stack.append(String.format("The current request has been processed by thread %s for \"%s\" seconds, which is longer than the request alarm timeout(%ss).",
                            workThread.getName(), usedSeconds, requestAlarmThreshold));
                    for (StackTraceElement stackTraceElement : trace) {
                        stack.append(lineSeparator);
                        stack.append(stackTraceElement.toString());

                    }
                    if (stack.length() > 0) {
                        logger.info(stack.toString());
                        // The builder is emptied after each report so each thread's stack goes out
                        // in its own log message.
                        stack.delete(0, stack.length());
                    }

                }

            }
        }
        workerThreadsClone = null;
    }

    /**
     * @return the alarmMonitorInterval
     */
    public int getAlarmMonitorInterval() {
        return alarmMonitorInterval;
    }

    /**
     * @param alarmMonitorInterval the alarmMonitorInterval to set
     */
    public void setAlarmMonitorInterval(int alarmMonitorInterval) {
        this.alarmMonitorInterval = alarmMonitorInterval;
    }

    /**
     * @return the requestAlarmThreshold
     */
    public int getRequestAlarmThreshold() {
        return requestAlarmThreshold;
    }

    /**
     * @param requestAlarmThreshold the requestAlarmThreshold to set
     */
    public void setRequestAlarmThreshold(int requestAlarmThreshold) {
        this.requestAlarmThreshold = requestAlarmThreshold;
    }
}
