/*
 * Chooses the endpoint service for a cluster: a dummy when the cluster info is absent or disabled,
 * JGroupsEndpointService when multicast is enabled, and DmsEndpointService otherwise.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint;

import com.talvazo.ejb.spark.loadbalance.cluster.endpoint.dms.DmsEndpointService;
import com.talvazo.ejb.spark.loadbalance.cluster.endpoint.jgroups.JGroupsEndpointService;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointServiceFactory {

    protected static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());


    public static EndpointService createEndpointService(ClusterInfo clusterInfo) {
        // A null cluster info is treated as disabled rather than throwing.
        if (clusterInfo == null || !clusterInfo.isEnabled()) {
            if(logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Cluster Service is disabled, so we create a dummy service for it!");
            }
            return new DummyEndpointService(clusterInfo);
        }

        // Multicast selects the JGroups service; every other enabled cluster gets
        // DmsEndpointService.
        if (clusterInfo.isMulticastEnabled()) {
            return new JGroupsEndpointService(clusterInfo);
        } else {
            return new DmsEndpointService(clusterInfo);
        }
    }
}
