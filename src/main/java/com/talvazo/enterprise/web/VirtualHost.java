package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.appserver.serverbeans.web.VirtualServer;
import com.talvazo.enterprise.server.ServerContext;
import org.apache.catalina.Valve;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.valves.RemoteAddrValve;
import org.apache.catalina.valves.RemoteHostValve;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A host of the web container built from a virtual-server of the configuration. Its valves come
 * from the virtual server's state and properties: allowRemoteAddress, denyRemoteAddress,
 * allowRemoteHost, denyRemoteHost (regular expressions), sso-enabled, valve_* (valve class
 * names) and errorReportValve (a valve class name, or empty for none). Its applications'
 * directory is the docroot property (default ${com.talvazo.instanceRoot}/docroot).
 */
public class VirtualHost extends StandardHost {
    private static final Logger _logger = Logger.getLogger(VirtualHost.class.getName());

    private final VirtualServer vsBean;

    public VirtualHost(VirtualServer vsBean) {
        this.vsBean = vsBean;
    }

    /**
     * A virtual server whose state is "off" or "disabled" refuses every request (403).
     */
    public void configureVirtualServerState() {
        String state = vsBean.getState();
        // Case-insensitive; any other state, null included, adds no valve.
        if ("off".equalsIgnoreCase(state) || "disabled".equalsIgnoreCase(state)) {
            RemoteAddrValve denyAll = new RemoteAddrValve();
            // ".*" matches every remote address, so every request is refused.
            denyAll.setDeny(".*");
            addValve(denyAll);
        }
    }

    public void configureRemoteAddressFilterValve() {
        String allow = getPropertyValue("allowRemoteAddress");
        String deny = getPropertyValue("denyRemoteAddress");
        // Either property alone creates the valve; the absent one stays null.
        if (allow != null || deny != null) {
            RemoteAddrValve valve = new RemoteAddrValve();
            valve.setAllow(allow);
            valve.setDeny(deny);
            addValve(valve);
        }
    }

    public void configureRemoteHostFilterValve() {
        String allow = getPropertyValue("allowRemoteHost");
        String deny = getPropertyValue("denyRemoteHost");
        if (allow != null || deny != null) {
            RemoteHostValve valve = new RemoteHostValve();
            valve.setAllow(allow);
            valve.setDeny(deny);
            addValve(valve);
        }
    }

    public void configureSSOValve() {
        // Only "true", in any case, enables single sign-on; absent or other values leave it off.
        if (Boolean.parseBoolean(getPropertyValue("sso-enabled"))) {
            addValve(new SingleSignOn());
        }
    }

    /**
     * Adds the valves named by the valve_* properties, loaded through the common class loader.
     */
    public void configureOtherValves(ServerContext context) {
        List<Property> properties = vsBean.getProperties();
        if (properties == null) {
            return;
        }
        for (Property property : properties) {
            // Properties are visited in list order, so the valves are added in that order.
            if (property.getName() != null && property.getName().startsWith("valve_")) {
                Valve valve = newValve(context, property.getValue());
                // A valve that cannot be created is logged and skipped; the others are still
                // added.
                if (valve != null) {
                    addValve(valve);
                }
            }
        }
    }

    /**
     * The errorReportValve property replaces Tomcat's error report valve; an empty value removes
     * it. Without the property the host keeps Tomcat's.
     */
    public void configureErrorReportValve(ServerContext context) {
        String className = getPropertyValue("errorReportValve");
        if (className == null) {
            return;
        }
        // An empty class keeps the host from adding Tomcat's own error report valve.
        setErrorReportValveClass("");
        // An empty value stops here, so the host then has no error report valve at all.
        if (className.length() > 0) {
            Valve valve = newValve(context, className);
            if (valve != null) {
                addValve(valve);
            }
        }
    }

    private Valve newValve(ServerContext context, String className) {
        try {
            // Trimmed, since the configured name may carry spaces; the class needs a no-argument
            // constructor and must be a Valve, and any failure is caught below.
            return (Valve) context.getCommonClassLoader().loadClass(className.trim())
                    .getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            _logger.log(Level.WARNING, "Failed to create valve " + className + " for virtual server " + getName(), ex);
            return null;
        }
    }

    private String getPropertyValue(String name) {
        return getPropertyValue(vsBean, name);
    }

    /**
     * @return the value of the virtual server's property of that name, or null
     */
    static String getPropertyValue(VirtualServer vsBean, String name) {
        List<Property> properties = vsBean.getProperties();
        if (properties != null) {
            for (Property property : properties) {
                // The first property with the name wins; name must not be null.
                if (name.equals(property.getName())) {
                    return property.getValue();
                }
            }
        }
        return null;
    }
}
