/*
 * Carries a handler config through Java serialization. On deserialization, readResolve replaces it
 * with a live home or object handler built in the receiving client's context. The connection
 * manager comes from the config or, if that is null, from the context, and is written back into
 * the config. The context's current connection is reused only when its descriptor matches the
 * manager's, otherwise a connection is selected from the manager.
 */
package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.ConnectionManager;
import com.talvazo.ejb.spark.SparkClientContext;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.naming.ClientExecutors;
import com.talvazo.ejb.spark.naming.ClientIdentityManager;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;

public class SparkHandlerResovler implements Serializable {
    private final SparkHandlerConfig handlerConfig;
    
    public SparkHandlerResovler(SparkHandlerConfig handlerConfig) {
        this.handlerConfig = handlerConfig;
    }
        
    /**
     * The config is changed here: a context connection manager it takes stays set in it and in the
     * handler built from it.
     */
    public Object readResolve() throws ObjectStreamException {
        ClientExecutors.ExecutorFactory executorFactory    = ClientExecutors.getGlobalExecutorFactory();
        // A config without a connection manager (one built by the server) takes the context's
        // current one, which the handler then keeps. If both are null, the mgr calls below throw
        // NullPointerException.
        if (handlerConfig.getConnMgr() == null) {
            handlerConfig.setConnMgr(SparkClientContext.currentConnMgr());
        }
        ConnectionManager mgr = handlerConfig.getConnMgr();
        
        SparkConnection conn = SparkClientContext.currentConn();
        // A context connection with a different descriptor belongs to another server, so it is not
        // reused.
        if (conn == null
                ||!Objects.equals(conn.getDescriptor(),mgr.getDescriptor())) {
            conn = mgr.select(false);
        }
        ClientIdentityManager identityMgr = SparkClientContext.currentIdentityManager();
        // With no identity manager in the context, a new one is built for each deserialized
        // handler.
        if (identityMgr == null ) {
            identityMgr = new ClientIdentityManager();
        }
        switch(handlerConfig.getHandlerType()){
            case EJBHomeHandler:
                return SparkEJBHomeHandler.createEJBHomeHandler(executorFactory, handlerConfig, identityMgr, conn);
            case EJBOBjectHandler:
                return SparkEJBObjectHandler.createEJBObjectHandler(executorFactory, handlerConfig, identityMgr, conn);
            // This branch catches any other enum constant, while a null handler type throws
            // NullPointerException from the switch itself.
            default:
                throw new InvalidObjectException("Not an valid handler type:" 
                        +handlerConfig.getHandlerType()
                        +"!");
        }
    }
}
