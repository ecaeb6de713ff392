/*
 * Encodes an LB_REQUEST frame: the head, a type byte and a serialization byte, with no payload,
 * flushed as soon as it is written.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.tcp.InvocationRequest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * LBRequest encapsulates requestType and serial type.
 * 
 */
public class LBRequest extends Request {
    /**
     * LBRequest default construction method.
     * 
     */
     public LBRequest(){
         super((byte) InvocationRequest.LB_REQUEST);
     }
     
     /**
      * Two matches the type byte and the serialization byte that follow the head.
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
