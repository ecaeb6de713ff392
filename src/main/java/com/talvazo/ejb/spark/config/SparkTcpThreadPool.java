/*
 * Holds a worker pool's sizing and behaviour settings as strings with defaults: minimum and
 * maximum thread counts, a growth step, idle timeout, queue size, per-connection reader and writer
 * flags, a buffer size and two alarm values.
 */
package com.talvazo.ejb.spark.config;

public class SparkTcpThreadPool {
	private String idleThreadTimeout = "120";
	/**
	 * The defaults keep the minimum (8) below the maximum (128), but the setters never compare
	 * them, so a caller can store a minimum above the maximum; any such check has to happen where
	 * the strings are parsed.
	 */
	private String maxThreadPoolSize = "128";
	private String minThreadPoolSize = "8";
	private String poolId = "spark-pool-1";
	private String queueSize = "4096";
	/**
	 * The two per-connection flags both default to "false" and are independent; since each holds
	 * text, values such as "TRUE", "yes" or null are stored unchanged.
	 */
	private String readerThreadPerConnection = "false";
	private String writerThreadPerConnection = "false";
	private String threadStep = "2";
	/**
	 * The alarm threshold and the monitor interval both default to "0"; what zero means is decided
	 * by whatever reads them, not here.
	 */
	private String requestAlarmThreshold = "0";
	private String workThreadBufferSize = "8192";
	private String alarmMonitorInterval = "0";

	public String getIdleThreadTimeout() {
		return idleThreadTimeout;
	}

	public void setIdleThreadTimeout(String idleThreadTimeout) {
		this.idleThreadTimeout = idleThreadTimeout;
	}

	public String getMaxThreadPoolSize() {
		return maxThreadPoolSize;
	}

	public void setMaxThreadPoolSize(String maxThreadPoolSize) {
		this.maxThreadPoolSize = maxThreadPoolSize;
	}

	public String getMinThreadPoolSize() {
		return minThreadPoolSize;
	}

	public void setMinThreadPoolSize(String minThreadPoolSize) {
		this.minThreadPoolSize = minThreadPoolSize;
	}

	public String getPoolId() {
		return poolId;
	}

	public void setPoolId(String poolId) {
		this.poolId = poolId;
	}

	public String getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(String queueSize) {
		this.queueSize = queueSize;
	}

	public String getReaderThreadPerConnection() {
		return readerThreadPerConnection;
	}

	public void setReaderThreadPerConnection(String readerThreadPerConnection) {
		this.readerThreadPerConnection = readerThreadPerConnection;
	}

	public String getWriterThreadPerConnection() {
		return writerThreadPerConnection;
	}

	public void setWriterThreadPerConnection(String writerThreadPerConnection) {
		this.writerThreadPerConnection = writerThreadPerConnection;
	}

	public String getThreadStep() {
		return threadStep;
	}

	public void setThreadStep(String threadStep) {
		this.threadStep = threadStep;
	}

	public String getRequestAlarmThreshold() {
		return requestAlarmThreshold;
	}

	public void setRequestAlarmThreshold(String requestAlarmThreshold) {
		this.requestAlarmThreshold = requestAlarmThreshold;
	}

	public String getWorkThreadBufferSize() {
		return workThreadBufferSize;
	}

	public void setWorkThreadBufferSize(String workThreadBufferSize) {
		this.workThreadBufferSize = workThreadBufferSize;
	}

	public String getAlarmMonitorInterval() {
		return alarmMonitorInterval;
	}

	public void setAlarmMonitorInterval(String alarmMonitorInterval) {
		this.alarmMonitorInterval = alarmMonitorInterval;
	}
	
}
