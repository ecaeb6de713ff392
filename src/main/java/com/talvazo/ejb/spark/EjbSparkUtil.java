/*
 * Static helpers for the Spark EJB transport. They build and cache the provider url from the
 * configured http listener, read framed packets off a stream, build typed request packets from
 * marshalled invocations, and map transport exceptions to the forms remote or local views expect.
 * Each reader expects a header made of a five-character "Spark" token, a version byte, a
 * big-endian 4-byte message id and a big-endian 4-byte body length, followed by exactly that many
 * body bytes. The url, host, port and local-address values are computed on first use and cached in
 * static fields, so later configuration changes are not seen. Request builders get a Marshaller
 * from SparkMarshallerFactory for the given serialization type and record that type in the packet.
 */
package com.talvazo.ejb.spark;

import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.ejb.spark.client.SparkEJBHomeProxy;
import com.talvazo.ejb.spark.client.SparkEJBObjectProxy;
import com.talvazo.ejb.spark.config.SparkHttpListener;
import com.talvazo.ejb.spark.config.SparkServerConfig;
import com.talvazo.ejb.spark.protocol.BootstrapProtocol;
import com.talvazo.ejb.spark.protocol.SparkVersion;
import com.talvazo.ejb.spark.tcp.InvocationRequest;
import com.talvazo.ejb.spark.tcp.RequestRawBytes;
import com.talvazo.ejb.spark.tcp.ResponseRawBytes;
import com.talvazo.ejb.spark.tcp.SparkTcpServerManager;
import com.talvazo.ejb.spark.tcp.marshal.Marshaller;
import com.talvazo.ejb.spark.tcp.marshal.SparkMarshallerFactory;
import com.talvazo.ejb.spark.tcp.transport.AuthRequestPacket;
import com.talvazo.ejb.spark.tcp.transport.BootstrapProtocolRequest;
import com.talvazo.ejb.spark.tcp.transport.CloseConnRequest;
import com.talvazo.ejb.spark.tcp.transport.EjbRequest;
import com.talvazo.ejb.spark.tcp.transport.HeartBeatRequest;
import com.talvazo.ejb.spark.tcp.transport.JndiRequest;
import com.talvazo.ejb.spark.tcp.transport.LBRequest;
import com.talvazo.ejb.spark.tcp.transport.LogoutRequestPacket;
import com.talvazo.enterprise.config.parse.SystemPropertyValueTranslator;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchObjectLocalException;

import sun.net.util.IPAddressUtil;

/**
 * Utility methods for the Spark EJB transport.
 */

public class EjbSparkUtil {
    /**
     * Shared logger for the EJB category, used for FINE diagnostics and for the SEVERE bad-header
     * message.
     */
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    
    /**
     * Lazily built provider url. It stays null until getSparkProviderUrl succeeds, so a failed
     * build is retried on the next call.
     */
    private static String sparkProviderUrl = null;
    /**
     * Cached listener address, filled by getHostName. A wildcard bind address is stored already
     * replaced by the local host address.
     */
    private static String hostName = null;
    /**
     * Cached port string after SystemPropertyValueTranslator has run on it, filled by getPort.
     */
    private static String port = null;

    /**
     * Unmodifiable snapshot of the addresses of all network interfaces, taken on the first
     * listLocalIP call.
     */
    private static List<String> localIpAddresses = null;
    
    /**
     * Local call support, switched on by the system property
     * "com.talvazo.ejb.spark.local.support".
     */
    private static boolean localSupport = Boolean.getBoolean(EjbSparkConstants.SPARK_LOCAL_SUPPORT);

    /**
     * Reflects the property as read once at class initialisation. Boolean.getBoolean yields true
     * only for the value "true" in any case, and later property changes are not seen.
     */
    public static boolean supportLocal() {
        return localSupport;
    }
    
