/*
 * Keeps one connection pool per server locator and TCP settings, hands out connections from those
 * pools, and runs a daemon thread that maintains them in the background. A caller's request goes
 * through acquirePool: a pool that has become unavailable is dropped, a missing pool is created,
 * initialized and registered, and a stopped check thread is replaced. Every adjustInterval
 * milliseconds the check thread copies the available pools under the manager's monitor, calls
 * backgroundProcess on each outside that lock, closes pools that have been idle too long and
 * retries shutting down closed pools that still had connections in use. Pools closed while in use
 * wait in pendingShutdownPools, which removeConnectionPool and the check thread share by locking
 * the queue itself. The thread stops once no registered pool is in use or recently active, and the
 * next acquirePool starts a new one.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.ConnectionInfo;
import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientConnectionManager {
    
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    
    /**
     * Lookups use ConnectionKey equality, which compares only the locator and the copied TCP
     * properties, so descriptors with equal TCP settings share one pool.
     */
    private ConcurrentHashMap<ConnectionKey, ConnectionPool> connectionPools = new ConcurrentHashMap<ConnectionKey, ConnectionPool>();
    /**
     * Holds pools that were closed while connections were still in use; every access synchronizes
     * on this queue, and the check thread drains it.
     */
    private LinkedBlockingQueue pendingShutdownPools = new LinkedBlockingQueue();
    /**
     * Volatile so the double-checked restart in acquirePool publishes a replacement thread to
     * other callers.
     */
    private volatile CheckThread checkThread = new CheckThread();
    /**
     * Sleep period of the check thread in milliseconds; createPool only ever lowers it, to the
     * smallest positive adjust interval any pool reports.
     */
    protected int adjustInterval = 30000;
    /**
     * Minimum gap in milliseconds between idle sweeps; createPool only ever lowers it, to the
     * smallest positive idle time any pool reports.
     */
    private long minIdleTime = 5000;
    private long nextIdleCheckTime;
    
    /**
     * Created when the class initializes, so the first use of the class also starts a check thread
     * through the constructor.
     */
    private static ClientConnectionManager instance = new ClientConnectionManager();
    
    /**
     * Key that poolAvailable is registering right now; other calls for an equal key return at once
     * instead of waiting on the manager's monitor.
     */
    private volatile ConnectionKey pendingKey = null;
    
    public static ClientConnectionManager getInstance()
    {
        return instance;
    }
    
    public ClientConnectionManager()
    {
        // minIdleTime already holds its field initializer here, so the first idle sweep comes at
        // least 5000 ms after construction.
        nextIdleCheckTime = System.currentTimeMillis() + minIdleTime;
        checkThread.start();
    }
    
    public ClientSocketConnection getConnection(ConnectionKey key) throws SparkCommunicationException
    {
        ConnectionPool pool = getPool(key);        
        return pool.getConnection();
    }
    
    /**
     * Returns a connection from the registered pool when that pool is available; otherwise it
     * builds a pool that is neither initialized nor stored and creates the connection through it.
     */
    public ClientSocketConnection getFreshConnection(ConnectionKey key) throws SparkCommunicationException
    {   
        ConnectionPool pool = acquirePool(key, true);
        return pool.createConnection(key.locator, key.descriptor);
    }
    
    private ConnectionPool getPool(ConnectionKey key) throws SparkCommunicationException
    {                
        return acquirePool(key, false);        
    }
    
    /**
     * A temporary request skips the availability check, because a pool built for it is never
     * initialized.
     */
    private ConnectionPool acquirePool(ConnectionKey key, boolean temporaryPool) throws SparkCommunicationException
    {
        ConnectionPool pool = connectionPools.get(key);
        if (pool != null)
        {
            if (!pool.isAvailable())
            {
                // The stale pool is only removed from the map, not closed, so that createPool,
                // which reads the map again, builds a replacement.
                connectionPools.remove(key);
                logger.log(Level.SEVERE, "Connection pool with host {0} and port {1} is unavailable, remove it from connection manager."
                            , new Object[]{key.locator.getHost(), key.locator.getPort()});
                pool = null;
            }
        }
        if (pool == null)
        {
            pool = createPool(key, temporaryPool);
        }
        
        if (!temporaryPool && !pool.isAvailable())
        {
            String msg = new StringBuilder().append("No connection are avaiabled in connection pool [")
                                            .append(key.locator.getHost()).append(":").append(key.locator.getPort()).append("],")
                                            .append("checck whether the server is alive").toString();
            throw new SparkCommunicationException(msg); 
        }
        
        // Checked again under the manager's monitor so that two callers who both see a stopped
        // thread start only one new thread.
        if (!checkThread.isAvailable())
        {               
            synchronized (this)
            {                
                if (!checkThread.isAvailable())
                {
                    checkThread = new CheckThread();
                    checkThread.start();
                }
            }
        }
        return pool;
    }
    
    /**
     * Synchronized, and it reads the map again, so that threads racing on one key register a
     * single pool; a temporary pool still lowers the shared intervals.
     */
    private synchronized ConnectionPool createPool(ConnectionKey key, boolean temporary) throws SparkCommunicationException
    {
        
        ConnectionPool pool = connectionPools.get(key);
        if (pool == null)
        {
            pool = new ConnectionPool(key.locator, key.descriptor);
            if (!temporary)
            {
                pool.initConnectionPool();
                connectionPools.put(key, pool);
            }
            
            // Example: adjustInterval is 30000 and a pool reports 10000, so it becomes 10000 from
            // the check thread's next sleep; a value of 0 or below is ignored.
            if (pool.getAdjustInterval() < adjustInterval && pool.getAdjustInterval() > 0)
            {
                adjustInterval = pool.getAdjustInterval();
            }
            
            if (pool.getIdleTime() > 0 && pool.getIdleTime() < minIdleTime)
            {
                minIdleTime = pool.getIdleTime();
            }
        }
        
        return pool;
    }
    
    public boolean isPoolAvailable(ConnectionKey key)
    {
        ConnectionPool pool = connectionPools.get(key);
        if (pool != null)
        {
            return pool.isAvailable();
        }
        return false;
    }
    
    /**
     * Registers a pool built elsewhere, initializing it first when needed; it throws if the pool
     * has no usable connection after initialization, and then the pool is not registered.
     */
    public void poolAvailable(ConnectionInfo locator, ConnectionDescriptor descriptor,
            ConnectionPool pool) throws SparkCommunicationException
    {
        ConnectionKey key = new ConnectionKey(locator, descriptor);
        boolean poolExist = connectionPools.containsKey(key);
        if (poolExist || key.equals(pendingKey))
        {
            return;
        }
        
        synchronized (this)
        {
            try
            {
                pendingKey = key;
                // Read again under the lock, since another thread may have registered this key
                // after the unlocked check.
                poolExist = connectionPools.containsKey(key);                
                if (poolExist)
                {
                   return; 
                }
                
                if (!poolExist)
                {
                    if (!pool.isInitialized())
                    {
                        pool.initConnectionPool();
                        if (!pool.isAvailable())
                        {
                            String msg = new StringBuilder().append("No connection are avaiabled in connection pool [")
                                .append(key.locator.getHost()).append(":").append(key.locator.getPort()).append("],")
                                .append("checck whether the server is alive").toString();
                            throw new SparkCommunicationException(msg);
                        }
                    }
                    connectionPools.put(key, pool);
                }
            } finally {
                // Cleared in finally so that a failed initialization does not make later calls for
                // this key return early.
                pendingKey = null;
            }
        }
        
    }
    
    /**
     * The pool leaves the map under the manager's monitor but is closed outside it; if connections
     * are still in use it is queued once, since checkIdlePools may also queue it.
     */
    public void removeConnectionPool(ConnectionInfo locator, ConnectionDescriptor descriptor)
    {
        ConnectionKey key = new ConnectionKey(locator, descriptor);
        ConnectionPool pool = null;
        synchronized (this)
        {
            pool = connectionPools.get(key);
            if (pool != null)
            {
                connectionPools.remove(key);
            }
        }
        if (pool != null)
        {
            pool.close();
            synchronized (pendingShutdownPools)
            {                
                if (pool.isConnectionPoolInUsing())
                {
                    if (!pendingShutdownPools.contains(pool))
                    {
                        pendingShutdownPools.offer(pool);
                    }
                }
            }
        }
    }
    
    /**
     * Pool identity is the locator plus a fixed set of TCP properties; the descriptor is kept so
     * pools can be built, but it is not compared.
     */
    public static class ConnectionKey
    {
        public ConnectionInfo locator;
        public ConnectionDescriptor descriptor;
        //set of TCP properties in the descriptor properties
        public Properties tcpProperties;
        
        public ConnectionKey(ConnectionInfo locator, ConnectionDescriptor descriptor)
        {
            this.locator = locator;
            this.descriptor = descriptor;
            // Built once here, so later changes to the descriptor's properties do not change this
            // key's equality or hash code.
            tcpProperties = buildTcpProperties(this.descriptor);
            
        }
        
        /**
         * Copies only the listed keys and leaves absent ones out, so descriptors that differ only
         * in other properties give equal keys.
         */
        private Properties buildTcpProperties(ConnectionDescriptor descriptor)
        {
            Properties props = new Properties();
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.requestTimeOut");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.keepAlive");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.OOBInline");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.receiveBufferSize");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.reuseAddress");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.sendBufferSize");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.soLinger");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.soTimeout");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.connectTimeout");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.health.soTimeout");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.health.keepAlive");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.closeTimeout");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.tcpNoDelay");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.trafficClass");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.minConnections");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.maxConnections");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.adjustInterval");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.connection.idleTime");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.connection.liveTime");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.connection.maxRequests");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.adjustConnectionMinThreads");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.increaseConnectionRate");
            copyProperty(descriptor.properties, props, "com.talvazo.jndi.spark.tcp.decreaseConnectionRate");
            return props;
        }
        
        /**
         * Each present value is cast to String, so a value of any other type throws
         * ClassCastException; sourceProps must not be null.
         */
        private void copyProperty(Hashtable sourceProps, Properties targetProps, String key)
        {
            if (sourceProps.get(key) != null)
            {
                String value = (String)sourceProps.get(key);
                targetProps.put(key, value);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ConnectionKey other = (ConnectionKey) obj;
            if (this.locator != other.locator && (this.locator == null || !this.locator.equals(other.locator))) {
                return false;
            }
            if (this.tcpProperties != other.tcpProperties && (this.tcpProperties == null || !this.tcpProperties.equals(other.tcpProperties))) {
                return false;
            }
            return true;
        }

        /**
         * Uses the same two fields as equals, so equal keys hash alike in the pool map.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 97 * hash + (this.locator != null ? this.locator.hashCode() : 0);
            hash = 97 * hash + (this.tcpProperties != null ? this.tcpProperties.hashCode() : 0);
            return hash;
        }
    }
    
    /**
     * Only checkIdlePools clears the running flag; the loop then ends after the current pass, and
     * a stopped thread is never restarted, only replaced by acquirePool.
     */
    private class CheckThread extends Thread
    {   
        private volatile boolean running;
        
        private CheckThread()
        {
            super("conn-pool-check-thread");
            running = true;
            // A daemon thread, so it does not keep the JVM alive.
            this.setDaemon(true);
        }
        
        public boolean isAvailable()
        {
            return running;
        }

        @Override
        public void run()
        {
            while(running)
            {
                try
                {                                        
                    // adjustInterval is read on every pass, so a lowered value takes effect from
                    // the next sleep; an interrupt only ends the sleep early.
                    Thread.sleep(adjustInterval);
                }
                catch(InterruptedException e){}
                
                try
                {
                    //For the reason of reducing pauses in adjustConnection operation, 
                    //we need to call backgroundProcess on each connectionPool in background-processing-loop after we get its copy from the poolMap.
                    ArrayList<ConnectionPool> backgroundProcessQueue = new ArrayList<ConnectionPool>();
                    // Unavailable pools are taken out of the map here without being closed; the
                    // available ones are copied so backgroundProcess can run after the lock is
                    // released.
                    synchronized(ClientConnectionManager.this)
                    {
                        Iterator<Map.Entry<ConnectionKey, ConnectionPool>> entryIterator = connectionPools.entrySet().iterator();

                        while (entryIterator.hasNext())
                        {        
                            ConnectionPool pool = entryIterator.next().getValue();                            
                            if (pool.isAvailable())
                            {
                                backgroundProcessQueue.add(pool);
                            } else {
                                entryIterator.remove();
                            }
                        }
                    }

                    Iterator<ConnectionPool> iterator = backgroundProcessQueue.iterator();
                    while(iterator.hasNext())
                    {
                        ConnectionPool pool = iterator.next();
                        // Runs outside the manager's monitor, so callers of getConnection and
                        // createPool are not blocked while pools adjust.
                        pool.backgroundProcess();
                    }

                    checkIdlePools();                    
                    
                    shutdownPendingPools();
                    
                } catch(Throwable e){
                    // Only the message is logged, and the loop goes on with the next pass; the
                    // rest of the failed pass, including later pools, the idle sweep and pending
                    // shutdowns, is skipped.
                    logger.log(Level.WARNING, "" + e.getMessage());
                }
            }
        }
        
        /**
         * Runs at most once per minIdleTime; example: with adjustInterval 1000 and minIdleTime
         * 5000 the sweep happens about every fifth pass.
         */
        private void checkIdlePools()
        {
            long currentCheckTime = System.currentTimeMillis();
            if (currentCheckTime >= nextIdleCheckTime)
            {
                nextIdleCheckTime = currentCheckTime + minIdleTime;	
                boolean hasPoolInUse = false;
                ArrayList<ConnectionPool> closePoolQueue = new ArrayList<ConnectionPool>();
                synchronized(ClientConnectionManager.this)
                {
                    Iterator<Map.Entry<ConnectionKey, ConnectionPool>> entryIterator = connectionPools.entrySet().iterator();
                    while (entryIterator.hasNext())
                    {         
                        ConnectionPool pool = entryIterator.next().getValue();                                    
                        // A pool in use is never closed here, and it keeps the thread running.
                        if (pool.isConnectionPoolInUsing())
                        {
                            hasPoolInUse = true;
                            continue;
                        }
                        // The pool is judged against its own idle time; it leaves the map, is
                        // queued for pending shutdown, and is closed after the monitor is
                        // released.
                        if (pool.noInvocationInPeriod(pool.getIdleTime()))
                        {
                            entryIterator.remove();
                            closePoolQueue.add(pool);
                            if (!pendingShutdownPools.contains(pool))
                            {
                                pendingShutdownPools.offer(pool);
                            }
                            // The idle seconds are measured from the pool's last check time and
                            // truncated by integer division.
                            logger.log(Level.INFO, "Close physical connection pool [{0}], this connection pool is idle {1} seconds, the idle time config of connection pool is {2} seconds!",
                                    new Object[]{pool.getLocator(), (currentCheckTime - pool.getLastCheckTime())/1000,
                                            pool.getIdleTime()/1000});
                        } else {
                            hasPoolInUse = true;
                        }
                    }				
                }
                Iterator<ConnectionPool> iterator = closePoolQueue.iterator();
                while(iterator.hasNext())
                {
                    ConnectionPool pool = iterator.next();
                    pool.close();
                }
                // Reached with hasPoolInUse false only when every registered pool was closed as
                // idle or no pool was registered.
                if (!hasPoolInUse)
                {
                    running = false;
                }
            }
        }
        
        /**
         * Each queued pool gets checkAndShutdownConnection on every pass and stays queued until it
         * no longer reports connections in use.
         */
        private void shutdownPendingPools()
        {
            synchronized (pendingShutdownPools)
            {
                Iterator<ConnectionPool> iterator = pendingShutdownPools.iterator();
                while (iterator.hasNext())
                {
                    ConnectionPool pool = iterator.next();
                    pool.checkAndShutdownConnection();
                    if (!pool.isConnectionPoolInUsing())
                    {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
