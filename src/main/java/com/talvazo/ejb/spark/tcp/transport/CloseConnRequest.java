/*
 * Encodes the request that asks the peer to close the socket: the head, then a type byte and a
 * serialization byte, with no payload, and the stream is flushed at once.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.tcp.InvocationRequest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CloseConnRequest encapsulates requestType, serial type and content.
 * 
 */
public class CloseConnRequest extends Request {

    /**
     * CloseConnRequest default construction method.
     * 
     */
    public CloseConnRequest(){
        super((byte) InvocationRequest.CLOSE_SOCKET);
    }
    
    /**
     * The length of 2 counts only the type byte and the serialization byte written after the head.
     */
    public int getRequestLength() {
        return 2;
    }

    public void sendRequest(OutputStream out) throws IOException {
        out.write(getRequestHead());
        out.write(getRequestType());
        out.write( getSerializationType() );
        out.flush();
    }

}