    /**
     * Builds (once) the Spark provider url from the configured http listener.
     */
    public static String getSparkProviderUrl() throws Exception {
        // The cached result short-circuits, so host and port are looked up only until one call
        // succeeds.
        if(sparkProviderUrl != null) return sparkProviderUrl;
        
        try {

            String forUrlHost = getHostName();
            
            if (null != forUrlHost) {
                // IPv6 literals must be bracketed inside a url, so the colon before the port stays
                // unambiguous. For example, fe80::1 becomes [fe80::1].
                if (IPAddressUtil.isIPv6LiteralAddress(forUrlHost)) {
                    forUrlHost = "[" + forUrlHost + "]";
                }
            }
            
            sparkProviderUrl = String.format("http://%s:%s%s%s/", forUrlHost, getPort(), 
              EjbSparkConstants.EJBSERVLET_CONTEXT_ROOT, EjbSparkConstants.EJBSERVLET_MAPPING);
            
            return sparkProviderUrl;
        } catch(Exception e) {
            // The failure is logged at FINE only and rethrown, and the cache stays empty.
            logger.log(Level.FINE, "Can't resolve Spark Provider Url", e);
            throw e;
        }
    }
    
    /**
     * Appends the JNDI name right after the provider url's trailing slash; for example, a name a#b
     * ends the url with a%23b. The replacement runs over the whole url string.
     */
    public static String assembleHessianUrl(String jndiName) throws Exception {
    	// '#' is escaped so it stays part of the url path
    	return (getSparkProviderUrl()+jndiName).replace("#", "%23");
    }

    public static void setSparkProviderUrl() {
    }
    
