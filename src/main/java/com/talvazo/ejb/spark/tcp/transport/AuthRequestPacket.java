/*
 * Authentication request written as head, type, serialization type, two-byte length and body.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.tcp.InvocationRequest;

import java.io.IOException;
import java.io.OutputStream;

public class AuthRequestPacket extends Request {

	public AuthRequestPacket() {
		super((byte) InvocationRequest.AUTH_REQUEST);
	}

	@Override
	public int getRequestLength() {
		// Type, serialization type and two length bytes plus the body: 300 bytes gives 304.
		int requestPackageLen = 4 + this.getRequestBytes().length;
		return requestPackageLen;
	}

	@Override
	public void sendRequest(OutputStream out) throws IOException {
		out.write(this.getRequestHead());
		out.write(this.getRequestType());
		out.write(this.getSerializationType());
		/**
		 * send Length
		 */
		out.write((byte) (this.getRequestBytes().length >> 8));
		// High byte first: 300 goes out as 0x01, 0x2C.
		out.write((byte) (this.getRequestBytes().length));
		out.write(this.getRequestBytes());
		out.flush();
	}

}
