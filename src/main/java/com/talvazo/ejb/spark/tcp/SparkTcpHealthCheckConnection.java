/*
 * Connection that serves only heartbeats and load balance queries against one cluster instance;
 * lookup, EJB invocation, authentication and logout throw UnsupportedOperationException. Both
 * supported calls build a request with EjbSparkUtil, send it through sendHealthRequest, and
 * unmarshal the reply into an InvocationResponse. sendHealthRequest takes a socket connection from
 * the shared ClientConnectionManager and registers a waiter for the request id before it sends. If
 * the health keepAlive property is "true" it reuses a pooled connection and leaves it open;
 * otherwise it opens a fresh connection with its own read timeout and closes it afterwards. It
 * then either collects a reply that another reader already received or reads the socket itself
 * until its own reply arrives.
 */
package com.talvazo.ejb.spark.tcp;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.ConnectionInfo;
import com.talvazo.ejb.spark.EjbLocator;
import com.talvazo.ejb.spark.EjbSparkUtil;
import com.talvazo.ejb.spark.RecvResponseFailException;
import com.talvazo.ejb.spark.SendRequestFailException;
import com.talvazo.ejb.spark.SerializationType;
import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.client.EJBInvocationRequest;
import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.ejb.spark.tcp.marshal.SparkMarshallerFactory;
import com.talvazo.ejb.spark.tcp.marshal.UnMarshaller;
import com.talvazo.ejb.spark.tcp.transport.ClientConnectionManager;
import com.talvazo.ejb.spark.tcp.transport.ClientResponseWaitingRoom;
import com.talvazo.ejb.spark.tcp.transport.ClientSocketConnection;
import com.talvazo.ejb.spark.tcp.transport.HeartBeatRequest;
import com.talvazo.ejb.spark.tcp.transport.LBRequest;
import com.talvazo.ejb.spark.tcp.transport.Request;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.List;

public class SparkTcpHealthCheckConnection extends SparkConnection {
	
	private final ConnectionInfo connectionInfo;
	/**
	 * The key combines the target's connection info with the descriptor and is used to ask the
	 * manager for pooled or fresh connections.
	 */
	private final ClientConnectionManager.ConnectionKey connectionKey;
	private final SerializationType serializationType;

	public SparkTcpHealthCheckConnection(ClusterInstanceInfo target, ConnectionDescriptor descriptor) {
		super(target, descriptor);
		connectionInfo = target.getConnectionInfo();
		connectionKey = new ClientConnectionManager.ConnectionKey(connectionInfo, descriptor);
		serializationType = descriptor.serializationType;
	}

	@Override
	public Object jndiRequest(String method, Object[] args) throws SendRequestFailException, Throwable {
		throw new UnsupportedOperationException(
			"Lookup operation is not support by health check connection.");
	}

	@Override
	public Object invoke(EjbLocator ejbLocator, EJBInvocationRequest req) 
			throws SendRequestFailException, Throwable {
		throw new UnsupportedOperationException(
			"Bussiness method invocation is not support by health check connection.");
	}

	@Override
	public List<ClusterInstanceInfo> lbQuery() throws Throwable {
		LBRequest request = EjbSparkUtil.lbRequest(serializationType);
		InvocationResponse response = sendHealthRequest(request);
		// An exception reply's result is rethrown as it is, so the caller sees the server-side
		// throwable.
		if (!response.isException()) {
			return (List<ClusterInstanceInfo>) response.getResult();
		}

		throw (Throwable) response.getResult();
	}

	@Override
	public boolean healthCheck() {
		InvocationResponse response = null;
		try {
			HeartBeatRequest request = EjbSparkUtil.heartbeatRequest(serializationType);
			response = sendHealthRequest(request);
		} catch (Throwable t) {
			return false;
		}

		// This gives true only when a reply arrived without the exception flag; any failure to
		// connect, send, receive or unmarshal gives false.
		if (!response.isException()) {
			return true;
		}

		return false;
	}

	@Override
	public InvocationResponse authenticate(AuthInvocationRequest request) 
        throws Throwable {
		throw new UnsupportedOperationException(
			"Authenticatation is not support by health check connection");
	}

