/*
 * Cluster endpoint that sends its lifecycle and discovery signals over the admin-server HTTP
 * channel and keeps the local member table in step. startup, shutdown, ping and fetch each pass a
 * fixed URI through sendMessage to DmsConnectionHandler and turn any failure into a log entry, so
 * callers never see an exception. membersJoin and membersLeave take maps from instance name to
 * info and update the inherited currentMembers map while holding its lock.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.dms;

import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;
import com.talvazo.ejb.spark.loadbalance.cluster.endpoint.AbstractEndpoint;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;

import java.io.Serializable;
import java.util.Map;
import java.util.logging.Level;

public class DmsEndpoint extends AbstractEndpoint {

    private DmsConnectionHandler connectionHandler;

    public DmsEndpoint(ClusterInfo clusterInfo, DmsConnectionHandler handler) {
        super(clusterInfo);
        this.connectionHandler = handler;
        fineLog("Success init endpoint for instance {0} in cluster {1}", instanceName, clusterName);
    }

    @Override
    public void startup() {
        try {
            sendMessage(DmsConnectionHandler.STARTUP_URI, null);
        } catch (Exception ex) {
            // Logged at WARNING and not rethrown, so a failed startup signal does not stop the
            // caller.
            LOGGER.log(Level.WARNING, String.format("Exception occurred while sending start signal."), ex);
        }
    }

    @Override
    public void shutdown() {
        try {
            sendMessage(DmsConnectionHandler.SHUTDOWN_URI, null);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, String.format("Exception occurred while sending shutdown signal."), ex);
        }
    }

    @Override
    public void ping(String targetName) {
        try {
            sendMessage(DmsConnectionHandler.PING_URI, targetName);
        } catch (Exception ex) {
            // Failures are logged only at FINE, and the guard skips formatting the message when
            // FINE is disabled.
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, String.format("Exception occurred while sending ping signal from %s in cluster %s to instance %s.", instanceName, clusterName, targetName), ex);
            }
        }
    }

    @Override
    public void fetch() {
        try {
            sendMessage(DmsConnectionHandler.FETCH_URI, null);
        } catch (Exception ex) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, String.format("Exception occurred while sending fetch signal from %s in cluster %s.", instanceName, clusterName), ex);
            }
        }
    }

    @Override
    public void sendMessage(String dest, Serializable message) throws Exception {
        // The message must be a String target name or null; any other Serializable throws
        // ClassCastException here.
        connectionHandler.handleMessage(dest, (String) message);
    }

    @Override
    public void membersJoin(Object members) {
        // add members to current members
        Map<String, LoadBalanceInfo> infoMap = (Map<String, LoadBalanceInfo>) members;
        if (infoMap == null || infoMap.isEmpty()) {
            return;
        }
        // Locks the shared member map so that joins and leaves in this class do not interleave.
        synchronized (currentMembers) {
            for (Map.Entry<String, LoadBalanceInfo> entry : infoMap.entrySet()) {
                String name = entry.getKey();
                LoadBalanceInfo newInfo = entry.getValue();
                LoadBalanceInfo currentInfo = currentMembers.get(name);
                // nothing has changed
                if (currentInfo != null && currentInfo.equals(newInfo)) {
                    continue;
                }
                // add or update
                currentMembers.put(name, newInfo);
                // print log
                fineLog("Instance {0} joined the current cluster {1}.", name, clusterName);
            }
        }
    }

    @Override
    public void membersLeave(Object members) {
        // remove members from current members
        Map<String, LoadBalanceInfo> infoMap = (Map<String, LoadBalanceInfo>) members;
        if (infoMap == null || infoMap.isEmpty()) {
            return;
        }
        synchronized (currentMembers) {
            // Only the keys matter here; the info values are ignored, and names that are not
            // present are skipped without logging.
            for (String name : infoMap.keySet()) {
                if (currentMembers.containsKey(name)) {
                    currentMembers.remove(name);
                    // print log
                    fineLog("Instance {0} left the current cluster {1}.", name, clusterName);
                }
            }
        }
    }

    @Override
    public void memberFail(Object member) {
    }

}
