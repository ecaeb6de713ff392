/*
 * Declares the spark-thread-pool element: pool sizing, idle timeout, queue size, per-connection
 * reader and writer flags, growth step, alarm settings and buffer size, all as strings with
 * defaults. SparkService holds it as a required child.
 */
package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.RootElement;

@RootElement(name = "spark-thread-pool")
public interface SparkThreadPool {

	@Attribute(name = "idle-thread-timeout", defaultValue = "120")
	public String getIdleThreadTimeout();

	public void setIdleThreadTimeout(String v);

	/**
	 * The defaults keep min-thread-pool-size (8) below max-thread-pool-size (128). The interface
	 * holds each as independent text, so any ordering between the two comes only from the
	 * configured values.
	 */
	@Attribute(name = "max-thread-pool-size", defaultValue = "128")
	public String getMaxThreadPoolSize();

	public void setMaxThreadPoolSize(String v);

	@Attribute(name = "min-thread-pool-size", defaultValue = "8")
	public String getMinThreadPoolSize();

	public void setMinThreadPoolSize(String v);

	@Attribute(name = "pool-id", defaultValue = "spark-pool-1")
	public String getPoolId();

	public void setPoolId(String v);

	@Attribute(name = "queue-size", defaultValue = "4096")
	public String getQueueSize();

	public void setQueueSize(String v);

	/**
	 * Both per-connection thread flags default to the text false rather than a boolean.
	 */
	@Attribute(name = "reader-thread-per-connection", defaultValue = "false")
	public String getReaderThreadPerConnection();

	public void setReaderThreadPerConnection(String v);

	@Attribute(name = "writer-thread-per-connection", defaultValue = "false")
	public String getWriterThreadPerConnection();

	public void setWriterThreadPerConnection(String v);

	@Attribute(name = "thread-step", defaultValue = "2")
	public String getThreadStep();

	public void setThreadStep(String v);

	/**
	 * Both request-alarm-threshold and alarm-monitor-interval default to 0.
	 */
	@Attribute(name = "request-alarm-threshold", defaultValue = "0")
	public String getRequestAlarmThreshold();

	public void setRequestAlarmThreshold(String v);

	@Attribute(name = "work-thread-buffer-size", defaultValue = "8192")
	public String getWorkThreadBufferSize();

	public void setWorkThreadBufferSize(String v);

	@Attribute(name = "alarm-monitor-interval", defaultValue = "0")
	public String getAlarmMonitorInterval();

	public void setAlarmMonitorInterval(String v);

}
