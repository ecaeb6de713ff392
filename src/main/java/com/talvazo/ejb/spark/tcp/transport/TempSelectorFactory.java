/*
 * Keeps a bounded pool of temporary NIO selectors. create reads the pool size and timeouts from
 * endpoint settings given in seconds, plus a check interval from a system property, and keeps the
 * defaults for missing or invalid values. acquireSelector hands out a free selector, opens a new
 * one while under maxCount, or else waits up to acquireTimeout and may return null. Callers hand
 * selectors back through returnSelector or selectorNowAndReturnSelector. The free list, the
 * counters and the periodic trimming are all guarded by the monitor of freeSelectors.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.config.SparkTcpNioEndpoint;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TempSelectorFactory {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    public static final int DEFAULT_MAX_SELECTORS = 10;

    /**
     * Milliseconds, as are the other timing defaults.
     */
    public static final int DEFAULT_ACQUIRED_TIMEOUT = 5000;

    public static final int DEFAULT_SELECT_TIMEOUT = 30000;

    /**
     * Ten minutes in milliseconds.
     */
    public static final int DEFAULT_CHECK_REDUCE_INTERVAL = 600000;

    private int acquireTimeout = DEFAULT_ACQUIRED_TIMEOUT;

    private int maxCount = DEFAULT_MAX_SELECTORS;

    private int selectTimeout = DEFAULT_SELECT_TIMEOUT;

    /**
     * Selectors opened and not yet closed, both free and handed out, so it bounds the pool against
     * maxCount.
     */
    private int selectorCount = 0;

    /**
     * Also serves as the lock and wait/notify monitor for the pool state.
     */
    private final LinkedList<Selector> freeSelectors = new LinkedList<Selector>();


    /**
     * the interval to check whether to reduce the count of selector.
     */
    private int checkInterval = DEFAULT_CHECK_REDUCE_INTERVAL;

    /**
     * Holds the time the next trim check is due; 0 means no check has been scheduled yet.
     */
    private long lastCheckTime = 0;

    /**
     * Acquisitions since the last check, used by reduceIfDue to judge demand.
     */
    private int checkCounter = 0;

    /**
     * A value that fails to parse or falls out of range leaves the default in place. The count
     * must be between 1 and 99; the timeouts and interval must be positive seconds, multiplied by
     * 1000, so an acquire timeout of "5" becomes 5000 ms.
     */
    public static TempSelectorFactory create(SparkTcpNioEndpoint sparkNioEndpointBean) {
        TempSelectorFactory factory = new TempSelectorFactory();
        String countValStr = sparkNioEndpointBean.getTempSelectorCount();
        if ( countValStr != null) {
            try
            {
            	int countVal = Integer.parseInt(countValStr);
            	if (0 < countVal && countVal < 100) {
                    factory.setMaxCount(countVal);
                }
            } catch(NumberFormatException e) { }
        }
        String acquireTimeVal = sparkNioEndpointBean.getTempSelectorAcquireTimeout();
        if (acquireTimeVal != null)
        {
            try {
                int acquireTimeout = Integer.parseInt(acquireTimeVal);
                if (acquireTimeout > 0) {
                    factory.setAcquireTimeout(acquireTimeout * 1000);
                }
            } catch(NumberFormatException e) { }
        }
        String selectTimeoutVal = sparkNioEndpointBean.getTempSelectorSelectTimeout();
        if (selectTimeoutVal != null)
        {
            try {
                int selectTimeout = Integer.parseInt(selectTimeoutVal);
                if (selectTimeout > 0) {
                    factory.setSelectTimeout(selectTimeout * 1000);
                }
            } catch(NumberFormatException e) { }
        }
        // Read from a JVM system property rather than from the endpoint bean.
        String checkIntervalVal = System.getProperty("com.talvazo.ejb.spark.tcp.nioTempSelector.checkInterval");
        if (checkIntervalVal != null)
        {
            try {
                int  checkInterval = Integer.parseInt(checkIntervalVal);
                if ( checkInterval > 0 ) {
                    factory.setCheckInterval(  checkInterval * 1000 );
                }
            } catch(NumberFormatException e) { }
        }
        return factory;
    }

    /**
     * Private so that instances come only from create.
     */
    private TempSelectorFactory() {
    }

    public Selector acquireSelector() {
        synchronized (freeSelectors) {
            reduceIfDue();
            int size = freeSelectors.size();
            if (size <= 0) {
                // A new selector is opened only under the cap; if opening fails, the call falls
                // through to waiting for a returned one.
                if (selectorCount < maxCount) {
                    try {
                        return openSelector();
                    } catch (IOException ioE) {
                        logger.log(Level.WARNING, "Unexpected problem occurred when creating temporary selector.", ioE);
                    }
                }
                try {
                    // Waits once, not in a loop; a notify, a timeout, a spurious wakeup or a
                    // swallowed interrupt all end the wait. Size is then re-read, and if another
                    // thread has taken the freed selector the method returns null.
                    freeSelectors.wait(acquireTimeout);
                } catch (InterruptedException ignore) {
                }
                size = freeSelectors.size();
            }
            if (size > 0) {
                // Takes from the head, while returnSelector adds at the tail, so free selectors
                // are reused in FIFO order.
                Selector selector = freeSelectors.poll();
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST,
                               "TempSelectorFactory acquired a temporary selector. " +
                               "Current temporary selector count: " + selectorCount +
                               ", free selector count: " + freeSelectors.size() + ".");
                }
                return selector; // selected or block timeout
            } // else return null
            return null;
        }
    }

    /**
     * Called with the freeSelectors lock held; the count rises only after Selector.open succeeds.
     */
    private Selector openSelector() throws IOException {
        Selector selector = Selector.open();
        selectorCount++;
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "TempSelectorFactory created a temporary selector. " +
                                "Current temporary selector count: " + selectorCount + ".");
        }
        return selector;
    }

    /**
     * The first call only schedules the next check. Once a check is due, the next one is
     * rescheduled, and if the check interval saw at most DEFAULT_MAX_SELECTORS acquisitions, the
     * free list is trimmed to one. The counter is reset in both cases. Example: 7 acquisitions
     * with 4 free selectors closes 3 of them; 50 acquisitions close none.
     */
    private void reduceIfDue() {
        checkCounter++;
        long currentTime = System.currentTimeMillis();
        if (currentTime >= lastCheckTime) {
            if (lastCheckTime == 0) {
                lastCheckTime = ( currentTime + checkInterval );
                return;
            } else {
                lastCheckTime = ( currentTime + checkInterval );
                if ( checkCounter <= DEFAULT_MAX_SELECTORS )
                {
                    int totalSize = freeSelectors.size();
                    // Always leaves at least one free selector.
                    if ( totalSize <= 1 )
                        return;
                    int reduceSize = totalSize - 1;
                    closeSurplusSelectors( reduceSize );
                }
                checkCounter = 0;
            }
        }
    }

    /**
     * Closes from the head of the list. The count drops before close, so a selector whose close
     * fails is still treated as gone.
     */
    private void closeSurplusSelectors(int reduceSize) {
        for (int i = 0; i < reduceSize; i++) {
            try {
                selectorCount--;
                Selector selector = freeSelectors.removeFirst();
                selector.close();
            } catch (IOException ioE) {
                logger.log(Level.WARNING, "Unexpected problem occurred when reducing temporary selector.", ioE);
            }
        }
    }

    /**
     * selectNow flushes cancelled keys before the selector is pooled again. If it fails, the
     * selector is closed instead of pooled and the count drops, which frees a slot for a new one.
     */
    public void selectorNowAndReturnSelector(Selector selector) {
        try {
            selector.selectNow();
        } catch(IOException ioE) {
            logger.log(Level.WARNING, "Unexpected problem occurred when releasing temporary writer selector.", ioE);
            try {
                selector.close();
            } catch (IOException ignore) {

            }
            synchronized (freeSelectors) {
                selectorCount--;
            }
            return;
        }
        returnSelector(selector);
    }
    
    /**
     * Wakes one thread waiting in acquireSelector. selectorCount is not changed, because a
     * handed-out selector was already counted.
     */
    public void returnSelector(Selector selector) {
        synchronized (freeSelectors) {
            freeSelectors.offer(selector);
            freeSelectors.notify();
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST,
                           "TempSelectorFactory released a temporary selector. " +
                           "Current temporary selector count: " + selectorCount +
                           ", free selector count: " + freeSelectors.size() + ".");
            }
        }
    }

    /**
     * Collects the free selectors under the lock but closes them after releasing it, so close
     * never blocks acquirers. Selectors currently handed out stay counted.
     */
    public void releaseCache() {
        List<Selector> tempList = new LinkedList<Selector>();
        synchronized (freeSelectors) {
            for (Iterator selectorIter = freeSelectors.iterator(); selectorIter.hasNext() ;) {
                Selector selector = (Selector)selectorIter.next();
                tempList.add(selector);
                selectorCount--;
            }
            freeSelectors.clear();
        }
        for (Iterator selectorIter = tempList.iterator(); selectorIter.hasNext() ;) {
            Selector selector = (Selector)selectorIter.next();
            try {
                selector.close();
            } catch (IOException ignore) {
            }
        }
    }

    public int getAcquireTimeout() {
        return acquireTimeout;
    }

    public void setAcquireTimeout(int acquireTimeout) {
        this.acquireTimeout = acquireTimeout;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getSelectTimeout() {
        return selectTimeout;
    }

    public void setSelectTimeout(int selectTimeout) {
        this.selectTimeout = selectTimeout;
    }

    public int getCheckInterval() {
        return checkInterval;
    }

    /**
     * Takes milliseconds; create passes seconds multiplied by 1000.
     */
    public void setCheckInterval(int checkInterval) {
        this.checkInterval = checkInterval;
    }

}
