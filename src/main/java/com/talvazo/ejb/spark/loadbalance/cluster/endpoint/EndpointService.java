/*
 * Server service that also exposes cluster members as HTTP and TCP instance lists, with switches
 * for fetching and persisting membership.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.enterprise.ejb.server.ServerService;

import java.util.List;

public interface EndpointService extends ServerService {

    boolean shouldFetch();

    void fetchServices();

    boolean shouldPersistence();

    void persistenceServices();

    void loadServices();

    List<ClusterInstanceInfo> getHttpServices();

    List<ClusterInstanceInfo> getTcpServices();
}
