/*
 * Checked exception that wrapException returns unchanged unless its message has a timeout phrase.
 */
package com.talvazo.ejb.spark;

public class RequestTimeOutException extends Exception {
	public RequestTimeOutException(String msg) {
		super(msg);
	}
	
	public RequestTimeOutException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
