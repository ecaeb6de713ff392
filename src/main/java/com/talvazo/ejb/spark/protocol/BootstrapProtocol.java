/*
 * Names the bootstrap protocols a peer can announce, each holding the bytes of its name, and maps
 * received bytes back to a constant.
 */
package com.talvazo.ejb.spark.protocol;

import java.util.Arrays;

public enum BootstrapProtocol {
    Legacy("Legacy"),
    Spark("Spark"),
    Unkonwn("Unkonwn");

    private final byte[] protocolBytes;

    BootstrapProtocol(String protocol) {
        this.protocolBytes = protocol.getBytes();
    }

    BootstrapProtocol(byte[] protocolBytes) {
        this.protocolBytes = protocolBytes;
    }

    public int getLength() {
        return this.protocolBytes.length;
    }

    public byte[] getProtocolBytes() {
        return protocolBytes;
    }

    /**
     * The whole array must match exactly, so null, a prefix or any other bytes give Unkonwn.
     */
    public static BootstrapProtocol fromBytes(byte[] bytes) {
        if (Arrays.equals(Legacy.getProtocolBytes(), bytes)) {
            return Legacy;
        }
        if (Arrays.equals(Spark.getProtocolBytes(), bytes)) {
            return Spark;
        }
        return Unkonwn;
    }

}
