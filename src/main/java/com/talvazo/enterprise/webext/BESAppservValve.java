package com.talvazo.enterprise.webext;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

import javax.servlet.ServletException;
import java.io.IOException;

/**
 * Sets up each request of the context in the server's environment: the context's class loader
 * becomes the thread's context class loader (the host puts the thread's own back after the
 * request).
 */
public class BESAppservValve extends ValveBase {

    public BESAppservValve() {
        // true: the valve supports asynchronous requests.
        super(true);
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // The context must have a loader; its class loader is set before the rest of the pipeline
        // runs.
        Thread.currentThread().setContextClassLoader(request.getContext().getLoader().getClassLoader());
        getNext().invoke(request, response);
    }
}
