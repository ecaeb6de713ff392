/*
 * Turns a map of string settings into a ClusterInfo that describes one server: whether clustering
 * is on, its instance and host names, its server role, a load-balance weight, its cluster name and
 * the multicast, unicast or admin endpoints it uses. Builder.build runs a fixed chain of read
 * steps. Each step pulls one key from the map, checks it against fields that earlier steps have
 * already set, and stores it through a setter. Later checks read enabled, type and
 * multicastEnabled, so those steps must stay ahead of the steps that use them. A failed check
 * throws IllegalArgumentException out of build, and no object is returned.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.info;

import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterInfo {
	/**
	 * Builder always fills this from Boolean.parseBoolean, so it is non-null there, and later read
	 * steps unbox it directly in their checks.
	 */
	private Boolean enabled;
	private String instanceName;
	private String hostName;
	private ServerType type;
	private Integer lbWeight;
	private Boolean publishByHostName;
	private String clusterName;
	private Boolean multicastEnabled;
	private String multicastAddress;
	private String multicastPort;
	private String unicastAddress;
	private String unicastPort;
	private String adminAddress;
	private String adminPort;

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public String getHostName() {
		return hostName;
	}

	/**
	 * Each role check delegates to type; Builder always sets it (UNKNOWN when nothing matches),
	 * but an instance filled only through setters without setType throws NullPointerException
	 * here.
	 */
	public boolean isAloneInstance() {
		return type.isAloneInstance();
	}

	public boolean isClusterInstance() {
		return type.isClusterInstance();
	}

	public boolean isDMS() {
		return type.isDMS();
	}

	public boolean isNodeAgent() {
		return type.isNodeAgent();
	}

	public boolean isUnknown() {
		return type.isUnknown();
	}

	/**
	 * True for both ALONE_INSTANCE and CLUSTER_INSTANCE; DMS, NODE_AGENT and UNKNOWN all give
	 * false.
	 */
	public boolean isInstance() {
		return type.isInstance();
	}

	public Integer getLbWeight() {
		return lbWeight;
	}

	public Boolean isPublishByHostName() {
		return publishByHostName;
	}

	public String getClusterName() {
		return clusterName;
	}

	public Boolean isMulticastEnabled() {
		return multicastEnabled;
	}

	public String getMulticastAddress() {
		return multicastAddress;
	}

	public String getMulticastPort() {
		return multicastPort;
	}

	public String getUnicastAddress() {
		return unicastAddress;
	}

	public String getUnicastPort() {
		return unicastPort;
	}

	public String getAdminAddress() {
		return adminAddress;
	}

	public String getAdminPort() {
		return adminPort;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setType(ServerType type) {
		this.type = type;
	}

	public void setLbWeight(Integer lbWeight) {
		this.lbWeight = lbWeight;
	}

	public void setPublishByHostName(Boolean publishByHostName) {
		this.publishByHostName = publishByHostName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public void setMulticastEnabled(Boolean multicastEnabled) {
		this.multicastEnabled = multicastEnabled;
	}

	public void setMulticastAddress(String multicastAddress) {
		this.multicastAddress = multicastAddress;
	}

	public void setMulticastPort(String multicastPort) {
		this.multicastPort = multicastPort;
	}

	public void setUnicastAddress(String unicastAddress) {
		this.unicastAddress = unicastAddress;
	}

	public void setUnicastPort(String unicastPort) {
		this.unicastPort = unicastPort;
	}

	public void setAdminAddress(String adminAddress) {
		this.adminAddress = adminAddress;
	}

	public void setAdminPort(String adminPort) {
		this.adminPort = adminPort;
	}

	@Override
	public String toString() {
		return "ClusterInfo{" + "enabled='" + enabled + '\'' + ", instanceName='" + instanceName + '\''
				+ ", hostName='" + hostName + '\'' + ", type=" + type + ", clusterName='" + clusterName + '\''
				+ ", multicastEnabled=" + multicastEnabled + ", multicastAddress='" + multicastAddress + '\''
				+ ", multicastPort='" + multicastPort + '\'' + ", unicastAddress='" + unicastAddress + '\''
				+ ", unicastPort='" + unicastPort + '\'' + ", adminAddress='" + adminAddress + '\'' + ", adminPort='"
				+ adminPort + '\'' + '}';
	}

	private enum ServerType {
		ALONE_INSTANCE("ALONE_INSTANCE"),
		CLUSTER_INSTANCE("CLUSTER_INSTANCE"), DMS("DMS"),
		NODE_AGENT("NODE_AGENT"), UNKNOWN("UNKNOWN");

		private String typeName;

		ServerType(String type) {
			typeName = type;
		}

		/**
		 * Compares each constant's stored text with the raw property value, case-sensitively, so
		 * null, unmatched or differently cased input such as "dms" falls through to UNKNOWN and
		 * readType never stores null.
		 */
		private static ServerType fromValue(String type) {
			for (ServerType serverType : values()) {
				if (serverType.typeName.equals(type)) {
					return serverType;
				}
			}
			return UNKNOWN;
		}

		private boolean isAloneInstance() {
			return this == ALONE_INSTANCE;
		}

		private boolean isClusterInstance() {
			return this == CLUSTER_INSTANCE;
		}

		private boolean isDMS() {
			return this == DMS;
		}

		private boolean isNodeAgent() {
			return this == NODE_AGENT;
		}

		private boolean isUnknown() {
			return this == UNKNOWN;
		}

		private boolean isInstance() {
			return this == ALONE_INSTANCE || this == CLUSTER_INSTANCE;
		}
	}

	public static final class Builder {
		private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
		/**
		 * The caller's map is kept by reference and read only when build runs, so changes made to
		 * it before build show up in the result.
		 */
		Map<String, String> properties;

		public Builder(Map<String, String> props) {
			properties = props;
		}

		public ClusterInfo build() {
			// A null map yields null rather than an exception, so callers must check the result.
			if (properties == null) {
				return null;
			}

			ClusterInfo clusterInfo = new ClusterInfo();
			// Order matters: readEnabled must precede every enabled check, readType must precede
			// readClusterName (which asks isAloneInstance), and readMulticastEnabled must precede
			// the four endpoint pairs whose requirement depends on it.
			readEnabled(clusterInfo)
					.readInstanceName(clusterInfo)
					.readHostName(clusterInfo)
					.readType(clusterInfo)
					.readLbWeight(clusterInfo)
					.readPublishByHostName(clusterInfo)
					.readClusterName(clusterInfo)
					.readMulticastEnabled(clusterInfo)
					.readMulticastAddress(clusterInfo)
					.readMulticastPort(clusterInfo)
					.readUnicastAddress(clusterInfo)
					.readUnicastPort(clusterInfo)
					.readAdminAddress(clusterInfo)
					.readAdminPort(clusterInfo);
			return clusterInfo;
		}

		private Builder readEnabled(ClusterInfo clusterInfo) {
			// Only the text "true" in any case gives true; a missing key parses as false, which
			// turns off every blank check that follows.
			Boolean enabled = Boolean.parseBoolean(properties.get(ClusterInfoConstants.ENABLED));
			clusterInfo.setEnabled(enabled);

			return this;
		}

		private Builder readInstanceName(ClusterInfo clusterInfo) {
			String instanceName = properties.get(ClusterInfoConstants.INSTANCE_NAME);
			// When enabled, a missing or blank instance name stops the build; when disabled,
			// whatever value is present, even null, is stored as is.
			if (clusterInfo.isEnabled() && StringUtils.isBlank(instanceName)) {
				throw new IllegalArgumentException("Instance name is blank!");
			}
			clusterInfo.setInstanceName(instanceName);

			return this;
		}

		private Builder readHostName(ClusterInfo clusterInfo) {
			String hostName = properties.get(ClusterInfoConstants.HOST_NAME);
			if (clusterInfo.isEnabled() && StringUtils.isBlank(hostName)) {
				throw new IllegalArgumentException("Host name is blank!");
			}
			clusterInfo.setHostName(hostName);

			return this;
		}

		private Builder readType(ClusterInfo clusterInfo) {
			ServerType type = ServerType.fromValue(properties.get(ClusterInfoConstants.RUNTIME_TYPE));
			clusterInfo.setType(type);

			return this;
		}

		private Builder readLbWeight(ClusterInfo clusterInfo) {
			Integer lbWeight;
			try {
				// A missing key makes parseInt throw, and a parsed value outside 1..100 throws in
				// the range check; for example "50" is kept, while "0", "150" or "abc" all end up
				// in the catch below.
				lbWeight = Integer.parseInt(properties.get(ClusterInfoConstants.LB_WEIGHT));
				if (!(lbWeight >= 1 && lbWeight <= 100)) {
					throw new IllegalArgumentException("lb weight not in range [1-100]!");
				}
			} catch (Throwable throwable) {
				lbWeight = Integer.parseInt(ClusterInfoConstants.LB_WEIGHT_DEFAULT_VALUE);
				logger.log(Level.WARNING,
						String.format("Failed to parse lb weight, so we use %s as default value instead of it!",
								lbWeight), throwable);
			}
			clusterInfo.setLbWeight(lbWeight);

			return this;
		}

		private Builder readPublishByHostName(ClusterInfo clusterInfo) {
			Boolean publishByHostName = Boolean.parseBoolean(properties.get(ClusterInfoConstants.PUBLISH_BY_HOST_NAME));
			clusterInfo.setPublishByHostName(publishByHostName);

			return this;
		}

		private Builder readClusterName(ClusterInfo clusterInfo) {
			String clusterName = properties.get(ClusterInfoConstants.CLUSTER_NAME);

			// A standalone server with no cluster name is given the virtual cluster name, so it
			// passes the next check even when enabled; any other role with a blank name fails only
			// when enabled.
			if (StringUtils.isBlank(clusterName) && clusterInfo.isAloneInstance()) {
				clusterName = ClusterInfoConstants.VIRTUAL_CLUSTER_NAME;
			}

			if (clusterInfo.isEnabled() && StringUtils.isBlank(clusterName)) {
				throw new IllegalArgumentException("cluster name address is blank!");
			}
			clusterInfo.setClusterName(clusterName);

			return this;
		}

		private Builder readMulticastEnabled(ClusterInfo clusterInfo) {
			Boolean multicastEnabled = Boolean.parseBoolean(properties.get(ClusterInfoConstants.MULTICAST_ENABLED));
			clusterInfo.setMulticastEnabled(multicastEnabled);

			return this;
		}

		private Builder readMulticastAddress(ClusterInfo clusterInfo) {
			String multicastAddress = properties.get(ClusterInfoConstants.MULTICAST_ADDRESS);

			// With multicast on, the multicast address and port and the unicast address and port
			// are all required; with multicast off, none of the four is checked.
			if (clusterInfo.isEnabled() && clusterInfo.isMulticastEnabled() && StringUtils.isBlank(multicastAddress)) {
				throw new IllegalArgumentException("Multicast address is blank!");
			}
			clusterInfo.setMulticastAddress(multicastAddress);

			return this;
		}

		private Builder readMulticastPort(ClusterInfo clusterInfo) {
			String multicastPort = properties.get(ClusterInfoConstants.MULTICAST_PORT);
			if (clusterInfo.isEnabled() && clusterInfo.isMulticastEnabled() && StringUtils.isBlank(multicastPort)) {
				throw new IllegalArgumentException("Multicast port is blank!");
			}
			clusterInfo.setMulticastPort(multicastPort);

			return this;
		}

		private Builder readUnicastAddress(ClusterInfo clusterInfo) {
			String unicastAddress = properties.get(ClusterInfoConstants.UNICAST_ADDRESS);

			if (clusterInfo.isEnabled() && clusterInfo.isMulticastEnabled() && StringUtils.isBlank(unicastAddress)) {
				throw new IllegalArgumentException("Unicast address is blank!");
			}
			clusterInfo.setUnicastAddress(unicastAddress);

			return this;
		}

		private Builder readUnicastPort(ClusterInfo clusterInfo) {
			String unicastPort = properties.get(ClusterInfoConstants.UNICAST_PORT);

			if (clusterInfo.isEnabled() && clusterInfo.isMulticastEnabled() && StringUtils.isBlank(unicastPort)) {
				throw new IllegalArgumentException("Unicast port is blank!");
			}
			clusterInfo.setUnicastPort(unicastPort);

			return this;
		}

		private Builder readAdminAddress(ClusterInfo clusterInfo) {
			String adminAddress = properties.get(ClusterInfoConstants.DMS_ADDRESS);

			// The admin address and port are required only when multicast is off, so an enabled
			// server must supply exactly one of the two endpoint groups.
			if (clusterInfo.isEnabled() && !clusterInfo.isMulticastEnabled() && StringUtils.isBlank(adminAddress)) {
				throw new IllegalArgumentException("Admin address is blank!");
			}
			clusterInfo.setAdminAddress(adminAddress);

			return this;
		}

		private Builder readAdminPort(ClusterInfo clusterInfo) {
			String adminPort = properties.get(ClusterInfoConstants.DMS_PORT);

			if (clusterInfo.isEnabled() && !clusterInfo.isMulticastEnabled() && StringUtils.isBlank(adminPort)) {
				throw new IllegalArgumentException("Admin port is blank!");
			}
			clusterInfo.setAdminPort(adminPort);

			return this;
		}

	}
}
