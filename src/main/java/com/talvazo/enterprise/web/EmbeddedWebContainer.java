package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;
import com.talvazo.enterprise.appserver.serverbeans.web.VirtualServer;
import com.talvazo.enterprise.server.ServerContext;
import com.talvazo.enterprise.web.util.net.AbstractEndpoint;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Server;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.core.StandardService;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The embedded Tomcat of the web container: one server, one service, one engine whose hosts are
 * the configured virtual servers. Lifecycle listeners attach to the server, so they receive its
 * "after_start" and "before_stop" events. The server's base directory is the instance root.
 */
public class EmbeddedWebContainer {
    private static final Logger _logger = Logger.getLogger(EmbeddedWebContainer.class.getName());

    /** The listener that deploys the applications on start and then calls notifyAllAppsStarted. */
    static final String DEPLOYMENT_SERVICE = "com.talvazo.enterprise.appserv.deployment.DeploymentService";

    private final StandardServer server = new StandardServer();
    private final StandardService service = new StandardService();
    private final StandardEngine engine = new StandardEngine();
    private volatile boolean holdConnectorsUntilAppsStarted;

    public EmbeddedWebContainer(ServerContext context, BESWebContainer webContainer) {
        // No shutdown port: the server stops through stop().
        server.setPort(-1);
        // Without the properties both roots are the working directory; the instance root falls
        // back to the install root.
        String installRoot = System.getProperty(SystemPropertyConstants.INSTALL_ROOT_PROPERTY, ".");
        String instanceRoot = System.getProperty(SystemPropertyConstants.INSTANCE_ROOT_PROPERTY, installRoot);
        server.setCatalinaHome(new File(installRoot).getAbsoluteFile());
        server.setCatalinaBase(new File(instanceRoot).getAbsoluteFile());
        engine.setName("com.talvazo");
        service.setContainer(engine);
        server.addService(service);
        // Added first, so it receives each event before the listeners added later through
        // addLifecycleListener.
        server.addLifecycleListener(new AppsStartedListener());
    }

    public void setName(String name) {
        service.setName(name);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        if (DEPLOYMENT_SERVICE.equals(listener.getClass().getName())) {
            // Read only at after_start, so a deployment service added after the start holds no
            // connector.
            holdConnectorsUntilAppsStarted = true;
        }
        server.addLifecycleListener(listener);
    }

    public Server getServer() {
        return server;
    }

    /**
     * Adds a host for the virtual server, serving from docroot; the first host is the default
     * one. The host's valves are configured by the caller.
     */
    public VirtualHost createHost(String id, VirtualServer vsBean, String docroot) {
        VirtualHost host = new VirtualHost(vsBean);
        host.setName(id);
        File appBase = new File(docroot).getAbsoluteFile();
        // A docroot that cannot be created is only logged; the host is still added with it as
        // appBase.
        if (!appBase.isDirectory() && !appBase.mkdirs()) {
            _logger.log(Level.WARNING, "Cannot create the docroot " + appBase + " of virtual server " + id);
        }
        host.setAppBase(appBase.getPath());
        String hosts = vsBean.getHosts();
        if (hosts != null) {
            // A comma-separated list: with id "main", "a.com, b.com,,main" gives the aliases a.com
            // and b.com; blanks and the host's own name are skipped.
            for (String alias : hosts.split(",")) {
                if (alias.trim().length() > 0 && !alias.trim().equals(id)) {
                    host.addAlias(alias.trim());
                }
            }
        }
        engine.addChild(host);
        // Only the first host becomes the default; later hosts never replace it.
        if (engine.getDefaultHost() == null) {
            engine.setDefaultHost(id);
        }
        return host;
    }

    /**
     * Adds an HTTP/1.1 connector listening on the address (all addresses when null or 0.0.0.0).
     */
    public Connector createConnector(String address, int port) {
        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(port);
        // An empty address is treated like null, so the connector listens on all addresses.
        if (address != null && address.length() > 0 && !"0.0.0.0".equals(address)) {
            connector.setProperty("address", address);
        }
        service.addConnector(connector);
        return connector;
    }

    public void start() throws LifecycleException {
        server.start();
    }

    public void stop() throws LifecycleException {
        server.stop();
        // The server is released after stop; stop fires before_stop to the listeners first.
        server.destroy();
    }

    /**
     * While a deployment service is registered, the connectors opened by the start wait for its
     * notifyAllAppsStarted before they take requests.
     */
    private class AppsStartedListener implements LifecycleListener {
        @Override
        public void lifecycleEvent(LifecycleEvent event) {
            if (Lifecycle.BEFORE_START_EVENT.equals(event.getType())) {
                // Clears the state of an earlier start, so a restart holds its connectors again
                // until the next notifyAllAppsStarted.
                AbstractEndpoint.reset();
            } else if (Lifecycle.AFTER_START_EVENT.equals(event.getType()) && holdConnectorsUntilAppsStarted) {
                // At after_start the connectors are already started; each one is paused here
                // before the deployment service can notify.
                for (Connector connector : service.findConnectors()) {
                    AbstractEndpoint.holdUntilAllAppsStarted(connector);
                }
            }
        }
    }
}
