package com.talvazo.enterprise.appserv.deployment.exception;

/**
 * The module type of a file cannot be told.
 */
public class UnknownModuleTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * AppDeployManager.load throws this for a module type that its switch does not list.
     */
    public UnknownModuleTypeException(String message) {
        super(message);
    }

    public UnknownModuleTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
