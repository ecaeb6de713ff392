/*
 * Holds the settings for reaching a remote EJB server or cluster: protocol, endpoints,
 * load-balancing and health-check options, failover flags, extra properties and serialization
 * type. Fields are public and mutable, and equals and hashCode compare descriptors by content. On
 * deserialization, readResolve hands the copy to ConnectionManager.create, so a reader receives
 * whatever that call returns rather than the raw deserialized descriptor.
 */
package com.talvazo.ejb.spark;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionDescriptor implements Serializable, Cloneable {

    public String clusterName;
    public SparkProtocol protocol;
    public List<ConnectionInfo> endpoints;
    public boolean lbEnabled;
    public LBPolicy lbPolicy;
    public boolean trafficControl;
    public boolean checkThreadEnabled;
    public boolean checkThreadPerCluster;
    public int checkInterval;
    public boolean failover;
    public boolean heuristicRetry;
    public Hashtable properties;
    public SerializationType serializationType;
    /**
     * Transient, so deserialization leaves it null until readResolve installs a fresh zero
     * counter; it takes no part in equals, hashCode or toString.
     */
    public transient AtomicInteger globalConcurrent = new AtomicInteger();
    
    /**
     * Java serialization calls this after the fields are read, and its return value replaces the
     * deserialized object in the stream's result.
     */
    private Object readResolve() throws Exception{
        globalConcurrent = new AtomicInteger();
        return ConnectionManager.create(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ConnectionDescriptor other = (ConnectionDescriptor) obj;
        if (this.protocol != other.protocol) {
            return false;
        }
        if ( this.clusterName == null ? other.clusterName != null : !this.clusterName.equals(other.clusterName)) {
            return false;
        }
        // endpoints only matter when not load balancing within a named cluster
        if ( !(this.clusterName != null && this.lbEnabled) &&
             ( (this.endpoints != other.endpoints) && 
               (this.endpoints == null || !this.endpoints.equals(other.endpoints))) ) {
           // Example: two descriptors for cluster "c" with lbEnabled true but different endpoint
           // lists pass this test. With lbEnabled false, or with a null clusterName, the lists
           // must be equal. The test reads only this side's lbEnabled, but the lbEnabled
           // comparison that follows makes both sides agree before true is returned.
           return false;
        }
        if ( this.lbEnabled != other.lbEnabled) {
            return false;
        }
        if ( this.lbPolicy != other.lbPolicy) {
            return false;
        }
        if ( this.trafficControl != other.trafficControl) {
            return false;
        }
        if ( this.checkInterval != other.checkInterval) {
            return false;
        }
        if ( this.checkThreadEnabled != other.checkThreadEnabled) {
            return false;
        }
        if ( this.checkThreadPerCluster != other.checkThreadPerCluster) {
            return false;
        }
        if ( this.failover != other.failover) {
            return false;
        }
        if ( this.heuristicRetry != other.heuristicRetry) {
            return false;
        }        
        if ( (this.properties != other.properties) && 
             (this.properties == null || !this.properties.equals(other.properties))) {
           return false;
        }
        // Enum constants, so compared by reference as hashCode does; either side may be null.
        if ( this.serializationType != other.serializationType) {
            return false;
         }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + (this.clusterName != null ? this.clusterName.hashCode() : 0);
        hash = 89 * hash + (this.protocol != null ? this.protocol.hashCode() : 0);
        // Mirrors the endpoints rule in equals, so descriptors that are equal while load balancing
        // a named cluster still share a hash even when their endpoint lists differ.
        if ( this.clusterName == null || this.lbEnabled == false ) {
            hash = 89 * hash + (this.endpoints != null ? this.endpoints.hashCode() : 0);
        }
        hash = 89 * hash + (this.lbEnabled ? 1 : 0);
        hash = 89 * hash + (this.lbPolicy != null ? this.lbPolicy.hashCode() : 0);
        hash = 89 * hash + (this.trafficControl ? 1 : 0);
        hash = 89 * hash + this.checkInterval;
        hash = 89 * hash + (this.checkThreadEnabled ? 1 : 0);
        hash = 89 * hash + (this.checkThreadPerCluster ? 1 : 0);
        hash = 89 * hash + (this.failover ? 1 : 0);
        hash = 89 * hash + (this.heuristicRetry ? 1 : 0);
        hash = 89 * hash + (this.properties != null ? this.properties.hashCode() : 0);
        hash = 89 * hash + (this.serializationType != null ? this.serializationType.hashCode() : 0);
        return hash;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow copy from Object.clone: the clone shares the endpoints list, properties table
        // and globalConcurrent counter with the original.
        return super.clone();
    }
    
    @Override
    public String toString() {
        return "ConnectionDescriptor{" + "protocol=" + protocol + "endpoints=" + endpoints + "lbEnabled=" + lbEnabled + "lbPolicy=" + lbPolicy + "checkInterval=" + checkInterval + "serializationType=" + serializationType + '}';
    }
    
          
    
}
