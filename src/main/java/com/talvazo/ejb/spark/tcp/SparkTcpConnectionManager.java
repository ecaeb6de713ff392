/*
 * Supplies the connections the base ConnectionManager asks for and decides whether a target
 * endpoint is this server itself. A local target gets a SparkLocalConnection whose load balance
 * query reads the cluster list in process. Remote targets get a SparkTcpConnection, and health
 * checks get a SparkTcpHealthCheckConnection.
 */
package com.talvazo.ejb.spark.tcp;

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
import java.util.logging.Level;
import java.util.logging.Logger;

public class SparkTcpConnectionManager extends ConnectionManager {

	private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

	public SparkTcpConnectionManager(ConnectionDescriptor descriptor) throws Exception {
		super(descriptor);
	}

	@Override
	protected boolean isLocal(ConnectionInfo endpoint) {
		try {
			if (!EjbSparkUtil.supportLocal()) {
				return false;
			}

			/*
			 * Only the host and port of the connection info are compared to 
			 * check whether the endpoint is local.
			 */
			if (!EjbSparkUtil.listLocalIP().contains(endpoint.getHost())) {
				return false;
			}

			// The port is compared as its decimal text, so 4204 matches only a value equal to the
			// string "4204".
			if (String.valueOf(endpoint.getPort()).equals(EjbSparkTcpUtil.getPort())) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected SparkConnection createLocalConnection(ClusterInstanceInfo target) {

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Create local connection to {0}.",
				target.getConnectionInfo());
		}

		// The anonymous subclass answers lbQuery straight from ServerGroupInfoService, the same
		// list ServerInvoker returns for a remote LB_REQUEST.
		return new SparkLocalConnection(target, descriptor) {
			
			@Override
			public List<ClusterInstanceInfo> lbQuery() throws Throwable {
				return ServerGroupInfoService.getInstance().getTcpClusterInstanceInfo();
			}
		};
	}
	
	@Override
	protected SparkConnection createRemoteConnection(ClusterInstanceInfo target) {

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Create remote connection to {0}.", target.getConnectionInfo());
		}

		return new SparkTcpConnection(target, descriptor);
	}

	@Override
	protected SparkConnection createRemoteHealthCheckConnection(ClusterInstanceInfo target) {

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Create remote health check connection to {0}.", 
				target.getConnectionInfo());
		}

		return new SparkTcpHealthCheckConnection(target, descriptor);
	}
}
