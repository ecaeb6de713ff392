/*
 * Base endpoint that keeps a map from member name to load balance information, seeded with this
 * instance's own entry built from the cluster info. getLoadBalances walks that map under its lock,
 * restores a missing local entry, pings any other member whose entry is null, and returns only the
 * non-null entries. Subclasses supply startup, shutdown, ping, fetch and messaging.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint;

import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfoUtils;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractEndpoint implements Endpoint, EndpointListener {

    protected static final Logger LOGGER = Logger.getLogger(LogCategory.EJB.getName());

    protected String clusterName;
    protected String instanceName;

    protected LoadBalanceInfo loadBalanceInfo;
    /**
     * Handed out by getCurrentMembers to the endpoint service, which merges loaded entries into it
     * and copies it for persistence; iteration and copying lock on this map object.
     */
    protected Map<String, LoadBalanceInfo> currentMembers = new HashMap<String, LoadBalanceInfo>();

    public AbstractEndpoint(ClusterInfo clusterInfo) {
        this.clusterName = clusterInfo.getClusterName();
        this.instanceName = clusterInfo.getInstanceName();
        this.loadBalanceInfo = ClusterInfoUtils.createLoadBalanceInfo(clusterInfo);
        this.currentMembers.put(instanceName, loadBalanceInfo);
    }

    @Override
    public List<LoadBalanceInfo> getLoadBalances() {
        List<LoadBalanceInfo> result = new LinkedList<LoadBalanceInfo>();

        synchronized (currentMembers) {
            for (Map.Entry<String, LoadBalanceInfo> entry : currentMembers.entrySet()) {
                String name = entry.getKey();
                LoadBalanceInfo info = entry.getValue();

                if (info == null) {
                    if (name.equals(instanceName)) {
                        info = loadBalanceInfo;
                        // Replacing the value of an existing key during entry-set iteration is not
                        // a structural change, so the iteration can continue.
                        currentMembers.put(name, info);
                    } else {
                        fineLog("Instance {0} have no LoadBalanceInfo in cluster {1}.", name, clusterName);
                        // Such a member is pinged and left out of this result.
                        ping(name);
                    }
                }

                if (info != null) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    @Override
    public LoadBalanceInfo getLoadBalanceInfo() {
        return loadBalanceInfo;
    }

    @Override
    public Map<String, LoadBalanceInfo> getCurrentMembers() {
        return currentMembers;
    }

    protected void fineLog(String fmt, Object... args) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, fmt, args);
        }
    }
}
