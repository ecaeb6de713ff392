package com.talvazo.ejb.spark.loadbalance;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.loadbalance.cluster.ClusterServiceImpl;

import java.util.List;

/**
 * A Facade class for all the server group information services: each call goes to the cluster
 * service registered at that time (the server's, once started), else to a dummy.
 */
public class ServerGroupInfoService implements LoadBalanceInfoService {

    private static final ServerGroupInfoService instance = new ServerGroupInfoService();

    public static ServerGroupInfoService getInstance() {
        return instance;
    }

    @Override
    public List<ClusterInstanceInfo> getHttpClusterInstanceInfo() {
        return ClusterServiceImpl.getInstance().getHttpClusterInstanceInfo();
    }

    @Override
    public List<ClusterInstanceInfo> getTcpClusterInstanceInfo() {
        return ClusterServiceImpl.getInstance().getTcpClusterInstanceInfo();
    }

}
