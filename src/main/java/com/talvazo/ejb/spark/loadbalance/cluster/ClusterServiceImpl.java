/*
 * Server service that fronts a cluster endpoint service. The constructor picks the endpoint
 * implementation from the cluster info and registers this object as the system-wide
 * LoadBalanceInfoService component, and every lifecycle, socket and lookup call is handed to that
 * endpoint. getInstance returns the registered component, or an empty-list fallback when none is
 * registered, so callers can ask for cluster instances before or without a cluster service.
 */
package com.talvazo.ejb.spark.loadbalance.cluster;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfoService;
import com.talvazo.ejb.spark.loadbalance.cluster.endpoint.EndpointService;
import com.talvazo.ejb.spark.loadbalance.cluster.endpoint.EndpointServiceFactory;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.server.ServerService;
import com.talvazo.enterprise.ejb.server.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ClusterServiceImpl implements LoadBalanceInfoService, ServerService {

    /**
     * Chosen once in the constructor and never replaced; all ServerService and
     * LoadBalanceInfoService methods forward to it.
     */
    private EndpointService endpointService;

    /**
     * create loadbalance endpoint service according to cluster info. if cluster is disabled, we will
     * use dummy, otherwise we should use real implementation.
     *
     * @param clusterInfo
     */
    public ClusterServiceImpl(ClusterInfo clusterInfo) {
        endpointService = EndpointServiceFactory.createEndpointService(clusterInfo);
        // getInstance looks up this component, so this object is returned from construction
        // onward, before init or start has run.
        SystemInstance.get().setComponent(LoadBalanceInfoService.class, this);
    }

    public static LoadBalanceInfoService getInstance() {
        LoadBalanceInfoService component = SystemInstance.get().getComponent(LoadBalanceInfoService.class);
        // A null lookup falls back to the shared dummy instead of returning null.
        return component != null ? component : DummyClusterService.getInstance();
    }

    /**
     * Returns a new empty ArrayList on each call, so callers may modify the result without
     * affecting later calls.
     */
    private static class DummyClusterService implements LoadBalanceInfoService {
        private static final LoadBalanceInfoService instance = new DummyClusterService();

        public static LoadBalanceInfoService getInstance() {
            return instance;
        }

        @Override
        public List<ClusterInstanceInfo> getHttpClusterInstanceInfo() {
            return new ArrayList<ClusterInstanceInfo>();
        }

        @Override
        public List<ClusterInstanceInfo> getTcpClusterInstanceInfo() {
            return new ArrayList<ClusterInstanceInfo>();
        }
    }

    @Override
    public void init(Properties props) throws Exception {
        // Lifecycle calls pass straight through; whatever ordering init, start and stop need is up
        // to the endpoint service, not this class.
        endpointService.init(props);
    }

    @Override
    public void start() throws ServiceException {
        endpointService.start();

    }

    @Override
    public void stop() throws ServiceException {
        endpointService.stop();
    }

    @Override
    public void service(InputStream in, OutputStream out) throws ServiceException, IOException {
        endpointService.service(in, out);
    }

    @Override
    public void service(Socket socket) throws ServiceException, IOException {
        endpointService.service(socket);
    }

    @Override
    public String getName() {
        return endpointService.getName();
    }

    @Override
    public String getIP() {
        return endpointService.getIP();
    }

    @Override
    public int getPort() {
        return endpointService.getPort();
    }

    @Override
    public List<ClusterInstanceInfo> getHttpClusterInstanceInfo() {
        return endpointService.getHttpServices();
    }

    @Override
    public List<ClusterInstanceInfo> getTcpClusterInstanceInfo() {
        return endpointService.getTcpServices();
    }
}