    /**
     * Returns the address of the configured http listener, or the local host
     * address when the listener is bound to all interfaces.
     *
     * @return the host address
     * @throws Exception if the configuration or the local host can't be resolved
     */
    public static String getHostName() throws Exception {
        // Returns the cached address, so the listener configuration is read only once.
        if (hostName != null) {
            return hostName;
        }
        // Fetches the Spark service configuration to reach the http listener. A failure here
        // propagates and nothing is cached.
        SparkServerConfig sparkService = SparkTcpServerManager.getSparkServiceBean();
        SparkHttpListener httpListener = sparkService.getSparkHttpListener();
        
        String address = httpListener.getAddress();
        // Only these three exact strings are treated as a wildcard bind address: the IPv4 one and
        // two textual forms of the IPv6 one.
        if ("0.0.0.0".equals(address) ||
            "::".equals(address) ||
            "0:0:0:0:0:0:0:0".equals(address)) {
            // Then the default bind address should be picked.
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
        SparkHttpListener httpListener = sparkService.getSparkHttpListener();
        // The raw listener port goes through SystemPropertyValueTranslator, and the translated
        // string is what is cached and used in the url.
        port = SystemPropertyValueTranslator.getInstance().getTranslatedValue(httpListener.getPort());
        return port;
    }

    public static boolean isBlank(String str) {
        int strLen;
        // Null and empty strings are blank. strLen is captured in the same test to bound the scan
        // below.
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        // Any non-whitespace character makes the string non-blank; for example, "  \t" is blank
        // and " a " is not.
        for (int i = 0; i < strLen; i++) {
            if ((Character.isWhitespace(str.charAt(i)) == false)) {
                return false;
            }
        }
        return true;
    }

    public static boolean equals(String str1, String str2) {
        // Null-safe equality: two nulls are equal, while a null and a non-null are not.
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static String parseUniqueId(String url) {
        String uniqueId = null;
        if (isBlank(url)) {
            return null;
        }
        // Takes everything after the servlet mapping plus one separator character. For example,
        // with mapping M, the url .../M/abc?x=1 yields abc once the query is cut below.
        uniqueId = url.substring(url.indexOf(EjbSparkConstants.EJBSERVLET_MAPPING)
          + EjbSparkConstants.EJBSERVLET_MAPPING.length() + 1);
        // Drops the query string, keeping the id before the first question mark.
        if (uniqueId.contains("?")) {
            uniqueId = uniqueId.substring(0, uniqueId.indexOf("?"));
        }
        return uniqueId;
    }
    
    /**
     * determine if it's spark proxy
     * @param obj the object to check
     * @return if obj is a spark proxy
     */
    public static boolean isSparkProxy(Object obj){
        // True for either Spark client proxy type. Null is not an instance of either, so null
        // yields false.
        return obj instanceof SparkEJBHomeProxy || obj instanceof SparkEJBObjectProxy;
    }
    
    /**
     * Translates an exception into the one expected by a remote or a local view.
     * 
     * @param orig the original exception
     * @param isRemoteView whether the caller uses a remote view
     * @return the translated exception
     */
    public static Exception wrapException(Throwable orig, boolean isRemoteView) {
        // Checked before the RuntimeException branch because NoSuchObjectLocalException is an
        // EJBException, which would otherwise be passed through unchanged.
        if (orig instanceof NoSuchObjectLocalException) {
            // Local views get NoSuchEJBException with the original as its cause. Remote views get
            // NoSuchObjectException with the original in the detail field, which is how
            // RemoteException carries a cause.
            if (!isRemoteView) {
                Exception newEx = new NoSuchEJBException(orig.getMessage());
                newEx.initCause(orig);
                return newEx;
            }
            RemoteException newEx = new NoSuchObjectException(orig.getMessage());
            newEx.detail = orig;
            return newEx;
        } else if (orig instanceof NoSuchEJBException) {
            if (!isRemoteView) {
                return (NoSuchEJBException) orig;
            }
            RemoteException newEx = new NoSuchObjectException(orig.getMessage());
            newEx.detail = orig;
            return newEx;
        } else if (orig instanceof SparkMarshalException
                || orig instanceof SparkCommunicationException
                || orig instanceof SendRequestFailException
                || orig instanceof RecvResponseFailException
        ) {
            // Transport failures become EJBException for local views and MarshalException for
            // remote ones, keeping the original as cause or detail.
            if (!isRemoteView) {
                EJBException newEx = new EJBException(orig.getMessage());
                newEx.initCause(orig);
                return newEx;
            }
            MarshalException newEx = new MarshalException(orig.getMessage());
            newEx.detail = orig;
            return newEx;
        } else if (orig instanceof SocketTimeoutException) {
            // Socket timeouts are tested here, ahead of the generic Exception branch, and are
            // mapped the same way as transport failures.
            if (!isRemoteView) {
                EJBException newEx = new EJBException(orig.getMessage());
                newEx.initCause(orig);
                return newEx;
            }
            MarshalException newEx = new MarshalException(orig.getMessage());
            newEx.detail = orig;
            return newEx;
        } else if (orig instanceof Error) {
            // Errors are wrapped in ServerError for both views; isRemoteView is not consulted.
            return new ServerError("Error occurred in server thread", (Error) orig);
        } else if (orig instanceof RemoteException) {
            // A RemoteException reaching a local view is wrapped in EJBException, while a remote
            // view receives it unchanged.
            if (!isRemoteView) {
                Exception ex;
                ex = new EJBException(orig.getMessage());
                ex.initCause(orig);
                return ex;
            }
            return (RemoteException) orig;
        } else if (orig instanceof RuntimeException) {
            // Other unchecked exceptions, including EJBException subclasses not matched above,
            // pass through as they are.
            return (RuntimeException) orig;
        } else if (orig instanceof Exception) {
            // exceptions whose message mentions a timeout are treated like a socket timeout
            String errMsg = orig.getMessage();
            // The match is a case-sensitive substring test. A message "read timed out" maps to
            // MarshalException on a remote view, while "Timed Out" does not match.
            if ((errMsg != null) && ((errMsg.indexOf("time out") != -1) ||
              (errMsg.indexOf("timed out") != -1) ||
              (errMsg.indexOf("times out") != -1))) {
                if (!isRemoteView) {
                    EJBException newEx = new EJBException(orig.getMessage());
                    newEx.initCause(orig);
                    return newEx;
                }
                MarshalException newEx = new MarshalException(orig.getMessage());
                newEx.detail = orig;
                return newEx;
            }
            // Checked exceptions without a timeout phrase are returned unchanged for both views.
            return (Exception) orig;
        } else {
            // Only reached for a Throwable that is neither an Error nor an Exception. Its toString
            // becomes the message and the original is not attached.
            return new UnexpectedException(orig.toString());
        }
    }

    // simple query string parser
    public static HashMap<String, String> parseQuery(String query) {
        // A fresh map is returned on each call, and blank input gives an empty map, never null.
        HashMap<String, String> queryMap = new HashMap<String, String>();
        if (isBlank(query)) {
            return queryMap;
        }
        // Pairs are split on & and each pair at its first =, so a=1&b&c=x=y gives {a=1, c=x=y}.
        // Parts without = are dropped, a repeated key keeps its last value, and nothing is
        // URL-decoded.
        String[] queryInfo = query.split("&");
        for (int i = 0; i < queryInfo.length; i++) {
            int splitIndex = queryInfo[i].indexOf("=");
            if (splitIndex != -1) {
                String key = queryInfo[i].substring(0, splitIndex);
                String value = queryInfo[i].substring(splitIndex + 1);
                queryMap.put(key, value);
            }
        }
        return queryMap;
    }

    /**
     * Serializes an object with Java serialization.
     * 
     * @param obj the object to serialize
     * @return the serialized bytes
     */
    public static byte[] toByteFormat(Object obj) throws IOException {
        ByteArrayOutputStream bOut = null;
        ObjectOutputStream oOut = null;
        try {
            bOut = new ByteArrayOutputStream();
            oOut = new ObjectOutputStream(bOut);
            oOut.writeObject(obj);
            // The flush pushes ObjectOutputStream's buffered block data into bOut; without it,
            // toByteArray could return a truncated stream.
            oOut.flush();
            return bOut.toByteArray();
        } catch (IOException ioE) {
            // Logs at FINE only, then rethrows the same exception, such as a
            // NotSerializableException for a graph holding a non-serializable member.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Exception occurred while serializing " + obj, ioE);
            }
            throw ioE;
        } finally {
            // Close failures are ignored because the bytes were already copied out, and closing a
            // ByteArrayOutputStream has no effect.
            if (oOut != null) {
                try {
                    oOut.close();
                } catch (Exception e) {
                }
            }
            if (bOut != null) {
                try {
                    bOut.close();
                } catch (Exception e) {
                }

            }
        }
    }

    public static List<String> listLocalIP() throws SocketException {
        // The cached list short-circuits, so interfaces added later are not seen.
        if (EjbSparkUtil.localIpAddresses != null) {
            return EjbSparkUtil.localIpAddresses;
        }
       
        ArrayList<String> addresses = new ArrayList<String>();
        // Collects host addresses from every interface the platform reports, loopback included, in
        // enumeration order.
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface ni = networkInterfaces.nextElement();
            Enumeration<InetAddress> addressEnum = ni.getInetAddresses();
            while (addressEnum.hasMoreElements()) {
                InetAddress address = addressEnum.nextElement();
                addresses.add(address.getHostAddress());
            }
        }
        // Wrapped as unmodifiable so callers can't alter the shared cache.
        EjbSparkUtil.localIpAddresses = Collections.unmodifiableList(addresses);
        return EjbSparkUtil.localIpAddresses;
    }

