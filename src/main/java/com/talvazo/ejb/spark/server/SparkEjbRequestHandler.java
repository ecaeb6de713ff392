/*
 * Finds the bean by its deployment key and resolves the called interface from the request's
 * interface id. It then associates the caller's identity with the thread and dispatches on the
 * request method code into the bean's container, packing the result and a response code into an
 * InvocationResponse. The association is remembered in the securityService field until
 * postProcessRequest is called on the same instance, so each processRequest must be followed by
 * postProcessRequest, whatever its outcome.
 */
package com.talvazo.ejb.spark.server;

import com.talvazo.ejb.spark.client.EJBInvocationRequest;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.enterprise.ejb.ApplicationException;
import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.DeploymentContext;
import com.talvazo.enterprise.ejb.InterfaceType;
import com.talvazo.enterprise.ejb.SystemException;
import com.talvazo.enterprise.ejb.client.RequestMethodCode;
import com.talvazo.enterprise.ejb.core.security.SecurityLoginException;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;
import com.talvazo.enterprise.ejb.spi.SecurityService;
import com.caucho.services.server.AbstractSkeleton;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.NoSuchEJBException;

/**
 * Runs a client's EJB call in the bean's container under the caller's identity and answers with
 * the code the client handlers switch on: 4 done (with the result), 5 created (the primary key),
 * 6 found (a primary key), 7 found a collection and 20 an enumeration (the keys as an array),
 * 9 an application exception, 10 a system exception, 3 a stale or refused identity.
 */
public class SparkEjbRequestHandler {

    /**
     * Non-null only between a successful associate and the next postProcessRequest; it tells
     * postProcessRequest whether there is an identity to disassociate.
     */
    private SecurityService securityService;

    public SparkEjbRequestHandler() {
    }

    public InvocationResponse processRequest(DeploymentContext.DeploymentContextKey key, EJBInvocationRequest req) throws Exception {
        BeanContext beanContext = SystemInstance.get().getComponent(ContainerSystem.class).getBeanContext(key);
        // An unknown key is thrown to the caller rather than answered with a response code, unlike
        // every failure after this point.
        if (beanContext == null) {
            throw new NoSuchEJBException("Specified BeanContext key " + key + " doesn't exist.");
        }
        InvocationResponse res = new InvocationResponse();
        Class callInterface = beanContext.getInterfaceById(req.getInterfaceId());
        InterfaceType type = beanContext.getInterfaceType(callInterface);
        try {
            securityService = SystemInstance.get().getComponent(SecurityService.class);
            securityService.associate(req.getClientIdentity());
        } catch (SecurityLoginException e) {
            // Cleared so that postProcessRequest does not disassociate an identity that was never
            // associated.
            securityService = null;
            res.setResponseCode(3);
            res.isException(true);
            res.setResult(e);
            return res;
        }
        try {
            RequestMethodCode requestMethod = RequestMethodCode.valueOf(req.getRequestMethodCode());
            // Both checks raise an IllegalArgumentException, which the generic catch answers with
            // code 10. A null type gets an EJBException, since the remote-view test needs a type.
            if (requestMethod == null || type == null) {
                throw new IllegalArgumentException("Unknown request method " + req.getRequestMethodCode()
                        + " or interface " + req.getInterfaceId() + " of " + beanContext.getDeploymentID());
            }
            Object id = beanContext.getDeploymentID();
            Object primaryKey = req.getPrimaryKey();
            switch (requestMethod) {
                case EJB_HOME_CREATE:
                    // Create passes no primary key, because there is no object to address yet.
                    res.setResult(beanContext.getContainer().invoke(id, type, callInterface, method(callInterface, req), req.getArgs(), null));
                    res.setResponseCode(5);
                    break;
                case EJB_HOME_FIND:
                    Object found = beanContext.getContainer().invoke(id, type, callInterface, method(callInterface, req), req.getArgs(), null);
                    // Multi-object finders are flattened into arrays: a Collection of three keys
                    // goes out as an Object[3] under code 7, and an Enumeration as an array under
                    // code 20. Anything else counts as a single key.
                    if (found instanceof Collection) {
                        res.setResult(((Collection) found).toArray());
                        res.setResponseCode(7);
                    } else if (found instanceof Enumeration) {
                        res.setResult(Collections.list((Enumeration) found).toArray());
                        res.setResponseCode(20);
                    } else {
                        res.setResult(found);
                        res.setResponseCode(6);
                    }
                    break;
                case EJB_HOME_REMOVE_BY_HANDLE:
                    // the primary key of the handle's object comes with the request
                    beanContext.getContainer().invoke(id, InterfaceType.EJB_OBJECT, beanContext.getRemoteInterface(),
                            EJBObject.class.getMethod("remove"), null, primaryKey);
                    // Remove returns nothing, so code 4 goes out without a result being set.
                    res.setResponseCode(4);
                    break;
                default:
                    // Other calls pass the request's primary key, so the container can address the
                    // target object.
                    res.setResult(beanContext.getContainer().invoke(id, type, callInterface, method(callInterface, req), req.getArgs(), primaryKey));
                    res.setResponseCode(4);
                    break;
            }
        } catch (ApplicationException e) {
            res.setResponseCode(9);
            // Only the cause goes to the client; the container's wrapper is dropped.
            res.setResult(e.getCause());
        } catch (SystemException e) {
            res.setResponseCode(10);
            res.setResult(e.getCause());
        } catch (Exception e) {
            // a call that does not fit the bean
            res.setResponseCode(10);
            // A remote component view gets a RemoteException, which its methods declare; other
            // views get the unchecked EJBException.
            res.setResult(type != null && type.isRemoteComponentView() ? new RemoteException(e.getMessage(), e) : new EJBException(e));
        }
        return res;
    }

    /**
     * The method of the interface whose mangled name (AbstractSkeleton.mangleName) the client
     * sent.
     */
    private static Method method(Class callInterface, EJBInvocationRequest req) throws NoSuchMethodException {
        // getMethods includes inherited public methods, so methods declared by supertypes match
        // too. The first match in getMethods order is used.
        for (Method method : callInterface.getMethods()) {
            if (AbstractSkeleton.mangleName(method, false).equals(req.getMethodName())) {
                return method;
            }
        }
        throw new NoSuchMethodException(callInterface.getName() + " has no method " + req.getMethodName());
    }

    /**
     * Ends the association of the caller's identity with this thread.
     */
    public void postProcessRequest() {
        // A repeated call, or a call after a refused identity, finds the field null and does
        // nothing.
        if (securityService != null) {
            securityService.disassociate();
            securityService = null;
        }
    }
}
