/*
 * Posts the local instance's load-balance info as JSON to the admin server over HTTP, and turns
 * the JSON reply into a map from instance name to LoadBalanceInfo. The overrides here set up the
 * request, write the body and read the reply for the base connection. One static PersistenceHelper
 * supplies the charset and the JSON conversion in both directions, so the request and the reply
 * use the same encoding.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.dms;

import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;
import com.talvazo.ejb.spark.loadbalance.cluster.endpoint.PersistenceHelper;
import com.talvazo.enterprise.appserver.common.util.BaseHttpConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.json.JsonStructure;
import javax.json.JsonValue;

public class DmsConnection extends BaseHttpConnection {

    /**
     * Written as the request body; only sendData reads it, so it must be set before the body is
     * written.
     */
    private LoadBalanceInfo payload;

    private static final PersistenceHelper persistenceHelper = new PersistenceHelper();

    protected void configConnectionProperty(HttpURLConnection conn) throws IOException {
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-Type", "application/json; charset=" + persistenceHelper.getCharset().name());
        // Asks for the socket to close after one exchange, since the handler creates a new
        // connection object for each message.
        conn.setRequestProperty("connection", "close");
    }

    @Override
    public Map<String, LoadBalanceInfo>  send() throws Exception {
        // Narrows the base result with an unchecked cast, which matches because handleResponse
        // here returns this map type.
        return (Map<String, LoadBalanceInfo> ) super.send();
    }

    /**
     * Sending a request with data
     */
    protected void sendData(HttpURLConnection conn) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        JsonValue jsonValue = persistenceHelper.buildJsonValue(payload);
        String jsonString = persistenceHelper.generateJsonString(jsonValue);
        try (OutputStream output = conn.getOutputStream()) {
            // Encodes with the same charset named in the Content-Type header.
            output.write(jsonString.getBytes(persistenceHelper.getCharset()));
        }
    }

    @Override
    protected Map<String, LoadBalanceInfo> handleResponse(HttpURLConnection conn) throws Exception {
        try (InputStream is = conn.getInputStream()) {
            // Reads the whole body first so an empty reply is caught before any JSON parsing is
            // attempted.
            byte[] body = is.readAllBytes();
            if (body.length == 0) {
                // A null result makes DmsConnectionHandler skip adding the local entry and pass
                // null on to the receiver handler.
                return null;
            }
            JsonStructure jsonStructure = persistenceHelper.parseJsonStructure(new ByteArrayInputStream(body), persistenceHelper.getCharset());
            return persistenceHelper.buildInstanceMap(jsonStructure, LoadBalanceInfo.class);
        }
    }

    public void setPayload(LoadBalanceInfo payload) {
        this.payload = payload;
    }

}
