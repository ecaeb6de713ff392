/*
 * Builds and sends one HTTP request to the admin server for each cluster message, then routes the
 * reply to a receiver handler chosen by the message URI. Handlers must be registered per URI, and
 * the local LoadBalanceInfo marked, before messages are sent. Each handleMessage call creates a
 * fresh DmsConnection that carries the local info as payload and the instance and cluster names as
 * request parameters. It optionally adds a target name, sends the request, and hands the reply to
 * the handler with the local entry added.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.dms;

import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;
import com.talvazo.enterprise.appserver.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class DmsConnectionHandler {

    public static final String STARTUP_URI = "management/loadbalances/loadbalance/startup";
    public static final String SHUTDOWN_URI = "management/loadbalances/loadbalance/shutdown";
    public static final String PING_URI = "management/loadbalances/loadbalance/ping";
    public static final String FETCH_URI = "management/loadbalances/loadbalance/fetch";

    /**
     * Keyed by the URI constants above; a later registration for the same URI replaces the earlier
     * one.
     */
    private final Map<String, DmsReceiver.ReceiverHandler> receiverHandlers = new HashMap<>();

    private String clusterName;

    private String instanceName;

    private String adminAddress;

    private Integer adminPort;

    private LoadBalanceInfo currentInfo;

    DmsConnectionHandler(ClusterInfo clusterInfo) {
        this.clusterName = clusterInfo.getClusterName();
        this.instanceName = clusterInfo.getInstanceName();
        this.adminAddress = clusterInfo.getAdminAddress();
        // A non-numeric admin port makes this constructor throw NumberFormatException.
        this.adminPort = Integer.parseInt(clusterInfo.getAdminPort());
    }

    public void registerReceiverHandler(String uri, DmsReceiver.ReceiverHandler receiverHandler) {
        if (uri == null || receiverHandler == null) {
            // Null arguments are dropped without an error, so a null handler is never stored.
            return;
        }
        receiverHandlers.put(uri, receiverHandler);
    }

    public void markCurrentInfo(LoadBalanceInfo currentInfo) {
        // Read on every createConnection, so a later call changes the payload and the self-entry
        // of every message that follows.
        this.currentInfo = currentInfo;
    }

    public void handleMessage(String uri, String targetName) throws Exception {
        // handle by specify receive handler
        DmsReceiver.ReceiverHandler receiverHandler = receiverHandlers.get(uri);
        if (receiverHandler == null) {
            // Thrown before any connection is created, so an unregistered URI sends nothing.
            throw new IllegalArgumentException(String.format("Cannot handle for uri %s!", uri));
        }
        // Create and configure connection
        DmsConnection connection = createConnection();
        configureConnection(connection, uri, targetName);
        // send connection
        Map<String, LoadBalanceInfo> response = connection.send();
        // handle with callback
        notifyHandler(receiverHandler, response);
    }

    private DmsConnection createConnection() {
        DmsConnection connection = new DmsConnection();
        connection.setHost(adminAddress);
        connection.setPort(adminPort);
        connection.setPayload(currentInfo);
        connection.addRequestParameter("instanceName", instanceName);
        connection.addRequestParameter("clusterName", clusterName);
        return connection;
    }

    private void configureConnection(DmsConnection connection, String uri, String targetName) {
        connection.setRemoteUri(uri);
        // A null or blank target name, which startup, shutdown and fetch always pass, adds no
        // targetName parameter.
        if (StringUtils.isNotBlank(targetName)) {
            connection.addRequestParameter("targetName", targetName);
        }
    }

    private void notifyHandler(DmsReceiver.ReceiverHandler receiverHandler, Map<String, LoadBalanceInfo> result) {
        if (result != null) {
            // add the current instance's own info to the result
            result.put(instanceName, currentInfo);
        }
        // Also reached with a null reply, so every registered handler receives null when the body
        // was empty.
        receiverHandler.handle(result);
    }

}
