/*
 * Builds an http URL from the host, port, remote path and query parameters, then runs one exchange
 * over HttpURLConnection. send() turns on output and calls the hooks in a fixed order:
 * configConnectionProperty, then sendData, then handleResponse, whose result it returns. The
 * connection is disconnected afterwards in every case. The setters must be called before send,
 * since the URL is built from them only when send runs.
 */
package com.talvazo.enterprise.appserver.common.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP exchange with a server: <code>http://host:port/remoteUri?params</code>. Subclasses set
 * the request up, write its body and read the answer.
 */
public abstract class BaseHttpConnection {

    private String host;

    private Integer port;

    private String remoteUri;

    /**
     * Insertion order is kept, so parameters appear in the query in the order they were added;
     * adding a name again replaces its value in place.
     */
    private final Map<String, String> requestParameters = new LinkedHashMap<String, String>();

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public void addRequestParameter(String name, String value) {
        requestParameters.put(name, value);
    }

    /**
     * Opens the connection, sends the request and returns what {@link #handleResponse} makes of
     * the answer.
     */
    public Object send() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) buildUrl().openConnection();
        try {
            // Set before the hooks run so that a subclass's sendData can write a request body.
            conn.setDoOutput(true);
            configConnectionProperty(conn);
            sendData(conn);
            return handleResponse(conn);
        } finally {
            conn.disconnect();
        }
    }

    private URL buildUrl() throws IOException {
        StringBuilder file = new StringBuilder();
        // The URL's file part must start with a slash; a null or relative remoteUri gets one, so a
        // null remoteUri yields just "/".
        if (remoteUri == null || !remoteUri.startsWith("/")) {
            file.append('/');
        }
        if (remoteUri != null) {
            file.append(remoteUri);
        }
        char separator = '?';
        for (Map.Entry<String, String> parameter : requestParameters.entrySet()) {
            // A parameter whose value is null is left out of the query altogether.
            if (parameter.getValue() == null) {
                continue;
            }
            // Name and value are form-encoded as UTF-8; e.g. remoteUri "status" with a=1, b=null,
            // c="x y" gives "/status?a=1&c=x+y".
            file.append(separator)
                    .append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8.name()))
                    .append('=')
                    .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8.name()));
            separator = '&';
        }
        return new URL("http", host, port, file.toString());
    }

    /**
     * Sets method and headers; nothing by default.
     */
    protected void configConnectionProperty(HttpURLConnection conn) throws IOException {
    }

    /**
     * Writes the request body; nothing by default.
     */
    protected void sendData(HttpURLConnection conn) throws IOException, KeyManagementException, NoSuchAlgorithmException {
    }

    protected abstract Object handleResponse(HttpURLConnection conn) throws Exception;
}
