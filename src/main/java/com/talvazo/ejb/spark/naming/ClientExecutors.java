/*
 * Supplies a process-wide ExecutorFactory built lazily from four system properties, and through it
 * a single ThreadPoolExecutor with a bounded ArrayBlockingQueue. getGlobalExecutorFactory reads
 * minimum and maximum threads, idle time and queue size. It keeps a default for any value that is
 * missing, blank, unparsable or out of range, and passes the values to
 * createThreadPoolExecutorCreator, which pairs them with a SparkClientThreadFactory. The factory
 * only stores these settings until getThreadPoolExecutor first builds the pool. Both lazy steps
 * check, take a lock and check again, so concurrent first callers create only one instance under
 * the lock.
 */
package com.talvazo.ejb.spark.naming;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ClientExecutors
{

    /**
     * Read only on the first call to getGlobalExecutorFactory; once the factory exists, changing
     * these system properties has no effect on it.
     */
    public static String SPARK_CLIENT_GLOBAL_EXECUTOR_MIN_THREADS = "com.talvazo.ejb.spark.client.global.executor.minThreads";
    public static String SPARK_CLIENT_GLOBAL_EXECUTOR_MAX_THREADS = "com.talvazo.ejb.spark.client.global.executor.maxThreads";
    public static String SPARK_CLIENT_GLOBAL_EXECUTOR_IDLE_TIME = "com.talvazo.ejb.spark.client.global.executor.idleTime";
    public static String SPARK_CLIENT_GLOBAL_EXECUTOR_WORK_QUEUE_SIZE = "com.talvazo.ejb.spark.client.global.executor.workQueueSize";

    /**
     * Null until the first getGlobalExecutorFactory call, and written only while holding the
     * ClientExecutors class lock.
     */
    private static volatile ExecutorFactory globalExecutorFactory = null;

    public static ExecutorFactory getGlobalExecutorFactory()
    {
        // Unsynchronized fast path; the field is volatile, so a factory seen here is fully built.
        if(globalExecutorFactory != null) return globalExecutorFactory;

        synchronized(ClientExecutors.class)
        {
            // Second check under the lock: a thread that waited here while another built the
            // factory returns that one instead of building a second.
            if(globalExecutorFactory == null)
            {
                int minThreads = 0;
                String minThreadsVal = System.getProperty(SPARK_CLIENT_GLOBAL_EXECUTOR_MIN_THREADS);

                // Blank or whitespace-only values keep the default. The untrimmed text goes to
                // parseInt, so a value with surrounding spaces such as " 4" throws
                // NumberFormatException and also keeps the default.
                if(minThreadsVal != null && ! "".equals(minThreadsVal.trim()))
                {
                    try
                    {
                        int value = Integer.parseInt(minThreadsVal);

                        // Zero is accepted and is also the default; a negative value is ignored.
                        if(value >= 0) minThreads = value;

                    }
                    catch(NumberFormatException ex)
                    {
                        //ignore
                    }
                }

                int maxThreads = 50;
                String maxThreadsVal = System.getProperty(SPARK_CLIENT_GLOBAL_EXECUTOR_MAX_THREADS);

                if(maxThreadsVal != null && ! "".equals(maxThreadsVal.trim()))
                {
                    try
                    {
                        int value = Integer.parseInt(maxThreadsVal);

                        // Unlike the minimum, a zero or negative maximum is ignored and 50 stays.
                        if(value > 0) maxThreads = value;

                    }
                    catch(NumberFormatException ex)
                    {
                        //ignore
                    }
                }
                // ThreadPoolExecutor rejects a maximum below the core size with
                // IllegalArgumentException, so the maximum is raised to match: minThreads=80 with
                // no maximum set gives 80 for both.
                if(maxThreads < minThreads) maxThreads = minThreads;

                // Seconds, since ExecutorFactory builds the pool with TimeUnit.SECONDS.
                int idleTime = 30;
                String idleTimeVal = System.getProperty(SPARK_CLIENT_GLOBAL_EXECUTOR_IDLE_TIME);

                if(idleTimeVal != null && ! "".equals(idleTimeVal.trim()))
                {
                    try
                    {
                        int value = Integer.parseInt(idleTimeVal);

                        if(value > 0) idleTime = value;

                    }
                    catch(NumberFormatException ex)
                    {
                        //ignore
                    }
                }

                String workQueueSizeVal = System.getProperty(SPARK_CLIENT_GLOBAL_EXECUTOR_WORK_QUEUE_SIZE);
                // Capacity of the ArrayBlockingQueue, which requires a positive size; a zero or
                // negative value keeps 1024.
                int workQueueSize = 1024;

                if(workQueueSizeVal != null && ! "".equals(workQueueSizeVal.trim()))
                {
                    try
                    {
                        int value = Integer.parseInt(workQueueSizeVal);

                        if(value > 0) workQueueSize = value;

                    }
                    catch(NumberFormatException ex)
                    {
                        //ignore
                    }
                }

                // The volatile write publishes the finished factory; no pool or threads exist yet
                // at this point.
                globalExecutorFactory = createThreadPoolExecutorCreator(minThreads, maxThreads, idleTime, workQueueSize, "spark-client-async");
            }
        }

        return globalExecutorFactory;
    }

    public static ExecutorFactory createThreadPoolExecutorCreator(int minThreads, int maxThreads, int idleTime, int queueSize, String threadGroupName)
    {
        ThreadFactory threadFactory = new SparkClientThreadFactory("spark-client-async");
        ExecutorFactory threadPoolExecutorCreator = new ExecutorFactory(minThreads, maxThreads, idleTime, queueSize, threadFactory);

        return threadPoolExecutorCreator;
    }

    /**
     * Names threads prefix-N with N counting from 0, e.g. spark-client-async-0,
     * spark-client-async-1, and puts them all in one ThreadGroup named after the prefix.
     */
    public static class SparkClientThreadFactory implements ThreadFactory
    {

        private final String namePrefix;
        private final ThreadGroup threadGroup;

        private int threadCount = 0;

        public SparkClientThreadFactory(String threadGroupName)
        {
            this.namePrefix = threadGroupName;
            this.threadGroup = new ThreadGroup(threadGroupName);
        }

        @Override
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(threadGroup, r, namePrefix + "-" + (threadCount++));
            return thread;
        }

    }

    /**
     * Holds pool settings and creates nothing until getThreadPoolExecutor is called; after that it
     * keeps returning the same pool.
     */
    public static class ExecutorFactory
    {

        private final int minThreads;
        private final int maxThreads;
        private final int idleTime;
        private final int queueSize;
        private ThreadFactory threadFactory;

        private ThreadPoolExecutor threadPoolExecutor;

        /**
         * Leaves threadFactory null, so the pool uses ThreadPoolExecutor's default thread factory
         * unless setThreadFactory is called before the first getThreadPoolExecutor.
         */
        public ExecutorFactory(int minThreads, int maxThreads, int idleTime, int queueSize)
        {
            this.minThreads = minThreads;
            this.maxThreads = maxThreads;
            this.idleTime = idleTime;
            this.queueSize = queueSize;
        }

        public ExecutorFactory(int minThreads, int maxThreads, int idleTime, int queueSize, ThreadFactory threadFactory)
        {
            this.minThreads = minThreads;
            this.maxThreads = maxThreads;
            this.idleTime = idleTime;
            this.queueSize = queueSize;
            this.threadFactory = threadFactory;
        }

        public int getMinThreads()
        {
            return minThreads;
        }

        public int getMaxThreads()
        {
            return maxThreads;
        }

        public int getIdleTime()
        {
            return idleTime;
        }

        public int getQueueSize()
        {
            return queueSize;
        }

        public ThreadFactory getThreadFactory()
        {
            return threadFactory;
        }

        /**
         * Affects only a pool not yet built; after the first getThreadPoolExecutor call the pool
         * keeps the factory it was created with.
         */
        public void setThreadFactory(ThreadFactory threadFactory)
        {
            this.threadFactory = threadFactory;
        }

        public ThreadPoolExecutor getThreadPoolExecutor()
        {
            if(threadPoolExecutor != null) return threadPoolExecutor;

            synchronized(this)
            {
                if(threadPoolExecutor == null)
                {
                    if(threadFactory != null)
                    {
                        // With the defaults (0 core, 50 max, 1024 queue) the first task starts one
                        // thread because none exist, and further tasks wait in the queue. Extra
                        // threads up to 50 start only once 1024 tasks are queued; beyond that the
                        // default policy throws RejectedExecutionException.
                        threadPoolExecutor = new ThreadPoolExecutor(minThreads, maxThreads, idleTime, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize), threadFactory);
                    }
                    else
                    {
                        threadPoolExecutor = new ThreadPoolExecutor(minThreads, maxThreads, idleTime, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize));
                    }
                }
            }

            return threadPoolExecutor;
        }

    }
}
