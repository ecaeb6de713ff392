/*
 * Keeps one shared list of healthy connections and one of broken connections for each cluster,
 * where a cluster is keyed by cluster name and protocol, and refreshes both lists on a daemon
 * thread. create() finds or registers the checker for a key in a static map. Every
 * ConnectionManager of that cluster adds its connections to the checker and is later given the
 * merged lists. The thread wakes after an interval or on notifyBackEndThreadToCheck, asks a
 * connection for the cluster's current instances, health-checks them, moves connections between
 * the two lists and pushes copies back to each manager. It stops itself when no manager selected a
 * node during a reset period, and checkBackEndThreadAvailable starts a new one. The lists are
 * guarded by this object's monitor, the manager list by its own monitor, and the wake and done
 * signals by a ReentrantLock.
 */
package com.talvazo.ejb.spark;

import com.talvazo.ejb.spark.tcp.transport.ClientConnectionManager;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * 为同一个集群（集群名与协议相同）的服务器实例维护一个连接列表，在此列表中剔除不可用的实例，加入恢复的实例
 * 此类保证，同一个集群中只有一个“ClusterEndpointChecker”实例。
 */
public class ClusterEndpointChecker {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    /**
     * Maps each cluster key to its checker; all access in this class synchronizes on the map
     * itself.
     */
    private static final HashMap<ClusterDescriptorKey, ClusterEndpointChecker> instances =
            new HashMap<>();

    /**
     * 创建ClusterEndpointChecker实例，保证一个集群一个实例
     */
    public static ClusterEndpointChecker create(ClusterDescriptorKey clusterDescriptorKey,
            ConnectionManager connMgr) {
        ClusterEndpointChecker clusterEndpointChecker;
        // Holding the map lock across construction and thread start means two callers with the
        // same key cannot both build a checker; a later caller only adds its manager to the
        // existing one.
        synchronized (instances) {
            if (instances.containsKey(clusterDescriptorKey)) {
                clusterEndpointChecker = instances.get(clusterDescriptorKey);
                clusterEndpointChecker.addConnectionManager(connMgr);
            } else {
                clusterEndpointChecker = new ClusterEndpointChecker(clusterDescriptorKey);
                // The manager is added before the thread starts because the thread's interval is
                // computed from the registered managers.
                clusterEndpointChecker.addConnectionManager(connMgr);
                // This blocks for up to 5 seconds, waiting for the thread to start, while the map
                // lock is still held.
                clusterEndpointChecker.initCheckThread();
                instances.put(clusterDescriptorKey, clusterEndpointChecker);
            }
        }
        return  clusterEndpointChecker;
    }

    private final ClusterDescriptorKey key;
    private final List<ConnectionManager> connectionManagers = new ArrayList<>();
    /**
     * markHealthy and markBroken move a connection between these two lists under this object's
     * monitor, so a connection sits in at most one of them and at most once.
     */
    private final List<SparkConnection> connections = new ArrayList<>();
    private final List<SparkConnection> brokenConnections = new ArrayList<>();

    /**
     * Volatile so that a caller of checkBackEndThreadAvailable sees a thread that initCheckThread
     * replaced on another thread.
     */
    private volatile ClusterCheckThread checkThread = null;

    /**
     * The lock only pairs the wake and done signals between callers and the thread; it does not
     * guard the connection lists.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition wakeCondition = lock.newCondition();
    private final Condition doneCondition = lock.newCondition();

    /** 设定一个key对应的检测线程的检查周期
     *  默认10分钟，到期后若周期内没有调用则停止检测线程
     */
    private long resetPeriod = 600000;
    /**
     * Read and advanced by the check thread in stopIfIdle, and reset by initCheckThread when the
     * period is widened.
     */
    private long resetDeadline = System.currentTimeMillis() + resetPeriod;

    private ClusterEndpointChecker(ClusterDescriptorKey clusterDescriptorKey) {
        this.key = clusterDescriptorKey;
    }

    /**
     * The thread waits for the smallest manager checkInterval, which can never be above 120000 ms.
     * If the largest interval reaches the reset period, the period becomes twice that interval.
     */
    protected void initCheckThread() {
        checkThread = new ClusterCheckThread();
        checkThread.intervalMillis = minCheckInterval();
        int maxCheckInterval = maxCheckInterval();
        if (maxCheckInterval >= resetPeriod) {
            //check interval较大时，就相应调大检查周期
            resetPeriod = maxCheckInterval * 2;
            resetDeadline = System.currentTimeMillis() + resetPeriod;
        }
        checkThread.start();
        // Returns once run() has counted down the start latch, or after 5 seconds.
        checkThread.awaitStart();
    }

