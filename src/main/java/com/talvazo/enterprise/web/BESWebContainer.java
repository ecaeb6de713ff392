/*
 * Sets up and configures an embedded web container for the application server. The constructor
 * first redirects or silences System.out and System.err. It then creates an EmbeddedWebContainer,
 * reads the monitor and health-check switches from the server config bean, and adds lifecycle
 * listeners to the embedded container. Later calls work on that container: createVS builds and
 * configures virtual hosts, and createResources turns the naming service's JNDI entries into the
 * server's global naming resources. setExecutor and addRealm call optional methods by reflection
 * and only log a warning when the method is missing. The static settings come from system
 * properties read once at class initialization, so a non-numeric hot-deploy interval makes
 * Integer.parseInt throw during class initialization.
 */
package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserv.healthcheck.HealthCheckManager;
import com.talvazo.enterprise.appserv.monitor.MonitorManager;
import com.talvazo.enterprise.appserver.common.logging.LoggingOutputStream;
import com.talvazo.enterprise.appserver.serverbeans.NamingService;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.appserver.serverbeans.web.JndiResource;
import com.talvazo.enterprise.appserver.serverbeans.web.VirtualServer;
import com.talvazo.enterprise.config.parse.SystemPropertyValueTranslator;
import com.talvazo.enterprise.server.ServerContext;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.descriptor.web.ContextEjb;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.apache.tomcat.util.descriptor.web.ContextLocalEjb;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.ContextResourceEnvRef;
import org.apache.tomcat.util.descriptor.web.ContextResourceLink;
import org.apache.tomcat.util.descriptor.web.ContextService;
import org.apache.tomcat.util.descriptor.web.MessageDestinationRef;
import org.apache.catalina.Executor;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Realm;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.deploy.NamingResourcesImpl;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps one embedded container together with the server context it was built from; every instance
 * method reaches the server through these two fields.
 */
public class BESWebContainer {
    protected static final Logger _logger = Logger.getLogger(BESWebContainer.class.getName());
    /**
     * Built from the com.talvazo.instanceRoot property; if that property is unset the path starts with
     * the text "null".
     */
    protected static final String hotDeployDirectory = 
            System.getProperty("com.talvazo.instanceRoot")+"/hotdeploy";

    /**
     * The hot deploy check interval,
     * configurable through a system property.
     */
    protected static final int hotdeployCheckInterval =
        Integer.parseInt(System.getProperty("com.talvazo.enterprise.web.hotDeployCheckInterval","5000"));
     
    // Monitor service
    // If the monitor service is enable
    public boolean enabledMonitor;
    /**
     * Stays false unless the config bean has a health-check service, because the constructor only
     * assigns it inside that null check.
     */
    private boolean enableHealthCheck;

    protected static BESWebContainer webContainer;    
    /**
     * Assigned once in the constructor; it supplies the config bean for the constructor and
     * createResources and the common class loader for loadInstance.
     */
    protected final ServerContext context;
   
    /**
     * Defaults to 48*1024 = 49152; the setter stores any value without a range check.
     */
    private int sendfileFileSize = 48*1024;
    
    /**
     * 
     * the embedded web container
    */ 
    protected EmbeddedWebContainer _embedded = null;

    /**
     * The Placeholder value Translator
    */
    private static SystemPropertyValueTranslator translator = 
        SystemPropertyValueTranslator.getInstance();
    
    /**
     * Boolean.getBoolean is true only when the property text equals "true" ignoring case, and both
     * flags are read once at class load, so setting the property later has no effect.
     */
    private static final boolean outAndErrNotRedirect =
        Boolean.getBoolean("com.talvazo.enterprise.log.outAndErrNotRedirect");
        
    private static final boolean omitOutAndErr =
        Boolean.getBoolean("com.talvazo.enterprise.log.omitOutAndErr");
    
