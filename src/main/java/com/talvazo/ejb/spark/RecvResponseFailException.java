/*
 * Checked exception carrying only a cause, which wrapException maps to MarshalException or
 * EJBException.
 */
package com.talvazo.ejb.spark;

public class RecvResponseFailException extends Exception {

    public RecvResponseFailException (Throwable cause) {
        super(cause);
    }

}
