/*
 * Keeps one shared manager per connection descriptor, holding a live and a broken list of
 * connections to a set of endpoints, picking a connection for each call under the configured
 * load-balancing policy, and moving connections between the two lists as health checks pass or
 * fail. A static factory resolves endpoint addresses, returns the manager already registered for
 * an equal descriptor, or builds a protocol-specific subclass whose constructor asks each endpoint
 * for its cluster member list, and then starts health checking. Health checking runs on a
 * per-manager daemon thread woken by a timer or by a broken-connection report, on a per-cluster
 * checker, or inline from select when no check thread is enabled and the live list is empty.
 * Changes to either list are made under the manager's monitor, and after construction each
 * addition or removal tells the weighted round-robin to rebuild its tables.
 */
package com.talvazo.ejb.spark;

import com.talvazo.ejb.spark.tcp.SparkTcpConnection;
import com.talvazo.ejb.spark.tcp.SparkTcpConnectionManager;
import com.talvazo.ejb.spark.tcp.SparkTcpHealthCheckConnection;
import com.talvazo.ejb.spark.tcp.transport.ClientConnectionManager;
import com.talvazo.ejb.spark.tcp.transport.ClientSocketConnection;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * The manager of network connections to a set of endpoints.
 */

public abstract class ConnectionManager implements Serializable {

    private static final java.util.logging.Logger logger = java.util.logging.Logger
            .getLogger(com.talvazo.enterprise.ejb.util.LogCategory.EJB.getName());

    /**
     * Process-wide registry of managers keyed by descriptor equality; create always returns the
     * entry from here, so equal descriptors share one manager and one health checker.
     */
    private static final ConcurrentHashMap<ConnectionDescriptor, ConnectionManager> connectionManagers =
                                                                          new ConcurrentHashMap<ConnectionDescriptor, ConnectionManager>();
    /**
     * Maps a clone taken before construction to a soft reference to the descriptor registered
     * above. The clone is the lookup key because the constructor rewrites endpoints and
     * clusterName on the registered descriptor object itself. The referent may be cleared by the
     * collector, and create then builds a new manager.
     */
    private static final ConcurrentHashMap<ConnectionDescriptor, SoftReference<ConnectionDescriptor>> descriptorRefs =
                                                                                           new ConcurrentHashMap<ConnectionDescriptor, SoftReference<ConnectionDescriptor>>();

    /**
     * Live connections that select draws from. Structural changes happen under this manager's
     * monitor, while the selectors read it without locking and treat IndexOutOfBoundsException as
     * a sign that it shrank meanwhile.
     */
    private final List<SparkConnection> connections;

    /**
     * Returns the shared manager for the descriptor, building and registering one on first use.
     * Endpoints are resolved before the clone is taken, so the lookup key carries the resolved
     * addresses. If another thread registers the same descriptor while this one is constructing,
     * the freshly built manager is dropped without starting a health checker and the registered
     * one is returned.
     */
    public static ConnectionManager create(ConnectionDescriptor descriptor) throws Exception {
        // resolve the endpoints
        for (ConnectionInfo endpoint : descriptor.endpoints) {
            try {
                // A DNS failure only logs a warning; the endpoint stays in the list under its host
                // name, and the constructor sends it to the broken list if its member query then
                // fails.
                EjbSparkUtil.dnsEndpoint(endpoint);
            } catch (IOException ex) {
                // when can not get ip from dns, have a warning
                logger.log(Level.WARNING,
                        "Failed to query IP from DNS according to host name " + endpoint.getHost()
                                + ".", ex);
            }
        }
        // check the descripter in cache

        ConnectionDescriptor cloneDescriptor = (ConnectionDescriptor) descriptor.clone();
        // A hit returns the existing manager before any subclass is constructed, so a repeated
        // descriptor opens no connections and sends no queries.
        if (descriptorRefs.containsKey(cloneDescriptor)) {
            SoftReference<ConnectionDescriptor> finalDescriptorRef =
                                                descriptorRefs.get(cloneDescriptor);
            if (finalDescriptorRef != null) {
                ConnectionDescriptor finalDescriptor = finalDescriptorRef.get();
                if (finalDescriptor != null && connectionManagers.containsKey(finalDescriptor)) {
                    return connectionManagers.get(finalDescriptor);
                }
            }
        }
        ConnectionManager connMgr = null;
        // The subclass constructor does the network work: it queries each endpoint for cluster
        // members and health-checks them, and throws IOException when no endpoint answers or the
        // endpoints disagree on their cluster.
        switch (descriptor.protocol) {
            case HTTP:
                connMgr = new com.talvazo.ejb.spark.http.SparkHttpConnectionManager(descriptor);
                break;
            case TCP:
                connMgr = new SparkTcpConnectionManager(descriptor);
                break;
            default:
                throw new UnsupportedOperationException(descriptor.protocol.toString());
        }

        if (connMgr == null) {
            throw new UnsupportedOperationException(descriptor.protocol.toString());
        }
        // Double-checked registration: only the thread that actually registers a manager starts
        // its health checker, so a manager that loses the race never spawns a check thread.
        if (!connectionManagers.containsKey(descriptor)) {
            synchronized (connectionManagers) {
                if (!connectionManagers.containsKey(descriptor)) {
                    switch (descriptor.protocol) {
                        case HTTP:
                            connMgr.initHealthChecker();
                            connectionManagers.put(descriptor, connMgr);
                            break;
                        case TCP:
                            connMgr.initHealthChecker();
                            connectionManagers.put(descriptor, connMgr);
                            break;
                        default:
                            throw new UnsupportedOperationException(descriptor.protocol.toString());
                    }
                }
            }
        }
        // The soft reference points at the descriptor used as the registry key, so a later lookup
        // through the clone reaches the same registry entry.
        if (!descriptorRefs.containsKey(cloneDescriptor))
            descriptorRefs.put(cloneDescriptor, new SoftReference<ConnectionDescriptor>(descriptor));

        // Reads back from the registry instead of returning connMgr, so a caller that lost the
        // registration race still gets the manager registered first.
        return connectionManagers.get(descriptor);
    }

    /**
     * Connections that failed a query or a health check. Each check pass retests them and moves
     * recovered ones back to the live list; size and countBrokenConcurrent also count them.
     */
    private final List<SparkConnection> brokenConnections = new ArrayList<SparkConnection>();
    /**
     * One connection object per equal target, so repeated createConnection calls return the same
     * instance; this identity is what lets contains and remove on the live and broken lists find a
     * connection.
     */
    private final ConcurrentHashMap<ClusterInstanceInfo, SparkConnection> connectionCache =
                                                                          new ConcurrentHashMap<ClusterInstanceInfo, SparkConnection>();
    protected final ConnectionDescriptor descriptor;
    /**
     * Shared by the check thread and callers: checkWakeup wakes the check thread early, from
     * report or from a select that finds no live connection, and checkDone is signalled after
     * every check pass so a waiting select can go on.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final java.util.concurrent.locks.Condition checkWakeup = lock.newCondition();
    private final java.util.concurrent.locks.Condition checkDone = lock.newCondition();
    /**
     * Together with refreshing, lets only one caller at a time run an inline check pass when no
     * check thread is enabled; other callers wait up to 30 seconds for that pass and then return.
     */
    private final Object refreshMonitor = new Object();
    private volatile boolean refreshing = false;
    private final Random random = new Random();
    /**
     * Request round-robin counter; its value modulo the live list size is where each pick starts.
     */
    private final AtomicLong roundRobinCounter = new AtomicLong();
    private volatile CheckThread checkThread = null;

