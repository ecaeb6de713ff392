/*
 * Catalina lifecycle listener that starts the Spark TCP server after the container starts and
 * stops it before the container stops. Both steps do nothing when the
 * com.talvazo.enterprise.ejb.legacy.protocol.only system property is true. Starting registers the
 * legacy EJB server once, reads the Spark server configuration from the root "server" config bean,
 * initializes SparkTcpServerManager, starts the cluster service, and only then starts the TCP
 * server. Stopping takes the cluster service out of its static field, stops it, and then stops the
 * TCP server.
 */
package com.talvazo.ejb.spark.tcp;

import com.talvazo.ejb.spark.config.SparkServerConfig;
import com.talvazo.ejb.spark.loadbalance.cluster.ClusterServiceImpl;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfoUtils;
import com.talvazo.ejb.spark.util.SparkConfigBeanUtils;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.config.parse.ConfigBeanLocator;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.ejb.server.ServerService;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SparkTcpListenerService implements LifecycleListener {

	private static final Logger logger =
			Logger.getLogger(SparkTcpListenerService.class.getName());
	
	/**
	 * Boolean.getBoolean reads the property once at class load, so changing it later has no
	 * effect.
	 */
	private static final boolean legacyProtocolOnly =
			Boolean.getBoolean("com.talvazo.enterprise.ejb.legacy.protocol.only");
	
	public SparkTcpListenerService() {
	}

	public void lifecycleEvent(LifecycleEvent event) {
		// Other event types are ignored, and startup failures are logged rather than passed back
		// to the container.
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
		registerLegacyEjbServer();
		ConfigServiceGlobals configServiceGlobals = ConfigServiceGlobals.getInstance();
		ConfigBeanLocator locator = configServiceGlobals.getLocator();
		Server server = (Server) locator.getRootConfigBean("server");
		SparkServerConfig sparkServerConfig = SparkConfigBeanUtils.getSparkServerConfig(server);
		SparkTcpServerManager.initServer(sparkServerConfig);
		// Before the listener answers, so that its load balance answers list the cluster members.
		startClusterService(server);
		SparkTcpServerManager.startServer();
	}

	/**
	 * The field is volatile and static so a stop on any thread sees the started service; it is
	 * null before start and after stop.
	 */
	private static volatile ClusterServiceImpl clusterService;

	/**
	 * The server of the legacy EJB protocol, which gets the sockets that bootstrap as "Legacy":
	 * the class named by com.talvazo.ejb.legacy.server.class, by default the stand-in compiled from
	 * stubs/legacy. Without the class the protocol is not served.
	 */
	private static void registerLegacyEjbServer() throws Exception {
		// An already registered server is kept, so a repeated start event does not create a second
		// one.
		if (SparkTcpServerManager.getLegacyEjbServer() != null) {
			return;
		}
		String className = System.getProperty("com.talvazo.ejb.legacy.server.class",
				"com.talvazo.stubs.legacy.LegacyEjbServerStub");
		try {
			// The class needs a public no-argument constructor; only ClassNotFoundException is
			// tolerated, and any other reflection, init or start failure aborts the rest of
			// startListener.
			ServerService legacyServer = (ServerService) Class.forName(className).getConstructor().newInstance();
			legacyServer.init(new Properties());
			legacyServer.start();
			SparkTcpServerManager.setLegacyEjbServer(legacyServer);
		} catch (ClassNotFoundException e) {
			logger.log(Level.INFO, "No legacy EJB server " + className + "; the legacy protocol is not served.");
		}
	}

	private static void startClusterService(Server server) throws Exception {
		ClusterServiceImpl service =
				new ClusterServiceImpl(ClusterInfoUtils.getClusterInfo(server.getEjbContainer()));
		service.init(new Properties());
		service.start();
		// The field is set only after start succeeds, so a failed start leaves nothing for
		// onServerStop to stop.
		clusterService = service;
	}
	
	public static void onServerStop() {
		if (legacyProtocolOnly) {
			return;
		}
		// Reading and then clearing the field makes a second stop find null and skip it; a stop
		// failure is logged and the TCP server is still stopped.
		ClusterServiceImpl service = clusterService;
		clusterService = null;
		if (service != null) {
			try {
				service.stop();
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Failure to stop the cluster service!", ex);
			}
		}
		SparkTcpServerManager.stopServer();
	}
}
