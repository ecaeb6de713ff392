/*
 * Dispatches each raw TCP request by its request type to a handler and returns the serialized
 * reply buffer. The JNDI, auth and logout handlers read a two-byte unsigned length and then that
 * many marshalled bytes, while the EJB handler reads a length-prefixed deployment key and an
 * interface id and then unmarshals the rest of the buffer. Each handler runs the matching
 * server-side request handler and wraps its result, or the Throwable it raised, in an
 * InvocationResponse. EjbSparkTcpUtil.serializeResponse then writes that response with the request
 * id and serialization type. Heartbeats get an empty success reply, and load balance queries get
 * the cluster instance list.
 */
package com.talvazo.ejb.spark.tcp;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.EjbSparkContext;
import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.client.EJBInvocationRequest;
import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.ejb.spark.loadbalance.ServerGroupInfoService;
import com.talvazo.ejb.spark.server.SparkAuthRequestHandler;
import com.talvazo.ejb.spark.server.SparkEjbRequestHandler;
import com.talvazo.ejb.spark.server.SparkJndiRequestHandler;
import com.talvazo.ejb.spark.server.SparkLogoutRequestHandler;
import com.talvazo.ejb.spark.tcp.marshal.SparkMarshallerFactory;
import com.talvazo.ejb.spark.tcp.marshal.UnMarshaller;
import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.DeploymentContext;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.NoSuchEJBException;

/**
 * Invoke the request on appropriate receiver.
 */
public class ServerInvoker {

	private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

	public ServerInvoker() {
	}

	/**
	 * A TX_COORDINATOR request throws UnsupportedOperationException out of this method instead of
	 * returning a buffer, while an unrecognised type gets an exception reply.
	 */
	public ByteBuffer invoke(RequestRawBytes requestRawBytes) throws SparkMarshalException {
		switch (requestRawBytes.getRequestType()) {
			case InvocationRequest.EJB_REQUEST:
				return handleEjbInvocation(requestRawBytes);
			case InvocationRequest.JNDI_REQUEST:
				return handleJndiRequest(requestRawBytes);
			case InvocationRequest.HEART_BEAT:
				return handleNoop(requestRawBytes);
			case InvocationRequest.LB_REQUEST:
				return handleClusterInstancesQuery(requestRawBytes);
			case InvocationRequest.TX_COORDINATOR:
				return handleTxInvoke(requestRawBytes);
			case InvocationRequest.AUTH_REQUEST:
				return handleAuthRequest(requestRawBytes);
			case InvocationRequest.LOGOUT_REQUEST:
				return handleLogoutRequest(requestRawBytes);
			default:
				return handleUnsupportedRequest(requestRawBytes);
		}
	}

	/**
	 * The reply has no exception flag and a null result, so a heartbeat only confirms that the
	 * server answered.
	 */
	private ByteBuffer handleNoop(RequestRawBytes requestRawBytes) throws SparkMarshalException {
		InvocationResponse response = new InvocationResponse();
		response.isException(false);
		response.setResult(null);
		return EjbSparkTcpUtil.serializeResponse(requestRawBytes.getId(), response, 
				requestRawBytes.getSerializationType(), requestRawBytes.getRawByte());
	}

	private ByteBuffer handleClusterInstancesQuery(RequestRawBytes requestRawBytes) throws SparkMarshalException {
		InvocationResponse response = new InvocationResponse();
		// The list comes from the ServerGroupInfoService singleton, which is the same source
		// SparkTcpConnectionManager's local connections use for their lbQuery.
		List<ClusterInstanceInfo> list = ServerGroupInfoService.
				getInstance().getTcpClusterInstanceInfo();
		response.isException(false);
		response.setResult(list);

		return EjbSparkTcpUtil.serializeResponse(requestRawBytes.getId(), response,
				requestRawBytes.getSerializationType(), requestRawBytes.getRawByte());
	}


	private ByteBuffer handleJndiRequest(RequestRawBytes requestRawBytes) throws SparkMarshalException {
        ByteBuffer bytes = requestRawBytes.getRawByte();
		// Masking with 0xFFFF reads the length as unsigned, so a short of -1 gives 65535 and
		// lengths from 0 to 65535 are possible.
		int requestLen = bytes.getShort() & 0xFFFF;

		InvocationResponse response;
		InvocationRequest request;
		
		UnMarshaller unMarshaller = SparkMarshallerFactory
			.getUnMarshaller(requestRawBytes.getSerializationType());
		// The payload is copied at exactly the stated length, and ByteBuffer.get throws
		// BufferUnderflowException if fewer bytes remain; unmarshalling happens before the try, so
		// its SparkMarshalException leaves invoke instead of becoming an error reply.
		byte[] invocationRequestBytes = new byte[requestLen];
		bytes.get(invocationRequestBytes);
		request = (InvocationRequest) unMarshaller.unmarshal(invocationRequestBytes);

		try {
			SparkJndiRequestHandler handler = new SparkJndiRequestHandler();
			response = handler.processRequest(request);
		} catch (Throwable ex) {
			response = new InvocationResponse();
			response.isException(true);
			response.setResponseCode(19);
			response.setResult(ex);
		}

		return EjbSparkTcpUtil.serializeResponse(requestRawBytes.getId(), response,
				requestRawBytes.getSerializationType(), bytes);
	}

