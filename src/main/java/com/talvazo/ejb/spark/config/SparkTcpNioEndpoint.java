/*
 * Holds tuning values for a non-blocking endpoint as strings with defaults: select and idle
 * timeouts, read and write spin counts, a spin sleep and a group of temporary-selector limits.
 */
package com.talvazo.ejb.spark.config;

public class SparkTcpNioEndpoint {
	/**
	 * This flag defaults to "false", while both listener classes default their enabled flag to
	 * "true".
	 */
	private String enabled = "false";
	/**
	 * No units are recorded for the timeout and count fields; the defaults are plain numbers in
	 * strings, and the setters accept any text, including null.
	 */
	private String selectTimeout = "20";
	private String connectionIdleTimeout = "1200";
	private String readSpinCount = "4";
	private String writeSpinCount = "16";
	private String spinSleepMillis = "1";
	/**
	 * The temporary-selector count and its two timeouts are set one by one; nothing here checks
	 * them against each other.
	 */
	private String tempSelectorCount = "10";
	private String tempSelectorAcquireTimeout = "5";
	private String tempSelectorSelectTimeout = "30";
	public String getEnabled() {
		return enabled;
	}
	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}
	public String getSelectTimeout() {
		return selectTimeout;
	}
	public void setSelectTimeout(String selectTimeout) {
		this.selectTimeout = selectTimeout;
	}
	public String getConnectionIdleTimeout() {
		return connectionIdleTimeout;
	}
	public void setConnectionIdleTimeout(String connectionIdleTimeout) {
		this.connectionIdleTimeout = connectionIdleTimeout;
	}
	public String getReadSpinCount() {
		return readSpinCount;
	}
	public void setReadSpinCount(String readSpinCount) {
		this.readSpinCount = readSpinCount;
	}
	public String getWriteSpinCount() {
		return writeSpinCount;
	}
	public void setWriteSpinCount(String writeSpinCount) {
		this.writeSpinCount = writeSpinCount;
	}
	public String getSpinSleepMillis() {
		return spinSleepMillis;
	}
	public void setSpinSleepMillis(String spinSleepMillis) {
		this.spinSleepMillis = spinSleepMillis;
	}
	public String getTempSelectorCount() {
		return tempSelectorCount;
	}
	public void setTempSelectorCount(String tempSelectorCount) {
		this.tempSelectorCount = tempSelectorCount;
	}
	public String getTempSelectorAcquireTimeout() {
		return tempSelectorAcquireTimeout;
	}
	public void setTempSelectorAcquireTimeout(String tempSelectorAcquireTimeout) {
		this.tempSelectorAcquireTimeout = tempSelectorAcquireTimeout;
	}
	public String getTempSelectorSelectTimeout() {
		return tempSelectorSelectTimeout;
	}
	public void setTempSelectorSelectTimeout(String tempSelectorSelectTimeout) {
		this.tempSelectorSelectTimeout = tempSelectorSelectTimeout;
	}
	
}