    public static void dnsEndpoint(ConnectionInfo endpoint) throws IOException {
        // Replaces the endpoint's host name with its resolved numeric address. A resolution
        // failure surfaces as UnknownHostException, an IOException, and leaves the endpoint
        // unchanged.
        String host = endpoint.getHost();
        String ip = InetAddress.getByName(host).getHostAddress();
        endpoint.setHost(ip);
    }
    
    public static RequestRawBytes readRequestPackage (InputStream in) throws IOException {
        // Read into the header buffer and make sure all the header
        // data is returned before proceeding further
        byte[] header = new byte[SparkVersion.HEADER_LENGTH];
        int totalReadCount = 0;
        int byteRead = 0;
        do {
            // A read may return fewer bytes than asked for, so the loop keeps reading at the
            // current offset until the whole header is in.
            byteRead = in.read(header, totalReadCount, header.length - totalReadCount);
            // -1 means the stream ended before a full header arrived, so the frame is incomplete.
            if (byteRead < 0) {
                throw new IOException("Failed to read.");
            }
            totalReadCount += byteRead;
        } while (totalReadCount < header.length);
        
        // Process the header to determine if the stream is valid
        String token = "" + (char) header[0] + (char) header[1] + (char) header[2] +
                             (char) header[3] + (char) header[4];
        // Bytes 0 to 4, each taken as a char, must spell Spark. Anything else rejects the frame
        // before its length is trusted.
        if (!token.equals("Spark")) {
            String msg = "The protocol in the package sent over wire is incorrect. "
                    + "The package header is not Spark but "
                    + token +
                    ".";
            logger.log(Level.SEVERE, msg);
            throw new IOException(msg);
        }
        // Only the constructor call matters here; the version instance is not kept.
        new SparkVersion(header[5]);
        // Get the message id 
        int id = (header[6] << 24) & 0xFF000000
                    | (header[7] << 16) & 0xFF0000
                    | (header[8] << 8)  & 0xFF00
                    | (header[9] << 0)  & 0xFF;
        // Get the body length
        int length  = (header[10] << 24) & 0xFF000000
                    | (header[11] << 16) & 0xFF0000
                    | (header[12] << 8)  & 0xFF00
                    | (header[13] << 0)  & 0xFF;
        // Read the remaining request body
        byte[] body = readBody(in, length);
        // The id and length above are big-endian from bytes 6-9 and 10-13. Each byte is masked
        // after shifting to undo sign extension, so bytes 00 00 01 FF give 511 rather than a
        // negative value. The body is wrapped, not copied, with position 0.
        ByteBuffer buffer = ByteBuffer.wrap(body);
        
        return new RequestRawBytes(id, buffer);
    }

