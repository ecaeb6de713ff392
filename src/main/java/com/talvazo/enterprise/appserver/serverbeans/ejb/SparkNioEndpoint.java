/*
 * Declares the spark-nio-endpoint element that SparkService holds. It has an enable flag that
 * defaults to false, plus tuning values for selects, idle connections, read and write spin loops
 * and a set of temporary selectors. Every attribute has a string default and none is marked
 * required.
 */
package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.RootElement;

@RootElement(name = "spark-nio-endpoint")
public interface SparkNioEndpoint {

	@Attribute(name = "enabled", defaultValue = "false")
	public String getEnabled();

	public void setEnabled(String v);

	@Attribute(name = "select-timeout", defaultValue = "20")
	public String getSelectTimeout();

	public void setSelectTimeout(String v);

	@Attribute(name = "connection-idle-timeout", defaultValue = "1200")
	public String getConnectionIdleTimeout();

	public void setConnectionIdleTimeout(String v);

	/**
	 * Read and write spin counts default to different values, 4 and 16, while spin-sleep-millis
	 * names its unit and defaults to 1.
	 */
	@Attribute(name = "read-spin-count", defaultValue = "4")
	public String getReadSpinCount();

	public void setReadSpinCount(String v);

	@Attribute(name = "write-spin-count", defaultValue = "16")
	public String getWriteSpinCount();

	public void setWriteSpinCount(String v);

	@Attribute(name = "spin-sleep-millis", defaultValue = "1")
	public String getSpinSleepMillis();

	public void setSpinSleepMillis(String v);

	/**
	 * The three temp-selector attributes default to 10, 5 and 30 as strings; the interface itself
	 * places no bounds on them.
	 */
	@Attribute(name = "temp-selector-count", defaultValue = "10")
	public String getTempSelectorCount();

	public void setTempSelectorCount(String v);

	@Attribute(name = "temp-selector-acquire-timeout", defaultValue = "5")
	public String getTempSelectorAcquireTimeout();

	public void setTempSelectorAcquireTimeout(String v);

	@Attribute(name = "temp-selector-select-timeout", defaultValue = "30")
	public String getTempSelectorSelectTimeout();

	public void setTempSelectorSelectTimeout(String v);

}
