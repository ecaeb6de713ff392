package com.talvazo.ejb.spark.tcp;

import com.talvazo.ejb.spark.config.SparkServerConfig;
import com.talvazo.ejb.spark.util.SparkConfigBeanUtils;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.config.parse.ConfigBeanLocator;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SparkTcpListenerService implements LifecycleListener {

	private static final Logger logger =
			Logger.getLogger(SparkTcpListenerService.class.getName());
	
	private static final boolean legacyProtocolOnly =
			Boolean.getBoolean("com.talvazo.enterprise.ejb.legacy.protocol.only");
	
	public SparkTcpListenerService() {
	}

	public void lifecycleEvent(LifecycleEvent event) {
		if (event.getType().equals("after_start")) {
			// Listen for system startup to load server
			try {
				startListener();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Failure to start SparkTCP Listener!", ex);
			}
		} else if (event.getType().equals("before_stop")) {
			onServerStop();
		}
	}

	private void startListener() throws Exception {
		if (legacyProtocolOnly) {
			return;
		}
		ConfigServiceGlobals configServiceGlobals = ConfigServiceGlobals.getInstance();
		ConfigBeanLocator locator = configServiceGlobals.getLocator();
		Server server = (Server) locator.getRootConfigBean("server");
		SparkServerConfig sparkServerConfig = SparkConfigBeanUtils.getSparkServerConfig(server);
		SparkTcpServerManager.initServer(sparkServerConfig);
		SparkTcpServerManager.startServer();
	}
	
	public static void onServerStop() {
		if (legacyProtocolOnly) {
			return;
		}
		SparkTcpServerManager.stopServer();
	}
}
