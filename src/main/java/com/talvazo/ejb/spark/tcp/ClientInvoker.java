/*
 * Sends client requests over pooled socket connections and returns the decoded InvocationResponse.
 * Each public method builds a packet through EjbSparkUtil in the descriptor's serialization type
 * and hands it to invoke. invoke borrows a connection for the key and registers a waiter id that
 * it stamps on the request. After sending, it either collects a reply another thread has already
 * stored or becomes the reader itself until its own reply arrives. lbRequest and jndiRequest throw
 * the result of an exception response, heartbeat reduces the outcome to a boolean, and ejbRequest,
 * authenticate and logout return the response unchanged.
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
import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.ejb.spark.tcp.marshal.SparkMarshallerFactory;
import com.talvazo.ejb.spark.tcp.marshal.UnMarshaller;
import com.talvazo.ejb.spark.tcp.transport.AuthRequestPacket;
import com.talvazo.ejb.spark.tcp.transport.ClientConnectionManager;
import com.talvazo.ejb.spark.tcp.transport.ClientResponseWaitingRoom;
import com.talvazo.ejb.spark.tcp.transport.ClientSocketConnection;
import com.talvazo.ejb.spark.tcp.transport.EjbRequest;
import com.talvazo.ejb.spark.tcp.transport.HeartBeatRequest;
import com.talvazo.ejb.spark.tcp.transport.JndiRequest;
import com.talvazo.ejb.spark.tcp.transport.LBRequest;
import com.talvazo.ejb.spark.tcp.transport.LogoutRequestPacket;
import com.talvazo.ejb.spark.tcp.transport.Request;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;

public class ClientInvoker {

    private SerializationType serializationType;

    /**
     * Built once from locator and descriptor, so every call made through this invoker asks the
     * connection manager for the same key.
     */
    private ClientConnectionManager.ConnectionKey connectionKey;

    public ClientInvoker(ConnectionInfo locator, ConnectionDescriptor descriptor) {
        this.connectionKey = new ClientConnectionManager.ConnectionKey(locator, descriptor);
        serializationType = descriptor.serializationType;
    }

    public List<ClusterInstanceInfo> lbRequest() throws Throwable {
        LBRequest request = EjbSparkUtil.lbRequest(serializationType);
        InvocationResponse response = invoke(request);
        if (!response.isException()) {
            return (List<ClusterInstanceInfo>) response.getResult();
        }

        throw (Throwable) (response.getResult());
    }

    public InvocationResponse jndiRequest(InvocationRequest req) throws Throwable {
        JndiRequest request = EjbSparkUtil.jndiRequest(req, serializationType);
        InvocationResponse response = invoke(request);
        if (!response.isException()) {
            return response;
        }

        throw (Throwable) (response.getResult());
    }

    public Object ejbRequest(EjbLocator ejbLocator, InvocationRequest request) throws SendRequestFailException, Throwable {

        // The pre- and post-processing hooks are skipped when the locator is a transaction
        // coordinator.
        if (!ejbLocator.isTxCoordinator()) {
            preProcessRequest(request);
        }
        EjbRequest ejbRequest = EjbSparkUtil.ejbRequest(ejbLocator, request, serializationType);
        InvocationResponse response = invoke(ejbRequest);
        if (!ejbLocator.isTxCoordinator()) {
            postProcessResponse(response);
        }
        // The whole InvocationResponse is returned, typed as Object, and its exception flag is not
        // checked here.
        return response;

    }

    private void preProcessRequest(InvocationRequest request) throws Exception {
    }

    private void postProcessResponse(InvocationResponse response) throws Exception {
    }

    /**
     * Any Throwable from building, sending or receiving yields false, so true means a reply
     * arrived and its exception flag is clear.
     */
    public boolean heartbeat() throws Throwable {
        InvocationResponse response = null;
        try {
            HeartBeatRequest request = EjbSparkUtil.heartbeatRequest(serializationType);
            response = invoke(request);
        } catch (Throwable t) {
            return false;
        }

        if (!response.isException()) {
            return true;
        }
        return false;
    }

    /**
     * Unlike lbRequest and jndiRequest, an exception response is returned to the caller, not
     * thrown.
     */
    public InvocationResponse authenticate(AuthInvocationRequest authReq) throws Throwable {
        AuthRequestPacket request = EjbSparkUtil.authRequest(serializationType, authReq);
        return invoke(request);
    }

    public InvocationResponse logout(LogoutInvocationRequest logoutReq) throws SendRequestFailException, Throwable {
        LogoutRequestPacket requestPacket = EjbSparkUtil.logoutRequest(serializationType, logoutReq);
        return invoke(requestPacket);
    }

    private InvocationResponse invoke(Request request) throws Throwable {

        ClientConnectionManager mgr = ClientConnectionManager.getInstance();

        ClientSocketConnection conn = null;

        try {
            conn = mgr.getConnection(connectionKey);
        } catch (SparkCommunicationException ioE) {
            throw new SendRequestFailException(ioE);
        }

        // The waiter id becomes the request id, and the waiting room later uses it to match the
        // reply to this call.
        int requestId = conn.registerWaiter();

        request.setRequestId(requestId);
        request.generateRequestHead();
        ResponseRawBytes responseMsg;

        try {
            conn.sendRequest(request);

            responseMsg = null;
        } catch (SparkCommunicationException ioE) {
            // When fail to send message, decrease usage count of this
            // connection.
            conn.decreaseConnectionInUseCount();
            conn.unregisterWaiter(requestId);

            // Failures before the request is sent are wrapped as SendRequestFailException, kept
            // apart from RecvResponseFailException for failures while reading.
            throw new SendRequestFailException(ioE);
        }

        try {
            // RECEIVED_REPLY or EXCEPTION means another thread already stored the reply under this
            // id, so it is simply retrieved. TRY_READING makes this thread the socket reader until
            // the reply for its own id turns up.
            ClientResponseWaitingRoom.RESPONSE_STATUS_TYPE type = conn.waitForArrivedResponseOrBecomingReader(requestId);

            if (ClientResponseWaitingRoom.RESPONSE_STATUS_TYPE.RECEIVED_REPLY == type
                    || ClientResponseWaitingRoom.RESPONSE_STATUS_TYPE.EXCEPTION == type) {
                responseMsg = conn.retrieveResponse(requestId);
            } else if (ClientResponseWaitingRoom.RESPONSE_STATUS_TYPE.TRY_READING == type) {
                try {
                    responseMsg = conn.readResponseUntilSpecifiedRequest(requestId);
                } catch (Exception ex) {
                    // A SparkCommunicationException is rethrown without waking another reader. Any
                    // other exception first hands the reader role to another waiter, so the
                    // threads still waiting are not left without one.
                    if (!(ex instanceof SparkCommunicationException)) {
                        conn.wakeupReader();
                    }

                    throw ex;
                }
                // After a successful read, the reader role is passed on to the next waiter.
                conn.wakeupReader();
            }
        } catch (SparkCommunicationException ex) {
            // In this case, connection is closed because read response
            // fail.
            Throwable cause = ex.getCause();
            // A socket or IO cause is reported as RecvResponseFailException. Any other
            // SparkCommunicationException is rethrown as it is.
            if (cause != null && (cause instanceof SocketException || cause instanceof IOException)) {
                throw new RecvResponseFailException(ex);
            } else {
                throw ex;
            }
        } finally {
            // Runs on every path after a successful send, including read failures, so the usage
            // count drops exactly once per call. The send-failure path above decrements it itself.
            conn.decreaseConnectionInUseCount();
        }

        // The reply is decoded with the same serialization type the request was sent in.
        UnMarshaller unMarshaller = SparkMarshallerFactory.getUnMarshaller(serializationType);
        return (InvocationResponse) unMarshaller.unmarshal(responseMsg.getRawBytes(), InvocationResponse.class);
    }

}
