/*
 * Declares the ejb-listener element: one network listener's address, port, mode, socket options,
 * worker thread limits, queue and buffer sizes, each held as a string with a declared default,
 * plus a list of property children. Every attribute declares a default and none is marked
 * required, in contrast to SparkListener, whose port is required.
 */
package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

import java.util.List;

@RootElement(name = "ejb-listener")
public interface EjbListener {

    @Attribute(name = "name", defaultValue = "ejb-listener-1")
    public String getName();

    public void setName(String v);

    @Attribute(name = "enabled", defaultValue = "false", hidden = false)
    public String getEnabled();

    public void setEnabled(String v);

    @Attribute(name = "address", defaultValue = "0.0.0.0")
    public String getAddress();

    public void setAddress(String v);

    @Attribute(name = "port", defaultValue = "3000")
    public String getPort();

    public void setPort(String v);

    /**
     * Defaults to the text BIO; nothing in this interface restricts which other mode strings may
     * be set.
     */
    @Attribute(name = "mode", defaultValue = "BIO")
    public String getMode();

    public void setMode(String v);

    /**
     * Both buffer sizes default to -1 rather than a positive count; SparkListener declares the
     * same default.
     */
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

    @Attribute(name = "work-threads", defaultValue = "200")
    public String getWorkThreads();

    public void setWorkThreads(String v);

    /**
     * The defaults of max-threads (128), min-spare-threads (8) and max-queue-size (4096) match
     * SparkThreadPool's max-thread-pool-size, min-thread-pool-size and queue-size. The 8192
     * default of request-handle-buffer-size matches that pool's work-thread-buffer-size.
     */
    @Attribute(name = "max-threads", defaultValue = "128")
    public String getMaxThreads();

    public void setMaxThreads(String v);

    @Attribute(name = "min-spare-threads", defaultValue = "8")
    public String getMinSpareThreads();

    public void setMinSpareThreads(String v);

    @Attribute(name = "thread-rate", defaultValue = "2")
    public String getThreadRate();

    public void setThreadRate(String v);

    @Attribute(name = "max-queue-size", defaultValue = "4096")
    public String getMaxQueueSize();

    public void setMaxQueueSize(String v);

    @Attribute(name = "max-idle-time", defaultValue = "120")
    public String getMaxIdleTime();

    public void setMaxIdleTime(String v);

    /**
     * Defaults to 0, the same default as SparkThreadPool's request-alarm-threshold.
     */
    @Attribute(name = "request-timeout-warning", defaultValue = "0")
    public String getRequestTimeoutWarning();

    public void setRequestTimeoutWarning(String v);

    @Attribute(name = "request-handle-buffer-size", defaultValue = "8192")
    public String getRequestHandleBufferSize();

    public void setRequestHandleBufferSize(String v);

    @Element(name = "property", type = Property.class)
    public List<Property> getProperties();

    public void setProperties(List<Property> v);

}
