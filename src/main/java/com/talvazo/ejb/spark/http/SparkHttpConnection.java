/*
 * Carries Spark client calls (JNDI lookups, EJB invocations, login and logout) to one cluster
 * instance as HTTP POSTs, and also runs load-balance queries and health checks. For each call,
 * EjbSparkUtil builds a transport request, then sendHttpRequest opens a fresh HttpURLConnection to
 * a URL whose action parameter names the call kind. It writes the request, checks the status with
 * checkResponse and unmarshals the reply with the configured serialization type. Load-balance
 * queries and health checks go through HttpRequestFactory with a plain text body instead. Timeouts
 * come from descriptor properties given in seconds and are kept in milliseconds.
 */
package com.talvazo.ejb.spark.http;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.EjbLocator;
import com.talvazo.ejb.spark.EjbSparkUtil;
import com.talvazo.ejb.spark.SendRequestFailException;
import com.talvazo.ejb.spark.SerializationType;
import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.client.EJBInvocationRequest;
import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.ejb.spark.loadbalance.LoadBalanceUtil;
import com.talvazo.ejb.spark.tcp.InvocationRequest;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.ejb.spark.tcp.ResponseRawBytes;
import com.talvazo.ejb.spark.tcp.marshal.SparkMarshallerFactory;
import com.talvazo.ejb.spark.tcp.marshal.UnMarshaller;
import com.talvazo.ejb.spark.tcp.transport.AuthRequestPacket;
import com.talvazo.ejb.spark.tcp.transport.EjbRequest;
import com.talvazo.ejb.spark.tcp.transport.JndiRequest;
import com.talvazo.ejb.spark.tcp.transport.LogoutRequestPacket;
import com.talvazo.ejb.spark.tcp.transport.Request;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.util.ObjectInputStreamWithLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.net.util.IPAddressUtil;

class SparkHttpConnection extends SparkConnection {
	private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

	/**
	 * Milliseconds; the 60 s default is replaced in the constructor when the connect-timeout
	 * property parses as an integer.
	 */
	private long connectTimeout = 60000;
	/**
	 * Milliseconds; the 300 s default is read from its property the same way as connectTimeout.
	 */
	private long readTimeout = 300000;
	private SerializationType serializationType;
       private byte serializationValue;
	
	SparkHttpConnection(ClusterInstanceInfo target, ConnectionDescriptor descriptor) {
		super(target, descriptor);
		this.serializationType = descriptor.serializationType;
        this.serializationValue = serializationType.getValue();
		
		// Property values are seconds, so "30" gives 30 * 1000L = 30000 ms, and multiplying by a
		// long keeps the product from overflowing int. A value that does not parse leaves the
		// default in place.
		if (descriptor.properties.containsKey("com.talvazo.jndi.spark.http.connectTimeout")) {
			try {
				int connectTimeoutVal = Integer.parseInt((String)descriptor.properties.get(
					"com.talvazo.jndi.spark.http.connectTimeout"));
				connectTimeout = connectTimeoutVal * 1000L;
			} catch (NumberFormatException ex) {
			}
		}
		
		// Same conversion as the connect timeout: "600" becomes 600000 ms, and an unparsable value
		// keeps 300000.
		if (descriptor.properties.containsKey("com.talvazo.jndi.spark.http.readTimeout")) {
			try {
				int readTimeoutVal = Integer.parseInt((String)descriptor.properties.get(
					"com.talvazo.jndi.spark.http.readTimeout"));
				readTimeout = readTimeoutVal * 1000L;
			} catch (NumberFormatException ex) {
			}
		}
	}

	@Override
	public Object jndiRequest(String method, Object[] args)
			throws SendRequestFailException, Throwable {
		if(logger.isLoggable(Level.FINEST)){
			// When args is non-null, only its first element is written to the log.
			logger.log(Level.FINEST, method + "{0}.",(args==null?"":" "+args[0]));
		}

		return invokeJndiRequest(method, args);
	}

	//Call the lowlevel JNDI Request with arguments
	private Object invokeJndiRequest(String method, Object[] args) throws SendRequestFailException, Throwable {
		// Wraps the method name and arguments so that EjbSparkUtil can encode them with this
		// connection's serialization type; the reply comes back from the jndihttp action.
		InvocationRequest request = new InvocationRequest();
		request.setMethodName(method);
		request.setArgs(args);

		JndiRequest jndiRequest = EjbSparkUtil.jndiRequest(request, serializationType);

		return sendHttpRequest(jndiRequest, "jndihttp");
	}
	
	@Override
	public Object invoke(EjbLocator ejbLocator, EJBInvocationRequest req)
			throws SendRequestFailException, Throwable {
	    return invokeEjb(ejbLocator, req);
	}

