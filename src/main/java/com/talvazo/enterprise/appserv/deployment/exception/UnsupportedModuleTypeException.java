package com.talvazo.enterprise.appserv.deployment.exception;

/**
 * The module type of a file is known but cannot be deployed this way.
 */
public class UnsupportedModuleTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike UnknownModuleTypeException, the type is recognised here, and only a message is kept.
     */
    public UnsupportedModuleTypeException(String message) {
        super(message);
    }
}
