/*
 * A SparkConnection that serves requests inside the same JVM by calling the server-side request
 * handlers directly. JNDI, authentication and logout each create a fresh handler, and any
 * throwable is returned as an exception response with a fixed response code instead of being
 * thrown. EJB invocations find the BeanContext from the locator's key and run the handler with the
 * bean's class loader as the thread context loader. When that loader differs from the caller's,
 * arguments and the response are deep-copied by marshalling with the descriptor's serialization
 * type. EjbSparkContext.preInvoke and postInvoke bracket every EJB invocation.
 */
package com.talvazo.ejb.spark.local;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.EjbLocator;
import com.talvazo.ejb.spark.EjbSparkContext;
import com.talvazo.ejb.spark.SendRequestFailException;
import com.talvazo.ejb.spark.SerializationType;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.client.EJBInvocationRequest;
import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.ejb.spark.server.SparkAuthRequestHandler;
import com.talvazo.ejb.spark.server.SparkEjbRequestHandler;
import com.talvazo.ejb.spark.server.SparkJndiRequestHandler;
import com.talvazo.ejb.spark.server.SparkLogoutRequestHandler;
import com.talvazo.ejb.spark.tcp.InvocationRequest;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.ejb.spark.tcp.ServerInvoker;
import com.talvazo.ejb.spark.tcp.marshal.Marshaller;
import com.talvazo.ejb.spark.tcp.marshal.SparkMarshallerFactory;
import com.talvazo.ejb.spark.tcp.marshal.UnMarshaller;
import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.DeploymentContext;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.NoSuchEJBException;

public abstract class SparkLocalConnection extends SparkConnection {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    /**
     * Taken from the descriptor at construction and used only for the deep copies in invoke.
     */
    private SerializationType serializationType;

    public SparkLocalConnection(ClusterInstanceInfo target, ConnectionDescriptor descriptor) {
        super(target, descriptor);
        serializationType= descriptor.serializationType;
    }

    @Override
    public Object jndiRequest(String method, Object[] args) throws SendRequestFailException, Throwable {
        // The InvocationResponse is returned as the Object result, and a handler failure becomes
        // an exception response with code 19.
        final InvocationRequest req = new InvocationRequest();
        req.setMethodName(method);
        req.setArgs(args);

        InvocationResponse response;
        try {
            final SparkJndiRequestHandler handler = new SparkJndiRequestHandler();
            response = handler.processRequest(req);
        } catch(Throwable ex) {
            response = new InvocationResponse();
            response.isException(true);
            response.setResponseCode(19);
            response.setResult(ex);
        }

        return response;
    }

