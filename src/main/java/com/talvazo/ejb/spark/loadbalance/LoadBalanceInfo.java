package com.talvazo.ejb.spark.loadbalance;

import com.talvazo.ejb.spark.ConnectionInfo;

import java.io.Serializable;
import java.util.Objects;

/**
 * What one cluster member publishes about itself: its instance name, its load balance weight and
 * the addresses of its spark TCP and HTTP listeners. Sent between members (JGroups signals, state
 * transfer), to and from the admin server as JSON, and kept in services.json; equal by value, so
 * a changed member is told from an unchanged one.
 */
public class LoadBalanceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String instanceName;
    private int weight;
    private ConnectionInfo sparkConnectionInfo;
    private ConnectionInfo httpConnectionInfo;

    /**
     * PersistenceHelper builds members through this constructor.
     */
    public LoadBalanceInfo() {
    }

    /**
     * Only getter and setter pairs are written to and read from JSON, so a new field needs both.
     */
    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public ConnectionInfo getSparkConnectionInfo() {
        return sparkConnectionInfo;
    }

    public void setSparkConnectionInfo(ConnectionInfo sparkConnectionInfo) {
        this.sparkConnectionInfo = sparkConnectionInfo;
    }

    public ConnectionInfo getHttpConnectionInfo() {
        return httpConnectionInfo;
    }

    public void setHttpConnectionInfo(ConnectionInfo httpConnectionInfo) {
        this.httpConnectionInfo = httpConnectionInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        LoadBalanceInfo other = (LoadBalanceInfo) obj;
        // Every field counts: a change of weight alone makes a member differ. hashCode uses the
        // same four fields.
        return weight == other.weight && Objects.equals(instanceName, other.instanceName)
                && Objects.equals(sparkConnectionInfo, other.sparkConnectionInfo)
                && Objects.equals(httpConnectionInfo, other.httpConnectionInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instanceName, weight, sparkConnectionInfo, httpConnectionInfo);
    }

    @Override
    public String toString() {
        return "LoadBalanceInfo{instanceName='" + instanceName + "', weight=" + weight
                + ", sparkConnectionInfo=" + sparkConnectionInfo + ", httpConnectionInfo="
                + httpConnectionInfo + '}';
    }
}
