/*
 * Bootstrap-protocol request written as head, type, serialization type, one-byte length and body.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.tcp.InvocationRequest;

import java.io.IOException;
import java.io.OutputStream;

public class BootstrapProtocolRequest extends Request {


	public BootstrapProtocolRequest() {
		super((byte) InvocationRequest.BOOTSTRAP_PROTOCOL_REQUEST);
	}
	
	@Override
	public int getRequestLength() {
		// Type, serialization type and one length byte plus the body: 20 bytes gives 23.
		int requestPackageLen = 3 + this.getRequestBytes().length;
		return requestPackageLen;
	}

	@Override
	public void sendRequest(OutputStream out) throws IOException {
		out.write(this.getRequestHead());
		out.write(this.getRequestType());
		out.write(this.getSerializationType());
		// Only the low eight bits of the body length go out.
		out.write((byte) this.getRequestBytes().length);
		out.write(this.getRequestBytes());
		out.flush();
	}
	
}