	/**
	 * Layout: unsigned short key length, key bytes, unsigned short interface id, then the
	 * marshalled EJBInvocationRequest up to the end; for example 00 02 0A 0B 00 01 ... gives the
	 * key [10, 11] and interface id 1.
	 */
	private ByteBuffer handleEjbInvocation(RequestRawBytes requestRawBytes) throws SparkMarshalException {
		InvocationResponse response = new InvocationResponse();
		ByteBuffer bytes = requestRawBytes.getRawByte();
		
		byte[] keyArray = null;
        int keyLen = bytes.getShort() & 0xFFFF;
		// A zero key length leaves keyArray null, and the key is still built from it.
		if (keyLen != 0) {
			keyArray = new byte[keyLen];
			bytes.get(keyArray);
		}

		DeploymentContext.DeploymentContextKey key = new DeploymentContext.DeploymentContextKey(keyArray);
		int interfaceId = bytes.getShort() & 0xFFFF;
		// preInvoke runs before the bean lookup, and the outer finally's postInvoke pairs with it
		// on every path after this line, including failures.
		EjbSparkContext.preInvoke(key);

		BeanContext beanContext = null;
		EJBInvocationRequest request = null;
		try {
			ContainerSystem containerSystem = SystemInstance.get()
				.getComponent(ContainerSystem.class);
			beanContext = containerSystem.getBeanContext(key);
			// A missing bean context is logged as SEVERE and thrown as NoSuchEJBException, which
			// the outer catch turns into an exception reply.
			if (beanContext == null) {
				String msg = "Specified BeanContext key " + Arrays.toString(keyArray)
					+ " doesn't exist." + " Please make sure the associated application is deployed.";
				logger.log(Level.SEVERE, msg);
				throw new NoSuchEJBException(msg);
			}

			SparkEjbRequestHandler handler = null;
			// The caller's context loader is saved here and restored in the inner finally, so the
			// bean's loader stays installed only while its request is unmarshalled and processed.
			ClassLoader invokeLoader = Thread.currentThread().getContextClassLoader();
			try {

				ClassLoader classLoader = beanContext.getBeanClass().getClassLoader();
				Thread.currentThread().setContextClassLoader(classLoader);

				UnMarshaller unMarshaller = SparkMarshallerFactory
					.getUnMarshaller(requestRawBytes.getSerializationType());
				// No length prefix is read here, because the unmarshaller consumes the buffer from
				// its current position after the interface id.
				request = (EJBInvocationRequest) unMarshaller.unmarshal(bytes);

				handler = new SparkEjbRequestHandler();
				request.setInterfaceId(interfaceId);
				response = handler.processRequest(key, request);
				propagateTransactionContext(response);
				return EjbSparkTcpUtil.serializeResponse(requestRawBytes.getId(), response, 
						requestRawBytes.getSerializationType(), bytes);
			} catch (Throwable ex) {
				String msg = getEJBInvokeErrorMsg(keyArray, interfaceId, beanContext, request);
				logger.log(Level.WARNING, msg, ex);
				response.isException(true);
				response.setResult(ex);
				propagateTransactionContext(response);
				return EjbSparkTcpUtil.serializeResponse(requestRawBytes.getId(), response, 
						requestRawBytes.getSerializationType(), bytes);
			} finally {
				// handler is set only after unmarshalling succeeds, so postProcessRequest runs
				// only for requests that reached processRequest.
				Thread.currentThread().setContextClassLoader(invokeLoader);
				if (handler != null) {
					handler.postProcessRequest();
				}
			}
		} catch (Exception ex) {
			String msg = getEJBInvokeErrorMsg(keyArray, interfaceId, beanContext, request);
			logger.log(Level.WARNING, msg, ex);
			response.isException(true);
			response.setResult(ex);
			// A propagation failure is logged here so that the exception reply is still serialized
			// and returned.
			try {
				propagateTransactionContext(response);
			} catch (Exception txEx) {
				logger.log(Level.SEVERE, "Exception occurred while handling transation " + 
					"context propagation when sending response.", txEx);
			}
			return EjbSparkTcpUtil.serializeResponse(requestRawBytes.getId(), response, 
					requestRawBytes.getSerializationType(), bytes);
		} finally {
			EjbSparkContext.postInvoke();
		}
		
	}

