package com.talvazo.ejb.spark.server;

import com.talvazo.ejb.spark.BaseEjbProxyHandlerSerializer;
import com.talvazo.ejb.spark.client.SparkEJBHomeProxyResolver;
import com.talvazo.ejb.spark.client.SparkEJBObjectProxyResolver;
import com.talvazo.ejb.spark.naming.LocalSerialContextProvider;
import com.talvazo.ejb.spark.naming.SerialContextProvider;
import com.talvazo.ejb.spark.tcp.InvocationRequest;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.ejb.spark.tcp.server.SparkTcpSkeleton;
import com.talvazo.enterprise.ejb.core.ivm.BaseEjbProxyHandler;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.ejb.util.proxy.ProxyManager;

import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Reference;

/**
 * Runs a client's naming call (lookup, bind, rebind, unbind, rename, list, list_string,
 * createSubcontext, destroySubcontext) on the server's JNDI and answers with the code the client
 * switches on: 12 a value, 13 the metadata of an EJB home, 21 the metadata of a business or
 * component view, 14 a sub-context, 26 a Reference; 16 name not found, 17 another
 * NamingException, 18 a RuntimeException, 19 any other failure. Failures are answers, not
 * exception responses, so that both transports hand them to the client's mapping.
 */
public class SparkJndiRequestHandler {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    public SparkJndiRequestHandler() {
    }

    public InvocationResponse processRequest(InvocationRequest req) throws Exception {
        InvocationResponse res = new InvocationResponse();
        try {
            SerialContextProvider provider = LocalSerialContextProvider.getInstance();
            // The method is chosen by the name the client sent, through the same skeleton the TCP
            // transport uses.
            Object result = SparkTcpSkeleton.getSkeleton(SerialContextProvider.class.getClassLoader(), SerialContextProvider.class)
                    .invoke(provider, req.getMethodName(), req.getArgs());
            // Container proxies are never sent as themselves. The client gets their metadata and
            // builds its own proxy.
            if (proxyByBaseEjbProxyHandler(result)) {
                Object resolver = BaseEjbProxyHandlerSerializer.replaceEJBObject(result);
                if (resolver instanceof SparkEJBHomeProxyResolver) {
                    res.setResponseCode(13);
                    res.setResult(((SparkEJBHomeProxyResolver) resolver).getHandlerConfig().getMetaData());
                } else {
                    // Any resolver other than a home resolver is handled as a business or
                    // component view.
                    res.setResponseCode(21);
                    res.setResult(((SparkEJBObjectProxyResolver) resolver).getHandlerConfig().getMetaData());
                }
            } else if (result instanceof Context) {
                // Only the code is sent; the server's Context itself is not sent.
                res.setResponseCode(14);
            } else if (result instanceof Reference) {
                res.setResponseCode(26);
                res.setResult(result);
            } else {
                res.setResponseCode(12);
                res.setResult(result);
            }
        } catch (NameNotFoundException e) {
            // Caught before NamingException, its superclass, so a missing name keeps its own code.
            res.setResponseCode(16);
            res.setResult(e);
        } catch (NamingException e) {
            res.setResponseCode(17);
            res.setResult(e);
        } catch (RuntimeException e) {
            res.setResponseCode(18);
            res.setResult(e);
        } catch (Throwable e) {
            // Only this catch-all logs. The other failures are expected answers.
            logger.log(Level.FINE, "Failure of JNDI request " + req.getMethodName() + ".", e);
            res.setResponseCode(19);
            res.setResult(e);
        }
        return res;
    }

    /**
     * True for a proxy of the EJB container (a home, an EJB object or a business view), which the
     * client gets as metadata or a resolver rather than as itself.
     */
    public static boolean proxyByBaseEjbProxyHandler(Object obj) {
        return obj != null && Proxy.isProxyClass(obj.getClass())
                && ProxyManager.getInvocationHandler(obj) instanceof BaseEjbProxyHandler;
    }
}
