/*
 * Builds a JNDI context for the Spark TCP transport from an environment table and JVM system
 * properties, where each setting is read from the system property and replaced by the environment
 * entry when one is present. getInitialContext parses the endpoints into ConnectionInfo objects
 * and gathers load-balancing, failover, serialization and health-check flags into a
 * ConnectionDescriptor. It hands that descriptor to ConnectionManager.create and wraps the
 * resulting manager, and any credentials, in a SparkSerialContext. collectTcpProperties adds a
 * fixed set of socket and pool settings with the same precedence. The caller's table is changed in
 * place, and some values are written to JVM-wide system properties.
 */
package com.talvazo.ejb.spark.naming;

import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.ConnectionInfo;
import com.talvazo.ejb.spark.ConnectionManager;
import com.talvazo.ejb.spark.EjbSparkConstants;
import com.talvazo.ejb.spark.LBPolicy;
import com.talvazo.ejb.spark.SerializationType;
import com.talvazo.ejb.spark.SparkProtocol;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class TcpCtxFactory implements InitialContextFactory {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    /**
     * Endpoints under this key, given as host:port pairs without a scheme, take precedence, and
     * Context.PROVIDER_URL is read only when this key is absent.
     */
    public static final String TCP_ENDPOINTS_PROPRETY = "com.talvazo.jndi.sparkTCP.endpoints";
    public static final String SPARK_TCP_PROTOCOL_PREFIX = "sparkTCP://";
    public static final String DEFAULT_REALM = "admin-realm";

    /**
     * Each getInitialContext call replaces this list, the manager and the authentication, so one
     * factory instance keeps only the state of its latest call.
     */
    private List<ConnectionInfo> connectionInfos = new ArrayList<>();

    private AuthenticationInfo authenticationInfo;
    private ConnectionManager connectionManager;

    @Override
    public Context getInitialContext(Hashtable env) throws NamingException {
        // A null environment becomes an empty table so the puts below work; otherwise the caller's
        // own table is modified.
        if (env == null) {
            env = new Hashtable<>();
        }
        env.put("com.talvazo.jndi.tcp.enabled","true");

        String endpoints = System.getProperty(TCP_ENDPOINTS_PROPRETY);
        // An environment entry overrides the system property, and the same pattern repeats for
        // every setting below.
        if (env.get(TCP_ENDPOINTS_PROPRETY) != null) {
            endpoints = (String) env.get(TCP_ENDPOINTS_PROPRETY);
        }
        String providerUrl = null;
        connectionInfos = new ArrayList<>();
        if (endpoints != null) {
            String[] commaDelimitedValues = endpoints.split(",");
            StringBuilder providerUrlBuilder = new StringBuilder();
            for (String value : commaDelimitedValues) {
                int lastColonIndex = value.lastIndexOf(":");
                // A missing or trailing colon, as in "hostA:", is rejected here, while a
                // non-numeric port such as "hostA:x" throws NumberFormatException from
                // Integer.valueOf. Both happen before the try block below, so neither reaches the
                // caller as a NamingException.
                if (lastColonIndex == -1 || lastColonIndex + 1 == value.length()) {
                    throw new RuntimeException("Invalid endpoints");
                }
                String host = value.substring(0, lastColonIndex);
                int port = Integer
                        .valueOf(value.substring(lastColonIndex + 1, value.length()));
                connectionInfos.add(new ConnectionInfo(host, port));
                if (providerUrlBuilder.length() > 0) {
                    providerUrlBuilder.append(",");
                }
                providerUrlBuilder.append(SPARK_TCP_PROTOCOL_PREFIX).append(host).append(":")
                        .append(port);
            }
            providerUrl = providerUrlBuilder.toString();
        }

        // Without endpoints from the property, the provider URL gives them.
        if (connectionInfos == null || connectionInfos.isEmpty()) {
            // Reached only when the endpoints property is absent, since a present one either adds
            // at least one endpoint or throws.
            providerUrl = System.getProperty(Context.PROVIDER_URL);
            if (env.get(Context.PROVIDER_URL) != null) {
                providerUrl = (String) env.get(Context.PROVIDER_URL);
            }
            // A null or blank provider URL leaves the endpoint list empty.
            if (providerUrl != null && !"".equals(providerUrl.trim())) {
                connectionInfos = new ArrayList<>();
                String[] commaDelimitedValues = providerUrl.split(",");
                for (String value : commaDelimitedValues) {
                    value = value.trim();
                    if (value.startsWith(SPARK_TCP_PROTOCOL_PREFIX)) {
                        value = value.substring(SPARK_TCP_PROTOCOL_PREFIX.length());

                    } else if (value.indexOf("://") != -1) {//other protocol
                        throw new RuntimeException(
                                "Illegal provider url,provider url must use the same protocol.");
                    }
                    int lastColonIndex = value.lastIndexOf(":");
                    if (lastColonIndex == -1 || lastColonIndex + 1 == value.length()) {
                        throw new RuntimeException("Invalid endpoints");
                    }
                    String host = value.substring(0, lastColonIndex);
                    int port = Integer
                            .valueOf(value.substring(lastColonIndex + 1, value.length()));
                    connectionInfos.add(new ConnectionInfo(host, port));
                }
            }
        }
        String requestTimeoutProperty = (String) env.get("com.talvazo.jndi.spark.tcp.requestTimeOut");
        if (requestTimeoutProperty != null) {
            // Written JVM-wide, so later contexts whose environment lacks the timeout still pick
            // it up through copyProperty.
            System.setProperty("com.talvazo.jndi.spark.tcp.requestTimeOut", requestTimeoutProperty);
        }

        String strLBEnabled = System.getProperty("com.talvazo.jndi.spark.lb.enabled");
        if (env.get("com.talvazo.jndi.spark.lb.enabled") != null) {
            strLBEnabled = (String) env.get("com.talvazo.jndi.spark.lb.enabled");
        }
        // Load balancing stays on unless the value is "false" in any case, and null also enables
        // it. Failover and heuristic retry work the other way: only "true", in any case, turns
        // them on.
        boolean lbEnabled = ! "false".equalsIgnoreCase(strLBEnabled);

        String strFailOver = System.getProperty("com.talvazo.jndi.spark.failover");
        if (env.get("com.talvazo.jndi.spark.failover") != null) {
            strFailOver = (String) env.get("com.talvazo.jndi.spark.failover");
        }
        boolean failOver = "true".equalsIgnoreCase(strFailOver);

        String strSerializationType = System.getProperty("com.talvazo.ejb.spark.serializationType");
        if (env.get("com.talvazo.ejb.spark.serializationType") != null) {
            strSerializationType = (String) env.get("com.talvazo.ejb.spark.serializationType");
        }
        SerializationType serializationType = SerializationType.parseSerializationType(strSerializationType);

        String strHeuristicRetry = System.getProperty("com.talvazo.jndi.spark.heuristicRetry");
        if (env.get("com.talvazo.jndi.spark.heuristicRetry") != null) {
            strHeuristicRetry = (String) env.get("com.talvazo.jndi.spark.heuristicRetry");
        }
        boolean heuristicRetry = "true".equalsIgnoreCase(strHeuristicRetry);

        String lbPolicy = System.getProperty("com.talvazo.jndi.spark.lb.policy");
        if (env.get("com.talvazo.jndi.spark.lb.policy") != null) {
            lbPolicy = (String) env.get("com.talvazo.jndi.spark.lb.policy");
        }

        String strTrafficControl = System.getProperty("com.talvazo.jndi.spark.lb.trafficControl");
        if (env.get("com.talvazo.jndi.spark.lb.trafficControl") != null) {
            strTrafficControl = (String) env.get("com.talvazo.jndi.spark.lb.trafficControl");
        }
        // This comparison is case-sensitive, so only lowercase "false" turns traffic control off
        // and "FALSE" leaves it on; the two check-thread flags follow the same rule.
        boolean trafficControl = !"false".equals(strTrafficControl);

        int checkTime = EjbSparkConstants.DEFAULT_CHECKTIME;
        String checkTimePropertyValue = System.getProperty("com.talvazo.jndi.spark.lb.checkTime");
        if (env.get("com.talvazo.jndi.spark.lb.checkTime") != null) {
            checkTimePropertyValue = (String) env.get("com.talvazo.jndi.spark.lb.checkTime");
        }
        if (checkTimePropertyValue != null) {
            try {
                // A non-numeric value is ignored, and checkTime keeps
                // EjbSparkConstants.DEFAULT_CHECKTIME.
                checkTime = Integer.valueOf(checkTimePropertyValue);
            } catch (NumberFormatException ex) {

            }
        }
        String strCheckThreadEnabled = System.getProperty("com.talvazo.jndi.spark.lb.checkThreadEnabled");
        if (env.get("com.talvazo.jndi.spark.lb.checkThreadEnabled") != null) {
            strCheckThreadEnabled = (String) env.get("com.talvazo.jndi.spark.lb.checkThreadEnabled");
        }
        boolean checkThreadEnabled = !"false".equals(strCheckThreadEnabled);

        String strCheckThreadPerCluster = System.getProperty("com.talvazo.jndi.spark.lb.checkThreadPerCluster");
        if (env.get("com.talvazo.jndi.spark.lb.checkThreadPerCluster") != null) {
            strCheckThreadPerCluster = (String) env.get("com.talvazo.jndi.spark.lb.checkThreadPerCluster");
        }
        boolean checkThreadPerCluster = !"false".equals(strCheckThreadPerCluster);

        // Writes the effective number back, so the context built from env sees a valid value even
        // when the setting was missing or invalid.
        env.put("com.talvazo.jndi.spark.lb.checkTime", String.valueOf(checkTime));
        try {
            ConnectionDescriptor descriptor = new ConnectionDescriptor();
            descriptor.protocol = SparkProtocol.TCP;
            descriptor.endpoints = connectionInfos;
            descriptor.lbEnabled = lbEnabled;
            descriptor.failover = failOver;
            descriptor.serializationType = serializationType;
            descriptor.heuristicRetry = heuristicRetry;
            // The policy name counts only when load balancing is on; with it off,
            // SESSION_ROUND_ROBIN is used.
            descriptor.lbPolicy = lbEnabled ? parseLBPolicy(lbPolicy) : LBPolicy.SESSION_ROUND_ROBIN;
            descriptor.trafficControl = trafficControl;
            // A checkTime of 5 gives 5000.
            descriptor.checkInterval = checkTime * 1000;
            descriptor.checkThreadEnabled = checkThreadEnabled;
            descriptor.checkThreadPerCluster = checkThreadPerCluster;
            // The same descriptor object is stored, so the properties added to it afterwards are
            // visible through env.
            env.put("SPARK_CONN_DESCRIPTOR", descriptor);

            //copy tcp properties
            descriptor.properties = collectTcpProperties(env);
            connectionManager = ConnectionManager.create(descriptor);
        } catch (Exception ex) {
            // Any exception from collecting properties or from ConnectionManager.create is
            // rethrown as a NamingException with the same message and the original as its cause.
            NamingException e = new NamingException(ex.getMessage());
            e.initCause(ex);
            throw e;
        }
        String user = (String) env.get(Context.SECURITY_PRINCIPAL);
        String password = (String) env.get(Context.SECURITY_CREDENTIALS);
        // Cleared so that a call without a principal does not keep credentials from an earlier
        // call.
        authenticationInfo = null;
        // A principal without credentials logs in with an empty password.
        if (user != null && !"".equals(user)) {
            String authRealmName = System.getProperty("com.talvazo.jndi.authentication.realmName");
            if (env.get("com.talvazo.jndi.authentication.realmName") != null) {
                authRealmName = (String) env.get("com.talvazo.jndi.authentication.realmName");
            }
            if (authRealmName == null || "".equals(authRealmName.trim())) {
                authRealmName = DEFAULT_REALM;
            }
            authenticationInfo = new AuthenticationInfo(authRealmName, user, password == null ? new char[0] : password.toCharArray());
        }

        // Only the first context to get here sets this to the factory class; an existing value is
        // left alone.
        if (System.getProperty("com.talvazo.enterprise.auth.factory.initial")
                == null) {
            System.setProperty("com.talvazo.enterprise.auth.factory.initial",
                    getClass().getCanonicalName());
        }

        if (System.getProperty("com.talvazo.enterprise.server.uri") == null) {
            // Set once per JVM. providerUrl must be non-null here unless the property already
            // exists, because System.setProperty rejects a null value with NullPointerException.
            System.setProperty("com.talvazo.enterprise.server.uri", providerUrl);
        }

        SparkSerialContext sparkSerialContext = new SparkSerialContext(env);
        sparkSerialContext.setConnMgr(connectionManager);
        // login needs the authentication set first, so these calls keep this order; without a
        // principal the context is returned without logging in.
        if (authenticationInfo != null) {
            sparkSerialContext.setAuth(authenticationInfo);
            sparkSerialContext.login();
        }
        return sparkSerialContext;
    }

    /**
     * Matching ignores case, and null or any other name, such as "weighted", falls through to
     * REQUEST_WEIGHT.
     */
    private LBPolicy parseLBPolicy(String lbPolicy) {
        if ("sessionRoundRobin".equalsIgnoreCase(lbPolicy)) {
            return LBPolicy.SESSION_ROUND_ROBIN;
        } else if ("requestRoundRobin".equalsIgnoreCase(lbPolicy)) {
            return LBPolicy.REQUEST_ROUND_ROBIN;
        } else {
            return LBPolicy.REQUEST_WEIGHT;
        }
    }

    /**
     * The environment value wins over the system property, a key already in properties is never
     * replaced, and a key found in neither source is left out. The environment value is cast to
     * String, so an entry of another type throws ClassCastException.
     */
    private void copyProperty(Hashtable env, Hashtable properties, String key) {
        if (!properties.containsKey(key) && env.containsKey(key)) {
            properties.put(key, (String) env.get(key));
        }
        if (!properties.containsKey(key) && System.getProperties().containsKey(key)) {
            properties.put(key, System.getProperty(key));
        }
    }

    /**
     * Only the keys listed below reach the descriptor, and other settings in env are not copied.
     */
    private Hashtable collectTcpProperties(Hashtable env) {
        Hashtable properties = new Hashtable();

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.requestTimeOut");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.minConnections");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.maxConnections");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.adjustInterval");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.increaseConnectionRate");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.decreaseConnectionRate");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.adjustConnectionMinThreads");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.connection.idleTime");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.connection.liveTime");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.connection.maxRequests");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.keepAlive");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.OOBInline");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.receiveBufferSize");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.reuseAddress");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.sendBufferSize");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.soLinger");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.soTimeout");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.connectTimeout");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.health.soTimeout");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.health.keepAlive");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.tcpNoDelay");

        copyProperty(env, properties, "com.talvazo.jndi.spark.tcp.trafficClass");

        return properties;
    }
}
