/*
 * No-op endpoint service, used when clustering is off. It never fetches or persists, its lifecycle
 * and socket methods do nothing, and both service lists come back as new empty lists, so
 * ClusterServiceImpl reports no cluster instances.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;
import com.talvazo.enterprise.ejb.server.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DummyEndpointService implements EndpointService {

    /**
     * The cluster info, which may be null here, is ignored.
     */
    public DummyEndpointService(ClusterInfo clusterInfo) {
    }

    @Override
    public boolean shouldFetch() {
        // Returning false keeps any caller that checks it from fetching; shouldPersistence does
        // the same for loading and saving.
        return false;
    }

    @Override
    public void fetchServices() {
    }

    @Override
    public boolean shouldPersistence() {
        return false;
    }

    @Override
    public void loadServices() {
    }

    @Override
    public void persistenceServices() {
    }

    @Override
    public List<ClusterInstanceInfo> getHttpServices() {
        // A new list per call, so callers may add to it without sharing state.
        return new ArrayList<>();
    }

    @Override
    public List<ClusterInstanceInfo> getTcpServices() {
        return new ArrayList<>();
    }

    /**
     * dummy implement
     */
    @Override
    public void init(Properties props) throws Exception {
    }

    /**
     * dummy implement
     */
    @Override
    public void start() throws ServiceException {
    }

    /**
     * dummy implement
     */
    @Override
    public void stop() throws ServiceException {
    }

    /**
     * dummy implement
     */
    @Override
    public void service(InputStream in, OutputStream out) throws ServiceException, IOException {
    }

    /**
     * dummy implement
     */
    @Override
    public void service(Socket socket) throws ServiceException, IOException {
    }

    /**
     * dummy implement
     */
    @Override
    public String getName() {
        return "";
    }

    /**
     * dummy implement
     */
    @Override
    public String getIP() {
        return "";
    }

    /**
     * dummy implement
     */
    @Override
    public int getPort() {
        // Returns 0, unlike the -1 that AbstractEndpointService reports.
        return 0;
    }
}
