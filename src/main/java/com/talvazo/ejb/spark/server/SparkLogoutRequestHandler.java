/*
 * Logs out, on the server, the client identity carried by a logout request through the
 * SecurityService component registered in SystemInstance, and reports the outcome in a new
 * InvocationResponse. A Throwable from the lookup or the logout is caught and stored in the
 * response instead of being thrown.
 */
package com.talvazo.ejb.spark.server;

import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.SecurityService;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.logger.Logger;
import com.talvazo.enterprise.logger.LoggerFactory;

public class SparkLogoutRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(LogCategory.SERVER.getName());
    
    private static final boolean debugEnabled = logger.isDebugEnabled();

    public SparkLogoutRequestHandler() {
    }

    public InvocationResponse processRequest(LogoutInvocationRequest req) throws Exception {
    	InvocationResponse res = new InvocationResponse();
    	try {
    		SecurityService securityService=SystemInstance.get().getComponent(SecurityService.class);    		    	
    		securityService.logout(req.getClientIdentity());
    		// On success the exception flag stays false and the result stays unset, so only the
    		// response code carries the outcome.
    		res.setResponseCode(27);
    	}catch (Throwable t) {
    		// On failure the Throwable itself becomes the result, with the exception flag set, so
    		// the client can examine or rethrow it from the response.
    		res.setResponseCode(28);
    		res.isException(true);
            res.setResult(t);
    	}   
    	finally {
            // debugEnabled is read once, when the class loads, so raising the log level later does
            // not turn this logging on.
            if (debugEnabled) {
                try {
                    // The concatenation calls toString on both objects, and any Exception from
                    // that is swallowed so that logging cannot replace the response being
                    // returned.
                    logger.debug("LOGOUT REQUEST: " + req + " -- RESPONSE: " + res);
                } catch (Exception e) {
                }
            }
       }
        
        return res;
    }  
}