    private static byte[] readBody(InputStream in, int length) throws IOException {
        // A negative length, which comes from a byte 10 of 0x80 or more, is rejected before any
        // allocation.
        if (length < 0) {
            throw new IOException("Invalid body length " + length + ".");
        }
        // The buffer starts at no more than 8192 bytes and grows only as data arrives, so a large
        // declared length does not allocate the full array before its bytes come. A length of 0
        // returns an empty array without reading.
        byte[] body = new byte[Math.min(length, 8192)];
        int totalReadCount = 0;
        while (totalReadCount < length) {
            if (totalReadCount == body.length) {
                // The buffer doubles when full, capped at length, and the long arithmetic keeps
                // body.length*2 from overflowing. For example, a length of 20000 grows the buffer
                // through 8192, 16384 and 20000.
                body = Arrays.copyOf(body, (int) Math.min((long) length, (long) body.length * 2));
            }
            int byteRead = in.read(body, totalReadCount, body.length - totalReadCount);
            // The stream ending before length bytes were read fails the whole frame.
            if (byteRead < 0) {
                throw new IOException("Failed to read.");
            }
            totalReadCount += byteRead;
        }
        // The array length equals length exactly, since growth is capped at it.
        return body;
    }
    
    /**
     * Uses the same framing as readRequestPackage, except that end of stream raises
     * SocketException, a bad token is not logged, and the body is returned as a byte array.
     */
    public static ResponseRawBytes readResponsePackage(InputStream in) throws IOException {
        // Read into the header buffer and make sure all the header
        // data is returned before proceeding further
        byte[] header = new byte[SparkVersion.HEADER_LENGTH];
        int totalReadCount = 0;
        int byteRead = 0;
        do {
            byteRead = in.read(header, totalReadCount, header.length - totalReadCount);
            if (byteRead < 0) {
                // SocketException is an IOException subclass, so callers catching IOException
                // still handle a peer close here.
                throw new SocketException("Failed to read. Socket has been closed by peer!");
            }
            totalReadCount += byteRead;
        } while (totalReadCount < header.length);

        // Process the header to determine if the stream is valid
        String token = "" + (char) header[0] + (char) header[1] + (char) header[2] +
          (char) header[3] + (char) header[4];
        if (!token.equals("Spark")) {
            String msg = "The protocol in the package send over wire is incorrect. "
              + "The package header is not Spark but "
              + token +
              ".";
            throw new IOException(msg);
        }
        // Constructed only for the constructor call; the instance is discarded.
        new SparkVersion(header[5]);
        // Get the message id
        int id = (header[6] << 24) & 0xFF000000
          | (header[7] << 16) & 0xFF0000
          | (header[8] << 8) & 0xFF00
          | (header[9] << 0) & 0xFF;
        // Get the body length
        int length = (header[10] << 24) & 0xFF000000
          | (header[11] << 16) & 0xFF0000
          | (header[12] << 8) & 0xFF00
          | (header[13] << 0) & 0xFF;
        // Read the remaining response body
        byte[] body = readBody(in, length);
        
        return new ResponseRawBytes(id, body);
    }
    
