/*
 * Serializable message holding a signal type, the sending member's token and a map of extra member
 * details; the four constants give type values.
 */
package com.talvazo.ejb.spark.loadbalance;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A transport message between the laodbalance endpoint.
 *
 */
public class Signal implements Serializable {

    public static String STARTUP_SIGNAL = "startup";
    public static String SHUTDOWN_SIGNAL = "shutdown";
    public static String PING_SIGNAL = "ping";
    public static String ALIVE_SIGNAL = "alive";

    private String type;
    private String memberToken;
    /**
     * Starts as an empty HashMap, so getMemberDetails returns a non-null map unless
     * setMemberDetails was given null; values must be Serializable so the whole signal can be
     * serialized.
     */
    private Map<String, Serializable> memberDetails = new HashMap<String, Serializable>();

    public Signal(String type, String memberToken) {
        this.type = type;
        this.memberToken = memberToken;
    }

    public String getMemberToken() {
        return memberToken;
    }

    public void setMemberToken(String memberToken) {
        this.memberToken = memberToken;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Serializable> getMemberDetails() {
        return memberDetails;
    }

    public void setMemberDetails(Map<String, Serializable> memberDetails) {
        this.memberDetails = memberDetails;
    }

}
