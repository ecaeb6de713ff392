package com.talvazo.enterprise.appserv.deployment.exception;

/**
 * No application with the name is deployed.
 */
public class ApplicationNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * It is checked, and AbstractApplicationHandler.doProcess passes it on unwrapped.
     */
    public ApplicationNotFoundException(String message) {
        super(message);
    }
}
