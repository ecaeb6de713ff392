/*
 * Works out this server's Spark listener host, port and provider URL from the config bean held by
 * SparkTcpServerManager, and marshals responses for a serialization type. Host, port and URL are
 * static and filled in lazily on first success, and later calls return the stored strings without
 * reading the config again. The URL is built from getHostName and getPort, so it needs both to
 * resolve.
 */
package com.talvazo.ejb.spark.tcp;

import com.talvazo.ejb.spark.SerializationType;
import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.config.SparkServerConfig;
import com.talvazo.ejb.spark.config.SparkTcpListener;
import com.talvazo.ejb.spark.tcp.marshal.Marshaller;
import com.talvazo.ejb.spark.tcp.marshal.SparkMarshallerFactory;
import com.talvazo.enterprise.config.parse.SystemPropertyValueTranslator;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EjbSparkTcpUtil {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    private static String sparkProviderUrl = null;

    private static String hostName = null;

    private static String port = null;

    public static String getSparkProviderUrl() throws Exception {
        if (sparkProviderUrl != null) {
            return sparkProviderUrl;
        }
        try {
            sparkProviderUrl = String.format("Spark://%s:%s", getHostName(), getPort());
            return sparkProviderUrl;
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Can't resolve Spark provider url.", e);
            }
            throw e;
        }
    }

    public static String getHostName() throws Exception {
        if (hostName != null) {
            return hostName;
        }

        SparkServerConfig sparkService = SparkTcpServerManager.getSparkServiceBean();

        SparkTcpListener listener = sparkService.getSparkTcpListener();
        String address = listener.getAddress();
        // A wildcard bind address (IPv4 any, and IPv6 any in short and long form) names no single
        // host, so it is replaced with the local host's address.
        if ("0.0.0.0".equals(address) || "::".equals(address) || "0:0:0:0:0:0:0:0".equals(address)) {
            address = InetAddress.getLocalHost().getHostAddress();
        }

        hostName = address;

        return hostName;
    }

    public static String getPort() throws Exception {
        if (port != null) {
            return port;
        }

        SparkServerConfig sparkService = SparkTcpServerManager.getSparkServiceBean();

        SparkTcpListener listener = sparkService.getSparkTcpListener();
        // The configured port may contain system property references, which the translator
        // resolves first. The result is then parsed as an int and turned back into a string, so
        // "04201" becomes "4201". A non-numeric value throws NumberFormatException and leaves the
        // port unset.
        port = String.valueOf(Integer.valueOf(SystemPropertyValueTranslator.getInstance().getTranslatedValue(listener.getPort())).intValue());

        return port;

    }

    /**
     * Writes the request id and response into byteBuffer through the marshaller for the given type
     * and returns the buffer that the marshaller gives back. SparkMarshalException passes to the
     * caller unchanged.
     */
    public static ByteBuffer serializeResponse(int requestId, InvocationResponse response, SerializationType serializeType, ByteBuffer byteBuffer)
            throws SparkMarshalException {
        Marshaller marshaller = SparkMarshallerFactory.getMarshaller(serializeType, false);
        try {
            return marshaller.marshalResponse(requestId, response, byteBuffer);
        } catch (SparkMarshalException ex) {
            throw ex;
        }
    }
}
