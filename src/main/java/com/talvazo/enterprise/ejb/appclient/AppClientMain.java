package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.Injection;
import com.talvazo.enterprise.ejb.appclient.agent.AccAgentClassLoader;
import com.talvazo.enterprise.ejb.appclient.config.ClientContainer;
import com.talvazo.enterprise.ejb.appclient.config.NamingService;
import com.talvazo.enterprise.ejb.appclient.config.Property;
import com.talvazo.enterprise.ejb.appclient.config.TargetServer;
import com.talvazo.enterprise.ejb.assembler.classic.ClientInfo;
import com.talvazo.enterprise.ejb.assembler.classic.PersistenceUnitInfo;
import com.talvazo.enterprise.ejb.assembler.classic.ReloadableEntityManagerFactory;
import com.talvazo.enterprise.ejb.client.EJBProxyContext;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.config.deploymentloader.ClientModuleLoader;
import com.talvazo.enterprise.ejb.core.CoreContainerSystem;
import com.talvazo.enterprise.ejb.core.ivm.naming.IvmJndiFactory;
import com.talvazo.enterprise.ejb.jee.ApplicationClient;
import com.talvazo.enterprise.ejb.jee.LifecycleCallback;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;
import com.talvazo.jndi.RemoteCtxFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * The main class of launching appclient module.
 */
public class AppClientMain {

    /**
     * Non-null once prepareAcc has run; main uses this to tell whether an agent has already
     * prepared the client.
     */
    private static ClientModule clientModule;
    private static String[] clientMainArgs;
    //for appclients launched by javaagents, we need to replace the original context loader with
    //the loader created by AppClientMain.
    private static ClassLoader accClassLoader;
    /**
     * Cached by getCompContext; prepareAppClientMain reads this field directly once the first
     * lookup has filled it.
     */
    private static Context compContext;
    //the appclient main class/method
    private static Class mainClass;
    private static Method mainMethod;
    //the CallbackHandler specified for the application client
    private static Class callbackHandlerClass;
    //if true, the launch is triggered by the java agents appended to cmd line input java -javaagent:.
    private static boolean useJavaAgent = false;
 
    public static ClientModule getClientModule() {
        return clientModule;
    }
    
    public static boolean isUseJavaAgent() {
        return useJavaAgent;
    }

    public static void setUseJavaAgent(boolean useJavaAgent) {
        AppClientMain.useJavaAgent = useJavaAgent;
    }
    
    public static void main(String[] args) throws AppClientException {
        
        // On the first call from the command line, options are sifted out here, and only the
        // remaining args reach the client main.
        if (clientModule == null) {
            prepareAcc(args, null);
            launch(clientMainArgs);
        } else {
            // When prepareAcc has already run from an agent, args reach the client main unchanged,
            // and the context loader is reset to the one prepareAcc built.
            if (accClassLoader != null) {
                Thread.currentThread().setContextClassLoader(accClassLoader);
            }
            
            launch(args);
        }
    }

