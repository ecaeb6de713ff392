/*
 * Chooses, for each cluster instance, between an in-process connection and an HTTP connection.
 * isLocal picks local only when local support is enabled, the endpoint host is one of this
 * machine's IPs and its port matches the configured port. Any exception during that check counts
 * as remote. Local connections answer load-balance queries from ServerGroupInfoService's HTTP
 * instance list rather than over the network. Remote and health-check connections are both new
 * SparkHttpConnection objects.
 */
package com.talvazo.ejb.spark.http;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.ConnectionInfo;
import com.talvazo.ejb.spark.ConnectionManager;
import com.talvazo.ejb.spark.EjbSparkUtil;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.loadbalance.ServerGroupInfoService;
import com.talvazo.ejb.spark.local.SparkLocalConnection;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.List;
import java.util.logging.Logger;

public class SparkHttpConnectionManager extends ConnectionManager {
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    
    public SparkHttpConnectionManager(ConnectionDescriptor descriptor) throws Exception{
        super(descriptor);
    }

    @Override
    protected boolean isLocal(ConnectionInfo endpoint) {
        try{
            if(!EjbSparkUtil.supportLocal()){
                return false;
            }
            if(!EjbSparkUtil.listLocalIP().contains(endpoint.getHost())){
                return false;
            }
            // The endpoint port is turned into its decimal string and compared with equals, so
            // 8080 matches only the exact string "8080".
            if(String.valueOf(endpoint.getPort()).equals(EjbSparkUtil.getPort())){
                return true;
            }
        }catch(Exception ignored){
        }
        return false;
    }

    @Override
    protected SparkConnection createLocalConnection(ClusterInstanceInfo target) {
        return new SparkLocalConnection(target,this.descriptor){
			@Override
			public List<ClusterInstanceInfo> lbQuery() throws Throwable {                            
				return ServerGroupInfoService.getInstance().getHttpClusterInstanceInfo();
			}
        };
    }

    @Override
    protected SparkConnection createRemoteConnection(ClusterInstanceInfo target) {
        return new SparkHttpConnection(target, descriptor);
    }
    
    @Override
    protected SparkConnection createRemoteHealthCheckConnection(ClusterInstanceInfo target){
        return new SparkHttpConnection(target, this.descriptor);
    }
}
