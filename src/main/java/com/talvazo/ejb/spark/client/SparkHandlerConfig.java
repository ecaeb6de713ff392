/*
 * Holds, as one mutable and serializable value, everything needed to build a client handler:
 * handler kind, proxy interface names, bean context key, bean metadata, primary key,
 * authentication info and connection manager. The entity home builds one per found entity, and
 * SparkHandlerResovler serializes a config and rebuilds a live handler from it, filling in the
 * connection manager when it is null. Equality and hashing cover all seven fields, so changing any
 * of them through a setter changes the config's identity. A config should not be mutated while it
 * sits in a hash-based collection.
 */
package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.ConnectionManager;
import com.talvazo.ejb.spark.naming.AuthenticationInfo;
import com.talvazo.ejb.spark.naming.SparkEJBMetaData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class SparkHandlerConfig implements Serializable {
    private SparkHandlerType         handlerType;
    private List<String>             types;
    /**
     * Equality and hashing compare this array by content, not by reference.
     */
    private byte[]                   beanContextKey;
    private SparkEJBMetaData         metaData;
    /**
     * Set to a found entity's key in object-handler configs built by the entity home.
     */
    private Object                   primaryKey;
    private AuthenticationInfo       auth;
    /**
     * May be null; SparkHandlerResovler.readResolve then fills it from the client context before
     * use.
     */
    private ConnectionManager        connMgr;

    /**
     * Shallow copy that shares the types list, key array and every other referenced object with
     * the source config.
     */
    public SparkHandlerConfig(SparkHandlerConfig handlerConfig) {
        this(handlerConfig.handlerType, handlerConfig.types, handlerConfig.beanContextKey,
                handlerConfig.metaData, handlerConfig.primaryKey, handlerConfig.auth,
                handlerConfig.connMgr);
    }

    public SparkHandlerConfig(
            SparkHandlerType handlerType,
            List<String> types,
            byte[] beanContextKey,
            SparkEJBMetaData metaData,
            Object primaryKey,
            AuthenticationInfo auth,
            ConnectionManager connMgr) {
        this.handlerType = handlerType;
        this.types = types;
        this.beanContextKey = beanContextKey;
        this.metaData = metaData;
        this.primaryKey = primaryKey;
        this.auth = auth;
        this.connMgr = connMgr;
    }

    public SparkHandlerType getHandlerType() {
        return handlerType;
    }

    public void setHandlerType(SparkHandlerType handlerType) {
        this.handlerType = handlerType;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public byte[] getBeanContextKey() {
        return beanContextKey;
    }

    public void setBeanContextKey(byte[] beanContextKey) {
        this.beanContextKey = beanContextKey;
    }

    public SparkEJBMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(SparkEJBMetaData metaData) {
        this.metaData = metaData;
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Object primaryKey) {
        this.primaryKey = primaryKey;
    }

    public AuthenticationInfo getAuth() {
        return auth;
    }

    public void setAuth(AuthenticationInfo auth) {
        this.auth = auth;
    }

    public ConnectionManager getConnMgr() {
        return connMgr;
    }

    public void setConnMgr(ConnectionManager connMgr) {
        this.connMgr = connMgr;
    }
    
    /**
     * Only EJBHomeHandler counts as a home; a null type gives false.
     */
    public boolean isHomeHandler(){
        return handlerType == SparkHandlerType.EJBHomeHandler;
    }

    @Override
    public int hashCode() {
        // Null fields add 0 through Objects.hashCode. With every field null the result is 5 times
        // 29 to the 7th, wrapped to int, which is 350035625.
        int hash = 5;
        hash = 29 * hash + Objects.hashCode(this.handlerType);
        hash = 29 * hash + Objects.hashCode(this.types);
        // Arrays.hashCode keeps the hash consistent with the content comparison done by
        // Arrays.equals in equals.
        hash = 29 * hash + Arrays.hashCode(this.beanContextKey);
        hash = 29 * hash + Objects.hashCode(this.metaData);
        hash = 29 * hash + Objects.hashCode(this.primaryKey);
        hash = 29 * hash + Objects.hashCode(this.auth);
        hash = 29 * hash + Objects.hashCode(this.connMgr);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requiring the exact class means a subclass instance never equals a plain config, even
        // with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SparkHandlerConfig other = (SparkHandlerConfig) obj;
        // Enum constants are singletons, so a reference comparison is enough here.
        if (this.handlerType != other.handlerType) {
            return false;
        }
        if (!Objects.equals(this.types, other.types)) {
            return false;
        }
        if (!Arrays.equals(this.beanContextKey, other.beanContextKey)) {
            return false;
        }
        if (!Objects.equals(this.metaData, other.metaData)) {
            return false;
        }
        if (!Objects.equals(this.primaryKey, other.primaryKey)) {
            return false;
        }
        if (!Objects.equals(this.auth, other.auth)) {
            return false;
        }
        if (!Objects.equals(this.connMgr, other.connMgr)) {
            return false;
        }
        return true;
    }

}
