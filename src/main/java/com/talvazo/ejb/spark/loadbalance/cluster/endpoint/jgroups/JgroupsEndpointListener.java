/*
 * Adds the JGroups callbacks that JGroupsReceiver drives to the generic endpoint listener: message
 * filtering and processing, state transfer both ways, and merge views.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.jgroups;

import com.talvazo.ejb.spark.loadbalance.cluster.endpoint.EndpointListener;
import org.jgroups.View;

import java.io.Serializable;
import java.util.List;

public interface JgroupsEndpointListener extends EndpointListener {
    /**
     * Checked first; the receiver calls process only when this returns true.
     */
    public boolean needProcess(Serializable serializable);

    public void process(Serializable serializable);

    public Serializable getState();

    public void setState(Serializable serializable);

    public void mergeView(List<View> subGroups);
}