    // Constructor
    // Initialize service attribute from ServerContext and create instance.
    protected BESWebContainer(String id, ServerContext context) {
        // Runs before the embedded container and listeners are created, so anything they print to
        // System.out or System.err already goes to the redirected or discarded streams.
        initStdLog();
        this.context = context;

        // The container is given this object as well as the context, and every listener added
        // below is registered on it.
        _embedded = new EmbeddedWebContainer(context, this);
        _embedded.setName("com.talvazo.Service");                 
                
        // The config bean is read once here for the monitor and health-check settings;
        // createResources reads it again from the context.
        Server server = context.getConfigBean();
        
        com.talvazo.enterprise.appserver.serverbeans.MonitorService monitorServiceServerBean =
                server.getMonitorService();
        if (monitorServiceServerBean != null) {
            // Left at false when the monitor bean is null, which also guarantees that
            // monitorServiceServerBean is non-null whenever the monitor branch below runs.
            this.enabledMonitor = Boolean.valueOf(monitorServiceServerBean.getEnabled());
        }

        com.talvazo.enterprise.appserver.serverbeans.HealthCheckService healthCheckServiceBean =
                server.getHealthCheckService();
        if (healthCheckServiceBean != null) {
            this.enableHealthCheck = Boolean.valueOf(healthCheckServiceBean.getEnabled());
        }

        //add DeploymentService
        try{
            // Loaded by name; a missing class or failed construction is logged below and the
            // other listeners are still added.
            LifecycleListener deploymentService = (LifecycleListener)
                Class.forName("com.talvazo.enterprise.appserv.deployment.DeploymentService").newInstance();
            _embedded.addLifecycleListener(deploymentService);
        }catch(Exception e){
            _logger.log(Level.SEVERE, "Failed to add deployment listener.", e);
        }
        // Kept apart from the deployment block so a failure there does not stop these listeners;
        // inside this block, though, a failure to load the spark class skips the monitor and
        // health-check setup as well.
        try{
            LifecycleListener sparkTcpListenerService = (LifecycleListener)
                Class.forName("com.talvazo.ejb.spark.tcp.SparkTcpListenerService").newInstance();
                
            _embedded.addLifecycleListener(sparkTcpListenerService);

            if (enabledMonitor) {
                // Published through MonitorManager and also registered as a listener, so the same
                // instance is reachable globally and follows the container's lifecycle.
                MonitorService monitorService = new MonitorService(monitorServiceServerBean);
                MonitorManager.setEnabledMonitorService(monitorService);
                _embedded.addLifecycleListener(monitorService);
            }

            if (enableHealthCheck) {
                // Built from the whole server config rather than from the health-check bean
                // checked above.
                HealthCheckService healthCheckService = new HealthCheckService(server);
                HealthCheckManager.setEnabledHealthCheckService(healthCheckService);
                _embedded.addLifecycleListener(healthCheckService);
            }
        }catch(Exception e){
            if(_logger.isLoggable(Level.SEVERE)){
                _logger.log(Level.SEVERE, "Failed to add spark TCP, monitor or health check listener.", e);
            }
        }
    }

    /**
     * Has three outcomes. With outAndErrNotRedirect true, both streams are untouched. With
     * outAndErrNotRedirect false and omitOutAndErr true, both streams are replaced by one shared
     * NullPrintStream. With both false, stdout becomes an INFO logging stream and stderr a SEVERE
     * logging stream.
     */
    @SuppressWarnings("unchecked")
    private void initStdLog(){
        PrintStream pout;
        PrintStream perr;
        LoggingOutputStream los;
        Logger _ologger;
        Logger _elogger;
        // Setting com.talvazo.enterprise.log.outAndErrNotRedirect leaves System.out and System.err
        // untouched, whatever omitOutAndErr says.
        if (!outAndErrNotRedirect){
            if (!omitOutAndErr){
                // redirect stdout and stderr to the logger
                _ologger = Logger.getLogger("javax.enterprise.system.std");
                los = new LoggingOutputStream(_ologger, Level.INFO);
                // LoggingPrintStream is an inner class, so it is created through the los instance
                // it wraps.
                pout=los.new LoggingPrintStream(los);
                System.setOut(pout);
                
                // Uses the same logger name as stdout, so both streams end up in one logger and
                // differ only by level.
                _elogger = Logger.getLogger("javax.enterprise.system.std");
                // A new LoggingOutputStream is needed here because each one carries its own level;
                // reusing the first would log stderr at INFO.
                los = new LoggingOutputStream(_elogger, Level.SEVERE);
                perr=los.new LoggingPrintStream(los);
                System.setErr(perr);
            } else {
                System.setOut(LoggingOutputStream.NullPrintStream.instance);
                System.setErr(LoggingOutputStream.NullPrintStream.instance);
            }
        }
    }