	/**
	 * Example: key [1, 2] with bean context and request gives "...DeploymentId is [1, 2]!\nEJB
	 * Name:Foo.\nInvoke interface: a.Foo.\nInvoke method: bar."; a null key prints as null, and an
	 * unknown interface id prints as the number.
	 */
	public static String getEJBInvokeErrorMsg(byte[] keyArray, int interfaceId, 
			BeanContext beanContext, EJBInvocationRequest request) {

		StringBuilder msg = new StringBuilder();
		msg.append("Exception occurred during Spark EJB invocation, the DeploymentId is ")
			.append(Arrays.toString(keyArray)).append("!");
		if (beanContext != null) {
			Class invokeInterface = beanContext.getInterfaceById(interfaceId);
			msg.append("\nEJB Name:").append(beanContext.getEjbName()).append(".");
			if (invokeInterface != null) {
				msg.append("\nInvoke interface: ").append(invokeInterface.getName()).append(".");
			} else {
				msg.append("\nInvoke interface id: ").append(interfaceId).append(".");
			}
		}

		if (request != null) {
			msg.append("\nInvoke method: ").append(request.getMethodName()).append(".");
		}

		return msg.toString();
	}

	/**
	 * The framing matches the JNDI request, and a handler failure becomes an exception reply with
	 * response code 3.
	 */
	private ByteBuffer handleAuthRequest(RequestRawBytes requestRawBytes) throws SparkMarshalException {
        ByteBuffer bytes = requestRawBytes.getRawByte();
		int requestLen = bytes.getShort() & 0xFFFF;

		InvocationResponse response;
		AuthInvocationRequest request;
		UnMarshaller unMarshaller = SparkMarshallerFactory.getUnMarshaller(requestRawBytes.getSerializationType());
		byte[] invocationRequestBytes = new byte[requestLen];
		bytes.get(invocationRequestBytes);
		request = (AuthInvocationRequest) unMarshaller.unmarshal(invocationRequestBytes);
		
		try {
			SparkAuthRequestHandler authRequestHandler = new SparkAuthRequestHandler();
			response = authRequestHandler.processRequest(request);

		} catch (Throwable ex) {
			response = new InvocationResponse();
			response.setResponseCode(3);
			response.isException(true);
			response.setResult(ex);
		}

		return EjbSparkTcpUtil.serializeResponse(requestRawBytes.getId(), response, 
				requestRawBytes.getSerializationType(), bytes);
	}

	/**
	 * The framing matches the JNDI request, and a handler failure becomes an exception reply with
	 * response code 28.
	 */
	private ByteBuffer handleLogoutRequest(RequestRawBytes requestRawBytes) throws SparkMarshalException {
        ByteBuffer bytes = requestRawBytes.getRawByte();
		int requestLen = bytes.getShort() & 0xFFFF;

		InvocationResponse response;
		LogoutInvocationRequest request;
		UnMarshaller unMarshaller = SparkMarshallerFactory.getUnMarshaller(requestRawBytes.getSerializationType());
		byte[] invocationRequestBytes = new byte[requestLen];
		bytes.get(invocationRequestBytes);
		request = (LogoutInvocationRequest) unMarshaller.unmarshal(invocationRequestBytes);

		try {
			SparkLogoutRequestHandler logoutRequestHandler = new SparkLogoutRequestHandler();
			response = logoutRequestHandler.processRequest(request);
			
		} catch (Throwable ex) {
			response = new InvocationResponse();
			response.setResponseCode(28);
			response.isException(true);
			response.setResult(ex);

		}
		
		return EjbSparkTcpUtil.serializeResponse(requestRawBytes.getId(), response, 
				requestRawBytes.getSerializationType(), bytes);
	}

	private void propagateTransactionContext(InvocationResponse response) throws Exception {
		// Transaction context propagation is not implemented.
	}

	private ByteBuffer handleTxInvoke(RequestRawBytes requestRawBytes) throws SparkMarshalException {
		throw new UnsupportedOperationException("TxInvoke is not supported yet!");
	}

	/**
	 * The result is an UnsupportedOperationException with no message, sent back as a normal
	 * exception reply.
	 */
	private ByteBuffer handleUnsupportedRequest(RequestRawBytes requestRawBytes) throws SparkMarshalException {
		InvocationResponse response = new InvocationResponse();
		response.isException(true);
		response.setResult(new UnsupportedOperationException());
		return EjbSparkTcpUtil.serializeResponse(requestRawBytes.getId(), response, 
				requestRawBytes.getSerializationType(), requestRawBytes.getRawByte());
	}
}