    /**
     * Prepare those main methods for appclient service
     *
     * @param args The main args of main method
     * @param inst Instrumentation object
     */
    public static void prepareAcc(String[] args, Instrumentation inst) throws AppClientException {
        // Filled by siftArgs; a repeated option keeps its last value.
        Map<String, String> options = new HashMap<String, String>();//options such as '-client', '-configxml' and '-name'
        clientMainArgs = siftArgs(args, options);//args passed by java command line
        String client = options.get("-client");//-client xxx-client.jar
        // Both a missing option and "-client=" end up here.
        if (client == null || "".equals(client)) {
            throw new AppClientException("No -client option!");
        } else {
            //process for the self-defined besappclient.jar
            File clientJarFile = new File(client);
            ClientModuleUtils.validateClientJarFile(clientJarFile ,useJavaAgent);
            File parentDir = clientJarFile.getParentFile();
            // A non-blank group value makes -name pick the jar to run from the same directory as
            // the -client jar, and that jar is validated again.
            String besAppClientGroup = ClientModuleUtils.extractBesAppClientGroup(clientJarFile);//get bes-appclient-group value
            if (besAppClientGroup != null && !"".equals(besAppClientGroup.trim())) {
                String clientModuleName = options.get("-name");//-name yyy-client.jar
                String selectedModule = ClientModuleUtils.selectClientFromGroup(besAppClientGroup, clientModuleName);
                clientJarFile = new File(parentDir, selectedModule);
                ClientModuleUtils.validateClientJarFile(clientJarFile ,useJavaAgent);
            }

            ClientContainer clientContainer = parseClientContainer(options);
            //initiate the SystemInstance singleton object. It must be done as the first action.
            //The component objects created at this time will be saved into the singleton objects, such as ContainerSystem and InitialContext.
            initSystemInstance(clientContainer);
            try {//use the 'clientjarfile' instead of 'callerClsLoader' as the resource loader
                // The current context loader becomes the parent of the client loader. The context
                // loader set below is the one createClientModule and prepareAppClientMain later
                // use.
                ClassLoader parent = Thread.currentThread().getContextClassLoader();
                accClassLoader = initClassLoader(parent, inst != null, clientJarFile);
                ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
                // When the JVM's system loader is already the agent loader, the context loader
                // stays at the parent rather than the client loader.
                if (AccAgentClassLoader.isAgentLoader(systemClassLoader)) {
                    Thread.currentThread().setContextClassLoader(parent);
                } else {
                    Thread.currentThread().setContextClassLoader(accClassLoader);
                }
            } catch (MalformedURLException ex) {
                throw new AppClientException("Failure to create classloader!", ex);
            }

            //create and introspect client module
            String moduleName = clientJarFile.getName();
            // The jar's file name serves as both the app id and the module id.
            clientModule = createClientModule(clientJarFile, moduleName);
            clientModule.setStandaloneModule(true);
            // Introspection binds the java:comp entries that prepareAppClientMain looks up.
            // Post-construct methods run after that because they may default to mainClass.
            introspectClientModule(clientModule);

            //prepare for those main methods and analyze callbackhandler
            prepareAppClientMain();

            //invoke all the post-contruct methods
            invokePostConstruct();
        }


    }

    /**
     * Launch the appclient main method
     *
     * @param args The main args of main method
     */
    public static void launch(String[] args) throws AppClientException {

        // With a callback handler, main runs as the JAAS subject of a "ClientLogin" login instead
        // of being called directly.
        if (callbackHandlerClass != null) {
            invokeWithCallbackHandler(args);

        } else {
            try {
                invoke(mainMethod, args);
            } catch (Exception ex) {
                throw new AppClientException("Failure to invoke appclient main!", ex);
            }
        }
    }

    /**
     * Parse main args into options and args
     *
     * @param args The main args passed to the main method
     * @param options The options such as '-client', '-configxml' and '-name'
     * @return the args excluding the options
     */
    private static String[] siftArgs(String[] args, Map<String, String> options) {
        List<String> argsList = new ArrayList<String>();
        // Example: {"-client","a.jar","x","-name=b.jar"} gives options -client=a.jar and
        // -name=b.jar and returns {"x"}.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            //handle options
            if (arg.startsWith("-client") || arg.startsWith("-configxml") || arg.startsWith("-name")) {
                if (arg.contains("=")) {//arg is: 'optionKey=optionValue' or 'optionKey=' if optionValue is null
                    String optionKey = arg.substring(0, arg.indexOf("="));
                    String optionValue = arg.substring(arg.indexOf("=") + 1);
                    options.put(optionKey, optionValue);
                } else {//arg is : 'optionKey optionValue'
                    // An option word that is the last arg has no value, so it is dropped: it is
                    // neither stored nor passed on.
                    if (i + 1 < args.length) {
                        String optionValue = args[i + 1];
                        options.put(arg, optionValue);
                        i++;
                    }
                }
            } else {//handle other args
                argsList.add(arg);
            }

        }

