/*
 * Declares the ejb-container configuration element, the parent that groups the per-bean-kind
 * container settings, the EJB listener, the spark service, the cluster service and a list of
 * free-form properties. Its two scalar flags are attributes with string defaults. Each child is
 * reached through an @Element getter whose type names the child interface, paired with a setter
 * that replaces that child.
 */
package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

import java.util.List;

@RootElement(name = "ejb-container")
public interface EjbContainer {

    /**
     * The only attribute here that states hidden = false explicitly. Both flags in this element
     * declare the string true as their default.
     */
    @Attribute(name = "http-channel-enabled", defaultValue = "true", hidden = false)
    public String getHttpChannelEnabled();

    public void setHttpChannelEnabled(String v);

    @Attribute(name = "enabled", defaultValue = "true")
    public String getEnabled();

    public void setEnabled(String v);

    @Element(name = "stateless-container", type = StatelessContainer.class)
    public StatelessContainer getStatelessContainer();

    public void setStatelessContainer(StatelessContainer v);

    @Element(name = "stateful-container", type = StatefulContainer.class)
    public StatefulContainer getStatefulContainer();

    public void setStatefulContainer(StatefulContainer v);

    @Element(name = "singleton-container", type = SingletonContainer.class)
    public SingletonContainer getSingletonContainer();

    public void setSingletonContainer(SingletonContainer v);

    @Element(name = "managed-container", type = ManagedContainer.class)
    public ManagedContainer getManagedContainer();

    public void setManagedContainer(ManagedContainer v);

    @Element(name = "mdb-container", type = MDBContainer.class)
    public MDBContainer getMDBContainer();

    public void setMDBContainer(MDBContainer v);

    /**
     * Getter casing differs between siblings: getCmpEntityContainer here, but
     * getBMPEntityContainer and getMDBContainer elsewhere, so callers must use the exact names.
     */
    @Element(name = "cmp-entity-container", type = CMPEntityContainer.class)
    public CMPEntityContainer getCmpEntityContainer();

    public void setCmpEntityContainer(CMPEntityContainer v);

    @Element(name = "bmp-entity-container", type = BMPEntityContainer.class)
    public BMPEntityContainer getBMPEntityContainer();

    public void setBMPEntityContainer(BMPEntityContainer v);

    @Element(name = "ejb-listener", type = EjbListener.class)
    public EjbListener getEjbListener();

    public void setEjbListener(EjbListener v);

    @Element(name = "spark-service", type = SparkService.class)
    public SparkService getSparkService();

    public void setSparkService(SparkService v);

    @Element(name = "cluster-service", type = ClusterService.class)
    public ClusterService getClusterService();

    public void setClusterService(ClusterService v);

    /**
     * The property element maps to a List, so it can hold several entries; the setter takes a
     * whole list rather than adding one entry.
     */
    @Element(name = "property", type = Property.class)
    public List<Property> getProperties();

    public void setProperties(List<Property> v);

}