    /**
     * A manager whose name or protocol differs from this key is ignored, and a manager that is
     * already registered is not merged again. Otherwise, only the connections not already held
     * here are taken over.
     */
    protected void addConnectionManager(ConnectionManager connMgr) {
        //判断ConnMgr是否和当前实例属于同一个集群（集群名与协议相同），
        //若是，则把ConnMgr的连接合并到ClusterEndpointChecker
        String clusterNameOfConnMgr = connMgr.getClusterName();
        SparkProtocol sparkProtocolOfConnMgr = connMgr.getDescriptor().protocol;
        ClusterDescriptorKey clusterDescriptorKeyForConnMgr = new ClusterDescriptorKey(clusterNameOfConnMgr, sparkProtocolOfConnMgr);
        if (clusterDescriptorKeyForConnMgr.equals(key)) {
            boolean added = false;
            synchronized (connectionManagers) {
                if (!connectionManagers.contains(connMgr)) {
                    connectionManagers.add(connMgr);
                    added = true;
                }
            }
            if (added) {
                List<SparkConnection> connMgrHealthConn = connMgr.getConnections();
                List<SparkConnection> connMgrBrokenConn = connMgr.getBrokenConnections();
                List<SparkConnection> connectionsCopy = new ArrayList<>();
                List<SparkConnection> brokenConnectionsCopy = new ArrayList<>();
                // Snapshots are taken under the monitor so that the filtering below runs without
                // holding it.
                synchronized (this) {
                    connectionsCopy.addAll(connections);
                    brokenConnectionsCopy.addAll(brokenConnections);
                }
                connMgrHealthConn.removeAll(connectionsCopy);
                connMgrBrokenConn.removeAll(brokenConnectionsCopy);
                // Healthy connections are marked before broken ones, so a connection found in both
                // of the manager's lists ends up broken.
                for (SparkConnection conn: connMgrHealthConn) {
                    markHealthy(conn);
                }
                for (SparkConnection conn: connMgrBrokenConn) {
                    markBroken(conn);
                }
            }
        }
    }

    /**
     * 检测线程不可用时，重新创建并启动检测线程
     */
    public void checkBackEndThreadAvailable() {
        // The unsynchronized test keeps the usual call cheap; the second test under the monitor
        // stops two callers from both starting a thread.
        if (!checkThread.isAvailable()) {
            synchronized (this) {
                if (!checkThread.isAvailable()) {
                    // stopIfIdle moves the deadline forward before the old thread stops, so the
                    // new thread gets close to a full period before it is judged idle again.
                    initCheckThread();
                }
            }
        }
    }

