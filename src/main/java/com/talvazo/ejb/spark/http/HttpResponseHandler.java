package com.talvazo.ejb.spark.http;

import java.io.InputStream;

/**
 * HTTP handler to process the http response from server
 */
public interface HttpResponseHandler {
	/**
	 * Handle the response sending back from server, return object or throwable object 
	 * @param in
	 * @return the handled response
	 * @throws Exception
	 */
	public Object handleResponse(InputStream in) throws Exception;
}
