/*
 * Builds a ClusterInfo from a string map filled in layers: built-in defaults, then Java system
 * properties named by a key-to-property table, then values read from the ClusterService getters,
 * then prefixed ejb-container properties. Every layer goes through putProperty, so a later layer
 * overwrites a key only with a non-blank value, and variable references are translated before
 * storing. The second public entry turns a ClusterInfo into a LoadBalanceInfo by reading the
 * server's spark listener config and resolving each listener address. Wildcard bind addresses are
 * replaced by the instance host name or its IP. Field names from the name table are turned into
 * getter names and called through reflection on ClusterService.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.info;

import com.talvazo.ejb.spark.ConnectionInfo;
import com.talvazo.ejb.spark.config.SparkHttpListener;
import com.talvazo.ejb.spark.config.SparkServerConfig;
import com.talvazo.ejb.spark.config.SparkTcpListener;
import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;
import com.talvazo.ejb.spark.util.SparkConfigBeanUtils;
import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.appserver.serverbeans.ejb.ClusterService;
import com.talvazo.enterprise.appserver.serverbeans.ejb.EjbContainer;
import com.talvazo.enterprise.config.parse.SystemPropertyValueTranslator;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterInfoUtils {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    private static final SystemPropertyValueTranslator translator = SystemPropertyValueTranslator.getInstance();

    /**
     * The map starts empty and is filled only by collectProperties, so a null container still
     * yields a ClusterInfo built from defaults and system properties.
     */
    public static ClusterInfo getClusterInfo(EjbContainer ejbContainer) throws InvocationTargetException, IllegalAccessException {

        Map<String, String> props = new HashMap<String, String>();

        collectProperties(props, ejbContainer);

        return new ClusterInfo.Builder(props).build();
    }

    /**
     * Collect properties from different configuration places, later ones overriding earlier ones.
     *
     * <ol>
     * <li>Build-in default configurations in code;
     * <li>Java system properties named in {@link ClusterInfoConstants#ALL_PROPS_SYSTEM_PROPERTY};
     * <li>{@link ClusterService} of the instant;
     * <li>Other properties configured in ejb-container;
     * </ol>
     */
    private static void collectProperties(Map<String, String> props, EjbContainer ejbContainer) {
        // The order sets precedence: each step overwrites keys set earlier, so defaults lose to
        // system properties, which lose to ClusterService, which loses to ejb-container
        // properties.
        applyDefaultProperties(props);

        applySystemProperties(props);

        if (ejbContainer != null) {
            applyClusterServiceProperties(props, ejbContainer);

            applyEjbProperties(props, ejbContainer);
        }

    }

    private static void applyDefaultProperties(Map<String, String> props) {
        final Map<String, String> allPropsDefaultValue = ClusterInfoConstants.ALL_PROPS_DEFAULT_VALUE;
        for (Entry<String, String> entry : allPropsDefaultValue.entrySet()) {
            putProperty(props, entry.getKey(), entry.getValue());
        }
    }

    /**
     * ALL_PROPS_SYSTEM_PROPERTY maps each cluster key to a system property name; entries with a
     * blank name are skipped.
     */
    private static void applySystemProperties(Map<String, String> props) {
        final Map<String, String> allPropsSystemProperty = ClusterInfoConstants.ALL_PROPS_SYSTEM_PROPERTY;
        final SystemPropertyValueTranslator translator = SystemPropertyValueTranslator.getInstance();
        for (Entry<String, String> entry : allPropsSystemProperty.entrySet()) {
            String value = entry.getValue();
            if (StringUtils.isBlank(value)) {
                continue;
            }
            // An unset system property yields null, which putProperty ignores, so the default for
            // that key survives.
            value = System.getProperty(value);
            value = translator.getTranslatedValue(value);

            putProperty(props, entry.getKey(), value);
        }
    }

    /**
     * Getters that fail produce null values here, which putProperty drops, keeping whatever an
     * earlier layer set.
     */
    private static void applyClusterServiceProperties(Map<String, String> props, EjbContainer ejbContainer) {
        Map<String, String> propertyMap = readClusterServiceAttributes(ejbContainer.getClusterService());
        for (Entry<String, String> entry : propertyMap.entrySet()) {
            putProperty(props, entry.getKey(), entry.getValue());
        }
    }

    private static void applyEjbProperties(Map<String, String> props, EjbContainer ejbContainer) {

        // Only container properties whose name is CONFIG_PROPERTY_PREFIX plus a mapped field name
        // are used; all other container properties are ignored.
        Map<String, String> ejbPropertyMap = toPropertyMap(ejbContainer.getProperties());

        Map<String, String> convertedOptions = extractConvertedOptions(ejbPropertyMap);

        for (Entry<String, String> entry : convertedOptions.entrySet()) {
            putProperty(props, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Put the specified key-value pair into properties map.
     */
    private static void putProperty(Map<String, String> props, String key, String value) {
        // Skipping blank keys and values means no layer can clear a value set by an earlier one.
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, String.format("Ignore to config property key %s with value %s.", key, value));
            }
            return;
        }

        props.put(key, translator.isVariable(value)? translator.getTranslatedValue(value): value);
    }

    /**
     * Creates a new {@link LoadBalanceInfo} instance.
     */
    public static LoadBalanceInfo createLoadBalanceInfo(final ClusterInfo clusterInfo) {

        // Name and weight are set before the config lookup, so a config failure still returns an
        // object with these two fields and no connection infos.
        LoadBalanceInfo loadBalanceInfo = new LoadBalanceInfo();
        loadBalanceInfo.setInstanceName(clusterInfo.getInstanceName());
        loadBalanceInfo.setWeight(clusterInfo.getLbWeight());

        SparkServerConfig sparkServerConfig;
        try {
            sparkServerConfig = SparkConfigBeanUtils.getSparkServerConfig(SparkConfigBeanUtils.getServerBean());
        } catch (Exception e) {
            logger.log(Level.WARNING, String.format("Failed to parse spark server config for %s", clusterInfo), e);
            return loadBalanceInfo;
        }

        // A missing listener leaves its connection info unset rather than failing.
        SparkTcpListener tcpListener = sparkServerConfig.getSparkTcpListener();
        if (tcpListener != null) {
            ConnectionInfo tcpConnectionInfo = createConnectionInfo(clusterInfo, tcpListener.getAddress(), tcpListener.getPort());
            loadBalanceInfo.setSparkConnectionInfo(tcpConnectionInfo);
        }

        SparkHttpListener httpListener = sparkServerConfig.getSparkHttpListener();
        if (httpListener != null) {
            ConnectionInfo httpConnectionInfo = createConnectionInfo(clusterInfo, httpListener.getAddress(), httpListener.getPort());
            loadBalanceInfo.setHttpConnectionInfo(httpConnectionInfo);
        }


        return loadBalanceInfo;
    }



    private static ConnectionInfo createConnectionInfo(ClusterInfo clusterInfo, String address, String port) {
        // Address and port may be variable references and are translated before use.
        String connectionAddress = translator.isVariable(address)? translator.getTranslatedValue(address): address;

        String connectionPort = translator.isVariable(port)? translator.getTranslatedValue(port): port;

        // Wildcard bind addresses (IPv4 any and the IPv6 any forms) are not dialable by clients,
        // so the instance host name is published instead.
        if ("0.0.0.0".equals(connectionAddress) || "::".equals(connectionAddress)
            || "[::]".equals(connectionAddress)   || "0:0:0:0:0:0:0:0".equals(connectionAddress)) {
            connectionAddress = clusterInfo.getHostName();

            try {
                InetAddress[] ipList = InetAddress.getAllByName(connectionAddress);
                // The IP is published when the host resolves to a single address or publishing by
                // host name is off. A host resolving to two addresses with publishByHostName true
                // keeps the host name.
                if (ipList.length == 1 || !clusterInfo.isPublishByHostName()) {
                    connectionAddress = InetAddress.getByName(connectionAddress).getHostAddress();
                }
            } catch(Exception ex) {
                logger.log(
                    Level.WARNING,
                    String.format(
                        "Failed to query IP from DNS according to host name %s.", address
                    ),
                    ex
                );
            }
        }

        // This is outside the try, so a null or non-numeric port throws NumberFormatException to
        // the caller of createLoadBalanceInfo.
        return new ConnectionInfo(connectionAddress, Integer.parseInt(connectionPort));
    }

    private static Map<String, String> readClusterServiceAttributes(ClusterService clusterService) {
        if (clusterService == null) {
            return Collections.emptyMap();
        }

        Map<String, String> attributes = new HashMap<String, String>();
        // Each mapping entry gives the cluster key and the ClusterService field name; a failed
        // getter stores null under that key.
        for (Entry<String, String> entry : ClusterInfoConstants.ALL_PROPS_NAME_MAPPING.entrySet()) {
            String serviceValue = invokeGetter(clusterService, entry.getValue());

            attributes.put(entry.getKey(), serviceValue);
        }

        return attributes;
    }

    /**
     * Creates a properties map from the specified list.
     */
    private static Map<String, String> toPropertyMap(List<Property> properties) {
        if (properties == null || properties.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, String> propertyMap= new HashMap<String, String>(properties.size());
        // If two properties share a name, the later one in the list wins.
        for (Property property: properties) {
            propertyMap.put(property.getName(), property.getValue());
        }

        return propertyMap;
    }

    /**
     * Extract the converted attribute key-value pairs from the specified attributes.
     *
     * @return converted key-value pairs keyed by attribute name
     */
    private static Map<String, String> extractConvertedOptions(Map<String, String> properties) {
        // The early return matters because the loop calls remove on the map, and an empty map
        // returned by toPropertyMap is immutable.
        if (properties == null || properties.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, String> convertedOptions = new HashMap<String, String>();
        for (Entry<String, String> entry :
            ClusterInfoConstants.ALL_PROPS_NAME_MAPPING.entrySet()) {
            // remove rather than get, so each matched entry is consumed from the map built by
            // toPropertyMap.
            String value =
                properties.remove(ClusterInfoConstants.CONFIG_PROPERTY_PREFIX + entry.getValue());
            if (value == null) {
                continue;
            }

            convertedOptions.put(entry.getKey(), value);
        }

        return convertedOptions;
    }

    private static String invokeGetter(Object object, String fieldName) {
        String getterMethodName = toGetterName(fieldName);
        try {
            // getMethod finds only public methods, inherited ones included. A missing getter, a
            // blank name or a non-String return all land in the catch and give null.
            Method method = object.getClass().getMethod(getterMethodName);
            method.setAccessible(true);

            return (String) method.invoke(object);
        } catch (Exception ex) {
            logger.log(
                Level.WARNING,
                String.format(
                    "Failed to invoke getter for field %s with object %s.", fieldName, object
                ),
                ex
            );
            return null;
        }
    }

    /**
     * A blank name is returned unchanged. Otherwise the first character is upper-cased after
     * GETTER_METHOD_PREFIX, so field lbWeight becomes that prefix followed by LbWeight.
     */
    private static String toGetterName(String fieldName) {
        if (StringUtils.isBlank(fieldName)) {
            return fieldName;
        }

        final StringBuilder stringBuilder = new StringBuilder(ClusterInfoConstants.GETTER_METHOD_PREFIX);
        stringBuilder.append(Character.toUpperCase(fieldName.charAt(0))); // First char is Capital

        if (fieldName.length() > 1) {
            stringBuilder.append(fieldName.substring(1));
        }

        return stringBuilder.toString();
    }

}
