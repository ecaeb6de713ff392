/*
 * Builds a JNDI context that reaches the server over the HTTP variant of the Spark protocol.
 * getInitialContext collects endpoints from the endpoints setting or, failing that, from
 * Context.PROVIDER_URL. It then reads load-balancing, failover, retry, serialization and
 * health-check settings, where each env entry overrides the system property of the same name.
 * These go into a ConnectionDescriptor from which a ConnectionManager is created, and the method
 * returns a SparkSerialContext built on env and that manager, logged in when a principal is
 * supplied. Each call replaces the endpoint list, connection manager and auth info held by the
 * instance.
 */
package com.talvazo.ejb.spark.naming;

import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.ConnectionInfo;
import com.talvazo.ejb.spark.ConnectionManager;
import com.talvazo.ejb.spark.EjbSparkConstants;
import com.talvazo.ejb.spark.LBPolicy;
import com.talvazo.ejb.spark.SerializationType;
import com.talvazo.ejb.spark.SparkProtocol;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class HttpCtxFactory implements InitialContextFactory {

    static {
        // Runs once when the class is initialized and sets the JVM-wide JDK HTTP keep-alive
        // properties only where they are unset or empty, so values set by the application win.
        if (System.getProperty("http.keepAlive") == null || "".equals(System.getProperty("http.keepAlive"))) {
            System.setProperty("http.keepAlive", "true");
        }
        if (System.getProperty("http.maxConnections") == null || "".equals(System.getProperty("http.maxConnections"))) {
            System.setProperty("http.maxConnections", "30000");
        }
    }

    //for example:host1:port,host2:port
    public static final String HTTP_ENDPOINTS_PROPRETY = "com.talvazo.jndi.sparkHTTP.endpoints";
    /**
     * Replaced with a fresh list on every getInitialContext call; that same list object is handed
     * to the descriptor.
     */
    private List<ConnectionInfo> endpoints = new ArrayList<>();

    public static final String DEFAULT_REALM = "admin-realm";

    private ConnectionManager connectionManager;
    private AuthenticationInfo authInfo;

    @Override
    public Context getInitialContext(Hashtable env) throws NamingException {
        if (env == null) {
            env = new Hashtable();
        }
        // The caller's Hashtable is modified: this flag, the normalized check time and the
        // descriptor are put into it.
        env.put("com.talvazo.jndi.http.enabled", "true");

        String endpoints = System.getProperty(HTTP_ENDPOINTS_PROPRETY);
        // An env entry takes precedence over the system property; every setting below follows the
        // same pattern.
        if (env.get(HTTP_ENDPOINTS_PROPRETY) != null) {
            endpoints = (String) env.get(HTTP_ENDPOINTS_PROPRETY);
        }

        String providerUrl = null;
        this.endpoints = new ArrayList<>(); //clear node list.
        if (endpoints!=null) {
            String[] commaDelimitedValues = endpoints.split(",");
            StringBuilder providerUrlBuilder = new StringBuilder();
            for (String value : commaDelimitedValues) {
                int lastColonIndex = value.lastIndexOf(":");
                if (lastColonIndex != -1 && ((lastColonIndex + 1 != value.length()))) {
                    String host = value.substring(0, lastColonIndex);
                    int port = Integer.valueOf(value.substring(lastColonIndex + 1, value.length()));
                    this.endpoints.add(new ConnectionInfo(host, port));

                    if (providerUrlBuilder.length() > 0) {
                        providerUrlBuilder.append(",");
                    }
                    providerUrlBuilder.append("sparkHTTP://").append(host).append(":").append(port);
                }else{
                    throw new RuntimeException("Invalid endpoints");
                }
            }

            providerUrl = providerUrlBuilder.toString();
        }

        // Reached when the endpoints setting is absent or yields no entries; the provider URL then
        // supplies the hosts and is kept as providerUrl.
        if(this.endpoints == null || this.endpoints.isEmpty()){
            providerUrl = System.getProperty(Context.PROVIDER_URL);
            if (env.get(Context.PROVIDER_URL) != null) {
                providerUrl = (String) env.get(Context.PROVIDER_URL);
            }

            if (providerUrl!=null && !"".equals(providerUrl.trim())) {
                this.endpoints = new ArrayList<>(); //clear node list.

                String[] commaDelimitedValues = providerUrl.split(",");
                for (String value : commaDelimitedValues) {
                    value = value.trim();
                    if(value.startsWith("sparkHTTP://")){
                        value = value.substring("sparkHTTP://".length());
                    }else if(value.indexOf("://") != -1){
                        throw new RuntimeException("Illegal provider url,provider url must use the same protocol.");
                    }

                    int lastColonIndex = value.lastIndexOf(":");
                    if (lastColonIndex != -1 && ((lastColonIndex + 1 != value.length()))) {
                        String host = value.substring(0, lastColonIndex);
                        int port = Integer.valueOf(value.substring(lastColonIndex + 1, value.length()));
                        this.endpoints.add(new ConnectionInfo(host, port));
                    }else{
                        throw new RuntimeException("Invalid endpoints");
                    }
                }
            }
        }

        String strLBEnabled = System.getProperty("com.talvazo.jndi.spark.lb.enabled");
        if (env.get("com.talvazo.jndi.spark.lb.enabled") != null) {
            strLBEnabled = (String) env.get("com.talvazo.jndi.spark.lb.enabled");
        }
        // Load balancing is on unless the value is "false" in any letter case, and a null value
        // leaves it on. Failover and heuristic retry below are off unless the value is "true".
        boolean lbEnabled = !"false".equalsIgnoreCase(strLBEnabled);

        String strFailOver = System.getProperty("com.talvazo.jndi.spark.failover");
        if (env.get("com.talvazo.jndi.spark.failover") != null) {
            strFailOver = (String) env.get("com.talvazo.jndi.spark.failover");
        }
        boolean failOver = "true".equalsIgnoreCase(strFailOver);

        String strHeuristicRetry = System.getProperty("com.talvazo.jndi.spark.heuristicRetry");
        if (env.get("com.talvazo.jndi.spark.heuristicRetry") != null) {
            strHeuristicRetry = (String) env.get("com.talvazo.jndi.spark.heuristicRetry");
        }
        boolean heuristicRetry = "true".equalsIgnoreCase(strHeuristicRetry);

        String strSerializationType = System.getProperty("com.talvazo.ejb.spark.serializationType");
        if (env.get("com.talvazo.ejb.spark.serializationType") != null) {
            strSerializationType = (String) env.get("com.talvazo.ejb.spark.serializationType");
        }
        SerializationType serializationType = SerializationType.parseSerializationType(strSerializationType);

        String lbPolicy = System.getProperty("com.talvazo.jndi.spark.lb.policy");
        if (env.get("com.talvazo.jndi.spark.lb.policy") != null) {
            lbPolicy = (String) env.get("com.talvazo.jndi.spark.lb.policy");
        }

        String strTrafficControl = System.getProperty("com.talvazo.jndi.spark.lb.trafficControl");
        if (env.get("com.talvazo.jndi.spark.lb.trafficControl") != null) {
            strTrafficControl = (String) env.get("com.talvazo.jndi.spark.lb.trafficControl");
        }
        // Case-sensitive: only the exact string "false" turns this off, so "FALSE" leaves it on;
        // the two check-thread flags below behave the same.
        boolean trafficControl = !"false".equals(strTrafficControl);

        int checkTime = EjbSparkConstants.DEFAULT_CHECKTIME;
        String checkTimePropertyValue = System.getProperty("com.talvazo.jndi.spark.lb.checkTime");
        if (env.get("com.talvazo.jndi.spark.lb.checkTime") != null) {
            checkTimePropertyValue = (String) env.get("com.talvazo.jndi.spark.lb.checkTime");
        }

        if (checkTimePropertyValue != null) {
            try {
                // A non-numeric value keeps EjbSparkConstants.DEFAULT_CHECKTIME; the value
                // actually used is then written back into env.
                checkTime = Integer.valueOf(checkTimePropertyValue);
            } catch (NumberFormatException ex) {
                //ignore
            }
        }
        env.put("com.talvazo.jndi.spark.lb.checkTime", String.valueOf(checkTime));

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

        try {
            ConnectionDescriptor descriptor = new ConnectionDescriptor();
            descriptor.protocol = SparkProtocol.HTTP;
            descriptor.endpoints = this.endpoints;
            descriptor.lbEnabled = lbEnabled;
            descriptor.failover = failOver;
            descriptor.serializationType = serializationType;
            descriptor.heuristicRetry = heuristicRetry;
            // With load balancing disabled, the policy setting is ignored and session round robin
            // is used.
            if (!lbEnabled) {
                descriptor.lbPolicy = LBPolicy.SESSION_ROUND_ROBIN;
            } else {
                descriptor.lbPolicy = parseLbPolicy(lbPolicy);
            }
            descriptor.trafficControl = trafficControl;
            // The check time is read in seconds and stored in milliseconds, e.g. 30 becomes 30000.
            descriptor.checkInterval = checkTime * 1000;
            descriptor.checkThreadEnabled = checkThreadEnabled;
            descriptor.checkThreadPerCluster = checkThreadPerCluster;

            // env, now holding the descriptor, is what the returned SparkSerialContext is
            // constructed with.
            env.put("SPARK_CONN_DESCRIPTOR", descriptor);

            descriptor.properties = buildConnectionProperties(env);

            connectionManager = ConnectionManager.create(descriptor);
        } catch (Exception ex) {
            // Any failure while building the descriptor or creating the ConnectionManager surfaces
            // as a NamingException with the original as cause.
            NamingException e = new NamingException(ex.getMessage());
            e.initCause(ex);
            throw  e;
        }

        String user = (String) env.get(Context.SECURITY_PRINCIPAL);
        String password = (String) env.get(Context.SECURITY_CREDENTIALS);
        authInfo = null;
        // An empty user means no login; a user without a password logs in with an empty one.
        if (user != null && !"".equals(user)) {
            String authRealmName = System.getProperty("com.talvazo.jndi.authentication.realmName");
            if (env.get("com.talvazo.jndi.authentication.realmName") != null) {
                authRealmName = (String) env.get("com.talvazo.jndi.authentication.realmName");
            }
            // A missing or blank realm falls back to DEFAULT_REALM.
            if (authRealmName == null || "".equals(authRealmName.trim())) {
                authRealmName = DEFAULT_REALM;
            }
            authInfo = new AuthenticationInfo(authRealmName, user, password == null ? new char[0] : password.toCharArray());
        }

        // register this factory and the provider url as defaults when not already set
        if (System.getProperty("com.talvazo.enterprise.auth.factory.initial") == null) {
            System.setProperty("com.talvazo.enterprise.auth.factory.initial", this.getClass().getCanonicalName());
        }
        if (System.getProperty("com.talvazo.enterprise.server.uri") == null) {
            System.setProperty("com.talvazo.enterprise.server.uri", providerUrl);
        }

        SparkSerialContext sparkSerialContext = new SparkSerialContext(env);
        sparkSerialContext.setConnMgr(connectionManager);
        // Login runs only when a principal was given; otherwise the context is returned without
        // authenticating.
        if (authInfo != null) {
            sparkSerialContext.setAuth(authInfo);
            sparkSerialContext.login();
        }

        return sparkSerialContext;
    }

    /**
     * Case-insensitive match; any other value, null included, selects REQUEST_WEIGHT.
     */
    private LBPolicy parseLbPolicy(String lbPolicy){
        if("sessionRoundRobin".equalsIgnoreCase(lbPolicy)){
            return LBPolicy.SESSION_ROUND_ROBIN;
        }else if("requestRoundRobin".equalsIgnoreCase(lbPolicy)){
            return LBPolicy.REQUEST_ROUND_ROBIN;
        }else{
            return LBPolicy.REQUEST_WEIGHT;
        }
    }

    /**
     * The env value wins over the system property, and a key found in neither is left out. The
     * cast means a non-String env value throws ClassCastException.
     */
    private void copyProperty(Hashtable env, Hashtable properties, String key){
        if(!properties.containsKey(key) && env.containsKey(key)){
            properties.put(key, (String) env.get(key));
        }
        if(!properties.containsKey(key) && System.getProperties().containsKey(key)){
            properties.put(key, System.getProperty(key));
        }
    }

    /**
     * Only the two HTTP timeout keys are forwarded to the connection; other env entries are not
     * copied.
     */
    private Hashtable buildConnectionProperties(Hashtable env){
        Hashtable properties = new Hashtable();

        copyProperty(env, properties, "com.talvazo.jndi.spark.http.connectTimeout");
        copyProperty(env, properties, "com.talvazo.jndi.spark.http.readTimeout");

        return properties;
    }
}
