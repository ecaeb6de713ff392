/*
 * Client-side TCP connection to one cluster instance that hands every SparkConnection operation to
 * a ClientInvoker built from the target's connection info and the descriptor. JNDI calls are first
 * wrapped in an InvocationRequest holding the method name and arguments. EJB calls, load balance
 * queries, heartbeats, authentication and logout are passed straight to the invoker.
 */
package com.talvazo.ejb.spark.tcp;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.EjbLocator;
import com.talvazo.ejb.spark.SendRequestFailException;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.client.EJBInvocationRequest;
import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SparkTcpConnection extends SparkConnection {

	private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    
	/**
	 * There is one invoker for each connection, created in the constructor and used by all of its
	 * operations.
	 */
	private final ClientInvoker invoker;

    public SparkTcpConnection(ClusterInstanceInfo target, ConnectionDescriptor descriptor) {
        super(target, descriptor);
        invoker = new ClientInvoker(target.getConnectionInfo(), descriptor);
    }

	@Override
	public Object jndiRequest(String method, Object[] args) throws SendRequestFailException, Throwable {

		if (logger.isLoggable(Level.FINEST)) {
			// Only the first argument is logged, and a null args array logs just the method name.
			logger.log(Level.FINEST, method + "{0}.", (args == null ? "" : " " + args[0]));
		}

		return sendJndiRequest(method, args);
	}

	private Object sendJndiRequest(String method, Object[] args)
		throws SendRequestFailException, Throwable {

		InvocationRequest req = new InvocationRequest();
		req.setMethodName(method);
		req.setArgs(args);

		return invoker.jndiRequest(req);
	}

    @Override
    public Object invoke(EjbLocator ejbLocator, EJBInvocationRequest req)
            throws SendRequestFailException, Throwable {
        return invoker.ejbRequest(ejbLocator, req);
	}

	@Override
	public List<ClusterInstanceInfo> lbQuery() throws Throwable {
		return invoker.lbRequest();
	}

	@Override
	public boolean healthCheck() {
		try {
			// Any Throwable from the heartbeat maps to false, so a health check reports failure
			// instead of throwing.
			return invoker.heartbeat();
		} catch (Throwable ex) {
			return false;
		}
	}

	@Override
	public InvocationResponse authenticate(AuthInvocationRequest request)
        throws Throwable {
		return invoker.authenticate(request);
	}

	@Override
	public InvocationResponse logout(LogoutInvocationRequest request)
		throws SendRequestFailException, Throwable {
		return invoker.logout(request);
	}

    @Override
    public String toString() {
        return "sparkTCP://" + target.getConnectionInfo();
    }
}
