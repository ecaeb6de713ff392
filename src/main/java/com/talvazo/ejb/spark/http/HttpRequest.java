/*
 * Wraps one opened URL connection for a single client call. sendRequest writes the whole body,
 * then passes the response stream to a caller-supplied handler and returns whatever the handler
 * produces. A failure while writing or while opening the response is logged at fine level and
 * rethrown as SendRequestFailException. Errors raised inside the handler pass through unwrapped.
 */
package com.talvazo.ejb.spark.http;

import com.talvazo.ejb.spark.SendRequestFailException;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to handle the Spark request.
 *
 */
public class HttpRequest {	
	private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
	private URL url;
	private URLConnection connection;
	public HttpRequest(URL url, URLConnection conn) {
		this.url = url;
		this.connection = conn;
	}
	
	public Object sendRequest(byte[] requestBody, HttpResponseHandler handler)
			throws SendRequestFailException, Exception {
		InputStream in;
		try {
			// Both properties are set before the output stream is opened, because URLConnection
			// refuses property changes once it is connected.
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("content-length", String.valueOf(requestBody.length));
			OutputStream out = connection.getOutputStream();
			out.write(requestBody);
			out.flush();
			out.close();
			
			in = connection.getInputStream();
		}catch(Exception ex) {
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Exception occurred while sending the request to " + url + ".", ex);
			}
			throw new SendRequestFailException(ex);
		}
		
		return handler.handleResponse(in);
	}

	public OutputStream getOutputStream() throws IOException {
		return connection.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	/**
	 * Only HTTP connections are disconnected; any other connection type is left as it is.
	 */
	public void destroy() {
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.disconnect();
		}

	}
}
