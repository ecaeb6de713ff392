package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.appserver.serverbeans.ejb.EjbContainer;
import com.talvazo.enterprise.appserver.serverbeans.web.HttpListener;
import com.talvazo.enterprise.appserver.serverbeans.web.VirtualServer;
import com.talvazo.enterprise.appserver.serverbeans.web.WebContainer;
import com.talvazo.enterprise.config.parse.SystemPropertyValueTranslator;
import com.talvazo.enterprise.server.ServerContext;
import com.talvazo.enterprise.webext.remote.BESSparkRemoteWebapp;
import org.apache.catalina.LifecycleException;

import java.util.logging.Level;

/**
 * The server's web container: builds the embedded Tomcat from the configuration's web-container
 * (virtual servers, HTTP listeners), naming-service and ejb-container (HTTP channel), and starts
 * and stops it.
 */
public class PEWebContainer extends BESWebContainer {

    private static final SystemPropertyValueTranslator translator = SystemPropertyValueTranslator.getInstance();
    /**
     * Goes through the translator like a configured docroot, so the instance root replaces the
     * placeholder.
     */
    private static final String DEFAULT_DOCROOT = "${com.talvazo.instanceRoot}/docroot";

    public PEWebContainer(String id, ServerContext context) {
        super(id, context);
        // Every new instance replaces the one getPEWebContainer returns; the last one created
        // wins.
        webContainer = this;
    }

    /**
     * @return the server's web container, or null before one is created
     */
    public static BESWebContainer getPEWebContainer() {
        return webContainer;
    }

    /**
     * Creates the global naming resources, a host for each virtual server (the first is the
     * default host), a connector for each enabled HTTP listener and, when the ejb-container's
     * HTTP channel is enabled, the spark web application on the default host; then starts the
     * server, which fires "after_start" to the lifecycle listeners.
     */
    public void start() throws LifecycleException {
        Server server = context.getConfigBean();
        WebContainer webBean = server.getWebContainer();
        createResources();

        VirtualHost defaultHost = null;
        for (VirtualServer vsBean : webBean.getVirtualServers()) {
            String docroot = VirtualHost.getPropertyValue(vsBean, "docroot");
            // A docroot property is used as given; the default applies only when the property is
            // absent.
            docroot = translator.getTranslatedValue(docroot == null ? DEFAULT_DOCROOT : docroot);
            VirtualHost host = createVS(vsBean.getId(), vsBean, docroot, null);
            // The first virtual server in configuration order is where the spark web application
            // is mounted.
            if (defaultHost == null) {
                defaultHost = host;
            }
        }

        for (HttpListener listener : webBean.getHttpListeners()) {
            // parseBoolean: only "true", in any case, enables a listener; null or any other text
            // counts as disabled.
            if (!Boolean.parseBoolean(listener.getEnabled())) {
                continue;
            }
            if (Boolean.parseBoolean(listener.getJkEnabled())) {
                _logger.log(Level.WARNING, "HTTP listener " + listener.getName() + " is a jk listener; not supported, skipped.");
                continue;
            }
            // The port is translated, then parsed; a non-numeric port throws NumberFormatException
            // and the server is not started.
            _embedded.createConnector(translator.getTranslatedValue(listener.getAddress()),
                    Integer.parseInt(translator.getTranslatedValue(listener.getPort())));
        }

        EjbContainer ejbContainer = server.getEjbContainer();
        if (ejbContainer != null && Boolean.parseBoolean(ejbContainer.getHttpChannelEnabled())) {
            // Without a virtual server the channel is skipped with a warning rather than failing
            // the start.
            if (defaultHost == null) {
                _logger.log(Level.WARNING, "No virtual server: the spark HTTP channel is not mounted.");
            } else {
                defaultHost.addChild(new BESSparkRemoteWebapp());
            }
        }
        // Started last, so hosts, connectors and the spark web application all exist when
        // after_start fires.
        _embedded.start();
    }

    /**
     * Stops the server, which fires "before_stop" to the lifecycle listeners, and releases it.
     */
    public void stop() throws LifecycleException {
        _embedded.stop();
    }
}
