/*
 * Defines the configuration keys for the cluster-service settings and three lookup tables built
 * over them. The key constants are what ClusterInfo.Builder looks up in its property map.
 * LB_WEIGHT_DEFAULT_VALUE and VIRTUAL_CLUSTER_NAME are the only values here that the Builder falls
 * back to itself. A static block fills the three LinkedHashMaps with the same fourteen keys in the
 * same order, giving each key a default value, a system property name and a converted name, so
 * code walking the maps side by side sees matching entries.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.info;

import com.talvazo.enterprise.appserver.common.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClusterInfoConstants {
	public static final String GETTER_METHOD_PREFIX = "get";
	public static final String CONFIG_ELEMENT_NAME = "cluster-service";
	/**
	 * Computed once at class initialisation by passing the element name through
	 * StringUtils.strikeToCamel and adding a dot.
	 */
	public static final String CONFIG_PROPERTY_PREFIX = StringUtils.strikeToCamel(CONFIG_ELEMENT_NAME) + ".";

	/**
	 * These hyphenated names are used unchanged as map keys by the Builder and as the keys of all
	 * three tables below.
	 */
	public static final String ENABLED = "enabled";
	public static final String INSTANCE_NAME = "instance-name";
	public static final String HOST_NAME = "host-name";
	public static final String RUNTIME_TYPE = "runtime-type";
	public static final String LB_WEIGHT = "lb-weight";
	public static final String PUBLISH_BY_HOST_NAME = "publish-by-host-name";
	public static final String CLUSTER_NAME = "cluster-name";
	public static final String MULTICAST_ENABLED = "multicast-enabled";
	public static final String MULTICAST_ADDRESS = "multicast-address";
	public static final String MULTICAST_PORT = "multicast-port";
	public static final String UNICAST_ADDRESS = "unicast-address";
	public static final String UNICAST_PORT = "unicast-port";
	public static final String DMS_ADDRESS = "dms-address";
	public static final String DMS_PORT = "dms-port";

	/**
	 * Defaults are kept as strings so they can sit in the string map and go through the same
	 * parsing as supplied values; LB_WEIGHT_DEFAULT_VALUE is what readLbWeight parses in its
	 * catch, and 100 is the top of its accepted range.
	 */
	public static final String ENABLED_DEFAULT_VALUE = "false";
	public static final String LB_WEIGHT_DEFAULT_VALUE = "100";
	public static final String PUBLISH_BY_HOST_NAME_DEFAULT_VALUE = "false";
	/**
	 * Multicast defaults to on, so under these defaults an enabled server needs the multicast and
	 * unicast endpoints, which are the four endpoint entries given defaults here.
	 */
	public static final String MULTICAST_ENABLED_DEFAULT_VALUE = "true";
	public static final String MULTICAST_ADDRESS_DEFAULT_VALUE = "228.6.7.8";
	public static final String MULTICAST_PORT_DEFAULT_VALUE = "54432";
	public static final String UNICAST_ADDRESS_DEFAULT_VALUE = "0.0.0.0";
	public static final String UNICAST_PORT_DEFAULT_VALUE = "5400";

	/**
	 * Read from a system property once, when the class initialises; changes to that property
	 * afterwards are not seen.
	 */
	public static final String VIRTUAL_CLUSTER_NAME = System
			.getProperty("com.talvazo.clusterVirtual", "com.talvazo.enterprise.alone.instance.virtual.cluster");

	/**
	 * Public mutable maps filled once by the static block below; LinkedHashMap keeps the put
	 * order, so iteration follows the order of the puts.
	 */
	public static final Map<String, String> ALL_PROPS_DEFAULT_VALUE = new LinkedHashMap<>();
	public static final Map<String, String> ALL_PROPS_SYSTEM_PROPERTY = new LinkedHashMap<>();
	public static final Map<String, String> ALL_PROPS_NAME_MAPPING = new LinkedHashMap<>();

	static {
		ALL_PROPS_DEFAULT_VALUE.put(ENABLED, ENABLED_DEFAULT_VALUE);
		ALL_PROPS_DEFAULT_VALUE.put(INSTANCE_NAME, "");
		ALL_PROPS_DEFAULT_VALUE.put(HOST_NAME, "");
		ALL_PROPS_DEFAULT_VALUE.put(RUNTIME_TYPE, "");
		ALL_PROPS_DEFAULT_VALUE.put(LB_WEIGHT, LB_WEIGHT_DEFAULT_VALUE);
		ALL_PROPS_DEFAULT_VALUE.put(PUBLISH_BY_HOST_NAME, PUBLISH_BY_HOST_NAME_DEFAULT_VALUE);
		ALL_PROPS_DEFAULT_VALUE.put(CLUSTER_NAME, "");
		ALL_PROPS_DEFAULT_VALUE.put(MULTICAST_ENABLED, MULTICAST_ENABLED_DEFAULT_VALUE);
		ALL_PROPS_DEFAULT_VALUE.put(MULTICAST_ADDRESS, MULTICAST_ADDRESS_DEFAULT_VALUE);
		ALL_PROPS_DEFAULT_VALUE.put(MULTICAST_PORT, MULTICAST_PORT_DEFAULT_VALUE);
		ALL_PROPS_DEFAULT_VALUE.put(UNICAST_ADDRESS, UNICAST_ADDRESS_DEFAULT_VALUE);
		ALL_PROPS_DEFAULT_VALUE.put(UNICAST_PORT, UNICAST_PORT_DEFAULT_VALUE);
		ALL_PROPS_DEFAULT_VALUE.put(DMS_ADDRESS, "");
		ALL_PROPS_DEFAULT_VALUE.put(DMS_PORT, "");

		// Six of the fourteen keys are paired with a system property name: instance name, host
		// name, runtime type, cluster name and the two admin entries.
		ALL_PROPS_SYSTEM_PROPERTY.put(ENABLED, "");
		ALL_PROPS_SYSTEM_PROPERTY.put(INSTANCE_NAME, "com.talvazo.instanceName");
		ALL_PROPS_SYSTEM_PROPERTY.put(HOST_NAME, "com.talvazo.hostName");
		ALL_PROPS_SYSTEM_PROPERTY.put(RUNTIME_TYPE, "com.talvazo.runtimeType");
		ALL_PROPS_SYSTEM_PROPERTY.put(LB_WEIGHT, "");
		ALL_PROPS_SYSTEM_PROPERTY.put(PUBLISH_BY_HOST_NAME, "");
		ALL_PROPS_SYSTEM_PROPERTY.put(CLUSTER_NAME, "com.talvazo.clusterName");
		ALL_PROPS_SYSTEM_PROPERTY.put(MULTICAST_ENABLED, "");
		ALL_PROPS_SYSTEM_PROPERTY.put(MULTICAST_ADDRESS, "");
		ALL_PROPS_SYSTEM_PROPERTY.put(MULTICAST_PORT, "");
		ALL_PROPS_SYSTEM_PROPERTY.put(UNICAST_ADDRESS, "");
		ALL_PROPS_SYSTEM_PROPERTY.put(UNICAST_PORT, "");
		ALL_PROPS_SYSTEM_PROPERTY.put(DMS_ADDRESS, "com.talvazo.enterprise.dms.host");
		ALL_PROPS_SYSTEM_PROPERTY.put(DMS_PORT, "com.talvazo.enterprise.dms.port");

		// Every key is run through the same strikeToCamel conversion used for
		// CONFIG_PROPERTY_PREFIX.
		ALL_PROPS_NAME_MAPPING.put(ENABLED, StringUtils.strikeToCamel(ENABLED));
		ALL_PROPS_NAME_MAPPING.put(INSTANCE_NAME, StringUtils.strikeToCamel(INSTANCE_NAME));
		ALL_PROPS_NAME_MAPPING.put(HOST_NAME, StringUtils.strikeToCamel(HOST_NAME));
		ALL_PROPS_NAME_MAPPING.put(RUNTIME_TYPE, StringUtils.strikeToCamel(RUNTIME_TYPE));
		ALL_PROPS_NAME_MAPPING.put(LB_WEIGHT, StringUtils.strikeToCamel(LB_WEIGHT));
		ALL_PROPS_NAME_MAPPING.put(PUBLISH_BY_HOST_NAME, StringUtils.strikeToCamel(PUBLISH_BY_HOST_NAME));
		ALL_PROPS_NAME_MAPPING.put(CLUSTER_NAME, StringUtils.strikeToCamel(CLUSTER_NAME));
		ALL_PROPS_NAME_MAPPING.put(MULTICAST_ENABLED, StringUtils.strikeToCamel(MULTICAST_ENABLED));
		ALL_PROPS_NAME_MAPPING.put(MULTICAST_ADDRESS, StringUtils.strikeToCamel(MULTICAST_ADDRESS));
		ALL_PROPS_NAME_MAPPING.put(MULTICAST_PORT, StringUtils.strikeToCamel(MULTICAST_PORT));
		ALL_PROPS_NAME_MAPPING.put(UNICAST_ADDRESS, StringUtils.strikeToCamel(UNICAST_ADDRESS));
		ALL_PROPS_NAME_MAPPING.put(UNICAST_PORT, StringUtils.strikeToCamel(UNICAST_PORT));
		ALL_PROPS_NAME_MAPPING.put(DMS_ADDRESS, StringUtils.strikeToCamel(DMS_ADDRESS));
		ALL_PROPS_NAME_MAPPING.put(DMS_PORT, StringUtils.strikeToCamel(DMS_PORT));
	}
}
