package com.talvazo.ejb.spark;

/**
 * Internal exception. For user, it will be transformed to other exception type
 * in EjbSparkUtil#wrapException
 *
 */
public class SendRequestFailException extends Exception {

    /**
     * Carries the underlying send failure as its cause.
     */
    public SendRequestFailException(Throwable cause) {
        super(cause);
    }

}
