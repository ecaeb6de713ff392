/*
 * Wires the receiver, the connection handler and the endpoint together for the admin-server
 * transport, and decides when a periodic fetch is due. init must run before start. It builds the
 * receiver first because the per-URI handlers are inner instances of it, then the connection
 * handler the endpoint needs, then the endpoint, and only then marks the endpoint's info as the
 * payload. shouldFetch returns true at most once per interval, given in seconds by a system
 * property that defaults to 30.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.dms;

import com.talvazo.ejb.spark.loadbalance.cluster.endpoint.AbstractEndpointService;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;
import com.talvazo.enterprise.ejb.server.ServiceException;

import java.util.Properties;

public class DmsEndpointService extends AbstractEndpointService {

    /**
     * Read once when the class loads; a non-numeric value makes init throw NumberFormatException
     * in initFetchInterval.
     */
    private static final String fetchIntervalSeconds = System.getProperty("com.talvazo.enterprise.ejb.cluster.service.dms.fetchInterval", "30");

    private long fetchIntervalMillis;

    private long lastFetchTime;

    private DmsReceiver receiver;

    private DmsConnectionHandler connectionHandler;

    public DmsEndpointService(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    @Override
    public void init(Properties props) throws Exception {
        initReceiver();
        initConnectionHandler();
        initEndpoint();
        initFetchInterval();
    }

    private void initReceiver() {
        receiver = new DmsReceiver(clusterInfo.getInstanceName());
    }

    private void initConnectionHandler() {
        connectionHandler = new DmsConnectionHandler(clusterInfo);
        connectionHandler.registerReceiverHandler(DmsConnectionHandler.STARTUP_URI, receiver.new StartupHandler());
        connectionHandler.registerReceiverHandler(DmsConnectionHandler.SHUTDOWN_URI, receiver.new ShutdownHandler());
        connectionHandler.registerReceiverHandler(DmsConnectionHandler.PING_URI, receiver.new PingHandler());
        connectionHandler.registerReceiverHandler(DmsConnectionHandler.FETCH_URI, receiver.new FetchHandler());
    }

    private void initEndpoint() {
        endpoint = new DmsEndpoint(clusterInfo, connectionHandler);
        // Until markCurrentInfo below runs, connections would carry a null payload and a null
        // self-entry.
        receiver.registerEndpoint((DmsEndpoint) endpoint);
        // set current info after endpoint is completely initialized
        connectionHandler.markCurrentInfo(endpoint.getLoadBalanceInfo());
    }

    private void initFetchInterval() {
        fetchIntervalMillis = Long.parseLong(fetchIntervalSeconds) * 1000L;
    }

    @Override
    public void start() throws ServiceException {
        super.start();
        // Starts the interval clock at start time, so the first fetch is due one full interval
        // after start rather than at once.
        lastFetchTime = System.currentTimeMillis();
    }

    @Override
    public boolean shouldFetch() {
        long currentTimeMillis = System.currentTimeMillis();
        // The comparison is strictly greater: with the default 30-second interval, a call 30000 ms
        // after the last fetch returns false, while one at 30001 ms returns true and resets the
        // clock.
        if (currentTimeMillis - lastFetchTime > fetchIntervalMillis) {
            lastFetchTime = currentTimeMillis;
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldPersistence() {
        return true;
    }

    @Override
    public String getName() {
        return "dms-endpoint-service";
    }

}
