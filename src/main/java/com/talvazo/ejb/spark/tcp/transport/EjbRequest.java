package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.tcp.InvocationRequest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * EjbRequest contains the bean context key and the interface id.
 * 
 */
public class EjbRequest extends Request {

  // bytes of the bean context key
  private byte[] beanContextKey;

  // the interfaceId is used to correlate with the method sign
  private int interfaceId;

  /**
   * EjbRequest default construction method.
   * 
   */
  public EjbRequest() {

    // Type byte 0 marks an EJB request. The empty key keeps getRequestLength and sendRequest from
    // failing on null.
    super((byte) InvocationRequest.EJB_REQUEST);
    this.beanContextKey = new byte[0];
  }

  /**
   * get the bean context key.
   * 
   * @return the bean context key.
   */
  public byte[] getBeanContextKey() {
    return this.beanContextKey;

  }

  /**
   * set the bean context key.
   * 
   */
  public void setBeanContextKey(byte[] beanContextKey) {

    this.beanContextKey = beanContextKey;
  }

  /**
   * 
   * @return interfaceId it is used to correlate with methodSign.
   */
  public int getInterfaceId() {
    return interfaceId;
  }

  /**
   * set the interfaceId it is used to correlate with methodSign.
   * 
   * @param interfaceId
   */
  public void setInterfaceId(int interfaceId) {
    this.interfaceId = interfaceId;
  }

  public int getRequestLength() {
    // Must match the byte count sendRequest writes after the head. For example, an 8 byte key and
    // 20 request bytes give 2+8+2+2+20 = 34.
    int requestPackageLen = 2 // items' length
        + this.beanContextKey.length // value of the bean context key area
        + 2 // the length of area which the interfaceId locates
        + 2 // the length field of the bean context key, written before the key
        + getRequestBytes().length; // method signature and parameters bytes.

    return requestPackageLen;

  }

  public void sendRequest(OutputStream out) throws IOException {
    out.write(getRequestHead());
    out.write(getRequestType());
    out.write(getSerializationType());
    // length field of the bean context key.
    out.write((byte) (beanContextKey.length >> 8));
    out.write((byte) beanContextKey.length);
    if (beanContextKey.length != 0)
      out.write(beanContextKey);
    // Only the low 16 bits of interfaceId are sent.
    out.write((byte) (interfaceId >> 8));
    out.write((byte) interfaceId);
    // No length prefix is written for the request bytes: they run to the end of the frame, where
    // the server's reading of an EJB request stops.
    out.write(getRequestBytes());
    out.flush();
  }

}
