package com.talvazo.ejb.spark.loadbalance;

import com.talvazo.ejb.spark.ClusterInstanceInfo;

import java.util.List;

/**
 * Service interface for Loadbalance information.
 */
public interface LoadBalanceInfoService {

	/**
	 * Pull group information and return HTTP cluster instance information of
	 * the group. If the instance is a standalone instance or the group is not
	 * enabled, return an empty <code>List</code>.
	 * 
	 * <p/>
	 * To get the HTTP cluster instance information, it will try to pull all the
	 * cluster instances that currently running.
	 * 
	 * @return list of HTTP cluster instance information.
	 */
	List<ClusterInstanceInfo> getHttpClusterInstanceInfo();

	/**
	 * Pull group information and return TCP cluster instance information of the
	 * group. If the instance is a standalone instance or the group is not
	 * enabled, return an empty <code>List</code>.
	 * 
	 * <p/>
	 * To get the TCP cluster instance information, it will try to pull all the
	 * cluster instances that currently running.
	 * 
	 * @return list of TCP cluster instance information.
	 */
	List<ClusterInstanceInfo> getTcpClusterInstanceInfo();

}
