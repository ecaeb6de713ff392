package com.talvazo.ejb.spark.loadbalance.cluster.endpoint;

import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The membership view of one instance; the map from getCurrentMembers is live and may hold null
 * values for members whose info has not arrived yet.
 */
public interface Endpoint {

    void startup();

    void shutdown();

    /**
     * ping a specified member.
     *
     * @param memberName
     */
    void ping(String memberName);

    /**
     * fetch information of members.
     *
     */
    void fetch();

    /**
     * send message to a specified member.
     *
     * @param memberName
     * @param message
     * @throws Exception
     */
    void sendMessage(String memberName, Serializable message) throws Exception;

    /**
     * get information of all members
     *
     * @return
     */
    List<LoadBalanceInfo> getLoadBalances();

    /**
     * current loadbalance information of instance that carried by endpoint
     *
     * @return
     */
    LoadBalanceInfo getLoadBalanceInfo();

    /**
     * get map in which store member information
     *
     * @return
     */
    Map<String, LoadBalanceInfo> getCurrentMembers();
}