    /**
     * 通知后台线程运行，做一次检测工作
     * 最多等待30秒后返回
     */
    public void notifyBackEndThreadToCheck() {
        // A signal reaches the thread only while it waits on wakeCondition. If it is in the middle
        // of a round, the caller simply waits for that round's done signal, and if the thread has
        // stopped, the call returns after 30 seconds.
        try {
            lock.lock();
            wakeCondition.signal();
            //等待检测线程完成一次检测工作
            try {
                // Awaiting releases the lock, which lets the signalled thread reacquire it, leave
                // its wait and later signal done.
                doneCondition.await(30_000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                //ignore
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Starts from 120000, so the result never exceeds it; managers with 30000 and 300000 give
     * 30000.
     */
    private int minCheckInterval() {
        int minCheckInterval = 120000;
        synchronized (connectionManagers) {
            for (ConnectionManager connMgr:connectionManagers) {
                if (connMgr.descriptor.checkInterval < minCheckInterval) {
                    minCheckInterval = connMgr.descriptor.checkInterval;
                }
            }
        }
        return minCheckInterval;
    }

    /**
     * Starts from 120000, so the result is never below it; managers with 30000 and 300000 give
     * 300000.
     */
    private int maxCheckInterval() {
        int maxCheckInterval = 120000;
        synchronized (connectionManagers) {
            for (ConnectionManager connMgr:connectionManagers) {
                if (connMgr.descriptor.checkInterval > maxCheckInterval) {
                    maxCheckInterval = connMgr.descriptor.checkInterval;
                }
            }
        }
        return maxCheckInterval;
    }

    /**
     * One round has three steps. It first takes an instance list from the first connection,
     * healthy ones before broken ones, whose query succeeds and names this cluster. It then
     * reconciles the healthy list against that instance list, and finally retries the broken
     * connections. Health results are cached in two sets, so a connection already judged in this
     * round is not probed again.
     */
    private void checkConnections() {
        List<SparkConnection> connectionsCopy = new ArrayList<>();
        List<SparkConnection> brokenConnectionsCopy = new ArrayList<>();
        synchronized (this) {
            connectionsCopy.addAll(connections);
            brokenConnectionsCopy.addAll(brokenConnections);
        }
        Set<SparkConnection> checkedHealthConnections = new LinkedHashSet<>();
        Set<SparkConnection> checkedBadConnections = new LinkedHashSet<>();
        //get cluster instances
        List<ClusterInstanceInfo> originalTargets = toTargets(connectionsCopy);
        //ensure every target is sorted by order
        Collections.sort(originalTargets);
        //lookup the new list
        List<ClusterInstanceInfo> newTargets = new ArrayList<>();
        // Broken connections come last, so a broken connection is queried only when every
        // connection before it failed or named another cluster.
        ArrayList<SparkConnection> allConnections = new ArrayList<>();
        allConnections.addAll(connectionsCopy);
        allConnections.addAll(brokenConnectionsCopy);
        for (int i = 0; i < allConnections.size(); ++i) {
            SparkConnection conn = allConnections.get(i);
            try {
                if (logger.isLoggable(Level.FINEST))
                    logger.log(Level.FINEST, "Start executing lbQuery() method of {0}.", conn);

                //通过该连接查询集群实例列表
                newTargets = queryClusterInstances(conn);
                //check the connection in newTargets, if it's unavailable, move it out of new targets
                //check every instance in new list available
                for (Iterator<ClusterInstanceInfo> targetIterator = newTargets.iterator(); targetIterator.hasNext(); ) {
                    //check
                    ClusterInstanceInfo target = targetIterator.next();

                    EjbSparkUtil.dnsEndpoint(target.getConnectionInfo());

                    // A new connection object is built for each reported instance; whether it hits
                    // this round's cache depends on SparkConnection equality.
                    SparkConnection checkConn = createConnection(target);
                    // Unreachable instances are dropped from the list, and only those named for
                    // this cluster are marked broken, so an unreachable instance of another
                    // cluster never joins these lists.
                    if (!checkConnectionHealth(checkConn, checkedHealthConnections, checkedBadConnections)) {
                        //move bad connection out of new targets
                        targetIterator.remove();
                        //mark bad connection broken, if it is a member of this cluster
                        if (Objects.equals(target.getClusterName(), key.clusterName)) {
                            markBroken(checkConn);
                        }
                    }
                }
                // Sorted so that equals can compare it with the sorted originalTargets below.
                Collections.sort(newTargets);

                //判断newTargets是否正确
                if (isSameCluster(newTargets, key.clusterName)) {
                    //特殊处理：集群名为null，且没有一个心跳是正常的
                    if (newTargets.isEmpty() && key.clusterName == null) {
                        // Without a cluster name, an empty reply still keeps the queried
                        // connection's own instance as the only target.
                        newTargets.add(conn.target);
                    }
                    if (logger.isLoggable(Level.FINEST))
                        logger.log(Level.FINEST, "Finish lbQuery() of {0}, return targets {1}.",
                                new Object[] {conn, newTargets});
                    // The first accepted list ends the search, and later connections are not
                    // queried in this step.
                    break;
                } else {
                    logger.log(Level.WARNING,
                            "The endpoint {0} is not an insatance in cluster {1}.",
                            new Object[]{conn.target.getConnectionInfo(),
                                         key.clusterName});
                    //错误的cluster
                    newTargets.clear();
                }
            } catch (Throwable ex) {
                //if it's an unknown exception, just mark the connection to broken connections
                    checkedBadConnections.add(conn);
                    // A failed query, including one thrown while probing or building a connection,
                    // marks the queried connection broken and empties the targets before the next
                    // connection is tried.
                    markBroken(conn);
                    newTargets = new ArrayList<>();
            }
        }
        // When no connection gave an accepted list, newTargets is empty here, so a non-empty
        // original list differs and every current healthy connection is probed below.
        if (!originalTargets.equals(newTargets)) {
            if (logger.isLoggable(Level.FINEST))
                logger.log(Level.FINEST, "The clustered instance list {0} has been updated to {1}.",
                        new Object[] {originalTargets, newTargets});

            //check every new target, and update connections
            for (ClusterInstanceInfo target : newTargets) {
                SparkConnection connection = null;
                boolean addConnection = false;
                // originalTargets comes only from healthy connections, so a known instance is
                // already in the healthy list; a new instance gets a fresh connection that is
                // added only if its probe passes.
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
                // Null when no held connection matches the target, or when no manager exists to
                // build one.
                if (connection == null) {
                    continue;
                }

                if (logger.isLoggable(Level.FINEST))
                    logger.log(Level.FINEST, "Check whether the connection {0} is available.", connection);

                if (checkConnectionHealth(connection, checkedHealthConnections, checkedBadConnections)) {
                    if (logger.isLoggable(Level.FINEST))
                        logger.log(Level.FINEST, "The connection {0} is available.", connection);

                    if (addConnection) {
                        markHealthy(connection);
                    }
                } else {
                    //mark the unavailable connection broken
                    markBroken(connection);
                    if (logger.isLoggable(Level.FINEST))
                        logger.log(Level.FINEST, "The connection {0} is unavailable.", connection);
                }
            }
            //check original connections not in new targets
            for (Iterator<SparkConnection> iterator = connectionsCopy.iterator(); iterator.hasNext(); ) {
                SparkConnection conn = iterator.next();
                // A healthy connection no longer reported stays healthy while it still answers;
                // only one that fails its probe is moved to broken.
                if (!newTargets.contains(conn.target)
                        && !checkConnectionHealth(conn, checkedHealthConnections, checkedBadConnections)) {
                    markBroken(conn);
                }
            }
            //log the updated healthy connections.
            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, "Connection list has been updated to {0}.", connections);
        }
        //repair the broken connections
        boolean recovered = false;
        // This loop walks the broken snapshot taken at the start, so connections marked broken
        // during this round are first retried in the next one.
        for (int i = 0; i < brokenConnectionsCopy.size(); ++i) {
            SparkConnection conn = brokenConnectionsCopy.get(i);
            String badConnClusterName = conn.target.getClusterName();
            List<ClusterInstanceInfo> queryTargets = new ArrayList<ClusterInstanceInfo>();
            //Condition: sole connection, it doesn't connect to a specified cluster
            if ((badConnClusterName == null)) {
                // A broken connection without a cluster name first asks for the instance list. If
                // the list names another cluster, the connection is skipped and stays broken;
                // otherwise the connection takes the cluster name from the reply.
                try {
                    queryTargets = queryClusterInstances(conn);
                    if (!isSameCluster(queryTargets, key.clusterName)) {
                        //错误的cluster
                        queryTargets.clear();
                        continue;
                    }
                    //特殊处理：集群名为null，且没有一个心跳是正常的
                    if (queryTargets.isEmpty() && key.clusterName == null) {
                        queryTargets.add(conn.target);
                    }else{
                        // The list cannot be empty here, because an empty reply passes
                        // isSameCluster only with a null key name, which takes the branch above.
                        String newTargetsClusterName = queryTargets.get(0).getClusterName();
                        conn.target.setClusterName(newTargetsClusterName);
                    }
                } catch (Throwable ex) {
                    //if it's an unknown exception, just mark the connection to broken connections
                    checkedBadConnections.add(conn);                
                }
            }

            // A connection whose query failed is already in the bad set, so it stays broken
            // without a probe; any other connection is probed or reuses this round's result.
            if (checkConnectionHealth(conn, checkedHealthConnections, checkedBadConnections)) {
                logger.log(Level.INFO, "Broken connection {0} has been recovered.", conn.getTarget());
                markHealthy(conn);
                recovered = true;
            }
        }
        if (recovered) {
            logger.log(Level.INFO, "Connection list has been updated to {0}.", connections);
        }
    }

    /**
     * Runs after each round and hands every registered manager the same snapshots of the healthy
     * and broken lists.
     */
    private void mergeIntoConnectionManagers() {
        List<ConnectionManager> connMgrsCopy = new ArrayList<>();
        synchronized (connectionManagers) {
            connMgrsCopy.addAll(connectionManagers);
        }
        List<SparkConnection> connectionsCopy = new ArrayList<>();
        List<SparkConnection> brokenConnectionsCopy = new ArrayList<>();
        synchronized (this) {
            connectionsCopy.addAll(connections);
            brokenConnectionsCopy.addAll(brokenConnections);
        }
        for (ConnectionManager connMgr: connMgrsCopy) {
            // The lists are copied under this object's monitor, so a manager added meanwhile
            // cannot change them during the merge.
            connMgr.mergeConnections(connectionsCopy);
            connMgr.mergeBrokenConnections(brokenConnectionsCopy);
        }
    }

    /**
     * Only the first registered manager performs the query; with no manager the result is an empty
     * list.
     */
    private List<ClusterInstanceInfo> queryClusterInstances(SparkConnection conn) throws Throwable {
        List<ClusterInstanceInfo> newTargets = new ArrayList<>();
        List<ConnectionManager> connMgrsCopy = new ArrayList<>();
        synchronized (connectionManagers) {
            connMgrsCopy.addAll(connectionManagers);
        }
        if (connMgrsCopy.size() > 0) {
            ConnectionManager connMgr = connMgrsCopy.get(0);
            return connMgr.lbQuery(conn);
        }
        return newTargets;
    }

    /**
     * With no manager this returns false, so every connection then counts as bad.
     */
    private boolean checkHealth(SparkConnection conn) {
        List<ConnectionManager> connMgrsCopy = new ArrayList<>();
        synchronized (connectionManagers) {
            connMgrsCopy.addAll(connectionManagers);
        }
        if (connMgrsCopy.size() > 0) {
            ConnectionManager connMgr = connMgrsCopy.get(0);
            return connMgr.healthCheck(conn);
        }
        return false;
    }

    private List<ClusterInstanceInfo> toTargets(List<SparkConnection> connections) {
        List<ClusterInstanceInfo> result = new ArrayList<>();
        for (SparkConnection conn: connections) {
            result.add(conn.target);
        }
        return result;
    }

    /**
     * A failed probe also removes the pool that ClientConnectionManager holds for the target's
     * endpoint and descriptor.
     */
    private boolean checkConnectionHealth(SparkConnection conn,
            Set<SparkConnection> checkedHealthConnections,
            Set<SparkConnection> checkedBadConnections) {

        if (checkedHealthConnections.contains(conn)) {
            return true;
        }

        if (checkedBadConnections.contains(conn)) {
            return false;
        }
        //the connection has not been checked in this round yet
        boolean health = checkHealth(conn);
        if (health) {
            checkedHealthConnections.add(conn);
        } else {
            checkedBadConnections.add(conn);
            ClientConnectionManager.getInstance().removeConnectionPool(conn.target.getConnectionInfo(), conn.descriptor);
        }
        return health;
    }

    /**
     * Built by the first registered manager; null when there is none.
     */
    private SparkConnection createConnection(ClusterInstanceInfo target) {
        List<ConnectionManager> connMgrsCopy = new ArrayList<>();
        synchronized (connectionManagers) {
            connMgrsCopy.addAll(connectionManagers);
        }
        if (connMgrsCopy.size() > 0) {
            ConnectionManager mgr = connMgrsCopy.get(0);
            return mgr.createConnection(target);
        }
        return null;
    }

    /**
     * Adds only if absent, so the healthy list never holds a duplicate.
     */
    private void markHealthy(SparkConnection addConn) {
        synchronized (this) {
            if (!connections.contains(addConn)) {
                connections.add(addConn);
            }
            if (brokenConnections.contains(addConn)) {
                brokenConnections.remove(addConn);
            }
        }
    }

    /**
     * Adds only if absent, so the broken list never holds a duplicate.
     */
    private void markBroken(SparkConnection removeConn) {
        synchronized (this) {
            if (connections.contains(removeConn)) {
                connections.remove(removeConn);
            }
            if (!brokenConnections.contains(removeConn)) {
                brokenConnections.add(removeConn);
            }
        }
    }

    /**
     * An empty list matches only a null cluster name. Otherwise the first instance's name decides,
     * a null name (an instance outside any cluster) matching a null cluster name.
     */
    private boolean isSameCluster(List<ClusterInstanceInfo> newTargets, String clusterName) {
        if (newTargets.isEmpty()) {
            return clusterName == null;
        }
        String newTargetsClusterName = newTargets.get(0).getClusterName();
        return Objects.equals(newTargetsClusterName, clusterName);
    }

    /**
     * 每个集群对应唯一的ClusterCheckThread
     * 每个ClusterCheckThread定时更新其对应集群连接列表
     */
    private class ClusterCheckThread extends Thread {
        /**
         * initCheckThread sets this before start(), so the running thread sees the value.
         */
        private int intervalMillis = 120000;

        //Volatile here is important to ensure all threads are caught in !running status
        private volatile boolean running = true;

        /**
         * Counted down on the first pass of run, just before the first wait, so awaitStart can
         * return once the thread is running.
         */
        private final CountDownLatch startLatch = new CountDownLatch(1);

        public ClusterCheckThread() {
            if (key.clusterName != null) {
                setName("cluster-endpoint-check-thread-[" + key.clusterName + "]");
            } else {
                setName("cluster-endpoint-check-thread-[alone-instances]");
            }
            setDaemon(true);
        }

        /**
         * 校验此线程是否可用。
         * 当检查周期内所属集群所有连接管理器都没有选择结点时，线程终止，此方法返回false
         *
         * @return boolean
         */
        public boolean isAvailable() {
            return running;
        }

        /**
         * Returns at once if run has already counted down; otherwise it waits at most 5 seconds,
         * and an interrupt ends the wait early.
         */
        public void awaitStart() {
            long latchCount = 0;
            try {
                lock.lock();
                latchCount = startLatch.getCount();
            }finally {
                lock.unlock();
            }
            if (latchCount > 0) {
                try {
                    startLatch.await(5000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    //ignore
                }
            }
        }

        @Override
        public void run() {
            // Each pass waits for the interval or a wake signal, decides whether to stop, runs one
            // check round and merge, then signals done. A stop decided in stopIfIdle still
            // completes that round before the loop ends.
            while (running) {
                try {
                    lock.lock();
                    // On later passes the count is already zero and countDown has no effect.
                    startLatch.countDown();
                    //每隔固定时间检查一次broken连接，若恢复则添加到正常连接里
                    //通过条件变量设置超时来自动触发
                    wakeCondition.await(intervalMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    //ignore
                }finally {
                    lock.unlock();
                }

                //决定线程是否终止
                stopIfIdle();

                checkConnections();
                mergeIntoConnectionManagers();

                //notify a ping is done.
                //唤醒等待notifyBackEndThreadToCheck()的线程
                try {
                    lock.lock();
                    // signalAll wakes every caller waiting in notifyBackEndThreadToCheck, not only
                    // the one that triggered the round.
                    doneCondition.signalAll();
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Evaluated only once the deadline passes; the next deadline is set first, then the thread
         * stops if no manager reports a selection. With the default 600000 ms period and a 120000
         * ms interval, this decides roughly every fifth pass.
         */
        private void stopIfIdle() {
            long currentTime = System.currentTimeMillis();
            if (currentTime >= resetDeadline) {
                //到达检查周期期限
                resetDeadline = System.currentTimeMillis() + resetPeriod;
                boolean hasInvokeInConnMgr = false;

                //检测所有ConnectionManager在周期内是否有发起远程调用
                //如果没有，则把checkThread设为不可用
                synchronized (connectionManagers) {
                    for (ConnectionManager connMgr : connectionManagers) {
                        long selectTimes = connMgr.getSelectTimesInPeriod();
                        if (selectTimes > 0) {
                            hasInvokeInConnMgr = true;
                            break;
                        }
                    }
                }

                if (!hasInvokeInConnMgr) {
                    running = false;
                }
            }
        }

    }

    /**
     * Keys are equal when both cluster names are null or equal, and both hold the same protocol
     * object.
     */
    public static class ClusterDescriptorKey {
        public String clusterName;
        public SparkProtocol protocol;

        public ClusterDescriptorKey(String clusterName, SparkProtocol protocol) {
            this.clusterName = clusterName;
            this.protocol = protocol;
        }

        @Override
        public int hashCode() {
            // Computes 97 * (97 * 7 + nameHash) + protocolHash, using 0 for a null field, so two
            // null fields give 97 * 679 = 65863.
            int hash = 7;
            hash = 97 * hash + (this.clusterName != null ? this.clusterName.hashCode() : 0);
            hash = 97 * hash + (this.protocol != null ? this.protocol.hashCode() : 0);
            return hash;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Because classes are compared exactly, an instance of a subclass never equals one of
            // this class.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ClusterDescriptorKey other = (ClusterDescriptorKey) obj;
            if ((this.clusterName == null) ? (other.clusterName != null) : !this.clusterName.equals(other.clusterName)) {
                return false;
            }
            if (this.protocol != other.protocol) {
                return false;
            }
            return true;
        }
    }

}
