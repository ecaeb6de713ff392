/*
 * Serializes EJB proxies for Hessian by writing a client-side resolver object in place of any
 * proxy backed by a BaseEjbProxyHandler. Any other object is written by Hessian's default
 * serializer for its class. create() returns one shared instance. replaceEJBObject finds the
 * proxy's handler and reads its ProxyInfo and BeanContext. It builds SparkEJBMetaData from them,
 * wraps that in a SparkHandlerConfig, and returns either an object resolver or a home resolver,
 * depending on the interface type. Local, local-home, local-bean and unlisted interface types are
 * refused with an IOException, so they never reach the stream.
 */
package com.talvazo.ejb.spark;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;
import com.caucho.hessian.io.SerializerFactory;
import com.talvazo.ejb.spark.client.SparkEJBHomeProxy;
import com.talvazo.ejb.spark.client.SparkEJBHomeProxyResolver;
import com.talvazo.ejb.spark.client.SparkEJBObjectProxy;
import com.talvazo.ejb.spark.client.SparkEJBObjectProxyResolver;
import com.talvazo.ejb.spark.client.SparkHandlerConfig;
import com.talvazo.ejb.spark.client.SparkHandlerType;
import com.talvazo.ejb.spark.naming.SparkEJBMetaData;
import com.talvazo.ejb.spark.server.SparkJndiRequestHandler;
import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.ProxyInfo;
import com.talvazo.enterprise.ejb.core.ivm.BaseEjbProxyHandler;
import com.talvazo.enterprise.ejb.server.ejbd.ClientObjectFactory;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.ejb.util.proxy.ProxyManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class BaseEjbProxyHandlerSerializer extends AbstractSerializer {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    /**
     * The serializer holds no state, so one eagerly built instance is shared, and the private
     * constructor leaves create() as the only way to get it.
     */
    private static BaseEjbProxyHandlerSerializer instance = new BaseEjbProxyHandlerSerializer();

    public static BaseEjbProxyHandlerSerializer create() {
        return instance;
    }

    private BaseEjbProxyHandlerSerializer() {
    }

    /**
     * Only objects backed by a BaseEjbProxyHandler are replaced by a resolver; everything else is
     * written unchanged, by Hessian's own serializer for its class.
     */
    @Override
    public void writeObject(Object ref, AbstractHessianOutput out) throws IOException {
        // The resolver is written through out.writeObject, so Hessian picks the serializer for the
        // resolver's own class rather than coming back into this one.
        if (SparkJndiRequestHandler.proxyByBaseEjbProxyHandler(ref)) {
            Object replacedObj = replaceEJBObject(ref);
            out.writeObject(replacedObj);
        } else
            // any other proxy is written as a plain object: out.writeObject(ref) would come back here
            SerializerFactory.createDefault().getSerializer(ref.getClass()).writeObject(ref, out);
    }

    /**
     * Returns a resolver that stands for the proxy on the wire. It throws IOException when no
     * handler can be found, or when the interface type may only be used locally or is not listed.
     */
    static public Object replaceEJBObject(Object ref) throws IOException {
        Object invocationHandler = null;
        try {
            // ProxyManager resolves the handler for the proxies it manages; if it throws for any
            // reason, the handler is read reflectively instead.
            invocationHandler = ProxyManager.getInvocationHandler(ref);
        } catch (Exception e) {
            // fall back to reading the proxy's invocationHandler field
            try {
                Field field = ref.getClass().getDeclaredField("invocationHandler");
                // setAccessible lets the read succeed even when the field is not public.
                field.setAccessible(true);
                // A field value of another type makes this cast fail, and the catch below reports
                // that as the same IOException as a missing field.
                invocationHandler = (BaseEjbProxyHandler) field.get(ref);
            } catch (Exception e1) {
                IOException ioEx = new IOException("Expected an ejb proxy, found unknown object: type=" +
                    ref.getClass().getName() + ", toString=" + ref, e);
                throw(ioEx);
            }
        }
        // From here on the handler must be a BaseEjbProxyHandler, because its ProxyInfo supplies
        // the bean context, interface type, interfaces and primary key used below.
        BaseEjbProxyHandler baseEjbProxyHandler = (BaseEjbProxyHandler)invocationHandler;
        
        ProxyInfo proxyInfo = baseEjbProxyHandler.getProxyInfo();
        BeanContext beanContext = proxyInfo.getBeanContext();
        String deploymentID = beanContext.getDeploymentID().toString();
        switch (proxyInfo.getInterfaceType()) { // derive the meta data from the proxy handler
        // Both remote object views build the same metadata, using the proxy's own interfaces as
        // business names and carrying the proxy's primary key.
        case EJB_OBJECT:
        case BUSINESS_REMOTE: {
            SparkEJBMetaData metaData
                = new SparkEJBMetaData(beanContext.getHomeInterface(),/*String homeClass*/
					   beanContext.getRemoteInterface(),/*String remoteClass*/
					   beanContext.getPrimaryKeyClass(),/*String pkClass*/
					   beanContext.getComponentType().toString(),/*String beanType (ejbType) */
					   deploymentID,/*String deploymentId*/
					   beanContext.getKey().getDeploymentKey(),/*byte[] rawDeploymentKey*/
					   -1,//serverId
					   ClientObjectFactory.convert(proxyInfo.getInterfaceType()),//Remotable.Type.EJB_OBJECT or  Remotable.Type.BUSINESS_REMOTE,
					   proxyInfo.getInterfaces(),//businessNames
					   beanContext.getAsynchronousMethodSignatures());
			// Only the object views attach a primary key; the home branch passes null where the
			// config takes it.
			metaData.setPrimaryKey(proxyInfo.getPrimaryKey());
			metaData.loadProperties(beanContext.getProperties());
                        metaData.configureInterfaceIds(beanContext);
				    				    
			// The key placed in the config is read from the same metadata object that the config
			// also carries.
			byte[] beanContextKey = metaData.getDeploymentKey();
                        List<String> businessClasses = metaData.getBusinessClasses();
                        // A fresh list is built so that adding the proxy type does not append to
                        // the list the metadata returned; for business interfaces [a.Foo] it
                        // becomes [a.Foo, SparkEJBObjectProxy's class name].
                        List<String> apiClasses = new ArrayList<String>();
                        apiClasses.addAll(businessClasses);
                        apiClasses.add(SparkEJBObjectProxy.class.getName());
                        SparkHandlerConfig handlerConfig =
                                new SparkHandlerConfig(SparkHandlerType.EJBOBjectHandler, apiClasses, beanContextKey, 
                                        metaData, metaData.getPrimaryKey(), null, null);
			SparkEJBObjectProxyResolver resolver = 
                                new SparkEJBObjectProxyResolver(handlerConfig);
            return resolver;
        }
        // Throwing here aborts the whole write, so a local business proxy anywhere in the written
        // graph makes the serialization fail.
        case BUSINESS_LOCAL: {
            // this is for a business Local interface... It is local, you should not use remote
            IOException ioEx = new IOException("Not remotable: '" + ref + 
                "'. Business Local interfaces are not remotable as per the EJB specification.  To disable this restriction, set the system property 'com.talvazo.enterprise.remotable.businessLocals=true' in the server.");
            throw(ioEx);
        }
        case EJB_HOME:
        // Home views take their business names from the bean context's remote business interfaces
        // rather than from the proxy, and they carry no primary key.
        case BUSINESS_REMOTE_HOME: {
            SparkEJBMetaData metaData
                = new SparkEJBMetaData(beanContext.getHomeInterface(),/*String homeClass*/
					   beanContext.getRemoteInterface(),/*String remoteClass*/
					   beanContext.getPrimaryKeyClass(),/*String pkClass*/
					   beanContext.getComponentType().toString(),/*String beanType (ejbType) */
					   deploymentID,/*String deploymentId*/
					   beanContext.getKey().getDeploymentKey(),/*byte[] rawDeploymentKey*/
					   -1,//serverId
					   ClientObjectFactory.convert(proxyInfo.getInterfaceType()),//Remotable.Type.EJB_HOME or  Remotable.Type.BUSINESS_REMOTE_HOME
					   beanContext.getBusinessRemoteInterfaces(),//businessNames
					   beanContext.getAsynchronousMethodSignatures());
			
			metaData.loadProperties(beanContext.getProperties());
                        metaData.configureInterfaceIds(beanContext);
			String homeClass = metaData.getHomeClass();
			byte[] beanContextKey = metaData.getDeploymentKey();
                        List<String> apiClasses = new ArrayList<String>();
                        // For a home, the API class list is just the home interface name followed
                        // by SparkEJBHomeProxy's class name.
                        apiClasses.add(homeClass);
                        apiClasses.add(SparkEJBHomeProxy.class.getName());
			SparkHandlerConfig handlerConfig =
                                new SparkHandlerConfig(SparkHandlerType.EJBHomeHandler, apiClasses, beanContextKey, 
                                        metaData, null, null, null);
			SparkEJBHomeProxyResolver resolver = new SparkEJBHomeProxyResolver(handlerConfig);
            return resolver;
        }
        case EJB_LOCAL_HOME: {
            // this is for an EJBLocalHome interface... It is local, you should not use remote
            IOException ioEx = new IOException("Not remotable: '" + ref + 
                "'. EJBLocalHome interfaces are not remotable as per the EJB specification.");
            throw(ioEx);
        }
        case LOCALBEAN: {
            // this is for a no-interface type view... It is local, you should not use remote
            IOException ioEx = new IOException("Not remotable: '" + ref + 
                "'. LocalBean classes are not remotable as per the EJB specification.");
            throw(ioEx);
        }
        // Any interface type not named above is refused in the same way.
        default: {
            IOException ioEx = new IOException("Not remotable: '" + ref + "'.");
            throw(ioEx);
        }
        }
    }
}
