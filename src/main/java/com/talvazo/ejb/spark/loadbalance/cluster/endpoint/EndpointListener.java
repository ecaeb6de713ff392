/*
 * Callbacks for a member joining, leaving or failing; members are untyped Objects.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint;

public interface EndpointListener {

    void membersJoin(Object member);

    void membersLeave(Object member);

    void memberFail(Object member);
}
