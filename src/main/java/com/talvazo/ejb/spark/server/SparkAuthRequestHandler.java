/*
 * Logs a client in through the container's SecurityService and turns the outcome into an
 * InvocationResponse. The object that login returns becomes the client identity under code 1; any
 * Throwable from the lookup or the login is logged at FINE and sent back as an exception result
 * under code 3.
 */
package com.talvazo.ejb.spark.server;

import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.SecurityService;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs a client in: code 1 with the identity token as the client identity, or code 3 with the
 * failure (a SecurityLoginException for a refused password).
 */
public class SparkAuthRequestHandler {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    public SparkAuthRequestHandler() {
    }

    public InvocationResponse processRequest(AuthInvocationRequest req) throws Exception {
        InvocationResponse res = new InvocationResponse();
        try {
            SecurityService securityService = SystemInstance.get().getComponent(SecurityService.class);
            // The returned object is what later EJB requests carry as their client identity, to be
            // associated again on each call.
            Object identity = securityService.login(req.getRealm(), req.getUsername(), req.getCredentials());
            res.setResponseCode(1);
            res.setClientIdentity(identity);
        } catch (Throwable t) {
            logger.log(Level.FINE, "Login of " + req.getUsername() + " refused.", t);
            res.setResponseCode(3);
            res.isException(true);
            res.setResult(t);
        }
        return res;
    }
}
