/*
 * Checked exception for a failed deployment step; the second constructor keeps the underlying
 * failure as its cause.
 */
package com.talvazo.enterprise.appserv.deployment.exception;

/**
 * A deployment step failed.
 */
public class DeploymentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