    /**
     * Returns the Catalina server owned by the embedded container; createResources installs its
     * global naming resources on this same server.
     */
    public org.apache.catalina.Server getServer() {
        return _embedded.getServer();
    }

    /**
     * Create new virtual server
     */
    public VirtualHost createVS(String vsID, VirtualServer vsBean,
            String docroot, String logFile) {        

        // The host is created by the embedded container from the bean and docroot, then configured
        // in the order written: state, address and host filters, SSO, other valves, and finally
        // the error-report valve.
        VirtualHost vs = _embedded.createHost(vsID, vsBean, docroot);
        vs.configureVirtualServerState();
        vs.configureRemoteAddressFilterValve();
        vs.configureRemoteHostFilterValve();

        // Configure SSO Valve.
        vs.configureSSOValve();

        // Configure other valves.
        vs.configureOtherValves(context);
        vs.configureErrorReportValve(context);

        return vs;
    }    
    
    /**
     * Looks up setExecutor(java.util.concurrent.Executor) on the protocol handler's runtime class.
     * A Catalina Executor can be passed to it because it extends java.util.concurrent.Executor.
     * When no such method exists, the connector is left unchanged and only a warning is logged;
     * exceptions from the invoke itself reach the caller.
     */
    protected void setExecutor(Connector con, Executor ex) throws Exception {
        Method m = IntrospectionUtils.findMethod(con.getProtocolHandler().getClass(), 
            "setExecutor", new Class[] {java.util.concurrent.Executor.class});

        if(m != null) {
            m.invoke(con.getProtocolHandler(), ex);
        } else {
            if(_logger.isLoggable(Level.WARNING)){
                _logger.log(Level.WARNING, "Connector [" + con + "] does not support external executors."
                        + " Method setExecutor(java.util.concurrent.Executor) not found.");
            }
        }        
    }
    
    /**
     * Nests childRealm only when the realm's runtime class has addRealm(Realm); otherwise the
     * child is not attached and a warning is logged.
     */
    protected void addRealm(Realm realm, Realm childRealm) throws Exception {
        Method m = IntrospectionUtils.findMethod(realm.getClass(), "addRealm", 
            new Class[] {Realm.class});
        if(m != null) {
            m.invoke(realm, childRealm);
        } else {
            if(_logger.isLoggable(Level.WARNING)){
                _logger.log(Level.WARNING, "Realm [" + realm + "] does not support nest Realms."
                        + " Method addRealm(org.apache.catalina.Realm) not found.");
            }
        }          
    }

