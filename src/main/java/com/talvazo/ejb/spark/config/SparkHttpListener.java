/*
 * Holds one HTTP listener's settings (id, bind address, port and enabled flag) as plain strings
 * with defaults; the setters store any text unchecked and the getters return it as set.
 */
package com.talvazo.ejb.spark.config;

public class SparkHttpListener {
	private String id = "http-listener-1";
	private String address = "0.0.0.0";
	private String port = "-1";
	private String enabled = "true";

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getEnabled() {
		return enabled;
	}
	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}
}
