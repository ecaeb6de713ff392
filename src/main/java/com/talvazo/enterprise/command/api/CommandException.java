package com.talvazo.enterprise.command.api;

/**
 * An admin command failed; the message is what the user sees.
 */
public class CommandException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandException(Throwable cause) {
        // Falls back to the cause's toString when it has no message, so the message is never null.
        super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
    }
}
