package com.talvazo.enterprise.webext;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

import javax.servlet.ServletException;
import java.io.IOException;

/**
 * Cleans the thread's state after the servlet: a context class loader that the invocation set
 * (for instance a bean's loader) is not left on the pooled request thread.
 */
public class BesContextCleanupValve extends ValveBase {

    public BesContextCleanupValve() {
        // true: the valve supports asynchronous requests.
        super(true);
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        Thread thread = Thread.currentThread();
        // Saved before the pipeline runs; the finally block puts it back even when the servlet
        // throws.
        ClassLoader loader = thread.getContextClassLoader();
        try {
            getNext().invoke(request, response);
        } finally {
            thread.setContextClassLoader(loader);
        }
    }
}
