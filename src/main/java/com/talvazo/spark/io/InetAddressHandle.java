/*
 * Carries a host name and raw address bytes; when read back, readResolve rebuilds an InetAddress
 * through InetAddress.getByAddress, which throws UnknownHostException unless the address has 4 or
 * 16 bytes.
 */
package com.talvazo.spark.io;

import com.caucho.hessian.io.HessianHandle;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Handle for serializing.
 */
public class InetAddressHandle implements HessianHandle, Serializable {
    private String hostName;
    private byte[] address;

    public InetAddressHandle(String hostName, byte[] address) {
        this.hostName = hostName;
        this.address = address;
    }

    private Object readResolve() throws UnknownHostException {
        return InetAddress.getByAddress(hostName, address);
    }
}
