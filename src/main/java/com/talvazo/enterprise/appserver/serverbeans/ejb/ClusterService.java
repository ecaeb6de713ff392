/*
 * Declares the cluster-service configuration element as a getter/setter interface whose values are
 * all plain strings, so whoever reads flags such as enabled, or the ports, must parse them. Each
 * property pairs an annotated getter with an unannotated setter of the same name, and the getter's
 * attribute name is the hyphenated form of the property. EjbContainer reaches this element through
 * its cluster-service child.
 */
package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.RootElement;

@RootElement(name = "cluster-service")
public interface ClusterService {

    @Attribute(name = "enabled")
    public String getEnabled();

    public void setEnabled(String v);

    /**
     * One of six attributes here flagged hidden = true, with host-name, runtime-type,
     * cluster-name, dms-address and dms-port. No attribute in this element declares a
     * defaultValue, unlike the listener and pool elements.
     */
    @Attribute(name = "instance-name", hidden = true)
    public String getInstanceName();

    public void setInstanceName(String v);

    @Attribute(name = "host-name", hidden = true)
    public String getHostName();

    public void setHostName(String v);

    @Attribute(name = "runtime-type", hidden = true)
    public String getRuntimeType();

    public void setRuntimeType(String v);

    @Attribute(name = "lb-weight")
    public String getLbWeight();

    public void setLbWeight(String v);

    @Attribute(name = "publish-by-host-name")
    public String getPublishByHostName();

    public void setPublishByHostName(String v);

    @Attribute(name = "cluster-name", hidden = true)
    public String getClusterName();

    public void setClusterName(String v);

    @Attribute(name = "multicast-enabled")
    public String getMulticastEnabled();

    public void setMulticastEnabled(String v);

    @Attribute(name = "multicast-address")
    public String getMulticastAddress();

    public void setMulticastAddress(String v);

    @Attribute(name = "multicast-port")
    public String getMulticastPort();

    public void setMulticastPort(String v);

    @Attribute(name = "unicast-address")
    public String getUnicastAddress();

    public void setUnicastAddress(String v);

    @Attribute(name = "unicast-port")
    public String getUnicastPort();

    public void setUnicastPort(String v);

    @Attribute(name = "dms-address", hidden = true)
    public String getDmsAddress();

    public void setDmsAddress(String v);

    @Attribute(name = "dms-port", hidden = true)
    public String getDmsPort();

    public void setDmsPort(String v);

}
