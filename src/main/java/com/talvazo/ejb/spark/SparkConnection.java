/*
 * Abstract connection to one cluster target whose subclasses supply JNDI lookup, EJB invoke,
 * load-balancer query, authentication, logout and health checks. When the descriptor enables
 * traffic control, connectionTaken and connectionReleased keep this connection's count and the
 * descriptor's count of in-flight uses in step. The tc-prefixed wrappers run a request and then
 * release, so connectionTaken must be called before them. Equality and hashing depend only on the
 * class and the target.
 */
package com.talvazo.ejb.spark;

import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.client.EJBInvocationRequest;
import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.enterprise.ejb.client.auth.ServerIdentity;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SparkConnection implements ServerIdentity {

    protected ClusterInstanceInfo target;
    protected ConnectionDescriptor descriptor;
    /**
     * In-flight uses of this connection; changed only when traffic control is on.
     */
    protected AtomicInteger localConcurrent = new AtomicInteger();

    protected SparkConnection(ClusterInstanceInfo target, ConnectionDescriptor descriptor) {
        this.target = target;
        this.descriptor = descriptor;
    }

    public ClusterInstanceInfo getTarget() {
        return target;
    }

    public ConnectionDescriptor getDescriptor() {
        return descriptor;
    }

    public void connectionTaken() {
        if (descriptor.trafficControl) {
            // Locking on the descriptor's counter keeps both increments together, so code
            // synchronizing on it never sees one count updated without the other.
            synchronized (descriptor.globalConcurrent) {
                    descriptor.globalConcurrent.incrementAndGet();
                    localConcurrent.incrementAndGet();
            }
        }
    }

    /**
     * Must pair with connectionTaken(); the tc* methods call it in finally, so callers of them
     * must not release again.
     */
    public void connectionReleased() {
        if (descriptor.trafficControl) {
            synchronized (descriptor.globalConcurrent) {
                    localConcurrent.decrementAndGet();
                    descriptor.globalConcurrent.decrementAndGet();
            }
        }
    }
    
    /**
     * Releases even when jndiRequest throws; it does not call connectionTaken itself.
     */
    public Object tcJndiRequest(String method, Object[] args) throws SendRequestFailException, Throwable {
        try {
            return this.jndiRequest(method, args);
        }finally {
           connectionReleased();
        }
    }

    public abstract Object jndiRequest(String method, Object[] args) throws  SendRequestFailException, Throwable;

    public Object tcInvoke(EjbLocator ejbLocator, EJBInvocationRequest req) throws SendRequestFailException, Throwable {
        try {
            return this.invoke(ejbLocator, req);
        }finally {
           connectionReleased();
        }
    }

    public abstract Object invoke(EjbLocator ejbLocator, EJBInvocationRequest req) throws SendRequestFailException, Throwable;

    public abstract List<ClusterInstanceInfo> lbQuery() throws Throwable;

    public abstract InvocationResponse authenticate(AuthInvocationRequest request) throws SendRequestFailException, Throwable;

    public abstract InvocationResponse logout(LogoutInvocationRequest request) throws SendRequestFailException, Throwable;

    public abstract boolean healthCheck();

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SparkConnection other = (SparkConnection) obj;
        // Targets match when both are null, the same reference, or equal by equals; the descriptor
        // is ignored.
        if (this.target != other.target && (this.target == null || !this.target.equals(other.target))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Uses only the target, matching equals; a null target gives 97 * 7 = 679.
        hash = 97 * hash + (this.target != null ? this.target.hashCode() : 0);
        return hash;
    }

}
