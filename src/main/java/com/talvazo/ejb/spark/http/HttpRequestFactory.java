/*
 * Opens and configures a URLConnection for a binary octet-stream call and wraps it in an
 * HttpRequest. Connect and read timeouts are read in seconds from the descriptor's properties,
 * with 60000 ms as the default for each. The string overload turns a malformed URL or open failure
 * into SparkCommunicationException, while the URL overload lets the IOException escape.
 */
package com.talvazo.ejb.spark.http;

import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpRequestFactory {
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

	public static HttpRequest open(String urlStr, ConnectionDescriptor descriptor) throws SparkCommunicationException {
		try {
			URL url = new URL(urlStr);
			return open(url, descriptor);
		} catch (IOException ioE) {
			throw new SparkCommunicationException(ioE);
		}
	}

	public static HttpRequest open(URL url, ConnectionDescriptor descriptor) throws IOException {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Establish the HTTP connection to {0}.", url);
		}
		URLConnection conn = url.openConnection();
        //default is 1 minute
        long connectTimeout = 60000;
        // The property holds whole seconds, so "5" gives 5000 ms; a non-numeric value is ignored
        // and the 60000 ms default stays.
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.http.connectTimeout")) {
            try {
                int connectTimeoutVal = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.http.connectTimeout"));
                connectTimeout = connectTimeoutVal * 1000L;
            } catch(NumberFormatException e) {
            }
        }
        // A negative value skips the call and leaves the connection's own default; zero is passed
        // on, which URLConnection treats as no timeout.
        if(connectTimeout >= 0) {
            //set connection timeout
            conn.setConnectTimeout((int)connectTimeout);
        }
        
		conn.setDoOutput(true);

        //default is 1 minute
        long readTimeout = 60000;
        if(descriptor.properties.containsKey("com.talvazo.jndi.spark.http.readTimeout")) {
            try {
                int readTimeoutVal = Integer.parseInt((String)descriptor.properties.get("com.talvazo.jndi.spark.http.readTimeout"));
                readTimeout = readTimeoutVal * 1000L;
            } catch(NumberFormatException e) {
            }
        }
        // Unlike the connect timeout, zero here is not passed on, so "0" keeps the connection's
        // own default rather than disabling the timeout.
        if(readTimeout > 0) {
            //set read timeout
            try
            {
                conn.setReadTimeout((int)readTimeout);
            }
            catch(Throwable e) {
            }
        }
        
        conn.setDoInput(true);
        conn.setRequestProperty("connection", "keep-alive");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setUseCaches(false);

		return new HttpRequest(url, conn);
	}
}