	/**
	 * When the locator is a transaction coordinator, the prepare and process steps are skipped.
	 * Otherwise the request is prepared after the EJB packet is built but before sending, and the
	 * reply is cast to InvocationResponse and processed after receipt.
	 */
	private Object invokeEjb(EjbLocator ejbLocator, InvocationRequest request) throws Throwable {
		EjbRequest ejbRequest = EjbSparkUtil.ejbRequest(ejbLocator, request, serializationType);
		if(!ejbLocator.isTxCoordinator()){
                    prepareRequest(request);
                }
                Object response = sendHttpRequest(ejbRequest, "ejbhttp");
                if(!ejbLocator.isTxCoordinator()){
                    processResponse((InvocationResponse) response);
                }

		return response;
	}
        
        /**
         * Each call uses its own connection, released in the finally block, so calls share no
         * connection state. A failure while writing becomes a SendRequestFailException wrapping a
         * SparkMarshalException. A non-200 status fails in checkResponse before any read, and IO
         * failures while reading the reply become SparkCommunicationException.
         */
        private Object sendHttpRequest(Request request, String action)
            throws SparkCommunicationException, SendRequestFailException, SparkMarshalException{
            String httpActionUrl = buildActionUrl(target, action);
            HttpURLConnection conn = openConnection(httpActionUrl);
            try {
                OutputStream out = conn.getOutputStream();
                // The head is generated just before the body is written to the connection's output
                // stream.
                request.generateRequestHead();
                request.sendRequest(out);
            } catch (IOException ex) {
                SparkMarshalException marshalException = new SparkMarshalException(ex);
                throw new SendRequestFailException(marshalException);
            }

            // Asking for the status code completes the request, so server errors surface here
            // before the reply body is parsed.
            checkResponse(conn);
            
            InvocationResponse response = null;
            try {
                // EjbSparkUtil frames the reply into raw bytes, which are unmarshalled with the
                // same serialization type used to encode the request.
                ResponseRawBytes responseBytes = EjbSparkUtil.readResponsePackage(conn.getInputStream());
                UnMarshaller unMarshaller = SparkMarshallerFactory.getUnMarshaller(serializationType);
                response = (InvocationResponse)unMarshaller.unmarshal(responseBytes.getRawBytes());
                return response;
            } catch (IOException ioE) {
                throw new SparkCommunicationException(ioE);
            } finally {
                try {
                    // Getting or closing the stream can throw after a failed exchange; that error
                    // is ignored so disconnect still runs.
                    conn.getInputStream().close();
                } catch (Exception ignored) {
                }
                conn.disconnect();
            }
        }
        
        // Hook before a non-coordinator EJB request is sent; currently does nothing.
        private void prepareRequest(InvocationRequest request)
                        throws Exception{
        }

        // Hook after a non-coordinator EJB response is received; currently does nothing.
        private void processResponse(InvocationResponse response)
                        throws Exception{
        }

	@Override
	public List<ClusterInstanceInfo> lbQuery() throws Exception {
		// Unlike the other calls, this one builds its URL with LoadBalanceUtil and opens it
		// through HttpRequestFactory with the descriptor's settings.
		String url = LoadBalanceUtil.getLoadBalanceUrl(target.getConnectionInfo());
		HttpRequest request = null;
		try {
			request = HttpRequestFactory.open(url, descriptor);
			byte[] requestBody = "loadBalanceInformation".getBytes();
			return (List<ClusterInstanceInfo>) request.sendRequest(requestBody,
					new HttpResponseHandler() {
						@Override
						public Object handleResponse(InputStream in) throws Exception {
							// The reply is one Java-serialized object read with the thread's
							// context class loader. An Exception sent by the server is rethrown to
							// the caller; anything else is returned as the instance list.
							ObjectInputStream oIn = new ObjectInputStreamWithLoader(in, Thread.currentThread().getContextClassLoader());
							Object result = oIn.readObject();
							if (result instanceof Exception) {
								throw (Exception) result;
							} else {
								return (List<ClusterInstanceInfo>) result;
							}
						}
					});
		} finally {
			// request stays null when open fails, so destroy is called only on a request that was
			// opened.
			if (request != null) {
				request.destroy();
			}
		}
	}

