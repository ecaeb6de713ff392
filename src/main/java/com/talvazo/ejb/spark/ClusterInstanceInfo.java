/*
 * Describes one cluster member as a ConnectionInfo endpoint plus an integer weight. It is
 * serializable and Comparable, so members can be sorted. Ordering goes by endpoint (host, then
 * port) and then by weight, while equals and hashCode look only at the endpoint.
 */
package com.talvazo.ejb.spark;

import java.io.Serializable;

public class ClusterInstanceInfo implements Serializable, Comparable {

    public static final String SPARK_TCP_MEMBER_DETAILS_KEY = "SPARKTCPListenerEndPoints";
    public static final String SPARK_HTTP_MEMBER_DETAILS_KEY = "SPARKHTTPListenerEndPoints";
    private String clusterName;
    private int weight;
    private ConnectionInfo connectionInfo;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {

        return new StringBuffer().append("[Weight=").append(weight)
                .append(":host=").append(connectionInfo.getHost())
                .append(":Port=").append(connectionInfo.getPort())
                .append("]").toString();
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for any argument that is not a ClusterInstanceInfo; a null
        // argument fails with NullPointerException when its connectionInfo is read.
        ClusterInstanceInfo other = (ClusterInstanceInfo) o;
        int compare = connectionInfo.compareTo(other.connectionInfo);
        if (compare != 0) {
            return compare;
        }
        // The endpoints tie, so weight decides: weight 3 against 5 gives -2, which puts the
        // lighter member first.
        return weight - other.weight;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ClusterInstanceInfo other = (ClusterInstanceInfo) obj;
        // Two members with the same endpoint are equal even if their weights or cluster names
        // differ, which matches hashCode's use of connectionInfo alone; both null also counts as a
        // match.
        if (this.connectionInfo != other.connectionInfo && (this.connectionInfo == null || !this.connectionInfo.equals(other.connectionInfo))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 71 * hash + (this.connectionInfo != null ? this.connectionInfo.hashCode() : 0);
        return hash;
    }
}