    @Override
    public Object invoke(EjbLocator ejbLocator, EJBInvocationRequest req) throws SendRequestFailException, Throwable {

        // Created up front so the outer catch can fill and return it even when no handler ever
        // produced a response.
        InvocationResponse response = new InvocationResponse();

        final byte[] keyArray = ejbLocator.getBeanContextKey();
        final int interfaceId = ejbLocator.getInterfaceId();
        req.setInterfaceId(interfaceId);

        final DeploymentContext.DeploymentContextKey key =
            new DeploymentContext.DeploymentContextKey(keyArray);

        // Paired with postInvoke in the outer finally, so the context is cleared on every path,
        // failures included.
        EjbSparkContext.preInvoke(key);
        // EJB container context

        BeanContext beanContext = null;
        try {
            final ContainerSystem containerSystem =
                SystemInstance.get().getComponent(ContainerSystem.class);
            beanContext = containerSystem.getBeanContext(key);
            // This throw happens before the inner try, so it is caught by the outer catch and
            // returned as an exception response.
            if (beanContext == null) {
                //Wrong context
                final String msg = new StringBuilder()
                                   .append("Specified BeanContext key ")
                                   .append(Arrays.toString(keyArray))
                                   .append(" doesn't exist.")
                                   .append(" Please make sure the associated application is deployed.")
                    .toString();
                logger.log(Level.SEVERE, msg);
                throw new NoSuchEJBException(msg);
            }
            // bean execution context
            ClassLoader invokeLoader = Thread.currentThread().getContextClassLoader();
            SparkEjbRequestHandler handler = null;

            try {
                final ClassLoader classLoader = beanContext.getBeanClass().getClassLoader();

                byte[] argBytes = null;
                // Copying is needed only when the loaders differ. Arguments are marshalled before
                // switching loaders and unmarshalled after, so their classes are rebuilt from the
                // bean's loader.
                boolean needDeepCopy = (invokeLoader != classLoader);
                if (needDeepCopy) {
                    final Marshaller marshaller =
                        SparkMarshallerFactory.getMarshaller(serializationType, true);
                    argBytes = marshaller.marshal(req.getArgs());
                }

                Thread.currentThread().setContextClassLoader(classLoader);
                if (needDeepCopy) {
                    final UnMarshaller unMarshaller =
                        SparkMarshallerFactory.getUnMarshaller(serializationType);
                    Object[] args = (Object[])unMarshaller.unmarshal(argBytes);
                    req.setArgs(args);
                }

                handler = new SparkEjbRequestHandler();
                InvocationResponse handlerResponse =
                    handler.processRequest(key, req);
                // A no-op for local calls, kept so every response path goes through the same step.
                propagateTransactionContext(handlerResponse);
                response = handlerResponse;

                if (needDeepCopy) {
                    final Marshaller marshaller =
                        SparkMarshallerFactory.getMarshaller(serializationType, false);
                    final byte[] resultBytes = marshaller.marshal(response);
                    // The response is marshalled under the bean loader, and the caller's loader is
                    // restored before unmarshalling so result classes resolve against the caller.
                    Thread.currentThread().setContextClassLoader(invokeLoader);
                    final UnMarshaller unMarshaller =
                        SparkMarshallerFactory.getUnMarshaller(serializationType);
                    return (InvocationResponse)unMarshaller.unmarshal(resultBytes);
                }

                return response;
            } catch (Throwable ex) {
                final String msg =
                    ServerInvoker.getEJBInvokeErrorMsg(keyArray, interfaceId, beanContext, req);

                logger.log(Level.WARNING, msg, ex);

                response.isException(true);
                response.setResult(ex);

                propagateTransactionContext(response);
                return response;
            } finally {
                // Restoring the loader here covers the early return after deep copy as well.
                // postProcessRequest runs only if a handler was created.
                Thread.currentThread().setContextClassLoader(invokeLoader);
                if (handler != null) {
                    handler.postProcessRequest();
                }
            }
        } catch(Exception ex) {
            final String msg =
                ServerInvoker.getEJBInvokeErrorMsg(keyArray, interfaceId, beanContext, req);
            logger.log(Level.WARNING, msg, ex);

            response.isException(true);
            response.setResult(ex);

            // A failure here is only logged, so the exception response is still returned.
            try {
                propagateTransactionContext(response);
            } catch(Exception txEx) {
                logger.log(Level.SEVERE,
                    "Exception occurred while handling transation context propagation when sending response.",
                    txEx);
            }
        } finally {
            EjbSparkContext.postInvoke();
        }
        // end EJB container context

        return response;
    }

    private void propagateTransactionContext(
        InvocationResponse response) throws Exception {
        // No transaction context is propagated for local invocations.
    }


    @Override
    public boolean healthCheck() {
        // There is no remote endpoint to probe, so this always reports healthy.
        return true;
    }

    @Override
    public InvocationResponse authenticate(AuthInvocationRequest request) throws Throwable {
        InvocationResponse response;
        try {
            final SparkAuthRequestHandler authHandler = new SparkAuthRequestHandler();
            // A handler failure is returned as an exception response with code 3 rather than
            // thrown.
            response = authHandler.processRequest(request);
        } catch (Throwable e) {
            response = new InvocationResponse();
            response.isException(true);
            response.setResponseCode(3);
            response.setResult(e);
        }

        return response;
    }

    @Override
    public InvocationResponse logout(LogoutInvocationRequest request) throws SendRequestFailException, Throwable {
        InvocationResponse response;
        try {
            final SparkLogoutRequestHandler logOutHandler = new SparkLogoutRequestHandler();
            // A handler failure is returned as an exception response with code 28 rather than
            // thrown.
            response = logOutHandler.processRequest(request);
        } catch (Throwable e) {
            response = new InvocationResponse();
            response.isException(true);
            response.setResponseCode(28);
            response.setResult(e);
        }

        return response;
    }
}
