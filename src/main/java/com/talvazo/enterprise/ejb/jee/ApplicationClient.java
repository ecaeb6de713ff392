package com.talvazo.enterprise.ejb.jee;

import java.util.ArrayList;
import java.util.List;

/**
 * What is read of META-INF/application-client.xml: the callback handler and the post-construct
 * callbacks.
 */
public class ApplicationClient {

    private String callbackHandler;

    private final List<LifecycleCallback> postConstruct = new ArrayList<LifecycleCallback>();

    public String getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(String callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public List<LifecycleCallback> getPostConstruct() {
        return postConstruct;
    }
}
