/*
 * Declares the spark-listener element, the address, port, enable flag, id and socket options of
 * the listener that SparkService holds; all values are strings.
 */
package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.RootElement;

@RootElement(name = "spark-listener")
public interface SparkListener {

	@Attribute(name = "address", defaultValue = "0.0.0.0")
	public String getAddress();

	public void setAddress(String v);

	/**
	 * The only attribute here with no default and with required = true, so a spark-listener
	 * element must state its port, whereas EjbListener's port defaults to 3000.
	 */
	@Attribute(name = "port", required = true)
	public String getPort();

	public void setPort(String v);

	@Attribute(name = "enabled", defaultValue = "true")
	public String getEnabled();

	public void setEnabled(String v);

	/**
	 * The id defaults to spark-listener-1, following the same pattern as the pool-id default
	 * spark-pool-1.
	 */
	@Attribute(name = "id", defaultValue = "spark-listener-1")
	public String getId();

	public void setId(String v);

	@Attribute(name = "receive-buffer-size", defaultValue = "-1")
	public String getReceiveBufferSize();

	public void setReceiveBufferSize(String v);

	@Attribute(name = "send-buffer-size", defaultValue = "-1")
	public String getSendBufferSize();

	public void setSendBufferSize(String v);

	@Attribute(name = "request-timeout", defaultValue = "60")
	public String getRequestTimeout();

	public void setRequestTimeout(String v);

	@Attribute(name = "tcp-no-delay", defaultValue = "true")
	public String getTcpNoDelay();

	public void setTcpNoDelay(String v);

	@Attribute(name = "backlog", defaultValue = "200")
	public String getBacklog();

	public void setBacklog(String v);

}
