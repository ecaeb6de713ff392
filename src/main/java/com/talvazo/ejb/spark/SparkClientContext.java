/*
 * Holds per-thread invocation state: a connection manager, a connection, an identity manager and a
 * transaction flag. postInvoke clears the first three but leaves the flag, while txComplete clears
 * all four. Values persist on a reused thread until one of these runs.
 */
package com.talvazo.ejb.spark;

import com.talvazo.ejb.spark.naming.ClientIdentityManager;

public class SparkClientContext {
    private static final ThreadLocal<ConnectionManager> connMgrHolder = new ThreadLocal<>();
    private static final ThreadLocal<SparkConnection> connectionHolder = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> txActiveHolder = new ThreadLocal<>();
    private static final ThreadLocal<ClientIdentityManager> identityManagerHolder = new ThreadLocal<>();

    /**
     * Same effect as setConnMgr.
     */
    public static void preInvoke(ConnectionManager connMgr) {
        connMgrHolder.set(connMgr);
    }

    public static void setConnMgr(ConnectionManager connMgr) {
        connMgrHolder.set(connMgr);
    }

    public static void setConnection(SparkConnection conn) {
        connectionHolder.set(conn);
    }

    public static void setIdentityManager(ClientIdentityManager identityManager) {
        identityManagerHolder.set(identityManager);
    }

    /**
     * The transaction flag survives this, so between txBegin and txComplete isSparkTxContext stays
     * true across several invocations.
     */
    public static void postInvoke() {
        connMgrHolder.set(null);
        connectionHolder.set(null);
        identityManagerHolder.set(null);
    }

    public static ConnectionManager currentConnMgr() {
        return connMgrHolder.get();
    }

    public static SparkConnection currentConn() {
        return connectionHolder.get();
    }

    public static ClientIdentityManager currentIdentityManager() {
        return identityManagerHolder.get();
    }


    public static void txBegin() {
        txActiveHolder.set(Boolean.TRUE);
    }

    public static boolean isSparkTxContext() {
        // An unset flag (null) counts as false, so the answer is true only after txBegin and
        // before txComplete.
        if (Boolean.TRUE.equals(txActiveHolder.get())) {
            return true;
        }
        return false;
    }

    public static void txComplete() {
        txActiveHolder.set(null);
        connMgrHolder.set(null);
        connectionHolder.set(null);
        identityManagerHolder.set(null);
    }
}
