/*
 * Encodes a heart-beat frame of the head followed by a type byte and a serialization byte, with no
 * body, and flushes so the frame leaves immediately.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.tcp.InvocationRequest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HeartBeatRequest encapsulates requestType and serial type.
 * 
 */
public class HeartBeatRequest extends Request {
  /**
   * HeartBeatRequest default construction method.
   * 
   */
  public HeartBeatRequest(){
      super((byte) InvocationRequest.HEART_BEAT);
  }
  
  /**
   * The reported length of 2 covers just the two bytes written after the head.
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
