package com.talvazo.ejb.spark.loadbalance;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.loadbalance.cluster.ClusterServiceImpl;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Facade class for all the server group information services.
 */
public class ServerGroupInfoService implements LoadBalanceInfoService {

    private static final Logger _logger = Logger.getLogger(LogCategory.EJB.getName());

    /**
     * Bound once during class loading; a service registered later is not picked up.
     */
    private static LoadBalanceInfoService serviceDeleage;

    private static ServerGroupInfoService instance;

    static {
        try {
            serviceDeleage = ClusterServiceImpl.getInstance();
        } catch (Exception ex) {
            // The failure is only logged, so serviceDeleage stays null and both getters below
            // would then throw NullPointerException.
            _logger.log(Level.SEVERE,
                    "Exception occurred while instantiating GroupInfoSevice for LB.", ex);
        }
        // The instance is created even when the delegate lookup failed.
        instance = new ServerGroupInfoService();
    }

    public static ServerGroupInfoService getInstance() {
        return instance;
    }

    @Override
    public List<ClusterInstanceInfo> getHttpClusterInstanceInfo() {
        return serviceDeleage.getHttpClusterInstanceInfo();
    }

    @Override
    public List<ClusterInstanceInfo> getTcpClusterInstanceInfo() {
        return serviceDeleage.getTcpClusterInstanceInfo();
    }

}
