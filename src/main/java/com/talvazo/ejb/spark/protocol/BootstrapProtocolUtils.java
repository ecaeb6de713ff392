/*
 * Builds the bootstrap request packet that announces a protocol by name: a SparkVersion.V1_0
 * header, then a short body with the request marker, a type byte, the name length and the name.
 */
package com.talvazo.ejb.spark.protocol;

public class BootstrapProtocolUtils {

    public static final int BOOTSTRAP_PROTOCOL_REQUEST = 5;

    /**
     * format: 1.header(14 bytes) 2.{paramterNumber(1)} 3.{stringParameter(stringParameterLength
     * ,byte[])}
     */
    public static byte[] getLegacyPackage() {
        return getProtocolPackageBytes(BootstrapProtocol.Legacy);
    }

    public static byte[] getSparkPackage() {
        return getProtocolPackageBytes(BootstrapProtocol.Spark);
    }

    public static byte[] getProtocolPackageBytes(BootstrapProtocol protocol) {
        byte[] protocolBytes = protocol.getProtocolBytes();
        // Three single-byte fields plus the name, so Spark's 5-byte name gives a body of 8 bytes
        // and a packet of HEADER_LENGTH + 8.
        int protocolBodyLen = 1 /* parameter number */ + 1 /* parameter type */
                + 1 /* parameter name length */ + protocolBytes.length;
        byte[] protocolPackage = new byte[SparkVersion.HEADER_LENGTH + protocolBodyLen];
        SparkVersion.V1_0.fillHeader(0, protocolBodyLen, protocolPackage);

        int index = SparkVersion.HEADER_LENGTH;
        protocolPackage[index] = BOOTSTRAP_PROTOCOL_REQUEST; //protocol indicator
        protocolPackage[index + 1] = 0; //parameter Type
        // The length is stored in one signed byte, so it stays positive only for names of up to
        // 127 bytes.
        protocolPackage[index + 2] = (byte) protocolBytes.length; //parameter name length
        System.arraycopy(protocolBytes, 0, protocolPackage, index + 3, protocolBytes.length); //parameter Name

        return protocolPackage;
    }
}
