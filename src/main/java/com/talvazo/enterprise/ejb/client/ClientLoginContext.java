package com.talvazo.enterprise.ejb.client;

import com.talvazo.enterprise.ejb.client.auth.ServerIdentity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 客户端基于不同的服务器进行身份标识管理
 */
public class ClientLoginContext {
    // 通过ServerIdentity唯一确定一台服务器
    private static Map<ServerIdentity, Object> clientIdentities = Collections.synchronizedMap(new HashMap<ServerIdentity, Object>());

    /**
     * The map is a synchronized static map shared by every login module in the JVM, so each server
     * holds at most one client identity and a later commit replaces an earlier one.
     */
    public static Object getIdentity(ServerIdentity server) {
        return clientIdentities.get(server);
    }

    public static void setIdentity(ServerIdentity server, Object clientIdentity) {
        clientIdentities.put(server, clientIdentity);
    }

    public static void removeIdentity(ServerIdentity server) {
        clientIdentities.remove(server);
    }
}