    /**
     * The stream's pushback buffer must hold at least HEADER_LENGTH bytes, or the unread below
     * throws IOException.
     */
    public static ResponseRawBytes readHeartBeatPackage(PushbackInputStream pushBackStream) throws IOException {
        // Read into the header buffer and make sure all the header
        // data is returned before proceeding further
        byte[] header = new byte[SparkVersion.HEADER_LENGTH];
        int totalReadCount = 0;
        int byteRead = 0;
        do {
            // Blocks until a full header arrives, so it also consumes, then restores, the header
            // of an ordinary response.
            byteRead = pushBackStream.read(header, totalReadCount, header.length - totalReadCount);
            if (byteRead < 0) {
                throw new SocketException("Failed to read. Socket has been closed by peer!");
            }
            totalReadCount += byteRead;
        } while (totalReadCount < header.length);

        // Process the header to determine if the stream is valid
        String token = "" + (char) header[0] + (char) header[1] + (char) header[2] +
          (char) header[3] + (char) header[4];
        if (!token.equals("Spark")) {
            String msg = "The protocol in the package send over wire is incorrect. "
              + "The package header is not Spark but "
              + token +
              ".";
            throw new IOException(msg);
        }
        new SparkVersion(header[5]);
        // Get the message id
        int id = (header[6] << 24) & 0xFF000000
          | (header[7] << 16) & 0xFF0000
          | (header[8] << 8) & 0xFF00
          | (header[9] << 0) & 0xFF;
        // -9999 is the heartbeat message id
        if (id != EjbSparkConstants.SERVER_HEARTBEAT_ID) {
            //push back bytes that have been read, then return
            pushBackStream.unread(header);
            // Null tells the caller no heartbeat was consumed. The whole header went back into the
            // stream, so the next reader sees the frame from its first byte.
            return null;
        } else {
            // Get the body length
            int length = (header[10] << 24) & 0xFF000000
              | (header[11] << 16) & 0xFF0000
              | (header[12] << 8) & 0xFF00
              | (header[13] << 0) & 0xFF;
            // Read the remaining body
            byte[] body = readBody(pushBackStream, length);

            // Only heartbeat frames have their body consumed here.
            return new ResponseRawBytes(id, body);
        } 
    }
    
    /**
     * Marshals the invocation with the factory's marshaller for the given type and wraps the bytes
     * in an EjbRequest, addressed by the locator's bean context key and interface id. Marshalling
     * failures propagate unchanged.
     */
    public static EjbRequest ejbRequest (EjbLocator ejbLocator, InvocationRequest request, 
       SerializationType serializationType) throws SendRequestFailException, Throwable {
        EjbRequest ejbRequest = new EjbRequest();
        Marshaller marshaller = SparkMarshallerFactory
        .getMarshaller(serializationType, true);
        
        byte[] requestBytes;
        try {
            requestBytes = marshaller.marshal(request);
        } catch (SparkMarshalException sme) {
        	throw sme;
        } catch (Throwable e) {
            throw e;
        }
        
        ejbRequest.setRequestBytes(requestBytes);
        // 4: request carrying a transaction context, 0: general request
        if(ejbLocator.isTxCoordinator()) {
            ejbRequest.setRequestType((byte) InvocationRequest.TX_COORDINATOR);
        } else {
            ejbRequest.setRequestType((byte) InvocationRequest.EJB_REQUEST);
        }
        // Records the serialization type's value alongside the bytes it produced.
        ejbRequest.setSerializationType(serializationType.getValue());
        ejbRequest.setBeanContextKey(ejbLocator.getBeanContextKey());
        ejbRequest.setInterfaceId(ejbLocator.getInterfaceId());
        return ejbRequest;
    }
    