    /**
     * Builds a fresh NamingResourcesImpl on each call and installs it as the server's global
     * naming resources. With no naming service, an empty set is installed.
     */
    @SuppressWarnings("unchecked")
    public void createResources(){
        NamingResourcesImpl namingResources = new NamingResourcesImpl();
        NamingService namingService = context.getConfigBean().getNamingService();
        if(namingService != null){
            List<JndiResource> jndiResources = namingService.getJndiResource();
            for(JndiResource jndiResource:jndiResources){
                String resourceType = jndiResource.getResourceType();
                // The pathname is translated for every entry before its type is checked, including
                // types that match none of the branches below.
                String pathnameValue = translator.getTranslatedValue(jndiResource.getPathname());
                // Only "resource" entries are filtered by their enabled value: a "resource" whose
                // enabled value is not "true" is dropped, while an "ejb" entry is added whatever
                // its enabled value. Entries whose type matches no branch are skipped without a
                // log.
                if("resource".equals(resourceType) && Boolean.valueOf(jndiResource.getEnabled())){
                    ContextResource contextResource = new ContextResource();
                    // Fields are copied from the JNDI bean first, and pathname is set afterwards
                    // so the translated value is applied after the bulk copy.
                    BeanInspectUtils.transmitProperties(contextResource, jndiResource);
                    BeanInspectUtils.transmitProperty(contextResource, "pathname", pathnameValue);
                    // Only resource entries receive their extra property list, and it is applied
                    // last.
                    BeanInspectUtils.transmitProperties(contextResource, jndiResource.getProperties());
                    namingResources.addResource(contextResource);
                }else if("ejb".equals(resourceType)){
                    ContextEjb contextEjb = new ContextEjb();
                    BeanInspectUtils.transmitProperties(contextEjb, jndiResource);
                    BeanInspectUtils.transmitProperty(contextEjb, "pathname", pathnameValue);
                    namingResources.addEjb(contextEjb);
                }else if("local-ejb".equals(resourceType)){
                    ContextLocalEjb contextLocalEjb = new ContextLocalEjb();
                    BeanInspectUtils.transmitProperties(contextLocalEjb, jndiResource);
                    BeanInspectUtils.transmitProperty(contextLocalEjb, "pathname", pathnameValue);
                    namingResources.addLocalEjb(contextLocalEjb);                    
                }else if("environment".equals(resourceType)){
                    ContextEnvironment contextEnvironment = new ContextEnvironment();
                    BeanInspectUtils.transmitProperties(contextEnvironment, jndiResource);
                    BeanInspectUtils.transmitProperty(contextEnvironment, "pathname", pathnameValue);
                    namingResources.addEnvironment(contextEnvironment);                      
                }else if("resource-env-ref".equals(resourceType)){
                    ContextResourceEnvRef contextResourceEnvRef = new ContextResourceEnvRef();
                    BeanInspectUtils.transmitProperties(contextResourceEnvRef, jndiResource);
                    BeanInspectUtils.transmitProperty(contextResourceEnvRef, "pathname", pathnameValue);
                    namingResources.addResourceEnvRef(contextResourceEnvRef);                      
                }else if("resource-link".equals(resourceType)){
                    ContextResourceLink contextResourceLink = new ContextResourceLink();
                    BeanInspectUtils.transmitProperties(contextResourceLink, jndiResource);
                    BeanInspectUtils.transmitProperty(contextResourceLink, "pathname", pathnameValue);
                    namingResources.addResourceLink(contextResourceLink);                      
                }else if("service-ref".equals(resourceType)){
                    ContextService contextService = new ContextService();
                    BeanInspectUtils.transmitProperties(contextService, jndiResource);
                    BeanInspectUtils.transmitProperty(contextService, "pathname", pathnameValue);
                    namingResources.addService(contextService);                      
                }else if("message-destination-ref".equals(resourceType)){
                    MessageDestinationRef messageDestinationRef = new MessageDestinationRef();
                    BeanInspectUtils.transmitProperties(messageDestinationRef, jndiResource);
                    BeanInspectUtils.transmitProperty(messageDestinationRef, "pathname", pathnameValue);
                    namingResources.addMessageDestinationRef(messageDestinationRef);                      
                }
            }
        }
        // Runs whether or not anything was added, so a call with no matching entries still
        // installs a new empty set.
        this._embedded.getServer().setGlobalNamingResources(namingResources);
    }

    public ServerContext getContext() {
        return this.context;
    }

    /** The hot-deploy directory used when the configuration has no auto-deploy element. */
    public static String getHotDeployDirectory() {
        return hotDeployDirectory;
    }

    /** The hot-deploy check interval (ms) used when the configuration has no auto-deploy element. */
    public static int getHotdeployCheckInterval() {
        return hotdeployCheckInterval;
    }

    /**
     * @return the sendfileFileSize
     */
    public int getSendfileFileSize() {
        return sendfileFileSize;
    }

    /**
     * @param sendfileFileSize the sendfileFileSize to set
     */
    public void setSendfileFileSize(int sendfileFileSize) {
        this.sendfileFileSize = sendfileFileSize;
    }

    /**
     * Uses the context's common class loader rather than Class.forName as the constructor does.
     * Any failure, such as a missing class or no usable no-argument constructor, is logged and
     * yields null, so callers must check the result.
     */
    protected Object loadInstance(String className){
        try{    
            return context.getCommonClassLoader().loadClass(className).newInstance();
        }catch(Exception ex){
            if(_logger.isLoggable(Level.WARNING)){
                _logger.log(Level.WARNING, "Faild to create instance for " + className, ex);
            }
            return null;
        }
    }
}