    /**
     * Counts every select call. Once per checkPeriod the check thread compares it with
     * lastSelectTimes and stops itself if no select happened during the period.
     */
    private AtomicLong selectTimes = new AtomicLong(0);
    private long lastSelectTimes = 0L;
    /**
     * Idle period in milliseconds, 600000 by default; startCheckThread raises it to twice the
     * check interval when the interval is at least this long.
     */
    private long checkPeriod = 600000L;
    // Next time to check the thread is still useful or not.
    private long nextCheckTime = System.currentTimeMillis() + checkPeriod;

    /**
     * Cluster name shared by all endpoints, or null when every endpoint is standalone; set by the
     * constructor and then used to reject member lists that belong to another cluster.
     */
    private String clusterName = null;

    private WeightedRoundRobin weightedRoundRobin = new WeightedRoundRobin();

    /**
     * Used instead of checkThread when the descriptor asks for one checker per cluster; obtained
     * in initHealthChecker.
     */
    private ClusterEndpointChecker clusterChecker = null;

    /**
     * Builds the live and broken lists by asking each configured endpoint for its cluster member
     * list. Either all answering endpoints report the same cluster name, or all are standalone and
     * answer with an empty list; any mix throws IOException. The first successful list becomes the
     * target list and later lists only add members not yet present. With load balancing enabled,
     * each target then gets a connection, reusing the one opened for a configured endpoint, and
     * the list is shuffled so sticky selection, which always takes the first entry, does not start
     * on the same endpoint every time.
     */
    protected ConnectionManager(ConnectionDescriptor descriptor) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Creating connection manager instance according to {0}.",
                    descriptor);
        }

        this.descriptor = descriptor;
        this.connections = new ArrayList<SparkConnection>();

        // Drops duplicate endpoints while keeping first-seen order, e.g. [a:1, b:2, a:1] becomes
        // [a:1, b:2]; the new list replaces the one on the caller's descriptor object.
        descriptor.endpoints = new ArrayList<ConnectionInfo>(new LinkedHashSet<ConnectionInfo>(
                descriptor.endpoints));

        // prepare connection objects for different endpoints and query cluster instance info.
        List<ClusterInstanceInfo> targets = null;

        for (ConnectionInfo endpoint : descriptor.endpoints) {
            ClusterInstanceInfo target = new ClusterInstanceInfo();
            target.setConnectionInfo(endpoint);
            // Configured endpoints start at weight 100; when load balancing is enabled, the weight
            // reported by the member query overwrites it below.
            target.setWeight(100);

            SparkConnection conn = createConnection(target);
            List<ClusterInstanceInfo> newTargets;
            try {
                // The member query goes over a separate health-check connection. Any Throwable,
                // not only IOException, sends the endpoint to the broken list and removes its
                // socket pool.
                newTargets = lbQuery(conn);

                // find out the ip corresponding to the host name.
                for (int i = 0; i < newTargets.size(); i++)
                    EjbSparkUtil.dnsEndpoint(newTargets.get(i).getConnectionInfo());
                // Sorted so member lists from different endpoints can be compared with equals here
                // and in checkConnections.
                Collections.sort(newTargets);
                // try to preserve the connecions.
                connections.add(conn);

                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(java.util.logging.Level.FINEST,
                            "Clustered instance list fetched from {0} is {1}.", new Object[] {
                                    endpoint, newTargets});
                }
            } catch (Throwable ex) {
                // when cannot connect to this endpoint, add it to the broken list.
                logger.log(Level.WARNING,
                        String.format(" Connection is refused by %s.", endpoint), ex);
                if (!brokenConnections.contains(conn))
                    brokenConnections.add(conn);
                // clear referenced cache
                ClientConnectionManager.getInstance().removeConnectionPool(endpoint, descriptor);
                continue;
            }

            // An empty list means a standalone endpoint. That is allowed only while no clustered
            // endpoint has answered, and the endpoint's own target then becomes its single member.
            if (newTargets.isEmpty()) {
                if (null != clusterName) {
                    throw new IOException(
                            "The endpoint(s) must be in a same cluster or all of them are standalone instances.");
                }
                newTargets.add(conn.getTarget());
            } else {
                String newTargetsClusterName = newTargets.get(0).getClusterName();
                if (null == clusterName) {
                    // A clustered answer after standalone ones, seen as a non-empty target list
                    // with no cluster name yet, breaks the rule that endpoints are all clustered
                    // or all standalone.
                    if (null != targets && targets.size() > 0) {
                        throw new IOException(
                                "The endpoint(s) must be in a same cluster or all of them are standalone instances.");
                    }
                    clusterName = newTargetsClusterName;
                } else {
                    if (!newTargetsClusterName.equals(clusterName)) {
                        throw new IOException(
                                "The endpoint(s) must be in a same cluster or all of them are standalone instances.");
                    }
                }
            }

            if (null == targets) {
                // Keep the first valid target list.
                targets = newTargets;
            } else {
                // merge the members not known yet into the target list.
                if (!newTargets.equals(targets)) {
                    for (ClusterInstanceInfo newTarget : newTargets) {
                        // Members already present or matching a broken endpoint are skipped, so an
                        // endpoint that refused the query is not brought back through another
                        // endpoint's member list.
                        if (!targets.contains(newTarget)
                                && !isDuplicateEndpoint(newTarget.getConnectionInfo())) {
                            targets.add(newTarget);
                        }
                    }
                }
            }
        }

        // Published on the descriptor before create calls initHealthChecker; the check thread uses
        // it in its name.
        descriptor.clusterName = clusterName;

        // Still null only if every endpoint failed its query, because the first successful answer
        // always sets targets.
        if (null == targets) {
            throw new IOException("No endpoint available. Connection is refused by "
                    + descriptor.endpoints + ".");
        }

        // Without load balancing only the configured endpoints that answered are live; with it,
        // every healthy reported member joins them.
        if (descriptor.lbEnabled) {
            for (ClusterInstanceInfo target : targets) {
                if (isDuplicateEndpoint(target.getConnectionInfo()))
                    continue;

                SparkConnection connection = null;
                for (SparkConnection conn : connections) {
                    // Matches on connection info, so the connection opened for a configured
                    // endpoint is reused and its target takes the weight the cluster reported.
                    if (conn.target.getConnectionInfo().equals(target.getConnectionInfo())) {
                        connection = conn;
                        break;
                    }
                }

                if (null != connection) {
                    // it exists already
                    connection.target.setWeight(target.getWeight());
                } else {
                    SparkConnection createdConn = createConnection(target);
                    // createConnection caches by target, so the second call below returns the very
                    // object just checked; a member failing this check is put on neither list.
                    boolean health = healthCheck(createdConn);

                    if (health) {
                        connections.add(createConnection(target));
                    }
                }
            }

            // randomize the order of the connections
            Collections.shuffle(connections);
        }
    }

    /**
     * Called by create only for the manager it registers, never by the constructor, so a manager
     * discarded after losing the registration race starts nothing. With checking disabled, select
     * runs check passes inline instead.
     */
    protected void initHealthChecker() {
        if (!descriptor.checkThreadEnabled)
            return;

        if (descriptor.checkThreadPerCluster) {
            ClusterEndpointChecker.ClusterDescriptorKey clusterDescriptorKey =
                    new ClusterEndpointChecker.ClusterDescriptorKey(clusterName, descriptor.protocol);
            // One checker per pair of cluster name and protocol, handed this manager.
            clusterChecker = ClusterEndpointChecker.create(clusterDescriptorKey, this);
        } else {
            startCheckThread();
        }
    }

    /**
     * Also used by select to replace a thread that stopped after an idle period. When the interval
     * is not shorter than checkPeriod, the period becomes twice the interval, e.g. an interval of
     * 900000 ms gives a period of 1800000 ms, so the thread gets about two timed wakeups before it
     * judges itself idle.
     */
    private void startCheckThread() {
        checkThread = new CheckThread();
        checkThread.interval = descriptor.checkInterval;
        if (descriptor.checkInterval >= checkPeriod) {
            checkPeriod = descriptor.checkInterval * 2;
            nextCheckTime = System.currentTimeMillis() + checkPeriod;
        }
        // Waiting for the start latch matters because a condition signal sent before the thread
        // waits is lost; once the latch opens, the thread is waiting, and any report or select
        // that takes the lock will wake it.
        checkThread.start();
        // expect checkThread start in 5 seconds
        checkThread.awaitStart();
    }

    /**
     * Tells whether an endpoint is already represented by a broken connection: either the
     * connection info is equal, or the broken host is one of this machine's IPs and the endpoint
     * is some local IP with the broken port. If listing local IPs throws, that broken entry is
     * skipped and the next one is tried.
     */
    private boolean isDuplicateEndpoint(ConnectionInfo endpoint) {
        // Check if it's a duplicate internet port
        brokenLoop: for (SparkConnection brokenConn : brokenConnections) {
            ConnectionInfo brokenConnInfo = brokenConn.getTarget().getConnectionInfo();
            if (brokenConnInfo.equals(endpoint))
                return true;

            // host + port is not equal, ip + port maybe equal.
            String brokenHost = brokenConnInfo.getHost();
            int brokenPort = brokenConnInfo.getPort();
            try {
                List<String> localIPs = EjbSparkUtil.listLocalIP();
                if (!localIPs.contains(brokenHost))
                    continue;

                for (String ip : localIPs) {
                    ConnectionInfo localConnInfo = new ConnectionInfo(ip, brokenPort);
                    if (localConnInfo.equals(endpoint))
                        return true;
                }
            } catch (Exception ex) {
                continue brokenLoop;
            }
        }
        return false;
    }

    /**
     * Counts live plus broken connections.
     */
    public int size() {
        return connections.size() + brokenConnections.size();
    }

    /**
     * Linear scan of the live list only, matching the host string and port exactly. The list is
     * read without the monitor, so an IndexOutOfBoundsException from a concurrent shrink is
     * treated as not found.
     */
    public SparkConnection getSparkConnection(String host, int port) {
        try {
            for (int i = 0; i < connections.size(); i++) {
                SparkConnection connection = connections.get(i);
                ConnectionInfo info = connection.getTarget().getConnectionInfo();
                if (info.getHost().equals(host) && info.getPort() == port) {
                    return connection;
                }
            }
            return null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Starts recovery when the live list is empty, in the way the descriptor's check mode asks,
     * then delegates to the configured policy. Every call adds to selectTimes, which keeps an
     * idle-stopping check thread running.
     */
    public SparkConnection select(boolean isJndiLookup) {

        selectTimes.incrementAndGet();

        // No check thread: the caller either runs a check pass itself or waits up to 30 seconds
        // for the one already running.
        if (!descriptor.checkThreadEnabled) {
            if (connections.isEmpty())
                refreshConnections();
        } else if (!descriptor.checkThreadPerCluster) {
            // The per-manager thread ends after an idle period, so a select restarts it; the
            // recheck inside the monitor keeps two callers from starting two threads.
            if (!checkThread.isAvailable()) {
                synchronized (this) {
                    if (!checkThread.isAvailable()) {
                        startCheckThread();
                    }
                }
            }
            if (connections.isEmpty()) {
                // Wakes the check thread and blocks up to 30 seconds for checkDone; if the pass
                // has not refilled the list by then, the policy below returns null.
                try {
                    lock.lock();
                    checkWakeup.signal();
                    try {
                        checkDone.await(30000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ex) {}
                } finally {
                    lock.unlock();
                }
            }
        } else {
            // Per-cluster mode hands both the liveness check and the wakeup to the shared cluster
            // checker.
            clusterChecker.checkBackEndThreadAvailable();

            if (connections.isEmpty())
                clusterChecker.notifyBackEndThreadToCheck();
        }

        // All three policies return null when the live list is empty.
        switch (descriptor.lbPolicy) {
            case SESSION_ROUND_ROBIN:
                return selectSticky();
            case REQUEST_ROUND_ROBIN:
                return selectRequestRoundRobin();
            case REQUEST_WEIGHT:
                return selectRequestWeight();
            default:
                logger.log(Level.SEVERE,
                        "The jndi property com.talvazo.jndi.spark.lb.policy {0} is invalid.",
                        descriptor.lbPolicy);
                throw new UnsupportedOperationException(
                        "The jndi property com.talvazo.jndi.spark.lb.policy " + descriptor.lbPolicy
                                + " is invalid.");
        }
    }

    /**
     * Uniform pick from the live list. If the list shrinks between size and get, it tries again,
     * and returns null once the list is empty. It does not add to selectTimes.
     */
    public SparkConnection selectRandom() {
        if (connections.isEmpty()) {
            return null;
        }

        try {
            return connections.get(random.nextInt(connections.size()));
        } catch (IndexOutOfBoundsException ex) {
            // try again
            return selectRandom();
        }
    }

    /**
     * Always the first live connection, so every caller of this manager sticks to one endpoint
     * until that connection is reported broken and removed from the list.
     */
    private SparkConnection selectSticky() {
        try {
            if (connections.isEmpty()) {
                return null;
            }
            return connections.get(0);
        } catch (IndexOutOfBoundsException ex) {
            // the list may shrink concurrently
            return null;
        }
    }


    /**
     * Starts at the shared counter modulo the list size, e.g. counter 7 with 3 connections starts
     * at index 1. With traffic control it walks the ring from there and takes the first connection
     * whose local in-flight count is below the fair share; without it, the start index is returned
     * directly.
     */
    private SparkConnection selectRequestRoundRobin() {
        try {
            int connSize = connections.size();
            if (connSize == 0) {
                return null;
            }
            if (connSize == 1) {
                SparkConnection target = connections.get(0);
                if (descriptor.trafficControl) {
                    target.connectionTaken();
                }
                return target;
            }
            long now = roundRobinCounter.incrementAndGet();
            int index = (int) (now % connSize);
            if (descriptor.trafficControl) {
                // Traffic-controlled picks using this descriptor's counter are serialized, so
                // computing the share and calling connectionTaken happen as one step.
                synchronized (descriptor.globalConcurrent) {
                    // 获取总并发数
                    int totalConcurrent = descriptor.globalConcurrent.get();
                    // In-flight calls still held by broken connections are left out of the count
                    // that is spread over live connections.
                    int hangupConcurrent = countBrokenConcurrent();
                    int activeConcurrent = totalConcurrent - hangupConcurrent;
                    int avgConcurrent = 1;
                    if (activeConcurrent > 0) {
                        // Ceiling division: 10 active calls over 3 connections gives a share of 4.
                        // With no active calls the share stays 1, so any idle connection
                        // qualifies.
                        avgConcurrent =
                                activeConcurrent / connSize + ((activeConcurrent % connSize == 0) ? 0
                                        : 1);
                    }
                    for (int i = 0; i < connSize; i++) {
                        SparkConnection target = connections.get(index);
                        // 比较本地连接的连接数，最后一个无论如何，都返回它。
                        if (avgConcurrent > target.localConcurrent.get()) {
                            target.connectionTaken();
                            return target;
                        }
                        index = (index + 1) % connSize;
                    }
                    // 未能找到
                    SparkConnection target = connections.get(index);
                    // After a full lap the index is back where it started, so when every
                    // connection is at or above its share, the starting connection is taken
                    // anyway.
                    target.connectionTaken();
                    return target;
                }
            } else {
                // Plain rotation; no in-flight count is changed.
                return connections.get(index);
            }
        } catch (IndexOutOfBoundsException ex) {
            // the list may shrink concurrently, try again
            return selectRequestRoundRobin();
        } catch (ArithmeticException ex) {
            // when the connection is broken, the connections array's length would come to 0,
            // in this case, there will be a divide by 0 exception when computing the index
            if (logger.isLoggable(Level.FINEST))
                logger.log(Level.FINEST, "The endpoint list is empty.");
            return null;
        }
    }

    /**
     * Without traffic control, returns the next pick of the weighted round-robin. With it, each
     * candidate gets a quota of active calls proportional to its weight, rounded up and at least
     * 1, and the first candidate in weighted order whose in-flight count is below its quota is
     * taken. After as many tries as there are connections it falls back to request round robin.
     */
    private SparkConnection selectRequestWeight() {
        try {
            int connSize = connections.size();
            if (connSize == 0)
                return null;

            if (connSize == 1) {
                SparkConnection target = connections.get(0);
                if (descriptor.trafficControl) {
                    target.connectionTaken();
                }
                return target;
            }

            if (descriptor.trafficControl) {
                synchronized (descriptor.globalConcurrent) {
                    // 获取总并发数
                    int totalConcurrent = descriptor.globalConcurrent.get();
                    int hangupConcurrent = countBrokenConcurrent();
                    int activeConcurrent = totalConcurrent - hangupConcurrent;
                    int sum = weightedRoundRobin.getTotalWeight();
                    for (int i = 0; i < connSize; i++) {
                        SparkConnection target = weightedRoundRobin.selectConnection();
                        int weight = target.getTarget().getWeight();
                        // Ceiling of active times weight over total: 10 active calls, weight 100
                        // and total 300 give 1000 / 300 = 3 remainder 100, so 4.
                        int dispatchCount =
                                activeConcurrent * weight / sum
                                        + ((activeConcurrent * weight % sum == 0) ? 0 : 1);
                        // at least one request per connection
                        if (dispatchCount <= 0) {
                            dispatchCount = 1;
                        }
                        if (dispatchCount > target.localConcurrent.get()) {
                            target.connectionTaken();
                            return target;
                        }
                    }
                    // 未能找到
                    return selectRequestRoundRobin();
                }
            } else {
                return weightedRoundRobin.selectConnection();
            }
        } catch (IndexOutOfBoundsException ex) {
            // the list may shrink concurrently, try again
            return selectRequestWeight();
        } catch (ArithmeticException ex) {
            // the list was emptied concurrently: the weighted selection divides by its size
            return null;
        }

    }

    /**
     * Asks the connection's endpoint for its cluster members through the connection from
     * createHealthCheckConnection, with this manager and the connection set in SparkClientContext
     * for the call. postInvoke runs even when the query throws, and the exception reaches the
     * caller.
     */
    protected List<ClusterInstanceInfo> lbQuery(SparkConnection conn) throws Throwable {
        try {
            SparkClientContext.preInvoke(this);
            SparkClientContext.setConnection(conn);
            ClusterInstanceInfo target = conn.getTarget();
            SparkConnection healthCheckConn = createHealthCheckConnection(target);
            return healthCheckConn.lbQuery();
        } finally {
            SparkClientContext.postInvoke();
        }
    }

    /**
     * Same context setup as lbQuery; a local target is checked through a local connection rather
     * than a remote health-check one.
     */
    protected boolean healthCheck(SparkConnection conn) {
        try {
            SparkClientContext.preInvoke(this);
            SparkClientContext.setConnection(conn);
            ClusterInstanceInfo target = conn.getTarget();
            SparkConnection healthCheckConn = createHealthCheckConnection(target);
            return healthCheckConn.healthCheck();
        } finally {
            SparkClientContext.postInvoke();
        }
    }

    /**
     * Called when a connection fails during use. Moves it from live to broken and, on the first
     * report only, logs and rebuilds the weighted tables; it then removes the TCP socket pool and
     * wakes the check thread, which retests broken connections. The unlocked contains check makes
     * reports for a connection that is not live return at once.
     */
    public void report(SparkConnection conn) {
        if (!connections.contains(conn))
            return;
        boolean firstReport = false;
        synchronized (this) {
            connections.remove(conn);
            if (!brokenConnections.contains(conn)) {
                brokenConnections.add(conn);
                firstReport = true;
            }
        }

        if (firstReport) {
            logger.log(Level.WARNING, "Connection {0} is broken.", conn.target.getConnectionInfo());
            weightedRoundRobin.modified();
        }

        if (conn instanceof SparkTcpConnection) {
            SparkTcpConnection tcpConn = (SparkTcpConnection) conn;
            ClusterInstanceInfo target = tcpConn.getTarget();
            ClientConnectionManager.getInstance().removeConnectionPool(
                    target.getConnectionInfo(), descriptor);
        }

        // do not refresh again, leave it to the check thread.
        lock.lock();
        // Only CheckThread waits on this condition, so in per-cluster or no-thread mode the signal
        // reaches no one.
        try {
            checkWakeup.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sums in-flight counts left on broken connections, reading the list by index without the
     * manager's monitor; the selectors call it while holding the descriptor's counter monitor.
     */
    private int countBrokenConcurrent() {
        int hangupConcurrent = 0;
        for (int i = 0; i < brokenConnections.size(); i++) {
            SparkConnection brokenConnection = brokenConnections.get(i);
            hangupConcurrent += brokenConnection.localConcurrent.get();
        }
        return hangupConcurrent;
    }

    /**
     * Java serialization writes the descriptor in place of the manager, so connections, locks and
     * threads are not part of the stream.
     */
    protected Object writeReplace() {
        return descriptor;
    }

    public ConnectionDescriptor getDescriptor() {
        return descriptor;
    }

    public String getClusterName() {
        return clusterName;
    }

    /**
     * Snapshot taken under the monitor; later changes to the manager do not show in the returned
     * list.
     */
    public List<SparkConnection> getConnections() {
        ArrayList<SparkConnection> connectionsCopy = new ArrayList<SparkConnection>();
        synchronized (this) {
            connectionsCopy.addAll(connections);
        }
        return connectionsCopy;
    }

    public List<SparkConnection> getBrokenConnections() {
        ArrayList<SparkConnection> brokenConnectionsCopy = new ArrayList<SparkConnection>();
        synchronized (this) {
            brokenConnectionsCopy.addAll(brokenConnections);
        }
        return brokenConnectionsCopy;
    }

    @Override
    public String toString() {
        return "ConnectionManager " + connections;
    }

    /**
     * Double-checked cache: the unlocked get serves the common case, and the locked recheck keeps
     * at most one connection object per equal target. A null from newConnection is not cached, so
     * the next call tries again.
     */
    public SparkConnection createConnection(ClusterInstanceInfo target) {
        SparkConnection sparkConn = connectionCache.get(target);
        if (null != sparkConn)
            return sparkConn;

        synchronized (connectionCache) {
            sparkConn = connectionCache.get(target);
            if (null == sparkConn) {
                sparkConn = newConnection(target);
                if (null != sparkConn)
                    connectionCache.put(target, sparkConn);
            }
        }

        return sparkConn;
    }

    /**
     * Local targets get a local connection and others a remote one; what counts as local is up to
     * the subclass.
     */
    private SparkConnection newConnection(ClusterInstanceInfo target) {
        if (this.isLocal(target.getConnectionInfo())) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Create local connection to {0}.",
                        target.getConnectionInfo());
            }
            return this.createLocalConnection(target);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Create remote connection to {0}.",
                    target.getConnectionInfo());
        }
        return this.createRemoteConnection(target);
    }

    /**
     * Unlike createConnection this does not go through the cache; a local target uses the same
     * local connection type as normal calls.
     */
    private SparkConnection createHealthCheckConnection(ClusterInstanceInfo target) {

        if (this.isLocal(target.getConnectionInfo())) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Create local connection to {0}.",
                        target.getConnectionInfo());
            }
            return this.createLocalConnection(target);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Create remote connection to {0}.",
                    target.getConnectionInfo());
        }
        return this.createRemoteHealthCheckConnection(target);
    }


    /**
     * Determines whether the specified connection information is referred to a local end-point.
     *
     * @param connectionInfo the connection information
     * @return true if the referred end-point is local, false otherwise.
     */
    protected abstract boolean isLocal(ConnectionInfo connectionInfo);

    /**
     * Creates a connection to a local end-point according to the specified target.
     *
     * @param target the target
     * @return the connection to the specified target
     */
    protected abstract SparkConnection createLocalConnection(ClusterInstanceInfo target);

    /**
     * Creates a connection to a remote end-point according to the specified target.
     *
     * @param target the target
     * @return the connection to the specified target
     */
    protected abstract SparkConnection createRemoteConnection(ClusterInstanceInfo target);

    /**
     * Creates a health check connection to a remote end-point according to the specified target.
     *
     * @param target the target
     * @return the connection to the specified target
     */
    protected abstract SparkConnection createRemoteHealthCheckConnection(ClusterInstanceInfo target);


    /**
     * Collects each connection's target in list order, for comparing the live targets with a
     * freshly queried member list.
     */
    private List<ClusterInstanceInfo> toClusterTargets(List<SparkConnection> connections) {
        List<ClusterInstanceInfo> result = new ArrayList<ClusterInstanceInfo>();

        for (SparkConnection conn : connections) {
            result.add(conn.target);
        }

        return result;
    }

    /**
     * Inline check pass for managers without a check thread. A caller that finds a pass running
     * waits up to 30 seconds and returns without running its own; refreshing is cleared and
     * waiters woken in finally, even if the pass throws.
     */
    private void refreshConnections() {

        synchronized (refreshMonitor) {
            if (refreshing) {
                try {
                    refreshMonitor.wait(30000);
                } catch (InterruptedException ex) {
                }
                return;
            }
            refreshing = true;
        }

        try {
            checkConnections();
        } finally {
            synchronized (refreshMonitor) {
                refreshing = false;
                refreshMonitor.notifyAll();
            }
        }
    }

    /**
     * One full check pass over snapshots of both lists taken under the monitor. With load
     * balancing it first finds a member list by asking live and then broken connections until one
     * answers for this cluster, then reconciles the live list with it and retests broken
     * connections. Without load balancing it only health-checks the known connections. The two
     * sets memoize results, so each connection is checked over the network at most once per pass.
     */
    private void checkConnections() {
        List<SparkConnection> connectionsCopy = new ArrayList<SparkConnection>();
        List<SparkConnection> brokenConnectionsCopy = new ArrayList<SparkConnection>();

        synchronized (this) {
            connectionsCopy.addAll(connections);
            brokenConnectionsCopy.addAll(brokenConnections);
        }

        // Per-pass memo of health results, shared by every checkHealth call below.
        Set<SparkConnection> checkedHealthConnections = new LinkedHashSet<SparkConnection>();
        Set<SparkConnection> checkedBadConnections = new LinkedHashSet<SparkConnection>();

        if (descriptor.lbEnabled) {

            // Firstly reassign the clustered members list.
            List<ClusterInstanceInfo> originalTargets = toClusterTargets(connectionsCopy);
            // for comparing
            Collections.sort(originalTargets);

            List<ClusterInstanceInfo> newTargets = new ArrayList<ClusterInstanceInfo>();

            // Query the clustering instant list.
            // The cluster query will go through all of the end point to find out if there is a member
            // of the cluster can tell the clustering members.

            ArrayList<SparkConnection> allConnections = new ArrayList<SparkConnection>();
            allConnections.addAll(connectionsCopy);
            allConnections.addAll(brokenConnectionsCopy);

            // Stops at the first connection whose filtered member list belongs to this cluster; if
            // none does, newTargets ends empty.
            for (int i = 0; i < allConnections.size(); i++) {

                SparkConnection conn = allConnections.get(i);
                try {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Start executing lbQuery() method of {0}.", conn);
                    }

                    newTargets = lbQuery(conn);

                    Iterator<ClusterInstanceInfo> targetIterator = newTargets.iterator();
                    while (targetIterator.hasNext()) {
                        ClusterInstanceInfo target = targetIterator.next();
                        // get ip from dns.
                        EjbSparkUtil.dnsEndpoint(target.getConnectionInfo());
                        // Each reported member is health-checked and failures are removed, so the
                        // list that is compared and reconciled below holds only healthy members.
                        SparkConnection checkConn = createConnection(target);
                        if (!checkHealth(checkConn, checkedHealthConnections,
                                checkedBadConnections)) {
                            targetIterator.remove();
                            // a member of another cluster is not this manager's to keep
                            if (Objects.equals(target.getClusterName(), clusterName))
                                markUnavailable(checkConn);
                        }
                    }

                    Collections.sort(newTargets);
                    if (isSameCluster(newTargets, clusterName)) {
                        // An empty list passes isSameCluster only when clusterName is null,
                        // meaning a standalone endpoint, which then stands for itself.
                        if (newTargets.isEmpty() && clusterName == null)
                            newTargets.add(conn.target);
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST,
                                    "Finish lbQuery() of {0}, return targets {1}.", new Object[] {
                                            conn, newTargets});
                        }
                        break;
                    }

                    logger.log(Level.WARNING,
                            "The endpoint {0} is not an insatance in cluster {1}.", new Object[] {
                                    conn.target.getConnectionInfo(), clusterName});
                    newTargets.clear();
                } catch (Throwable ex) {
                    // A connection whose query throws is marked unavailable and the next
                    // connection is asked.
                    checkedBadConnections.add(conn);
                    markUnavailable(conn);
                    newTargets = new ArrayList<ClusterInstanceInfo>();
                    continue;
                }

            }


            // next check status of endpoint listed in cluster instance list
            if (!originalTargets.equals(newTargets)) {
                // Reached only when the queried list differs from the live targets; an unchanged
                // list goes straight to retesting broken connections.
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST,
                            "The clustered instance list {0} has been updated to {1}.",
                            new Object[] {originalTargets, newTargets});
                }

                for (ClusterInstanceInfo target : newTargets) {

                    SparkConnection connection = null;
                    boolean addConnection = false;

                    // Known targets reuse their connection from either list, and a healthy one is
                    // left where it is, since the broken-list retest below can restore it. A
                    // target not seen before gets a connection and joins the live list only if
                    // healthy.
                    if (originalTargets.contains(target)) {
                        for (SparkConnection conn : allConnections) {
                            if (conn.target.equals(target)) {
                                connection = conn;
                                break;
                            }
                        }
                    } else {
                        connection = createConnection(target);
                        addConnection = true;
                    }

                    if (null == connection)
                        continue;

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.log(Level.FINEST, "Check whether the connection {0} is available.",
                                connection);
                    }

                    if (checkHealth(connection, checkedHealthConnections, checkedBadConnections)) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "The connection {0} is available.", connection);
                        }

                        if (addConnection) {
                            markAvailable(connection);
                        }
                    } else {
                        markUnavailable(connection);

                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "The connection {0} is unavailable.",
                                    connection);
                        }
                    }
                }

                for (Iterator<SparkConnection> iterator = connectionsCopy.iterator(); iterator
                        .hasNext();) {
                    SparkConnection conn = iterator.next();
                    // Only need find the lose of the connection's target, because
                    // they are valid or invalid already.
                    if (newTargets.contains(conn.target)) {
                        continue;
                    }
                    // Live connections missing from the new member list stay live only if they
                    // pass a health check.
                    if (!checkHealth(conn, checkedHealthConnections, checkedBadConnections)) {
                        markUnavailable(conn);
                    }
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Connection list has been updated to {0}.", connections);
                }
            }
            // refresh broken connections
            boolean recovered = false;
            // Retests the broken list as it was when the pass began; connections already checked
            // in this pass get their result from the memo without another call.
            for (int i = 0; i < brokenConnectionsCopy.size(); i++) {
                SparkConnection conn = brokenConnectionsCopy.get(i);

                // If broken connection is lose of information(e.g. cluster name),
                // refill it.
                String badConnClusterName = conn.target.getClusterName();
                List<ClusterInstanceInfo> queryTargets = new ArrayList<ClusterInstanceInfo>();
                // Only a broken connection with no cluster name is queried; its answer fills in
                // the name, or, when it belongs to another cluster, skips this connection's
                // retest.
                if (null == badConnClusterName) {
                    try {
                        queryTargets = lbQuery(conn);
                        if (!isSameCluster(queryTargets, clusterName)) {
                            queryTargets.clear();
                            continue;
                        }

                        if (queryTargets.isEmpty() && null == clusterName) {
                            // it is a standalone instance.
                            queryTargets.add(conn.target);
                        } else {
                            String newTargetsClusterName = queryTargets.get(0).getClusterName();
                            conn.target.setClusterName(newTargetsClusterName);
                        }
                    } catch (Throwable ex) {
                        // Recording the failed query makes the health check below return false
                        // from the memo.
                        checkedBadConnections.add(conn);
                        // conn was already in the broken list.
                    }
                }
                if (checkHealth(conn, checkedHealthConnections, checkedBadConnections)) {
                    logger.log(Level.INFO, "Broken connection {0} has been recovered.",
                            conn.getTarget());
                    markAvailable(conn);
                    recovered = true;
                }
            }

            if (recovered)
                logger.log(Level.INFO, "Connection list has been updated to {0}.", connections);
        } else {
            // without load balancing, only check the health of the known connections.
            for (int i = 0; i < brokenConnectionsCopy.size(); i++) {
                // Without load balancing the member list is never queried; recovery and failure
                // depend only on health checks of the connections already known.
                SparkConnection conn = brokenConnectionsCopy.get(i);

                if (checkHealth(conn, checkedHealthConnections, checkedBadConnections)) {
                    logger.log(Level.INFO, "Broken connection {0} has been recovered.",
                            conn.getTarget());
                    markAvailable(conn);
                }
            }

            for (int i = 0; i < connectionsCopy.size(); i++) {
                SparkConnection conn = connectionsCopy.get(i);
                if (!checkHealth(conn, checkedHealthConnections, checkedBadConnections)) {
                    logger.log(Level.INFO, "Connection {0} is broken.", conn);
                    markUnavailable(conn);
                }
            }
        }
    }

    /**
     * Moves a connection to the live list. For a TCP target without the keep-alive property, it
     * first makes sure a socket pool exists for the endpoint by opening one socket, registering
     * its pool and closing the socket; a communication failure there marks the connection
     * unavailable instead. The weighted tables are rebuilt only if the live list actually grew.
     */
    private void markAvailable(SparkConnection addConn) {

        SparkConnection healthConnection = createHealthCheckConnection(addConn.getTarget());
        if (healthConnection instanceof SparkTcpHealthCheckConnection) {
            // tcp connection, and try to establish connection and create pool
            try {
                // additional try to establish connection.
                boolean keepAlive = isKeepAlive(descriptor);
                // With keep-alive set no socket is opened here, and the connection goes straight
                // to the live list.
                if (keepAlive) {
                    // Nothing
                } else {
                    ClientConnectionManager mgr = ClientConnectionManager.getInstance();
                    ConnectionInfo connectionInfo = addConn.getTarget().getConnectionInfo();
                    ClientConnectionManager.ConnectionKey connectionKey =
                            new ClientConnectionManager.ConnectionKey(connectionInfo, descriptor);
                    if (mgr.isPoolAvailable(connectionKey)) {
                        // conn manager have workable pool for the endpoint
                    } else {
                        // conn manager don't know endpoint
                        SparkTcpHealthCheckConnection tcpHealthCheckConnection =
                                                      (SparkTcpHealthCheckConnection) healthConnection;

                        ClientSocketConnection clientSocketConnection = null;
                        try {
                            clientSocketConnection =
                                    tcpHealthCheckConnection.getConnection(mgr, keepAlive);
                            // Registers the pool behind the opened socket; the socket is closed in
                            // finally whether or not registration succeeds.
                            mgr.poolAvailable(connectionInfo, descriptor,
                                    clientSocketConnection.getConnectionPool());
                        } finally {
                            if (null != clientSocketConnection) {
                                clientSocketConnection.close();
                            }
                        }
                    }
                }
            } catch (SparkCommunicationException ignore) {
                markUnavailable(addConn);
                return;
            }
        }

        boolean connAdded = false;
        synchronized (this) {
            if (!connections.contains(addConn)) {
                connections.add(addConn);
                connAdded = true;
            }
            if (brokenConnections.contains(addConn)) {
                brokenConnections.remove(addConn);
            }
        }

        if (connAdded) {
            weightedRoundRobin.modified();
            logger.log(Level.INFO, "Connection {0} become available.",
                    addConn.target.getConnectionInfo());
        }
    }

    /**
     * Moves a connection to the broken list, adding it there even if it was never live. Only when
     * it was live are the weighted tables rebuilt, a warning logged and its socket pool removed.
     */
    private void markUnavailable(SparkConnection removeConn) {
        boolean connRemoved = false;
        synchronized (this) {
            if (connections.contains(removeConn)) {
                connections.remove(removeConn);
                connRemoved = true;
            }
            if (!brokenConnections.contains(removeConn)) {
                brokenConnections.add(removeConn);
            }
        }

        if (connRemoved) {
            weightedRoundRobin.modified();
            logger.log(Level.WARNING,
                    "Connection is refused by {0}, please make sure the server is running.",
                    removeConn.target.getConnectionInfo());
            ClientConnectionManager.getInstance().removeConnectionPool(
                    removeConn.target.getConnectionInfo(), descriptor);
        }

    }

    /**
     * Memoized health check for one pass: a connection already in either set returns its earlier
     * result without a network call. A failure also removes the endpoint's socket pool.
     */
    private boolean checkHealth(SparkConnection conn, Set<SparkConnection> checkedHealthConnections,
            Set<SparkConnection> checkedBadConnections) {
        if (checkedHealthConnections.contains(conn)) {
            return true;
        }
        if (checkedBadConnections.contains(conn)) {
            return false;
        }
        boolean health = healthCheck(conn);
        if (health) {
            checkedHealthConnections.add(conn);
        } else {
            checkedBadConnections.add(conn);
            // clear referenced cache
            ClientConnectionManager.getInstance().removeConnectionPool(
                    conn.target.getConnectionInfo(), descriptor);
        }

        return health;
    }

    /**
     * An empty list matches only a null cluster name, the standalone case. Otherwise only the
     * first member's name is compared, e.g. a list whose first member is in cluster c1 matches c1
     * and does not match null.
     */
    private boolean isSameCluster(List<ClusterInstanceInfo> newTargets, String clusterName) {
        if (newTargets.isEmpty()) {
            return null == clusterName;
        }

        String newTargetsClusterName = newTargets.get(0).getClusterName();
        // A member list of an instance outside any cluster carries no cluster name.
        return Objects.equals(newTargetsClusterName, clusterName);
    }

    /**
     * Applies a list of healthy connections supplied from outside. Connections already live are
     * skipped; the rest are made available when this manager load-balances a named cluster, and
     * otherwise only if this manager already holds them as broken.
     */
    public void mergeConnections(List<SparkConnection> clusterHealthConnection) {

        List<SparkConnection> clusterHealthConnectionsCopy = new ArrayList<SparkConnection>();
        clusterHealthConnectionsCopy.addAll(clusterHealthConnection);

        List<SparkConnection> connectionsCopy = new ArrayList<SparkConnection>();
        List<SparkConnection> brokenConnectionsCopy = new ArrayList<SparkConnection>();

        synchronized (this) {
            connectionsCopy.addAll(connections);
            brokenConnectionsCopy.addAll(brokenConnections);
        }

        List<SparkConnection> originalAllConnections = new ArrayList<SparkConnection>();
        originalAllConnections.addAll(connectionsCopy);
        originalAllConnections.addAll(brokenConnectionsCopy);

        clusterHealthConnectionsCopy.removeAll(connectionsCopy);
        for (SparkConnection conn : clusterHealthConnectionsCopy) {
            // in a load-balanced cluster, take every healthy member.
            if (descriptor.lbEnabled && null != clusterName) {
                markAvailable(conn);
            }
            // otherwise only the connections already known to this manager.
            else if (originalAllConnections.contains(conn)) {
                markAvailable(conn);
            }
        }
    }

    /**
     * Counterpart of mergeConnections for failures: connections already broken are skipped; the
     * rest are marked unavailable when this manager load-balances a named cluster, and otherwise
     * only if they are live here.
     */
    public void mergeBrokenConnections(List<SparkConnection> clusterBrokenConnections) {
        List<SparkConnection> clusterBrokenConnectionsCopy = new ArrayList<SparkConnection>();
        clusterBrokenConnectionsCopy.addAll(clusterBrokenConnections);

        List<SparkConnection> connectionsCopy = new ArrayList<SparkConnection>();
        List<SparkConnection> brokenConnectionsCopy = new ArrayList<SparkConnection>();

        synchronized (this) {
            connectionsCopy.addAll(connections);
            brokenConnectionsCopy.addAll(brokenConnections);
        }

        List<SparkConnection> originalAllConnections = new ArrayList<SparkConnection>();
        originalAllConnections.addAll(connectionsCopy);
        originalAllConnections.addAll(brokenConnectionsCopy);

        clusterBrokenConnectionsCopy.removeAll(brokenConnectionsCopy);
        for (SparkConnection conn : clusterBrokenConnectionsCopy) {
            if (descriptor.lbEnabled && null != clusterName) {
                markUnavailable(conn);
            } else if (originalAllConnections.contains(conn)) {
                markUnavailable(conn);
            }
        }
    }

    /**
     * Groups ports under each host, drops repeated ports and sorts hosts and ports as strings,
     * e.g. b:2, a:9, a:10, a:9 give [a:10:9][b:2], because "10" sorts before "9".
     */
    private String endpointsToString(List<ConnectionInfo> endpoints) {
        Map<String, List<String>> endpointMap = new HashMap<String, List<String>>();
        for (ConnectionInfo connectionInfo : endpoints) {
            String host = connectionInfo.getHost();
            String port = "" + connectionInfo.getPort();

            List<String> ports = endpointMap.get(host);
            if (ports == null) {
                ports = new ArrayList<String>();
                endpointMap.put(host, ports);
            }
            if (!ports.contains(port)) {
                ports.add(port);
            }
        }
        List<String> hosts = new ArrayList<String>(endpointMap.keySet());
        Collections.sort(hosts);
        StringBuilder endpointBuffer = new StringBuilder();
        for (String host : hosts) {
            endpointBuffer.append("[").append(host);
            List<String> ports = endpointMap.get(host);
            Collections.sort(ports);
            for (String port : ports) {
                endpointBuffer.append(":");
                endpointBuffer.append(port);
            }
            endpointBuffer.append("]");
        }
        return endpointBuffer.toString();
    }

    /**
     * Daemon thread that runs a check pass every interval milliseconds or when woken, signals
     * checkDone after each pass, and ends after an idle period with no selects.
     */
    private class CheckThread extends Thread {
        /**
         * Default only; startCheckThread overwrites it with the descriptor's interval before
         * starting the thread.
         */
        private int interval = 120 * 1000;
        private volatile boolean running = true;
        private final CountDownLatch startLatch = new CountDownLatch(1);

        public CheckThread() {
            String endpointDesc = endpointsToString(descriptor.endpoints);
            String clusterName = descriptor.clusterName;
            if (clusterName == null) {
                clusterName = "alone-instances";
            }
            // Standalone managers get alone-instances in place of a cluster name, e.g.
            // load-balance-check-thread-alone-instances-[h:1].
            setName("load-balance-check-thread-" + clusterName + "-" + endpointDesc);
            setDaemon(true);
        }

        public boolean isAvailable() {
            return running;
        }

        /**
         * Reads the latch count under the lock but waits after releasing it, because run counts
         * the latch down only after acquiring that same lock. Returns after at most 5 seconds even
         * if the thread never started.
         */
        public void awaitStart() {
            long latchCount = 0;
            try {
                lock.lock();
                latchCount = startLatch.getCount();
            } finally {
                lock.unlock();
            }
            if (latchCount > 0) {
                try {
                    startLatch.await(5000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignore) {}
            }
        }

        @Override
        public void run() {
            while (running) {
                try {
                    lock.lock();
                    // Counting down while holding the lock, just before await releases it,
                    // guarantees that any signaller who then takes the lock finds this thread
                    // waiting. A timeout, a signal and an interrupt all lead to a check pass.
                    startLatch.countDown();
                    checkWakeup.await(interval, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {} finally {
                    lock.unlock();
                }

                // The idle test comes before the pass, so a stopping thread still runs one last
                // pass and signals checkDone before the loop ends.
                stopIfIdle();

                checkConnections();

                try {
                    lock.lock();
                    // signalAll releases every select waiting for recovery, not just one of them.
                    checkDone.signalAll();
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Once per checkPeriod, asks how many selects happened since the last comparison; zero
         * stops the loop after the current pass.
         */
        private void stopIfIdle() {
            long currentTime = System.currentTimeMillis();
            if (currentTime >= nextCheckTime) {
                nextCheckTime = System.currentTimeMillis() + checkPeriod;
                if (getSelectTimesInPeriod() == 0) {
                    running = false;
                }
            }
        }

    }

    /**
     * Returns the selects since the previous call and moves the baseline, so each call consumes
     * the count, e.g. totals 50 and then 80 give 30.
     */
    public long getSelectTimesInPeriod() {
        long currentSelectTimes = selectTimes.get();
        long result = currentSelectTimes - lastSelectTimes;
        lastSelectTimes = currentSelectTimes;
        return result;
    }

    /**
     * Only a String value equal to "true", ignoring case, turns keep-alive on; an absent property
     * means false.
     */
    private boolean isKeepAlive(ConnectionDescriptor descriptor) {
        Hashtable properties = descriptor.properties;
        if (properties
                .containsKey(EjbSparkConstants.SPARKTCP_SOCKET_HEALTH_KeepAlive)) {
            return "true"
                    .equalsIgnoreCase((String) properties
                            .get(EjbSparkConstants.SPARKTCP_SOCKET_HEALTH_KeepAlive));
        }
        return false;
    }

    /**
     * Interleaved weighted round robin over the live list: the index cycles through the list, each
     * new lap lowers a threshold by the gcd of the weights and resets it to the largest weight
     * when it reaches zero or below, and a connection is picked when its weight reaches the
     * threshold. With weights 100 and 50 the first connection is picked twice for each pick of the
     * second. Tables are built from the live list by init and rebuilt through modified when the
     * list changes.
     */
    private class WeightedRoundRobin {
        private int totalWeight = 0;
        private int currentWeight = 0;
        /**
         * Starts at -1 so the first pick begins at position 0, which also lowers the threshold and
         * resets it to the largest weight.
         */
        private int index = -1;
        private boolean dirty = false;
        private int cachedGcd = 0;
        int[] weights = null;
        int maxWeight = 0;

        /**
         * Rebuilds weights, total and maximum and marks the gcd stale; index and currentWeight
         * carry over to the rebuilt tables.
         */
        public synchronized void modified() {
            dirty = true;
            init();
        }

        /**
         * Builds the tables on first use, or again whenever the total is zero.
         */
        public synchronized int getTotalWeight() {
            if (totalWeight == 0) {
                init();
            }

            return totalWeight;
        }

        public synchronized void init() {
            int connSize = connections.size();
            weights = new int[connSize];
            maxWeight = 0;
            totalWeight = 0;
            for (int i = 0; i < connSize; i++) {
                SparkConnection conn = connections.get(i);
                int weight = conn.getTarget().getWeight();
                weights[i] = weight;
                totalWeight += weight;
                if (weight > maxWeight) {
                    maxWeight = weight;
                }
            }
        }

        /**
         * Weights are read from the live targets while the maximum and gcd come from the tables.
         * Trace with weights 100 and 50, gcd 50, max 100: index 0 lowers 0 to -50, resets to 100,
         * picks A; index 1 skips B; index 0 lowers to 50, picks A; index 1 picks B since 50
         * reaches 50; the next index 0 lowers to 0 and resets to 100, so the order A, A, B
         * repeats.
         */
        public synchronized SparkConnection selectConnection() {
            int connSize = connections.size();

            if (null == weights) {
                init();
            }

            int gcd = cachedGcd(weights);

            for (;;) {
                index = (index + 1) % connSize;
                if (index == 0) {
                    currentWeight -= gcd;
                    if (currentWeight <= 0) {
                        currentWeight = maxWeight;
                    }
                }

                SparkConnection target = connections.get(index);
                int weight = target.getTarget().getWeight();
                // take the first connection whose weight reaches the current weight
                if (weight >= currentWeight) {
                    return target;
                }
            }
        }

        /**
         * Recomputes only when the tables changed or the cached value is 0, so a stable list pays
         * for the gcd once.
         */
        private int cachedGcd(int[] weights) {
            // use cached gcd to reduce calculating time
            if (dirty || cachedGcd == 0) {
                cachedGcd = gcd(weights);
                dirty = false;
            }
            return cachedGcd;
        }

        /**
         * Carries a running gcd in first and reduces each next weight against it by repeated
         * remainders, returning 1 as soon as either value or a remainder is 1. Trace for [100, 50,
         * 75]: 100 and 50 leave remainder 0, so first becomes 50; then 75 % 50 is 25, second
         * becomes 25, 50 % 25 is 0, so first becomes 25, the result.
         */
        private int gcd(int[] weights) {
            // return 0 if the first weight is 0
            int first = weights[0];
            int second = 0;
            if (first == 0) {
                return 0;
            }
            for (int i = 1; i < weights.length; i++) {
                second = weights[i];
                // if we gonna find 1 in this array, the gcd is 1
                if (first == 1 || second == 1) {
                    return 1;
                }

                // Loops until second divides first and is not smaller than it; at that point first
                // holds the gcd of the pair.
                while (first % second != 0 || second < first) {
                    int remainder = 0;
                    if (first > second) {
                        remainder = first % second;
                    } else {
                        remainder = second % first;
                    }
                    if (remainder == 1) {
                        return 1;
                    }

                    // replace the larger one by the remainder
                    if (remainder != 0) {
                        if (first > second) {
                            first = remainder;
                        } else {
                            second = remainder;
                        }
                        continue;
                    } else { // remainder is 0
                        if (first > second) {
                            first = second;
                        }
                        break;// switch current elements
                    }
                }
            }
            return first;
        }
    }

}
