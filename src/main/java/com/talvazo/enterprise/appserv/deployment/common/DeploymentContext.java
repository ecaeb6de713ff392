package com.talvazo.enterprise.appserv.deployment.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One deployment operation on an application: its parameters and the exceptions it met that did
 * not stop it. While an application is loaded its context is the current thread's, so that the
 * module deployers can read the parameters (see DeploymentContextUtils).
 */
public class DeploymentContext {

    /**
     * Each thread holds its own context; clear it with setThreadContextInstance(null) when the
     * deployment ends, or a reused thread keeps the old context.
     */
    private static final ThreadLocal<DeploymentContext> threadContext = new ThreadLocal<DeploymentContext>();

    private final DeploymentParameters deploymentParameters;
    /**
     * The list is not synchronized, so exceptions should be added from one thread at a time.
     */
    private final List<Throwable> exceptions = new ArrayList<Throwable>();

    public DeploymentContext(DeploymentParameters deploymentParameters) {
        this.deploymentParameters = deploymentParameters;
    }

    public DeploymentParameters getDeploymentParameters() {
        return deploymentParameters;
    }

    /**
     * This returns the live list, not a copy, so later additions show through it.
     */
    public Collection<Throwable> getExceptions() {
        return exceptions;
    }

    public void addException(Throwable exception) {
        exceptions.add(exception);
    }

    public boolean hasException() {
        return !exceptions.isEmpty();
    }

    /**
     * @return the context of the deployment running on this thread, or null
     */
    public static DeploymentContext getThreadContextInstance() {
        return threadContext.get();
    }

    /**
     * Makes the context the current thread's; null clears it.
     */
    public static void setThreadContextInstance(DeploymentContext context) {
        if (context == null) {
            // Calling remove drops the thread's entry instead of keeping a null value.
            threadContext.remove();
        } else {
            threadContext.set(context);
        }
    }
}