	@Override
	public boolean healthCheck() {
		// Returns true only when the request completes without any throwable, and the reply body
		// is ignored. A SendRequestFailException logs the target address, any other Throwable logs
		// the throwable itself, and both give false.
		String healthCheckUrl = LoadBalanceUtil.getHealthCheckUrl(target.getConnectionInfo());
		HttpRequest request = null;
		try {
			request = HttpRequestFactory.open(healthCheckUrl, descriptor);
			byte[] requestBody = "healthCheck".getBytes();
			request.sendRequest(requestBody, new HttpResponseHandler() {
				@Override
				public Object handleResponse(InputStream in) throws Exception {
					return null;
				}
			});
		} catch (SendRequestFailException ex) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Exception occurred while sending health check message. {0}", target.getConnectionInfo());
			}
			return false;
		} catch (Throwable ex) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Exception occurred while sending health check message.", ex);
			}
			return false;
		} finally {
			if (request != null) {
				request.destroy();
			}
		}

		return true;
	}

        @Override
        public InvocationResponse authenticate(AuthInvocationRequest request)
            throws Throwable {
            // Login and logout use the same sendHttpRequest path as EJB calls and differ only in
            // the loginhttp and logouthttp actions.
            AuthRequestPacket authRequest = EjbSparkUtil.authRequest(serializationType, request);
            return (InvocationResponse)sendHttpRequest(authRequest,
                                                        "loginhttp");
        }

        @Override
        public InvocationResponse logout(LogoutInvocationRequest request)
            throws SendRequestFailException, Throwable {
            LogoutRequestPacket logoutRequest = EjbSparkUtil.logoutRequest(serializationType, request);
            return (InvocationResponse)sendHttpRequest(logoutRequest,
                                                            "logouthttp");
        }
        
        @Override
        public String toString(){
            return "sparkHTTP://"+this.target.getConnectionInfo();
	}

	/**
	 * The connection is configured here but not yet connected; it connects when sendHttpRequest
	 * asks for its output stream.
	 */
	private HttpURLConnection openConnection(String urlStr) throws SparkCommunicationException {
		try {
			URL url = new URL(urlStr);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "x-application/spark");
			conn.setRequestProperty("connection", "keep-alive");

			// A zero connect timeout is passed through, which HttpURLConnection treats as waiting
			// without limit.
			if (connectTimeout >= 0) {
				conn.setConnectTimeout((int) connectTimeout);
			}
			conn.setDoOutput(true);

			// Only a positive read timeout is applied; zero keeps the platform default.
			if (readTimeout > 0) {
				try {
					conn.setReadTimeout((int) readTimeout);
				} catch (Throwable ignored) {
				}
			}

			conn.setDoInput(true);

			return conn;
		} catch (IOException ex) {
			throw new SparkCommunicationException(ex);
		}

	}

	/**
	 * Every failure, including the SparkCommunicationException built here, leaves as
	 * SendRequestFailException. If the status cannot be read it stays 500, so the error path still
	 * runs.
	 */
	private void checkResponse(HttpURLConnection conn) throws SendRequestFailException {
		try {
			int statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			try {
				statusCode = conn.getResponseCode();
			} catch (Exception ignored) {
			}
			InputStream is = null;
			if (statusCode != HttpURLConnection.HTTP_OK) {
				// The body stream and then the error stream are read byte by byte, each byte cast
				// to a char. For a 404, getInputStream throws FileNotFoundException, which is
				// reported as a connection failure.
				StringBuffer sb = new StringBuffer();
				try {
					is = conn.getInputStream();
					if (is != null) {
						int ch;
						while ((ch = is.read()) >= 0) {
							sb.append((char)ch);
						}
						is.close();
					}
					is = conn.getErrorStream();
					if (is != null) {
						int ch;
						while ((ch = is.read()) >= 0) {
							sb.append((char)ch);
						}
					}
				} catch (FileNotFoundException ex) {
					throw new SparkCommunicationException("SparkProxy cannot connect to " + conn.toString(), ex);
				} catch (IOException ex) {
					// is is still null when getInputStream itself failed, so only the exception
					// text is reported; otherwise the text gathered so far is used.
					if (is == null) {
						throw new SparkCommunicationException(statusCode + ": " + ex, ex);
					} else {
						throw new SparkCommunicationException(statusCode + ": " + sb, ex);
					}
				}
				if (is != null) {
					is.close();
				}
				// Reached when a non-200 status was read without IO errors; for example, status
				// 503 with body "busy" gives the message "503: busy".
				throw new SparkCommunicationException(statusCode + ": " + sb.toString());
			}
		} catch (Throwable ex) {
			throw new SendRequestFailException(ex);
		}
	}

	private String buildActionUrl(ClusterInstanceInfo target, String action) {
        String forUrlHost = target.getConnectionInfo().getHost();
        if(null != forUrlHost && IPAddressUtil.isIPv6LiteralAddress(forUrlHost)){
        	forUrlHost = "[" + forUrlHost +"]";
        }
		return String.format("http://%s:%s%s%s?action=%s",
				forUrlHost,
				target.getConnectionInfo().getPort(),
				"/BesEJB", "/spark",
				action);
	}
}