        return argsList.toArray(new String[argsList.size()]);
    }

    /**
     * Parse the appclient.config and set configurations
     *
     * @param options The options such as '-client', '-configxml' and '-name'
     */
    private static ClientContainer parseClientContainer(Map<String, String> options) throws AppClientException {
        //configure external app client settings from appclient.config
        String configXml = options.get("-configxml");
        String installRoot = System.getProperty("com.talvazo.installRoot");
        File configFile = null;
        if (configXml != null) {//load appclient config file from the specific location
            configFile = new File(configXml);
        } else {//load appclient config file from com.talvazo.installRoot/conf/appclient.config
            // With no installRoot property the parent is null, and the path resolves against the
            // working directory.
            configFile = new File(installRoot, "conf/appclient.config");
        }
        if (!(configFile.exists() && configFile.isFile())) {
            throw new AppClientException("The file " + configFile.getPath() + " is not a valid appclient config file.");
        }

        ClientContainer clientContainer = null;
        Reader configReader = null;
        try {//parse appclient.config
            // FileReader decodes with the platform default charset.
            configReader = new FileReader(configFile);
            JAXBContext jc = JAXBContext.newInstance(ClientContainer.class);
            Unmarshaller u = jc.createUnmarshaller();
            clientContainer = (ClientContainer) u.unmarshal(configReader);
        } catch (JAXBException jaxbEx) {
            throw new AppClientException("Failure to parse appclient.config!", jaxbEx);
        } catch (FileNotFoundException fnfE) {
            throw new AppClientException("Failure to parse appclient.config!", fnfE);
        } finally {
            if (configReader != null) {
                try {
                    // A failure on close is ignored, so it cannot replace the parse result or the
                    // original exception.
                    configReader.close();
                } catch (Exception ex) {
                    //do noting
                }
            }
        }

        List<TargetServer> targetServers = clientContainer.getTargetServer();
        // At least one target server is required, and getProviderURL relies on the list being
        // non-empty.
        if (targetServers == null || targetServers.isEmpty()) {
            throw new AppClientException("Should provide at least one target server!");
        }

        return clientContainer;
    }

    /**
     * Initiate the system instance with the clientContainer for the appclient.
     *
     * @param clientContainer The client container to access
     */
    private static void initSystemInstance(ClientContainer clientContainer) throws AppClientException {
        // The components set here are process-wide; createEntityManagerFactory later fetches the
        // ContainerSystem from this same instance.
        SystemInstance systemInstance = SystemInstance.get();
        // Create the ContainerSystem and EJBContainer
        CoreContainerSystem containerSystem = new CoreContainerSystem(new IvmJndiFactory());
         // Add the ContainerSystem to the systemInstance
        systemInstance.setComponent(ContainerSystem.class, containerSystem);
         // set the ManagedBeanManager component into systemInstance singleton first since
         // introspectClientModule method may use the manager.
        systemInstance.setComponent(ManagedBeanManager.class, new ManagedBeanManager());
        //add system level property
        systemInstance.setProperty("com.talvazo.appclient.environment", "true");
        //create initial contexts and add them to systemInstance
        try {
            InitialContext initialContext = createInitialContext(clientContainer);
            //add the InitialContext to the systemInstance
            systemInstance.setComponent(InitialContext.class, initialContext);
        } catch (NamingException nmEx) {
            throw new AppClientException("Failure to create initial conext!", nmEx);
        }
    }

    /**
     * Introspect our client application module
     *
     * @param clientModule The module to introspect
     */
    private static void introspectClientModule(ClientModule clientModule) throws AppClientException {
        try {
            //handle the following item in order
            List<ClientModuleHandler> handlers = new ArrayList<ClientModuleHandler>();
            // Handlers run in list order over the same module, so each one sees what the earlier
            // ones added or converted.
            handlers.add(new AccPermissionsXmlConversion());
            handlers.add(new AccValidationXmlConversion());
            handlers.add(new AccDiscoverAnnotatedBeans());
            handlers.add(new AccProcessAnnotatedBeans());
            handlers.add(new AccSunConversion());
            handlers.add(new AccBesConversion());
            handlers.add(new AccEnvEntriesPropertiesDeployer());
            handlers.add(new AccBuiltInEnvironmentEntries());
            handlers.add(new AccConvertDataSources());
            handlers.add(new AccManagedBeanFinder());
            handlers.add(new AccPersistenceModuleFinder());
            handlers.add(new AccClearEmptyMappedName());

            for (ClientModuleHandler handler : handlers) {
                handler.handler(clientModule);
            }
            
            ClientInfoBuilder clientInfoBuilder = new ClientInfoBuilder();
            // Built only after every handler has run, so it reflects their changes.
            ClientInfo clientInfo = clientInfoBuilder.build(clientModule);
            
            //bind the entries of java:comp/env,java:app/env and java:module/env separately according the comp/app/module deployId
            AccJndiEnvContextBinding contextBinding = new AccJndiEnvContextBinding();
            // Env entries are bound before the EntityManagerFactories are created.
            contextBinding.deploy(clientInfo);
            
            //create all the required EntityManagerFactories for that client
            createEntityManagerFactory(clientModule.getClassLoader(), clientInfo);
            
        } catch (BESException besEx) {
            throw new AppClientException("Failure to introspect client module " + clientModule.getModuleId() + "!", besEx);
        } catch (NamingException nmEx) {
            throw new AppClientException("Failure to introspect client module" + clientModule.getModuleId() + "!", nmEx);
        }

    }

    //create all the required EntityManagerFactories for the clientModule
    private static void createEntityManagerFactory(ClassLoader classLoader, ClientInfo clientInfo) throws BESException {
        AccPersistenceBuilder persistenceBuilder = new AccPersistenceBuilder();
        CoreContainerSystem containerSystem = (CoreContainerSystem) SystemInstance.get().getComponent(ContainerSystem.class);
        Context containerContext = containerSystem.getJNDIContext();
        for (PersistenceUnitInfo info : clientInfo.persistenceUnits) {
            try {
                ReloadableEntityManagerFactory factory = persistenceBuilder.createEntityManagerFactory(info, classLoader, null);
                // Bound by unit id, so a second unit with the same id fails the whole
                // introspection.
                containerContext.bind("__SYSTEM/PersistenceUnit/" + info.id, factory);
            } catch (NameAlreadyBoundException e) {
                throw new BESException("PersistenceUnit already deployed: " + info.persistenceUnitRootUrl);
            } catch (Exception e) {
                throw new BESException(e);
            }
        }
    }

    /**
     * Create our ClientModule instance from the specified client jar file
     *
     * @param file The file to create the ClientModule from
     * @param moduleId The moduleId for our client
     */
    private static ClientModule createClientModule(File file, String moduleId) throws AppClientException {
        try {
            ClientModuleLoader clientModuleLoader = new ClientModuleLoader();
            clientModuleLoader.setAppId(moduleId);
            clientModuleLoader.setModuleId(moduleId);
            clientModuleLoader.setFile(file);
            // The parent is whatever prepareAcc left as the context loader: the client loader, or
            // its parent when the system loader is the agent loader.
            clientModuleLoader.setParentClassLoader(Thread.currentThread().getContextClassLoader());
            return clientModuleLoader.createClientModule();
        } catch (BESException ex) {
            throw new AppClientException("Failure to create client module" + moduleId + "!", ex);
        }
    }

    /**
     * Create the initial context for the client
     *
     * @param clientContainer The client container for constructing the initial context
     */
    private static InitialContext createInitialContext(ClientContainer clientContainer) throws NamingException {
        //set up the provider url for remote connection
        List<TargetServer> targetServers = clientContainer.getTargetServer();
        String providerURL = getProviderURL(targetServers);

        Properties props = new Properties();
        NamingService namingService = clientContainer.getNamingService();
        //set the initial context factory
        String initialCtxFactory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        // The factory is chosen in this order: naming-service config, then an existing system
        // property, then RemoteCtxFactory. The chosen value is also written back to the system
        // property.
        if (initialCtxFactory == null || "".equals(initialCtxFactory.trim())) {
            initialCtxFactory = RemoteCtxFactory.class.getCanonicalName();
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, initialCtxFactory);

        }
        if (namingService != null) {
            if (namingService.getInitialContextFactory() != null && !"".equals(namingService.getInitialContextFactory().trim())) {
                initialCtxFactory = namingService.getInitialContextFactory();
                System.setProperty(Context.INITIAL_CONTEXT_FACTORY, initialCtxFactory);
            }
            List<Property> namingProps = namingService.getProperty();
            if (namingProps != null && !namingProps.isEmpty()) {
                for (Property namingProp : namingProps) {
                    String propertyName = namingProp.getName();
                    // Entries with blank names are skipped. A named entry with a null value makes
                    // Properties.setProperty throw NullPointerException.
                    if (propertyName != null && !"".equals(propertyName.trim())) {
                        props.setProperty(propertyName, namingProp.getValue());
                    }
                }
            }
        }

        // The system provider URL is filled only when unset, but the context itself always uses
        // the URL built from the target servers.
        String sysProviderUrl = System.getProperty(Context.PROVIDER_URL);
        if (sysProviderUrl == null || "".equals(sysProviderUrl.trim())) {
            System.setProperty(Context.PROVIDER_URL, providerURL);
        }
        // Set after the naming-service properties, so these two keys always override the same keys
        // given there.
        props.setProperty(Context.INITIAL_CONTEXT_FACTORY, initialCtxFactory);
        props.setProperty(Context.PROVIDER_URL, providerURL);
        return new InitialContext(props);
    }

    /**
     * Construct the provider url from the target servers
     *
     * @param targetServers
     * @return the providerUrl
     * @exception NamingException If the protocals of target servers are not the same
     */
    private static String getProviderURL(List<TargetServer> targetServers) throws NamingException {
        StringBuilder buffer = new StringBuilder();
        String protocol = null;
        for (TargetServer targetServer : targetServers) {
            String targetProtocol = targetServer.getProtocol();
            if (protocol == null) {
               protocol = targetProtocol;
            } else {
               if (!protocol.equals(targetProtocol)) {
                  throw new NamingException("Protocol mismatch, the protocol of all target servers should be the same!");
               }
            }
            String targetHost = targetServer.getAddress();
            int targetPort = targetServer.getPort();
            buffer.append(targetProtocol);
            buffer.append("://");
            buffer.append(targetHost);
            buffer.append(":");
            buffer.append(targetPort);
            buffer.append(",");
        }
        //delete the final char ","
        buffer.deleteCharAt(buffer.length() - 1);
        return buffer.toString();
    }

    private static Context getCompContext() throws NamingException {
        if (compContext == null) {
            compContext = JavaCompContext.getCompContext();
        }

        return compContext;
    }

    /**
     * Initialize our appclient main related contexts for construct
     */
    private static void prepareAppClientMain() throws AppClientException {
        try {
            String path = (String) getCompContext().lookup("info/path");
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            //prepare for the main class and its main method
            String mainClassName = (String) getCompContext().lookup("info/mainClass");
            // Loaded through the context loader that prepareAcc set, which is not always
            // accClassLoader.
            mainClass = classLoader.loadClass(mainClassName);
            mainMethod = mainClass.getMethod("main", new Class[]{String[].class});

            //prepare for the call back handler
            callbackHandlerClass = null;
            try {
                // compContext was already filled by the getCompContext calls above. A missing
                // entry leaves callbackHandlerClass null, and main is then invoked directly.
                String callbackHandlerName = (String) compContext.lookup("info/callbackHandler");
                callbackHandlerClass = classLoader.loadClass(callbackHandlerName);
            } catch (NameNotFoundException nfe) {
                //this is ok. callback handler is optional
            }

            List<Injection> clientInjections = (List<Injection>) compContext.lookup("info/injections");
            for (Injection injection : clientInjections) {
                try {
                    Object value = compContext.lookup(injection.getJndiName());
                    Class target = classLoader.loadClass(injection.getClassname());
                    Field field = target.getDeclaredField(injection.getName());

                    //only static injection is allowed
                    if (!Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }

                    // An EJB home may be turned into a bean reference by calling create(),
                    // depending on the field type.
                    if (value instanceof EJBHome) {
                        value = processEJBHome((EJBHome) value, field);
                    }

                    // Runs in a privileged block, so a security manager checks this class's
                    // permissions rather than the caller's.
                    setAccessible(field);
                    field.set(null, value);
                } catch (Throwable e) {
                    // A field that does not exist on the class is skipped; any other failure
                    // aborts the launch.
                    if (e instanceof NoSuchFieldException) {
                        continue;
                    }
                    System.err.println("Injection FAILED: class=" + injection.getClassname() + ", name=" + injection.getName() + ", jndi-ref=" + injection.getJndiName());
                    throw new AppClientException("Failure to inject appclient main!", e);
                }
            }

        } catch (AppClientException aex) {
            // Rethrown as is, so injection failures keep their own message instead of being
            // wrapped again.
            throw aex;
        } catch (Exception ex) {
            throw new AppClientException("Failure to invoke appclient main!", ex);
        }
    }

    public static Object processEJBHome(EJBHome value, Field field)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        Class fieldType = field.getType();

        // Fields typed Object, or typed as an EJBHome subtype, receive the home itself.
        if (Object.class.equals(field.getType())) {
            return value;
        } else if (EJBHome.class.isAssignableFrom(fieldType)) {
            return value;
        } else {
            //need to convert home to remote
            boolean preInvoked = false;
            try {
                // preInvoke is paired with postInvoke in the finally block, which runs only if
                // preInvoke was reached.
                if (fieldType.isInterface()) {
                    //  Exercise the preinvoke/postinvoke logic around the create call
                    EJBProxyContext.preInvoke(field.getType());
                    preInvoked = true;
                }
                // The home must expose a public no-arg create(); its result is what gets injected.
                Method createMethod = value.getClass().getMethod("create");
                return createMethod.invoke(value);

            } finally {
                if (preInvoked) EJBProxyContext.postInvoke();
            }
        }
    }

    /**
     * Invoke the post-construct methods marked with the Postconstruct annotation.
     */
    private static void invokePostConstruct() throws AppClientException {

        if (clientModule != null) {
            ApplicationClient applicationClient = clientModule.getApplicationClient();
            List<LifecycleCallback> lifecycleCallbacks = applicationClient.getPostConstruct();
            if (lifecycleCallbacks != null && !lifecycleCallbacks.isEmpty()) {
                //must have some sort of ordering implementation
                List<Method> callbackMethods = new ArrayList<Method>();
                for (LifecycleCallback lifecycleCallback : lifecycleCallbacks) {
                    String callback = lifecycleCallback.getLifecycleCallbackClass();
                    String methodName = lifecycleCallback.getLifecycleCallbackMethod();
                    try {
                        Class callbackClass;
                        // A callback with no class refers to the client main class, so mainClass
                        // must be set before this runs.
                        if (callback == null) {
                            callback = mainClass.getName();//assgin the loaded appclient main Class
                            callbackClass = mainClass;
                        } else {
                            callbackClass = accClassLoader.loadClass(callback);
                        }

                        // Set on every iteration; once reached, the context loader stays
                        // accClassLoader for the callbacks and for main.
                        Thread.currentThread().setContextClassLoader(accClassLoader);
	                // Only a no-arg method declared on that class itself is found; inherited ones
	                // are not.
	                Method callbackMethod = callbackClass.getDeclaredMethod(methodName);
                        // Method equality drops a callback that is listed twice.
                        if (!callbackMethods.contains(callbackMethod)) {
                            callbackMethods.add(callbackMethod);
                        }
                    } catch (Exception ex) {
                        throw new AppClientException(String.format("Failure to invoke post-construct method %s on class %s!", methodName, callback), ex);
                    }

                }

                // Superclass methods sort before subclass methods. Unrelated classes compare as
                // equal, and the stable sort keeps their listed order.
                Collections.sort(callbackMethods, new Comparator<Method>() {

                    @Override
                    public int compare(Method o1, Method o2) {
                        Class c1 = o1.getDeclaringClass();
                        Class c2 = o2.getDeclaringClass();

                        if (c1.isAssignableFrom(c2)) {
                            return -1;
                        }
                        if (c2.isAssignableFrom(c1)) {
                            return 1;
                        }
                        return 0;
                    }
                });


                //here invoke the post-construct method
                for (Method callbackMethod : callbackMethods) {
                    try {
                        callbackMethod.setAccessible(true);
                        // Invoked with no target, so each callback must be static.
                        callbackMethod.invoke(null);
                    } catch (Exception ex) {
                        throw new AppClientException(String.format("Failure to invoke post-construct method %s on class %s!", callbackMethod.getName(), callbackMethod.getDeclaringClass()), ex);
                    }
                }
            }
        }
    }

    /**
     * Invoke the method with JAAS CallbackHandler that is specified for the application client.
     *
     * @param args The arguments passed to main method
     */
    private static void invokeWithCallbackHandler(final String[] args) throws AppClientException {

        try {
            // The handler class needs an accessible no-arg constructor.
            CallbackHandler callbackHandler = (CallbackHandler) callbackHandlerClass.newInstance();

            // Must run before the LoginContext is created, because the LoginContext reads the JAAS
            // configuration.
            loadJaasLoginConfig(Thread.currentThread().getContextClassLoader());

            LoginContext loginContext = new LoginContext("ClientLogin", callbackHandler);

            loginContext.login();

            Subject subject = loginContext.getSubject();
            try {
                // An exception from main reaches the catch below wrapped by doAs in a
                // PrivilegedActionException.
                Subject.doAs(subject, new PrivilegedExceptionAction<Object>() {
                    @Override
                    public Object run() throws Exception {
                        invoke(mainMethod, args);
                        return null;
                    }
                });
            } finally {
                // Logout runs whether main returns or throws.
                loginContext.logout();
            }
        } catch (Exception ex) {
            throw new AppClientException("Failure to invoke appclient main!", ex);
        }
    }

    /**
     * Create/reuse the applicationClassLoader for the application client.
     *
     * @param parent The parent classloader of the accClassLoader
     * @param loaderShouldTransform If the accClassLoader should transform the loaded classbytes
     * @param clientJarFile The client jar file containing the classes
     * @return the accClassloader
     */
    private static AccClassLoader initClassLoader(ClassLoader parent, boolean loaderShouldTransform, File clientJarFile) throws MalformedURLException {
        // An existing loader is reused as is, and the parent, transform flag and jar passed here
        // are then ignored.
        AccClassLoader loader = AccClassLoader.instance();
        if (loader == null) {
            loader = AccClassLoader.newInstance(parent, loaderShouldTransform, clientJarFile.toURI().toURL());
        }

        return loader;
    }


    /**
     * Invoke the main method of the application client
     *
     * @exception Exception the exception thrown by the main method
     */
    private static void invoke(Method mainMethod, String[] mainArgs) throws Exception {
        try {
            mainMethod.invoke(null, new Object[]{mainArgs});
        } catch (InvocationTargetException e) {
            /*
             * Unwrap the underlying cause and re-throw if an exception; otherwise,
             * raise an error appropriately.  See the JavaDocs for
             * InvocationTargetException for more information.
             */
    	Throwable cause = e.getCause();
    	// Unwrapped so callers see the client's own exception rather than the reflection wrapper.
    	if (cause instanceof Exception) {
    		throw (Exception) cause;
    	} else if (cause instanceof Error) {
    		throw (Error) cause;
    	} else {
    		/*
    		 * The cause is something other than an Exception
    		 * or Error, so convert to an Error.
    		 */
    		throw new Error(e);
    	}
        }
    }

    private static void loadJaasLoginConfig(ClassLoader classLoader) {

        String path = System.getProperty("java.security.auth.login.config");
        // An existing setting is never overridden; the classpath resource is only a fallback.
        if (path == null) {
            URL resource = classLoader.getResource("client.login.conf");
            if (resource != null) {
                // The URL form is percent-decoded with the platform charset:
                // "file:/a%20b/client.login.conf" becomes "file:/a b/client.login.conf", and any
                // '+' also becomes a space.
                System.setProperty("java.security.auth.login.config",
                        URLDecoder.decode(resource.toExternalForm()));
            }
        }
    }

    private static void setAccessible(final Field field) {

        AccessController.doPrivileged(new PrivilegedAction<Object> () {
            public Object run() {
                field.setAccessible(true);

                return null;
            }
        });
    }
}
