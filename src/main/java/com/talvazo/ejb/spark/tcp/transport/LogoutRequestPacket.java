package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.tcp.InvocationRequest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Logout request packet.
 */
public class LogoutRequestPacket extends Request {

  /**
   * LogoutRequestPacket default construction method.
   * 
   */
  public LogoutRequestPacket() {
    // Type byte 7 marks a logout request.
    super((byte) InvocationRequest.LOGOUT_REQUEST);
  }

  /**
   * @see com.talvazo.ejb.spark.tcp.transport.Request#getRequestLength()
   */
  public int getRequestLength() {
    // Same layout as a JNDI request: 2 type bytes, a 2-byte length, then the body; for example, 50
    // body bytes give 54.
    int requestPackageLen = 2 // items' length
        + 2 // the length of area which the requestBytes locates
        + getRequestBytes().length;

    return requestPackageLen;
  }

  /**
   * @see com.talvazo.ejb.spark.tcp.transport.Request#sendRequest(java.io.OutputStream)
   */
  public void sendRequest(OutputStream out) throws IOException {
    out.write(getRequestHead());
    out.write(getRequestType());
    out.write(getSerializationType());
    // Two-byte big-endian length, so bodies of 65536 bytes or more are cut short.
    out.write((byte) (getRequestBytes().length >> 8));
    out.write((byte) getRequestBytes().length);
    out.write(getRequestBytes());
    out.flush();
  }

}
