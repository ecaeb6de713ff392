package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.tcp.InvocationRequest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * JndiRequest encapsulates request context.
 * 
 */
public class JndiRequest extends Request {

   /**
    * JndiRequest default construction method.
    * 
    */
    public JndiRequest(){
        // Type byte 1 marks a JNDI request.
        super((byte) InvocationRequest.JNDI_REQUEST);
    }
    
    public int getRequestLength() {
        // Must match sendRequest: type and serialization (2), length prefix (2), then the body,
        // e.g. 100 body bytes give 104.
        int requestPackageLen = 2 //items' length
             + 2 // the length of area which the requestBytes locates
             + getRequestBytes().length; //serialization type and content.
        
        return requestPackageLen;

    }

    public void sendRequest(OutputStream out) throws IOException {
        out.write(getRequestHead());
        out.write(getRequestType());
        out.write( getSerializationType() );
        // Two-byte big-endian length, so bodies must stay below 65536 bytes.
        out.write((byte) (getRequestBytes().length >>8));
        out.write( (byte) getRequestBytes().length );
        out.write(getRequestBytes());
        out.flush();
    }

}
