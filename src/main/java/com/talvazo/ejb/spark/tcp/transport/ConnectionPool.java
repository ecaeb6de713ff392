/*
 * Keeps a fixed-size array of TCP socket connections to one host and port, hands them out
 * round-robin, and grows or shrinks the set between a minimum and a maximum based on measured
 * requests per second. initConnectionPool must run first: it reads limits from the descriptor's
 * properties, sizes the array to maxConnections and opens minConnections sockets. getConnection
 * serves callers under the pool lock and counts each request. backgroundProcess, called from
 * outside, retires connections past their request or age limits, runs the
 * INITIALIZE/INCREASE/STEADY/DECREASE state machine, closes retired connections once idle and
 * drains pending heartbeat replies. Retired connections wait in removedConnections until nothing
 * uses them, and close either closes each live connection or parks it there.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.ConnectionInfo;
import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.tcp.ResponseRawBytes;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionPool {
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());  
    private ConnectionInfo locator;
    private ConnectionDescriptor descriptor;    
    /**
     * Slot array whose length is fixed by initConnectionPool; a null slot is empty, and
     * connectionCount tracks the number of non-null slots.
     */
    private ClientSocketConnection[] connections;   
    /**
     * Connections taken out of their slots while they may still be in use;
     * checkAndShutdownConnection closes each one only after canBeClosed reports it idle.
     */
    private ArrayList<ClientSocketConnection> removedConnections = new ArrayList<ClientSocketConnection>();     
    /**
     * Idle live connections collected by removeExpiredConnections on each background pass;
     * processHeartBeats drains them and then clears the list, so candidates are collected afresh
     * each pass.
     */
    private ArrayList<ClientSocketConnection> heartBeatConnections = new ArrayList<ClientSocketConnection>();
    private int maxConnections = 3;
    private int minConnections = 1;
    private int connectionsIncrement;
    private int connectionCount;        
    /**
     * Both flags are volatile so that isInitialized and isAvailable, which take no lock, see
     * changes made under the pool lock.
     */
    private volatile boolean initialized = false;
    private volatile boolean available = false;
    /**
     * Ever-increasing cursor that getConnection reduces modulo the array length to pick the next
     * slot.
     */
    private int roundRobinIndex = 0;
    /**
     * Set once by close so that a second call does nothing beyond clearing available.
     */
    private boolean closed = false;
    /**
     * Sampled once at construction, so a later change to the logger level does not switch the
     * FINEST messages in this class on or off.
     */
    private boolean debugEnabled = logger.isLoggable(Level.FINEST);
    
    
    //the implementation of adaptive pooling for connection pool in client
    
    enum ConnectionPoolState{
        /**
         * INITIALIZE measures the first loaded cycle, INCREASE keeps adding connections while
         * throughput rises, STEADY watches for changes at the current size, and DECREASE lasts one
         * cycle after a removal before returning to STEADY.
         */
        INITIALIZE,
        INCREASE,
        DECREASE,
        STEADY,
    }
    
    /**
     * Milliseconds that must pass between two resize decisions in adjustPoolSize; the property
     * form is given in seconds and multiplied by 1000.
     */
    protected int adjustInterval = 10000;//default adjust time is 10s
    
    //connectionpool tools config, those configs exact the lifecycle of a physical connection
    private int idleTime = 10000;
    /**
     * Age in milliseconds after which removeExpiredConnections retires a connection, measured from
     * the connection's create time.
     */
    private int liveTime = -1; //-1 means no live time limit
    /**
     * Number of requests after which removeExpiredConnections retires a connection;
     * loadConfiguration only replaces the -1 default with a positive value.
     */
    private int maxRequest = -1; //-1 means no request count limit
    
    /**
     * Every pool starts in INITIALIZE and moves on only once a cycle shows more than 10 requests
     * per second.
     */
    private ConnectionPoolState poolState = ConnectionPoolState.INITIALIZE;
    
    
    /**
     * if the concurrent threads count exceeds concurrentThreadsThreshold,
     * the connectionpool can increse the count of physical connections
     * indicates the minimum concurrent threads,the case is that meets the need of adjusting connectionpool
     * 
     * default is 10
     */
    private int concurrentThreadsThreshold = 10;
    
    /**
     * indicates the comparable value compared with last checked connection count,the case is that meets the need of adjusting connectionpool
     * default is 20% = 20
     */
    private int increaseRateThreshold = 20;
    
    /**
     * Requests handed out since the last resize decision; adjustPoolSize reads it and resets it to
     * zero to compute each cycle's rate.
     */
    private long requestCount = 0;        
    /**
     * Starts at construction time, so the first cycle's rate is measured from when the pool was
     * built.
     */
    private long lastAdjustTime = System.currentTimeMillis();
    
    //indicates the comparable value compared with the past checked connection count,the case is that meets the need of adjusting connectionpool
    //default :400 : helping the logic of check whether to reduce connection based on the increase of request processing time only
    private int decreaseRateThreshold = 400;
    
    //record the count of connections and their related TPS
    private HashMap<Integer,Integer> tpsHistory = new HashMap<Integer,Integer>();
    
    /**
     * totalInvocations counts every getConnection call, including failed ones; the snapshot and
     * check time are the window used by noInvocationInPeriod, with a check time of 0 meaning no
     * window has started yet.
     */
    private long totalInvocations = 0;
    private long lastInvocationSnapshot = 0;
    private long lastCheckTime = 0; 
    
    /**
     * Only stores the target and descriptor; no socket is opened until initConnectionPool runs.
     */
    public ConnectionPool(ConnectionInfo locator, 
                          ConnectionDescriptor descriptor) {
        this.locator = locator;
        this.descriptor = descriptor;        
    }

    public ConnectionInfo getLocator() {
        return locator;
}

    /**
     * @return the maxConnections
     */
    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * @param maxConnections the maxConnections to set
     */
    public void setMaxConnections(int maxConnections) {
        // Read by initConnectionPool to size the slot array, and loadConfiguration overwrites it
        // when the matching property is present, so a value set here counts only if set before
        // initialization and not overridden.
        this.maxConnections = maxConnections;
    }

    /**
     * @return the minConnections
     */
    public int getMinConnections() {
        return minConnections;
    }

    /**
     * @param minConnections the minConnections to set
     */
    public void setMinConnections(int minConnections) {
        // Like maxConnections, this is read during initialization and replaced by the descriptor
        // property when one is given.
        this.minConnections = minConnections;
    }

    /**
     * @return the connectionsIncrement
     */
    public int getConnectionsIncrement() {
        return connectionsIncrement;
    }

    /**
     * @param connectionsIncrement the connectionsIncrement to set
     */
    public void setConnectionsIncrement(int connectionsIncrement) {
        this.connectionsIncrement = connectionsIncrement;
    }
    
    
    public int getAdjustInterval() {
        return adjustInterval;
    }

    public void setAdjustInterval(int adjustInterval) {
        // Takes milliseconds, unlike the adjustInterval property, which is in seconds.
        this.adjustInterval = adjustInterval;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(int idleTime) {
        // Milliseconds; the property form is in seconds and only positive values are taken from
        // it.
        this.idleTime = idleTime;
    }

    public int getLiveTime() {
        return liveTime;
    }

    public void setLiveTime(int liveTime) {
        // Milliseconds, with -1 turning off age-based retirement in removeExpiredConnections.
        this.liveTime = liveTime;
    }

    public int getMaxRequest() {
        return maxRequest;
    }

    public void setMaxRequest(int maxRequest) {
        // A count of requests per connection, with -1 turning off request-based retirement.
        this.maxRequest = maxRequest;
    }

    public void initConnectionPool() throws SparkCommunicationException {
        // initialized is set before any socket is opened, so if opening fails and an exception
        // escapes, later calls still return here without trying again.
        if (initialized) return;
        initialized = true;
        
        // Properties must be loaded first because they may change maxConnections, which sizes the
        // array on the next line.
        loadConfiguration(); 
        
        connections = new ClientSocketConnection[maxConnections];        
        // A failed connect throws out of addConnections, leaving available false; so this count is
        // zero afterwards only when minConnections is zero or negative.
        addConnections(minConnections);
        if(connectionCount != 0){
            available = true;
        }else{
            logger.log(Level.SEVERE, "Can't initialize connection pool for host {0} and port {1}. Please make sure the server is running.", 
                       new Object[]{locator.getHost(),locator.getPort()});
        }
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    public boolean isAvailable() {
        return available;        
    }
    
    /**
     * Fills empty slots from index 0 upward, opening at most increment connections, and rethrows
     * the first connect failure; connections opened before the failure stay in the pool. For
     * example, slots [c, null, c] with increment 1 fill index 1 and raise connectionCount from 2
     * to 3.
     */
    private void addConnections(int increment) throws SparkCommunicationException {
        // Once every slot is in use there is nothing to fill, so the loop is skipped.
        if (connectionCount >= maxConnections) return;
        for (int i = 0; 
             i < maxConnections && increment > 0; 
             i++) {
            if (null == connections[i]) {
                try {
                    connections[i] = createConnection(locator, descriptor);
                    connectionCount++; 
                    increment--;
                    if(debugEnabled){
                        logger.log(Level.FINEST,"Increase a connection into connection pool for host {0} and port {1}. Current connections are {2}.",
                                   new Object[]{locator.getHost(),locator.getPort(),connectionCount});
                    }                   
                } catch (SparkCommunicationException ex){
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Exception occurred while creating new connection for connection pool with host " + locator.getHost() + " and port " + locator.getPort() + ".", ex);
                    }
                    // Rethrown so that initConnectionPool fails, and so that backgroundProcess,
                    // which catches it from adjustPoolSize, marks the pool unavailable.
                    throw ex;
                }
            }
        }                
    }
    
    /**
     * Empties slots from the highest index downward and moves their connections to
     * removedConnections instead of closing them, because a caller may still be using one. The
     * guard runs only at entry; every caller here passes 1 while connectionCount is above
     * minConnections, so the count does not fall below the minimum this way.
     */
    private void removeConnections(int decrement) {
        if (connectionCount <= minConnections) return; //Do not remove connection if the connection count is not greater than minConnections
        for (int i = maxConnections -1; 
             i >= 0 && decrement > 0; 
             i--) {
            if (null != connections[i]) {
                removedConnections.add(connections[i]);
                connections[i] = null;
                connectionCount--; 
                decrement--;
                if(debugEnabled){
                    logger.log(Level.FINEST,"Decrease a connection from connection pool for host {0} and port {1}. Current connections are {2}.",
                               new Object[]{locator.getHost(),locator.getPort(),connectionCount});
                }  
            }
        }       
    }

    /**
     * Opens one socket with a connect timeout of 5 seconds, or the connectTimeout property in
     * seconds (for example "3" gives 3000 ms), then applies socket options. Any IOException,
     * including a connect timeout, comes back as a SparkCommunicationException. It is protected,
     * so a subclass can supply connections another way.
     */
    protected ClientSocketConnection createConnection(ConnectionInfo locator, 
                               ConnectionDescriptor descriptor) throws SparkCommunicationException {
        try {
            Socket socket = new Socket(); 
            int connectTimeout = 5 * 1000;  
            if(descriptor.properties.containsKey("com.talvazo.jndi.spark.tcp.connectTimeout"))
                connectTimeout = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.connectTimeout")) * 1000;
                
            InetSocketAddress inetAddress = new InetSocketAddress(locator.getHost(), locator.getPort());
            socket.connect(inetAddress, connectTimeout);     
            // No-delay is switched on before applySocketOptions so that the tcpNoDelay property
            // can still switch it off.
            socket.setTcpNoDelay(true);//set as default
            applySocketOptions(socket, descriptor);

            return new ClientSocketConnection(socket, this, descriptor);
        } catch (IOException ex) {   
           throw new SparkCommunicationException(ex);
        }
    }

    /**
     * Walks slots round-robin under the pool lock and returns the first one that is present and
     * not closed, skipping empty or closed slots. With three slots [null, c, null] and a cursor at
     * 0, round 1 skips index 0 and round 2 returns index 1. If every slot is closed, round 4
     * exceeds the length of 3, so the pool is marked unavailable and the call throws.
     */
    public synchronized ClientSocketConnection getConnection() throws SparkCommunicationException {
           // Counted before any check, so noInvocationInPeriod sees even calls that end in an
           // exception.
           totalInvocations++;
           
           int round = 0;
           while (true) {
               round++;
               if (!available) {
                   if (logger.isLoggable(Level.FINE)) {
                       logger.log(Level.FINE, "Connection pool for host {0} and port {1} is unavailable.", new Object[]{locator.getHost(), locator.getPort()});
                   }
                   throwUnavailableException();
               }
               // A count of zero turns the pool unavailable, so later calls fail at the first
               // check without scanning the array.
               if (connectionCount <= 0) {
                   available = false;
                   if (logger.isLoggable(Level.FINE)) {
                       logger.log(Level.FINE, "There is no available connection in connection pool for host {0} and port {1}. Current connection pool is unavailable.", new Object[]{locator.getHost(), locator.getPort()});
                   }
                   throwUnavailableException();
               }
               
               // The modulo keeps the index inside the array; resetting the cursor once it reaches
               // Integer.MAX_VALUE stops the next increment from wrapping to a negative number,
               // which would give a negative index.
               int nextIndex = (roundRobinIndex++)%connections.length;
               if (roundRobinIndex >= Integer.MAX_VALUE) {
                   roundRobinIndex = 0;
               }
               
               if (connections[nextIndex] == null || connections[nextIndex].isClosed()) {
                   if (round > connections.length) {
                       available = false;
                       throwUnavailableException();
                   }
                   continue;
               }
               // Only requests that actually get a connection count toward the rate measured by
               // adjustPoolSize.
               countRequest();
               ClientSocketConnection conn = connections[nextIndex];              
               // A raised in-use count makes canBeClosed false, so background passes and close do
               // not close a connection while it stays raised.
               conn.increaseConnectionInUseCount();
               return conn;                               
           }
    }
    
    /**
     * Always throws, so the code in getConnection after each call is reached only when the checked
     * condition was false.
     */
    private void throwUnavailableException() throws SparkCommunicationException {
        String msg = new StringBuilder().append("No connection are avaiabled in connection pool [")
                                        .append(locator.getHost())
                                        .append(":")
                                        .append(locator.getPort())
                                        .append("],")
                                        .append("check whether the server is alive")
                                        .toString();        
        throw new SparkCommunicationException(msg);
    }
    
    /**
     * Holds the pool lock for the whole sequence, so getConnection waits while it runs. Expired
     * connections are removed and heartbeat candidates collected inside adjustPoolSize, then idle
     * retired connections are closed, then heartbeat replies are read. A failure to open a
     * replacement or extra connection marks the pool unavailable.
     */
    public void backgroundProcess() {
        synchronized(this) {
            try {
                adjustPoolSize();
            } catch (SparkCommunicationException ex) {
                available = false;
            }
            checkAndShutdownConnection();
            processHeartBeats();                  
        }
        // available may also have been cleared here by a failed heartbeat, or earlier by
        // getConnection or removeConnection, and any of these leads to close; close takes the lock
        // itself, so calling it after the block is enough.
        if (!available) {
            close();
        }
    }
    
    /**
     * The first call only starts a window and returns false. Later calls return true once no
     * getConnection call has happened since the snapshot and at least period milliseconds have
     * passed; any new call restarts the window. For example, with a period of 60000, a snapshot of
     * 5 taken at t=0 and a count still of 5 at t=70000, the result is true; a count of 6 would
     * restart the window at t=70000 and return false.
     */
    public boolean noInvocationInPeriod(long period) {
        if (lastCheckTime == 0) {
            lastInvocationSnapshot = totalInvocations;
            lastCheckTime = System.currentTimeMillis();
            return false;
        }
        long currentInvocationCount = totalInvocations;
        long currentCheckTime = System.currentTimeMillis();
        if (currentInvocationCount - lastInvocationSnapshot == 0) {
            if (currentCheckTime - lastCheckTime >= period) {
                return true;
            }
        } else {
            lastInvocationSnapshot = totalInvocations;
            lastCheckTime = currentCheckTime;
        }
        return false;
    }
    
    public long getLastCheckTime() {
        return lastCheckTime;
    }
    
    private void countRequest() {
        requestCount++;
    }            

    /**
     * Runs one resize cycle at most every adjustInterval. The rate is the request count over
     * elapsed milliseconds times 1000; for example, 25000 requests in 10000 ms give 2500, and a
     * rate of 10 or less counts as low load. tpsHistory maps a connection count to the best or
     * latest rate seen at that size, and the state machine compares against it to decide whether
     * one more or one fewer connection helps.
     */
    private void adjustPoolSize() throws SparkCommunicationException {
        long currentAdjustTime = System.currentTimeMillis();
        // Expired connections are retired on every background pass, even when the interval has not
        // yet passed and no resize decision follows.
        removeExpiredConnections(currentAdjustTime);
        long deltaTime = currentAdjustTime - lastAdjustTime;
        if (deltaTime < adjustInterval) {
            return;            
        } 
        lastAdjustTime = currentAdjustTime;

        // Reset here so that each cycle's rate covers only its own interval.
        long deltaCount = requestCount;
        requestCount = 0;        
        
        //TPS for current cycle
        int tps = (int)(deltaCount*1000/deltaTime);
        boolean shouldDecreaseConnection = false;
        if(tps <= 10){
            shouldDecreaseConnection = true;
        }
        // Number of concurrent callers as read from the descriptor's shared counter; growth is
        // considered only while it exceeds concurrentThreadsThreshold.
        int concurrentThreads = descriptor.globalConcurrent.get();
        switch(poolState){
        // Under low load the state stays INITIALIZE and nothing is recorded; otherwise the rate
        // for the current size is stored, and the pool grows and moves to INCREASE only when
        // concurrency is above the threshold and slots remain.
        case INITIALIZE:  
            if (shouldDecreaseConnection){
                break;//no need to adjust
            }
            tpsHistory.put(connectionCount, tps);
            if(debugEnabled){
                logger.log(Level.FINEST,"Connection pool for host {0} and port {1} is initialized. The TPS is {2}. There are {3} connections currently.",
                           new Object[]{locator.getHost(),locator.getPort(),tps,connectionCount});
            }
            //modulate connection if connection size not reach maxConnections and concurrentThreads > threshold
            if(concurrentThreads > concurrentThreadsThreshold && connectionCount < maxConnections){
                addConnections(1);
                poolState = ConnectionPoolState.INCREASE;
                if(debugEnabled){
                    logger.log(Level.FINEST,"The state of connection pool for host {0} and port {1} is changed from {2} to {3}.",
                               new Object[]{locator.getHost(),locator.getPort(),ConnectionPoolState.INITIALIZE,ConnectionPoolState.INCREASE});
                } 
            }  
            break;
        // A removal is followed by one cycle with no measurement, so the next decision in STEADY
        // sees the new size under load.
        case DECREASE:
            poolState = ConnectionPoolState.STEADY;
            if(debugEnabled){
                logger.log(Level.FINEST,"The state of connection pool for host {0} and port {1} is changed from {2} to {3}.",
                           new Object[]{locator.getHost(),locator.getPort(),ConnectionPoolState.DECREASE,ConnectionPoolState.STEADY});
            } 
            break;
        // While growing, each cycle records the rate for the current size and compares it with the
        // rate at one fewer connection. With increaseRateThreshold 20 and a previous rate of 1000,
        // the threshold is 200: a rate of 1300 adds a connection, while 1150 moves the pool to
        // STEADY.
        case INCREASE:
            if(shouldDecreaseConnection){
                poolState = ConnectionPoolState.STEADY;
                if(debugEnabled){
                    logger.log(Level.FINEST,"The state of connection pool for host {0} and port {1} is changed from {2} to {3}.",
                               new Object[]{locator.getHost(),locator.getPort(),ConnectionPoolState.INCREASE,ConnectionPoolState.STEADY});
                } 
                break;
            }
            tpsHistory.put(connectionCount, tps);            
            // No record for one fewer connection means the smaller size was never measured under
            // load, so another connection is added without comparing; addConnections does nothing
            // once every slot is full.
            Integer lessConnsTps = tpsHistory.get(connectionCount - 1);
            if (lessConnsTps == null) {
                //INCREASE
                addConnections(1);                                                          
                if(debugEnabled){
                    logger.log(Level.FINEST, "Increase a connection into connection pool for host {0} and port {1}. The TPS is {2}.",
                               new Object[]{locator.getHost(),locator.getPort(),tps});
                }                  
                break;                
            }
            int threshold = (lessConnsTps * increaseRateThreshold) / 100;
            //1st condition : guaranteed concurrent thread count over threshold; 2nd condition : tps still increasing well
            if (concurrentThreads > concurrentThreadsThreshold &&            
               (tps - lessConnsTps) > threshold &&
               connectionCount < maxConnections) {
                // INCREASE
                if(debugEnabled){
                    logger.log(Level.FINEST, "Increase a connection into connection pool for host {0} and port {1}. The last TPS is {2}, current TPS is {3}.",
                               new Object[]{locator.getHost(),locator.getPort(),lessConnsTps,tps});
                } 
                addConnections(1);
            } else {
                //STEADY
                poolState = ConnectionPoolState.STEADY;
                if(debugEnabled){
                    logger.log(Level.FINEST, "The state of connection pool for host {0} and port {1} is changed from {2} to {3}.",
                               new Object[]{locator.getHost(),locator.getPort(),ConnectionPoolState.INCREASE,ConnectionPoolState.STEADY});
                    logger.log(Level.FINEST, "Connection pool for host {0} and port{1} is steady. The last TPS is {2}, current TPS is {3}. There are {4} connections currently.",
                               new Object[]{locator.getHost(),locator.getPort(),lessConnsTps, tps, connectionCount});
                } 
            }
            break;
        // Under low load one connection is removed if the count is above minConnections, and the
        // state becomes DECREASE; otherwise nothing changes.
        case STEADY:            
            if (shouldDecreaseConnection){
                if (connectionCount > minConnections) {                    
                    // DECREASE
                    removeConnections(1);
                    poolState = ConnectionPoolState.DECREASE;
                    if(debugEnabled){
                        logger.log(Level.FINEST,"The state of connection pool for host {0} and port {1} is changed from {2} to {3}.",
                                   new Object[]{locator.getHost(),locator.getPort(),ConnectionPoolState.STEADY,ConnectionPoolState.DECREASE});
                    }  
                }
                break;
            }
                      
            // The first loaded cycle at a given size only records its rate.
            Integer sameConnsLastTps = tpsHistory.get(connectionCount);
            //STEADY
            if (sameConnsLastTps == null) {
                tpsHistory.put(connectionCount, tps);
                break;
            }
            // if tps is more balanced, see whether previous tps can be replaced
            threshold = (sameConnsLastTps * increaseRateThreshold) / 100;
            if ((tps - threshold) > sameConnsLastTps) {
                tpsHistory.put(connectionCount, tps);
            }   
            //check whether the tps dropped too much compared with the recorded tps
            int decreaseThreshold = (sameConnsLastTps * decreaseRateThreshold) / 100;
            boolean decreaseConnFlag = false;
            if(sameConnsLastTps - tps > decreaseThreshold
               && connectionCount > minConnections){
                decreaseConnFlag = true;
            }
            if(decreaseConnFlag){
                // DECREASE
                if(debugEnabled){
                    logger.log(Level.FINEST, "Decrease a connection from connection pool for host {0} and port {1}. The last TPS is {2}, current TPS is {3}.",
                               new Object[]{locator.getHost(),locator.getPort(),sameConnsLastTps,tps});
                }                 
                removeConnections(1);
                poolState = ConnectionPoolState.DECREASE;
                if(debugEnabled){
                    logger.log(Level.FINEST, "The state of connection pool for host {0} and port {1} is changed from {2} to {3}.",
                               new Object[]{locator.getHost(),locator.getPort(),ConnectionPoolState.STEADY,ConnectionPoolState.DECREASE});
                } 
                break;
            }
            //check whether should increase connection or not   
            if ((tps-sameConnsLastTps) > threshold         
                && isBestTpsInHistory(tps)
                && connectionCount < maxConnections) {
                // INCREASE               
                if(debugEnabled){
                    logger.log(Level.FINEST, "Increase a connection into connection pool for host {0} and port {1}. The last TPS is {2}, current TPS is {3}.",
                               new Object[]{locator.getHost(),locator.getPort(),sameConnsLastTps,tps});
                } 
                addConnections(1);
                poolState = ConnectionPoolState.INCREASE;
                if(debugEnabled){
                    logger.log(Level.FINEST, "The state of connection pool for host {0} and port {1} is changed from {2} to {3}.",
                               new Object[]{locator.getHost(),locator.getPort(),ConnectionPoolState.STEADY,ConnectionPoolState.INCREASE});
                } 
                break;
            }
            
            //if connectionCount = minConnections
            if(connectionCount == minConnections 
                && connectionCount < maxConnections
                && tps >= 3000){
                // INCREASE               
                if(debugEnabled){
                    logger.log(Level.FINEST, "Increase a connection into connection pool for host {0} and port {1}. The last TPS is {2}, current TPS is {3}.",
                               new Object[]{locator.getHost(),locator.getPort(),sameConnsLastTps,tps});
                } 
                addConnections(1);
                poolState = ConnectionPoolState.INCREASE;
                if(debugEnabled){
                    logger.log(Level.FINEST, "The state of connection pool for host {0} and port {1} is changed from {2} to {3}.",
                               new Object[]{locator.getHost(),locator.getPort(),ConnectionPoolState.STEADY,ConnectionPoolState.INCREASE});
                } 
                break;
            }                  
            break;
        default:
            break;
        }       
    }
    
	/**
	 * For each slot, the request limit is checked first, then the age limit, and a connection that
	 * passes both and is idle becomes a heartbeat candidate. The count is then topped back up to
	 * minConnections, and if more were retired than replaced the state becomes DECREASE. For
	 * example, with a minimum of 1 and three connections, two retirements leave 1 with no refill,
	 * and 0 < 2 sets DECREASE; a single retirement that leaves 0 refills 1, and 1 < 1 leaves the
	 * state unchanged.
	 */
	private void removeExpiredConnections(long currentTime)
			throws SparkCommunicationException {
		int removeConns = 0;
		for (int i = 0; i < connections.length; i++) {
			ClientSocketConnection conn = connections[i];
			if (conn != null) {
				if (maxRequest != -1
						&& maxRequest <= conn.getTotalRequestCount()) {
					removedConnections.add(conn);
					connections[i] = null;
					connectionCount--;
					removeConns++;
					logger.log(
							Level.INFO,
							"Close physical connection {0}, the total count of request send by this connection is {1}, the max request config of connection is {2}!",
							new Object[] { conn,
									conn.getTotalRequestCount(), maxRequest });

				} else if (liveTime != -1
						&& currentTime - conn.getCreateTime() >= liveTime) {
					removedConnections.add(conn);
					connections[i] = null;
					connectionCount--;
					removeConns++;
					logger.log(
							Level.INFO,
							"Close physical connection {0}, the live time of this connection is {1} seconds, the live time config of connection is {2} seconds!",
							new Object[] {
									conn,
									(currentTime - conn.getCreateTime()) / 1000,
									liveTime / 1000 });

				} else if (canBeClosed(conn)) {
					// Retired connections are not heartbeat candidates, because each connection
					// can match at most one branch.
					heartBeatConnections.add(conn);
				}
			}
		}
		int increaseNum = 0;
		// guaranteed the min connection count after removing expired
		// connections
		if (connectionCount < minConnections) {
			increaseNum = minConnections - connectionCount;
			// A connect failure here propagates out of adjustPoolSize, and backgroundProcess then
			// marks the pool unavailable.
			addConnections(increaseNum);
		}
		if (increaseNum < removeConns) {
			poolState = ConnectionPoolState.DECREASE;
		}
	}
    
    
    /**
     * Walks sizes from one below the current count down to minConnections and returns false if any
     * recorded rate is higher; sizes with no record are ignored. With history {1:800, 2:1200},
     * three connections and a rate of 1100, the entry for 2 exceeds 1100, so the result is false.
     */
    private boolean isBestTpsInHistory(long tps){
        //only check if the tps is best in history
        for(int i=connectionCount - 1; i >= minConnections ; i--){
            Integer historyConnectionTps = tpsHistory.get(i);
            if(debugEnabled){
                logger.log(Level.FINEST, "The best level of TPS in history is {0} when there were {1} connections in connection pool for host {2} and port {3}.",
                           new Object[]{historyConnectionTps, i, locator.getHost(),locator.getPort()});
            }
            if(historyConnectionTps != null && historyConnectionTps > tps){
                return false;
            }
        }
        if(debugEnabled){
            logger.log(Level.FINEST, "There are {1} connections in connection pool for host {2} and port {3} currently. The TPS {0} is the best level in history.",
                       new Object[]{tps, connectionCount, locator.getHost(),locator.getPort()});
        }
        return true;
    }
   
    /**
     * Closes each retired connection that is now idle or already closed and drops it from the
     * list; busy ones stay to be checked again on a later background pass.
     */
    protected void checkAndShutdownConnection() {        
        if (!removedConnections.isEmpty()) {
            Iterator<ClientSocketConnection> ite = removedConnections.iterator();
            while (ite.hasNext()) {
                ClientSocketConnection removeConn = ite.next();
                if (canBeClosed(removeConn)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "A physical connection in connection pool for host {0} and port {1} is closed.", new Object[]{locator.getHost(), locator.getPort()});
                    }
                    removeConn.close();
                    ite.remove();
                }
            }
        }
    }
    
    /**
     * Stops early once a heartbeat failure clears available, but the list is cleared in every
     * case. Each candidate's idleness is checked again just before its replies are read.
     */
    private void processHeartBeats() {
        if (!heartBeatConnections.isEmpty()) {
            Iterator<ClientSocketConnection> ite = heartBeatConnections.iterator();
            while (available && ite.hasNext()) {
                ClientSocketConnection conn = ite.next();
                if(canBeClosed(conn)){
                    sendHeartBeat(conn);                                   
                }
            }
            heartBeatConnections.clear();
        }         
    }
    
    /**
     * Acts only if the connection's read lock is free right now; otherwise it skips this pass. It
     * swaps in the health-check socket timeout, reads heartbeat replies while bytes are waiting,
     * and restores the original timeout and the lock in the finally block. A timeout ends the pass
     * quietly; any other I/O or protocol error marks the pool unavailable.
     */
    private void sendHeartBeat(ClientSocketConnection conn) {
        boolean locked = false;
        Socket socket = conn.getSocket();
        // -1 means the original timeout was never read, so the finally block restores it only if
        // it was saved.
        int soTimeout = -1;
        try {   
            if(conn.tryReadLock()){
                locked = true;
                soTimeout = socket.getSoTimeout();
                setHealthCheckTimeout(socket, descriptor);
                while(true){                    
                    if(conn.isClosed()){
                        break;
                    }
                    
                    //read pending heart beat responses until nothing is left on the stream
                    if(conn.available()>0){
                        ResponseRawBytes responseRawBytes = conn.readHeartBeat();
                        if(responseRawBytes == null){
                            break;
                        }
                    }else{
                        break;
                    }
                }
            }    
        } catch (IOException ioEx) {
            // A timeout returns without changing pool state, and the finally block still restores
            // the timeout and releases the lock.
            if (ioEx instanceof SocketTimeoutException) {
                return;
            }
            SparkCommunicationException commEx = new SparkCommunicationException(ioEx);
            // For a broken stream, waiters on the connection's room are given the error and the
            // connection is closed, besides marking the whole pool unavailable.
            available = false;                   
            conn.getRoom().signalExceptionToAllWaiters(commEx);
            conn.close();
            logger.log(Level.WARNING, String.format("Close physical connection pool [%s] due to stream collapsed on connection %s!", locator,conn), commEx);
        } catch (SparkCommunicationException sparkEx) {            
            available = false;
            logger.log(Level.WARNING, String.format("Close physical connection pool [%s] due to stream collapsed on connection %s!", locator,conn), sparkEx);       
        } finally {
            if(locked){
                if(soTimeout != -1){
                    try {
                        socket.setSoTimeout(soTimeout);
                    } catch (Exception e) {
                    }
                }
                conn.readUnlock();
            }            
        }
    }
    
    /**
     * The health-check read timeout is 3 seconds unless the property supplies a number of seconds,
     * for example "5" giving 5000 ms.
     */
    private void setHealthCheckTimeout(Socket socket, ConnectionDescriptor descriptor)
	throws SocketException {
	    Hashtable properties = descriptor.properties;
	    int soTimeout = 3 * 1000;  //3s
	    if(properties.containsKey("com.talvazo.jndi.spark.tcp.health.soTimeout"))
	    	soTimeout = Integer.parseInt((String)properties.get("com.talvazo.jndi.spark.tcp.health.soTimeout")) * 1000;
	    socket.setSoTimeout(soTimeout);
	}

    /**
     * A connection counts as closable when it is already closed, or when no caller holds it and no
     * read is in progress.
     */
    private boolean canBeClosed(ClientSocketConnection conn) {return conn.isClosed() ||
                (conn.getConnectionInUseCount() == 0 && !conn.isReading());}     
    
    /**
     * Returns true when any retired or live open connection is held by a caller or reading; closed
     * live connections are skipped.
     */
    public synchronized boolean isConnectionPoolInUsing() {
        if (!removedConnections.isEmpty()) {
            Iterator<ClientSocketConnection> ite = removedConnections.iterator();            
            while (ite.hasNext()) {
                ClientSocketConnection removeConn = ite.next();
                if (!canBeClosed(removeConn)) return true;
            }
        }
        for (int i = 0; i < maxConnections; i++) {
            if (connections[i] == null) continue;
            if (connections[i].isClosed()) continue;
            if (!canBeClosed(connections[i])) return true; 
        }
        return false;
    }
    
    /**
     * Clears the matching slot by identity under the pool lock, then waits outside that lock on
     * the connection's own monitor, in 500 ms steps, until the connection is idle or closed, and
     * then closes it. Waiting outside the pool lock lets getConnection and background passes go on
     * meanwhile; interrupts do not end the wait.
     */
    public void removeConnection(ClientSocketConnection conn) {
        ClientSocketConnection removeConn = null;
        synchronized(this) {
            for (int i=0; i<maxConnections; i++) {
                if (connections[i] != conn) {
                    continue;
                }
                removeConn = connections[i];
                connections[i] = null;
                connectionCount--;
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Decrease a connection from connection pool for host {0} and port {1}. Current connections are {2}.", new Object[]{locator.getHost(), locator.getPort(),connectionCount});
                }
                // Losing the last connection makes the pool unavailable, and the next background
                // pass then closes the pool.
                if (connectionCount <= 0) {
                    available = false;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "There is no available connection in connection pool for host {0} and port {1}. Current connection pool is unavailable.", new Object[]{locator.getHost(), locator.getPort()});
                    }
                }
            }
        }
        // Nothing to close if the connection was not in the pool or is already closed.
        if (removeConn == null || removeConn.isClosed()) return;
        synchronized(removeConn) {
            while (!(canBeClosed(removeConn) || removeConn.isClosed())) {
                try {
                    removeConn.wait(500);
                } catch (InterruptedException ex) {
                }
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "A physical connection in connection pool for host {0} and port {1} is closed.", new Object[]{locator.getHost(), locator.getPort()});
            }
            removeConn.close();
        }
    }
    
    /**
     * Closes idle connections at once and parks busy ones in removedConnections, where
     * checkAndShutdownConnection can close them once idle; every slot is emptied either way.
     */
    public synchronized void close() {
        available = false;
        if (closed) return;
        for (int i = 0; i < maxConnections; i++) {
            if(connections[i] != null){
                if(canBeClosed(connections[i])){
                    connections[i].close();
                }else{
                    removedConnections.add(connections[i]);
                }
                connections[i] = null;
            }            
        }
        closed = true;
    }
    
    /**
     * Each property overrides its default only if it parses as an integer; a bad value logs a
     * warning and keeps the default. Intervals and lifetimes are given in seconds and multiplied
     * by 1000 (for example, an adjustInterval of "30" gives 30000 ms), and zero or negative values
     * are ignored for them and for maxRequests. The connection bounds and the three rate
     * thresholds are taken as given.
     */
    private void loadConfiguration() {
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.tcp.minConnections")){
            try {
                minConnections = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.minConnections"));
            } catch (NumberFormatException nmE) {
                logger.log(Level.WARNING, "connectionPool.invalidMinConnections");
            }
        }
        
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.tcp.maxConnections")){
            try {
                maxConnections = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.maxConnections"));
            } catch (NumberFormatException nmE) {
                logger.log(Level.WARNING, "connectionPool.invalidMaxConnections");
            }
        }
        
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.tcp.adjustInterval")){
            try {
                int intervalToSet = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.adjustInterval"));
                if(intervalToSet > 0){
                    adjustInterval = intervalToSet * 1000;
                }
            } catch (NumberFormatException nmE) {
                logger.log(Level.WARNING, "connectionPool.invalidAdjustInterval");
            }
        }
        
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.tcp.connection.idleTime")){
            try {
                int idleTimeVal = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.connection.idleTime"));
                if(idleTimeVal > 0){
                    idleTime = idleTimeVal * 1000;
                }
            } catch (NumberFormatException nmE) {
                logger.log(Level.WARNING, "connectionPool.invalidIdleTime");
            }
        }
        
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.tcp.connection.liveTime")){
            try {
                int liveTimeVal = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.connection.liveTime"));
                if(liveTimeVal > 0){
                    liveTime = liveTimeVal * 1000;
                }
            } catch (NumberFormatException nmE) {
                logger.log(Level.WARNING, "connectionPool.invalidLiveTime");
            }
        }
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.tcp.connection.maxRequests")){
            try {
                int maxRequestVal = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.connection.maxRequests"));
                if(maxRequestVal > 0){
                    maxRequest = maxRequestVal;
                }
            } catch (NumberFormatException nmE) {
                logger.log(Level.WARNING, "connectionPool.invalidMaxRequest");
            }
        }
        
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.tcp.adjustConnectionMinThreads")){
            try {
                concurrentThreadsThreshold = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.adjustConnectionMinThreads"));
            } catch (NumberFormatException nmE) {
                logger.log(Level.WARNING, "connectionPool.invalidConcurrentThreadsThreshold");
            }
        }
        
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.tcp.increaseConnectionRate")){
            try {
                increaseRateThreshold = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.increaseConnectionRate"));
            } catch (NumberFormatException nmE) {
                logger.log(Level.WARNING, "connectionPool.invalidIncreaseConnectionRateThreshold");
            }
        }
        
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.tcp.decreaseConnectionRate")){
            try {
                decreaseRateThreshold = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.decreaseConnectionRate"));
            } catch (NumberFormatException nmE) {
                logger.log(Level.WARNING, "connectionPool.invalidDecreaseConnectionRateThreshold");
            }
        }             
    }
    
    /**
     * A boolean option is switched on only by the exact string "true". The numeric options are
     * parsed with no error handling, and a NumberFormatException is not an IOException, so it
     * passes through createConnection without being wrapped.
     */
    private void applySocketOptions(Socket socket,
			ConnectionDescriptor descriptor)
			throws SocketException {
		Hashtable properties = descriptor.properties;
		if (properties.containsKey("com.talvazo.jndi.spark.tcp.keepAlive"))
			socket.setKeepAlive("true".equals(properties
					.get("com.talvazo.jndi.spark.tcp.keepAlive")));
		if (properties.containsKey("com.talvazo.jndi.spark.tcp.OOBInline"))
			socket.setOOBInline("true".equals(properties
					.get("com.talvazo.jndi.spark.tcp.OOBInline")));
		if (properties.containsKey("com.talvazo.jndi.spark.tcp.receiveBufferSize"))
			socket.setReceiveBufferSize(Integer.parseInt((String) properties
					.get("com.talvazo.jndi.spark.tcp.receiveBufferSize")));

		if (properties.containsKey("com.talvazo.jndi.spark.tcp.reuseAddress"))
			socket.setReuseAddress("true".equals(properties
					.get("com.talvazo.jndi.spark.tcp.reuseAddress")));
		if (properties.containsKey("com.talvazo.jndi.spark.tcp.sendBufferSize"))
			socket.setSendBufferSize(Integer.parseInt((String) properties
					.get("com.talvazo.jndi.spark.tcp.sendBufferSize")));
		// A negative linger value turns lingering off, while zero or above turns it on with that
		// value.
		if (properties.containsKey("com.talvazo.jndi.spark.tcp.soLinger")) {
			int so_linger = Integer.parseInt((String) properties
					.get("com.talvazo.jndi.spark.tcp.soLinger"));
			socket.setSoLinger(so_linger >= 0, so_linger);
		}
		// soTimeout is given in seconds. Without it, requestTimeOut in seconds applies, defaulting
		// to 300 when absent; an unparsable value leaves 0, and then no timeout is set. For
		// example, "60" gives 60000 ms.
		if (properties.containsKey("com.talvazo.jndi.spark.tcp.soTimeout")) {
			socket.setSoTimeout(Integer
					.parseInt((String) properties
							.get("com.talvazo.jndi.spark.tcp.soTimeout")) * 1000);
		} else {
        	int requestTimeOut = 0;
        	if(descriptor.properties.get("com.talvazo.jndi.spark.tcp.requestTimeOut") != null) {
        		try {
        			requestTimeOut = Integer.valueOf((String)descriptor.properties.get("com.talvazo.jndi.spark.tcp.requestTimeOut"));
        		} catch (NumberFormatException nmE) {}
        	} else {
        		requestTimeOut = 300;
        	}
        	if (requestTimeOut > 0)
        		socket.setSoTimeout(requestTimeOut*1000);
        }
		// Applied last, so it can override the no-delay setting made in createConnection.
		if (properties.containsKey("com.talvazo.jndi.spark.tcp.tcpNoDelay"))
			socket.setTcpNoDelay("true".equals(properties
					.get("com.talvazo.jndi.spark.tcp.tcpNoDelay")));
		if (properties.containsKey("com.talvazo.jndi.spark.tcp.trafficClass"))
			socket.setTrafficClass(Integer.parseInt((String) properties
					.get("com.talvazo.jndi.spark.tcp.trafficClass")));
    }
}