    /**
     * Follows the same marshal-then-wrap pattern as ejbRequest, but without bean addressing or a
     * request type.
     */
    public static JndiRequest jndiRequest (InvocationRequest req, 
      SerializationType serializationType) throws SparkMarshalException {
        Marshaller marshaller = SparkMarshallerFactory.getMarshaller(
          serializationType, true);
        
        byte[] jndiBytes = marshaller.marshal(req);
        
        JndiRequest request = new JndiRequest();
        request.setSerializationType(serializationType.getValue());
        request.setRequestBytes(jndiBytes);
        
        return request;
    }
    
    /**
     * Load-balancing, heartbeat and close requests carry only the serialization type and no body
     * bytes.
     */
    public static LBRequest lbRequest (SerializationType serializationType) {
        LBRequest request = new LBRequest();
        request.setSerializationType(serializationType.getValue());
        return request;
    }
    
    public static HeartBeatRequest heartbeatRequest (SerializationType serializationType) {
        HeartBeatRequest request = new HeartBeatRequest();
        request.setSerializationType(serializationType.getValue());
        return request;
    }
    
    public static CloseConnRequest closesocketRequest (SerializationType serializationType) {
        CloseConnRequest request = new CloseConnRequest();
        request.setSerializationType(serializationType.getValue());
        return request;
    }
    
    /**
     * The body is the protocol's own bytes, taken as they are without marshalling.
     */
    public static BootstrapProtocolRequest bootstrapProtocolRequest (SerializationType serializationType, 
      BootstrapProtocol bootstrapProtocol) {
        BootstrapProtocolRequest request = new BootstrapProtocolRequest ();
        request.setSerializationType(serializationType.getValue());
        request.setRequestBytes(bootstrapProtocol.getProtocolBytes());
        return request;
    }
    
    /**
     * Auth and logout packets follow jndiRequest's pattern: marshal, then store the bytes with the
     * serialization type.
     */
    public static AuthRequestPacket authRequest (SerializationType serializationType,
      AuthInvocationRequest authRequest) throws SparkMarshalException {
        Marshaller marshaller = SparkMarshallerFactory.getMarshaller(
          serializationType, true);
        
        byte[] authBytes = marshaller.marshal(authRequest);
        
        AuthRequestPacket requestPacket = new AuthRequestPacket();
        requestPacket.setSerializationType(serializationType.getValue());
        requestPacket.setRequestBytes(authBytes);
        
        return requestPacket;
    }
    
    public static LogoutRequestPacket logoutRequest (SerializationType serializationType, 
      LogoutInvocationRequest logoutRequest) throws SparkMarshalException {
        Marshaller marshaller = SparkMarshallerFactory.getMarshaller(
          serializationType, true);
        
        byte[] logoutBytes = marshaller.marshal(logoutRequest);
        
        LogoutRequestPacket requestPacket = new LogoutRequestPacket();
        requestPacket.setSerializationType(serializationType.getValue());
        requestPacket.setRequestBytes(logoutBytes);
        
        return requestPacket;
    }
    
    /**
     * Builds a complete heartbeat frame from the V1_0 header followed by the two-byte body.
     */
    public static ByteBuffer getServerHeartBeatPacket() {
        byte[] responseBody = new byte[] {(byte)0xFF, (byte)0xFF};
        // -9999 is the heartbeat message id, 14 the header length
        byte[] header = SparkVersion.V1_0.getHeader(EjbSparkConstants.SERVER_HEARTBEAT_ID, responseBody.length);

        // allocate leaves the position at 0, so the header is copied to offset 0 and the body
        // right after it at HEADER_LENGTH.
        ByteBuffer byteBuffer = ByteBuffer.allocate(header.length + responseBody.length);
        System.arraycopy(header, 0, byteBuffer.array(), byteBuffer.position(), SparkVersion.HEADER_LENGTH);
        System.arraycopy(responseBody, 0, byteBuffer.array(), byteBuffer.position() + SparkVersion.HEADER_LENGTH, responseBody.length);
        // The limit marks the end of the frame, 16 bytes with the 14-byte header, and the position
        // stays 0, so the buffer is ready to be written out.
        byteBuffer.limit(byteBuffer.position() + SparkVersion.HEADER_LENGTH + responseBody.length);
        return byteBuffer;
    }

}
