/*
 * Holds one TCP listener's settings as strings with defaults: bind address and port, socket buffer
 * sizes, request timeout, no-delay flag and backlog.
 */
package com.talvazo.ejb.spark.config;

public class SparkTcpListener {
	/**
	 * Every field is text, and nothing here parses or range-checks it, so a port of "abc" is
	 * stored as given; any error appears only where the string is later converted.
	 */
	private String id = "spark-listener-1";
	private String address = "0.0.0.0";
	private String port = "-1";
	private String enabled = "true";
	private String receiveBufferSize = "-1";
	private String sendBufferSize = "-1";
	private String requestTimeout = "60";
	private String tcpNoDelay = "true";
	private String backlog = "4096";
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
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getReceiveBufferSize() {
		return receiveBufferSize;
	}
	public void setReceiveBufferSize(String receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}
	public String getSendBufferSize() {
		return sendBufferSize;
	}
	public void setSendBufferSize(String sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}
	public String getRequestTimeout() {
		return requestTimeout;
	}
	public void setRequestTimeout(String requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
	public String getTcpNoDelay() {
		return tcpNoDelay;
	}
	public void setTcpNoDelay(String tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}
	public String getBacklog() {
		return backlog;
	}
	public void setBacklog(String backlog) {
		this.backlog = backlog;
	}
	
}