	@Override
	public InvocationResponse logout(LogoutInvocationRequest request) 
		throws SendRequestFailException, Throwable {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	private InvocationResponse sendHealthRequest(Request request) 
			throws Throwable {

		ClientConnectionManager mgr =  ClientConnectionManager.getInstance();
		ClientSocketConnection conn = null;

		// keepAlive is decided once per call and controls both how the connection is obtained and
		// whether the outer finally closes it.
		boolean keepAlive = isKeepAlive(descriptor);
		try {
			try {
				conn = getConnection(mgr, keepAlive);
			} catch (SparkCommunicationException ioE) {
				throw new SendRequestFailException(ioE);
			}

			// The waiter is registered before sending so that a reply read by another thread can
			// be matched to this id.
			int requestId = conn.registerWaiter();
			request.setRequestId(requestId);
			request.generateRequestHead();

			ResponseRawBytes responseMsg = null;
			try {
				conn.sendRequest(request);
			} catch (SparkCommunicationException ioE) {
				// The in-use count and waiter are released here because a send failure skips the
				// later finally that normally decrements the count.
				conn.decreaseConnectionInUseCount();
				conn.unregisterWaiter(requestId);
				throw new SendRequestFailException(ioE);
			}

			try {
				ClientResponseWaitingRoom.RESPONSE_STATUS_TYPE type = 
					conn.waitForArrivedResponseOrBecomingReader(requestId);
				if (ClientResponseWaitingRoom.RESPONSE_STATUS_TYPE.RECEIVED_REPLY == type
						|| ClientResponseWaitingRoom.RESPONSE_STATUS_TYPE.EXCEPTION == type) {
					responseMsg = conn.retrieveResponse(requestId);
				} else if (ClientResponseWaitingRoom.RESPONSE_STATUS_TYPE.TRY_READING == type) {
					try {
						responseMsg = conn.readResponseUntilSpecifiedRequest(requestId);
					} catch (Exception ex) {
						// A non-communication failure still wakes the next reader before
						// rethrowing, so other waiters are not left without a reader.
						if (!(ex instanceof SparkCommunicationException)) {
							conn.wakeupReader();
						}
						throw ex;
					}
					conn.wakeupReader();
				}
			} catch (SparkCommunicationException ex) {
				Throwable cause = ex.getCause();
				if (cause != null) {
					// Socket and I/O causes become RecvResponseFailException, and other
					// communication failures are rethrown unchanged.
					if (cause instanceof SocketException || cause instanceof IOException) {
						throw new RecvResponseFailException(ex);
					}
				}

				throw ex;
			} finally {
				// The in-use count is decremented exactly once after the wait, whether the reply
				// came or not.
				conn.decreaseConnectionInUseCount();
			}

			UnMarshaller unMarshaller = SparkMarshallerFactory.getUnMarshaller(
					serializationType);

			return (InvocationResponse) unMarshaller.unmarshal(
					responseMsg.getRawBytes(), InvocationResponse.class);
		} finally {
			// A fresh connection is closed after every request, including failed ones; conn is
			// still null when obtaining it failed.
			if (!keepAlive) {
				if (conn != null) {
					conn.close();
				}
			}
		}
	}

	private boolean isKeepAlive(ConnectionDescriptor descriptor) {
	
		// The value must be a String; "TRUE" counts as well, and a missing property means no
		// keep-alive.
		Hashtable properties = descriptor.properties;
		if (properties.containsKey("com.talvazo.jndi.spark.tcp.health.keepAlive")) {
			return "true".equalsIgnoreCase((String) properties.
				get("com.talvazo.jndi.spark.tcp.health.keepAlive"));
		}

		return false;
	}

	public ClientSocketConnection getConnection(ClientConnectionManager mgr, boolean keepAlive)
			throws SparkCommunicationException {

		ClientSocketConnection conn = null;
		// Only fresh connections get the health read timeout, and one whose timeout cannot be set
		// is closed before the failure is reported.
		if (!keepAlive) {
			conn = mgr.getFreshConnection(connectionKey);
			try {
				setSocketTimeout(conn.getSocket(), descriptor);
			} catch (SocketException socketEx) {
				conn.close();
				throw new SparkCommunicationException(socketEx);
			}

		} else {
			conn = mgr.getConnection(connectionKey);
		}

		return conn;
	}

	private void setSocketTimeout(Socket socket, ConnectionDescriptor descriptor) 
			throws SocketException {

		Hashtable properties = descriptor.properties;
		// The default is 30 seconds, and the property is given in seconds, so "5" becomes 5000 ms;
		// "0" means no timeout under Socket.setSoTimeout.
		int soTimeout = 30 * 1000;
		if (properties.containsKey("com.talvazo.jndi.spark.tcp.health.soTimeout")) {
			soTimeout = 1000 * Integer.parseInt((String) properties.
					get("com.talvazo.jndi.spark.tcp.health.soTimeout"));
		} 

		socket.setSoTimeout(soTimeout);
	}
}
