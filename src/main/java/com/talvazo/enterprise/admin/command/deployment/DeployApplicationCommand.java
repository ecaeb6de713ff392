/*
 * Runs the "deploy" admin command. It deploys an application archive, or redeploys an existing
 * application when redeploy is set, and then writes a resource adapter configuration entry if the
 * application is a connector module. doExecute first calls fixParameters to normalise the file
 * path, version, context root and properties. getValidateResult then checks the context root, the
 * referenced virtual server and session manager, name uniqueness, and an optional EJB session
 * manager given in properties. createDeployOptions copies the fields into DeployOptions for
 * DeployApplicationHandler or RedeployApplicationHandler. Messages of errors returned by the
 * handler are gathered in the shared StringWriter and become one CommandException; otherwise that
 * writer receives the application state line and becomes the response output.
 */
package com.talvazo.enterprise.admin.command.deployment;

import com.talvazo.enterprise.admin.command.config.ConfigCommandHelper;
import com.talvazo.enterprise.admin.command.config.validator.DuplicatedAppNameValidatorImpl;
import com.talvazo.enterprise.admin.command.config.validator.ValidatorHelper;
import com.talvazo.enterprise.appserv.deployment.AppDeployer;
import com.talvazo.enterprise.appserv.deployment.ServerDeployContext;
import com.talvazo.enterprise.appserv.deployment.common.ApplicationStateInfo;
import com.talvazo.enterprise.appserv.deployment.exception.ApplicationAlreadyExistsException;
import com.talvazo.enterprise.appserv.deployment.exception.ApplicationNotFoundException;
import com.talvazo.enterprise.appserv.deployment.exception.DeploymentException;
import com.talvazo.enterprise.appserv.deployment.exception.UnknownModuleTypeException;
import com.talvazo.enterprise.appserv.deployment.exception.UnsupportedModuleTypeException;
import com.talvazo.enterprise.appserv.deployment.handler.DeployApplicationHandler;
import com.talvazo.enterprise.appserv.deployment.handler.DeployOptions;
import com.talvazo.enterprise.appserv.deployment.handler.RedeployApplicationHandler;
import com.talvazo.enterprise.appserver.common.util.BeanPathConstants;
import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.appserver.common.validator.EntityClass;
import com.talvazo.enterprise.appserver.common.validator.ValidateResult;
import com.talvazo.enterprise.appserver.common.validator.field.RelevanceFieldValidator;
import com.talvazo.enterprise.command.api.AdminCommandResponse;
import com.talvazo.enterprise.command.api.BaseAdminCommand;
import com.talvazo.enterprise.command.api.CommandException;
import com.talvazo.enterprise.command.api.CommandModel;
import com.talvazo.enterprise.command.api.Operand;
import com.talvazo.enterprise.command.api.Param;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class DeployApplicationCommand extends BaseAdminCommand {

	private static final String COMMAND_NAME = "deploy";

    /**
     * Relative file paths are resolved against the upload directory under the path held in the
     * com.talvazo.instanceRoot system property, which is read once when the class loads.
     */
    private static final String DEFAULT_BASE = System.getProperty("com.talvazo.instanceRoot") + File.separator + "upload";

    /**
     * Keys of the resource adapter attribute map built in doExecute;
     * EJB_SESSION_MANAGER_CLASS_NAME is the only class-name accepted for the session manager named
     * by the ejbSessionManager property.
     */
    public static String RESOURCE_ADAPTER_NAME = "resource-adapter-name";
    public static String RESOURCE_ADAPTER_DEFINITION_NAME = "resource-adapter-definition-name";
    public static String EJB_SESSION_MANAGER_CLASS_NAME = "com.talvazo.web.sm.manager.redis.RedisSessionManager";
    public static String CLASS_NAME = "class-name";
    public static String OBJECT_TYPE = "object-type";
    public static String THREAD_POOL = "thread-pool";

    private Logger logger = Logger.getLogger(getClass().getName());

    @Operand(usageName = "file-path")
    private String filePath;

    /***
     * _name=[ 应用的名称(重新部署时名称需与之前的一致)，在执行时会进行名称校验 ]
     */
    @Param(name = "name", optional = false, usageName = "name")
    private String name;

    /***
     * _redeploy=[ 是否重新部署应用(默认为false) ]
     */
    @Param(name = "redeploy", defaultValue = "false", usageName = "redeploy")
    private boolean redeploy;

    /***
     * _contextroot=[ 应用的上下文根，同一虚拟主机和版本下不得重复 ]
     */
    @Param(name = "contextroot", optional = true, usageName = "context-root")
    private String contextRoot;

    /***
     * _version=[ 应用版本信息 默认为空 ]
     */
    @Param(name = "version", optional = true, usageName = "version", defaultValue = "")
    private String version;

    /***
     * _virtualserver=[ 部署到的虚拟主机，默认为server ]
     */
    @Param(name = "virtualserver", defaultValue = "server", usageName = "virtual-server")
    private String virtualServer;

    /***
     * _sessionmanager=[ session manager名称, 默认为default ]
     */
    @Param(name = "sessionmanager", defaultValue = "default", usageName = "session-manager")
    private String sessionManager;

    /***
     * _highavailability=[ 是否开启高可用，默认为false ]
     */
    @Param(name = "highavailability", defaultValue = "false", usageName = "high-availability", hidden = true)
    private Boolean highAvailability;

    /***
     * _precompilejsp=[ 是否对jsp文件预编译(默认为false) ]
     */
    @Param(name = "precompilejsp", defaultValue = "false", usageName = "precompile-jsp")
    private Boolean precompileJsp;

    /***
     * _deploylibrary=[ 是否部署类库(默认为false) ]
     */
    @Param(name = "deploylibrary", defaultValue = "false", usageName = "deploy-library")
    private Boolean deployLibrary;

    /***
     * _enabled=[ 是否启用该应用(默认为true) ]
     */
    @Param(name = "enabled", defaultValue = "true", usageName = "enabled")
    private Boolean enabled;

    /***
     * _delegate=[ 类加载委托策略，默认为false ]
     */
    @Param(name = "delegate", defaultValue = "false", usageName = "delegate")
    private Boolean delegate;

    /***
     * _description=[ 该应用的描述 ]
     */
    @Param(name = "description", optional = true, usageName = "description")
    private String description;

    /***
     * _deployorder=[ 应用加载顺序，默认为100 ]
     */
    @Param(name = "deployorder", defaultValue = "100", usageName = "deploy-order")
    private String deployOrder;

    /***
     * _threadpool=[ 指定该应用部署在哪个线程池 ,默认为 default-thread-pool ]
     */
    @Param(name = "threadpool", defaultValue = "default-thread-pool", optional = true, usageName = "thread-pool")
    private String threadPool;

    /***
     * _properties=[ 应用的附加属性键值对 ]
     */
    @Param(name = "properties", optional = true, usageName = "properties")
    private Map<String, String> properties;

    /**
     * Set by fixParameters and used there to read the version from the archive when redeploying
     * without one.
     */
    private File file;
    /**
     * The same buffer carries either the handler error messages that become the exception text or,
     * on success, the state line that becomes the response output.
     */
    private StringWriter sw = new StringWriter();
    private PrintWriter pw = new PrintWriter(sw);
    private String VERSION_MARKER = "##";

    public String getCommandName() {
        return COMMAND_NAME;
    }

    public String getUsageText() throws CommandException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public CommandModel getCommandModel() throws CommandException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The shown options get filePath added. A context-root clash is returned at once; otherwise
     * the relevance/name result is passed to the EJB session manager check, which may add a
     * failure to it or create one.
     */
    public ValidateResult getValidateResult() throws CommandException {
        Map<String, String> options = commandLine.getShownOptions();
        options.put("filePath", filePath);

        ValidateResult validateResult = validateContextRoot(options);
        if (Objects.nonNull(validateResult)) {
            return validateResult;
        }

        validateResult = validateRelevance(options);
        validateResult = validateEjbSessionManager(validateResult, this.properties);
        return validateResult;
    }

    /**
     * Returns the given result unchanged when no ejbSessionManager property is set, or when a
     * session manager of that name exists with class-name equal to EJB_SESSION_MANAGER_CLASS_NAME.
     * Otherwise it adds a failure, creating a result if none was given. For example, properties
     * {ejbSessionManager=sm1} with no sm1 configured fail.
     */
    private ValidateResult validateEjbSessionManager(ValidateResult validateResult, Map<String, String> properties) throws CommandException {
        String ejbSessionManager = getEJBSessionManager(properties);
        if (StringUtils.isBlank(ejbSessionManager)) {
            return validateResult;
        }

        String ejbSessionManagerPath = ConfigCommandHelper
                .getElementPath(BeanPathConstants.SESSION_MANAGER_PATH, BeanPathConstants.SESSION_MANAGER_KEY_NAME,
                        ejbSessionManager);
        if (ConfigCommandHelper.isExists(ejbSessionManagerPath)) {
            Map<String, String> allProperties = ConfigCommandHelper.getAttributes(ejbSessionManagerPath);
            if (allProperties != null && EJB_SESSION_MANAGER_CLASS_NAME.equals(allProperties.get(CLASS_NAME))) {
                return validateResult;
            }
        }

        if (validateResult == null) {
            validateResult = new ValidateResult();
        }
        validateResult.fail("validation.deploy.nonexistence.ejbSessionManager", new Object[]{ejbSessionManager});
        return validateResult;
    }

    private ValidateResult validateContextRoot(Map<String, String> options) throws CommandException {

        // The check runs only when context-root was given on the command line, and compares the
        // contextRoot field, which fixParameters has already given a leading slash.
        if (options.containsKey("context-root")) {
            // list all web applications
            List<Map<String, String>> existingWebModules = ConfigCommandHelper.getAllAttributes(BeanPathConstants.WEB_APP_PATH);

            for (Map<String, String> existingWebModule: existingWebModules) {
                String existingName = existingWebModule.get("name");
                String existingContextRoot = existingWebModule.get("context-root");
                String existingVirtualServer = existingWebModule.get("virtual-server");
                String existingVersion = existingWebModule.get("version");

                // A clash needs the same context root, version and virtual server. On redeploy a
                // module with the same name may match itself, so redeploying "shop" at "/shop"
                // passes, while deploying another name at "/shop" with the same version and
                // virtual server fails.
                if (Objects.nonNull(contextRoot) && contextRoot.equals(existingContextRoot)
                        && Objects.nonNull(version) && version.equals(existingVersion)
                        && Objects.nonNull(virtualServer) && virtualServer.equals(existingVirtualServer)
                        && (!redeploy || !name.equals(existingName))) {
                    ValidateResult validateResult = new ValidateResult();
                    validateResult.fail("validation.duplicated.simple",
                            new Object[]{"ContextRoot '" + contextRoot + "' and Version '" + version + "'"});
                    return validateResult;
                }
            }
        }

        return null;
    }

    private ValidateResult validateRelevance(final Map<String, String> options) {
        // Reports a virtual server or session manager named on the command line that has no
        // element in the configuration, as a pair of label and name.
        RelevanceFieldValidator relevance = new RelevanceFieldValidator() {
            @Override
            protected List<String[]> checkRelevance() throws Exception {
                List<String[]> errorMsgs = new ArrayList<String[]>();

                if (options.containsKey("virtual-server")) {
                    String virtualServer = options.get("virtual-server");
                    String virtualServerPath = ConfigCommandHelper.getElementPath(BeanPathConstants.VIRTUAL_SERVER_PATH,
                            BeanPathConstants.VIRTUAL_SERVER_KEY_NAME, virtualServer);
                    if (!ConfigCommandHelper.isExists(virtualServerPath)) {
                        errorMsgs.add(new String[]{"Virtual server", virtualServer});
                    }
                }
                if (options.containsKey("session-manager")) {
                    String sessionManager = options.get("session-manager");
                    String sessionManagerPath = ConfigCommandHelper.getElementPath(BeanPathConstants.SESSION_MANAGER_PATH,
                            BeanPathConstants.SESSION_MANAGER_KEY_NAME, sessionManager);
                    if (!ConfigCommandHelper.isExists(sessionManagerPath)) {
                        errorMsgs.add(new String[]{"Session manager", sessionManager});
                    }
                }
                return errorMsgs;
            }
        };

        ValidateResult validateResult = null;
        // On redeploy, a true result from DeploymentUtils.validateInvalidName stops validation
        // here with a failure.
        if (redeploy) {

            // redeploy
            if (DeploymentUtils.validateInvalidName(name)) {
                validateResult = new ValidateResult();
                validateResult.fail("The application name should be the same as before when redeploying.", new Object[0]);
                return validateResult;
            }

            // The name is removed so that only the remaining options reach validateUpdate.
            options.remove("name");
            validateResult = ValidatorHelper.validateUpdate(EntityClass.APPLICATION_ENTITY, options, relevance);

        } else {

            // A fresh deploy is validated as a new application keyed by name, with
            // DuplicatedAppNameValidatorImpl and the relevance check.
            validateResult = ValidatorHelper.validateCreate(EntityClass.APPLICATION_ENTITY, options,
                    BeanPathConstants.APPLICATION_KEY_NAME, name,
                    DuplicatedAppNameValidatorImpl.class, relevance);


            // When the second check runs, its result replaces the first, which is already known to
            // be ok.
            if (validateResult.isOk()) {
                // 应用名称也不能与已经存在的资源适配器名称重复.

                Map<String, String> attributes = new HashMap<String, String>();
                attributes.put(BeanPathConstants.APPLICATION_KEY_NAME, name);

                validateResult = ValidatorHelper.validateCreate(EntityClass.RESOURCE_ADAPTER_ENTITY, attributes);

            }

        }

        return validateResult;
    }

    public AdminCommandResponse doExecute() throws CommandException {
        List<Throwable> exceptions = null;
        AdminCommandResponse commandResponse = new AdminCommandResponse();
        CommandException exception = null;
        // fixParameters must run before validation, so the context-root clash check sees the
        // slash-prefixed root and the filled-in version.
        fixParameters();
        ValidateResult validateResult = getValidateResult();
        // Deployment starts only if doValidateResult returns normally.
        ValidatorHelper.doValidateResult(validateResult);

        // 处理部署或重新部署
        try {

            if (!redeploy) {
                exceptions = doDeploy();
            } else {
                exceptions = doRedeploy();
            }

            // Writes each returned error's message on its own line of the shared buffer.
            for (Throwable throwable: exceptions) {
                pw.println(throwable.getMessage());
            }

            if (exceptions != null && !exceptions.isEmpty()) {
                // The error is held rather than thrown, so the connector configuration below is
                // still written; it is thrown afterwards.
                exception = new CommandException(sw.toString());
            }

            boolean connector = ServerDeployContext.getInstance().isConnectorModule(name);

            if (connector) {

                Map<String, String> adapterPropertiesMap = ServerDeployContext.getInstance().getResourceAdapterPropertiesMap(name);

                // Entries with a blank key or value are removed through the iterator, changing the
                // adapter properties map in place before it is stored.
                if (Objects.nonNull(adapterPropertiesMap) && adapterPropertiesMap.size() > 0) {
                    Iterator<Map.Entry<String, String>> iterator = adapterPropertiesMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        if (StringUtils.isBlank(entry.getKey()) || StringUtils.isBlank(entry.getValue())) {
                            iterator.remove();
                        }
                    }
                }

                // A fresh deploy creates the resource adapter element keyed by the adapter id; a
                // redeploy updates the existing one with the same attributes and properties.
                if (!redeploy) {

                    // Attributes hold the adapter id, its definition name, object-type "user" and
                    // the chosen thread pool.
                    Map<String, String> attributes = new HashMap<String, String>();

                    String adapterName = ServerDeployContext.getInstance().getResourceAdapterId(name);
                    attributes.put(RESOURCE_ADAPTER_NAME, ServerDeployContext.getInstance().getResourceAdapterId(name));
                    attributes.put(RESOURCE_ADAPTER_DEFINITION_NAME, ServerDeployContext.getInstance().getResourceAdapterDefinitionName(name));
                    attributes.put(OBJECT_TYPE, "user");
                    attributes.put(THREAD_POOL, threadPool);

                    // 创建与该 resource-adapter-name 对应的资源适配器配置
                    ConfigCommandHelper.createElement(
                            BeanPathConstants.JCA_CONNECTOR_RESOURCE_ADAPTER_PATH,
                            attributes,
                            null,
                            RESOURCE_ADAPTER_NAME,
                            adapterName,
                            adapterPropertiesMap
                    );

                } else {

                    Map<String, String> attributes = new HashMap<String, String>();

                    String adapterName = ServerDeployContext.getInstance().getResourceAdapterId(name);
                    attributes.put(RESOURCE_ADAPTER_NAME, ServerDeployContext.getInstance().getResourceAdapterId(name));
                    attributes.put(RESOURCE_ADAPTER_DEFINITION_NAME, ServerDeployContext.getInstance().getResourceAdapterDefinitionName(name));
                    attributes.put(OBJECT_TYPE, "user");
                    attributes.put(THREAD_POOL, threadPool);

                    // 更新与该 resource-adapter-name 对应的资源适配器配置
                    ConfigCommandHelper.updateAttributes(
                            BeanPathConstants.JCA_CONNECTOR_RESOURCE_ADAPTER_PATH,
                            attributes,
                            null,
                            RESOURCE_ADAPTER_NAME,
                            adapterName,
                            adapterPropertiesMap,
                            null
                    );

                }
            }

        } catch (CommandException e) {
            // A CommandException from the handlers or the config helpers replaces any handler
            // error held earlier and is rethrown below.
            exception = e;
        }

        if (exception != null) {
            throw exception;
        }

        // The state line is written only when nothing was thrown.
        pw.println(getStateInfo(name));
        pw.close();
        commandResponse.setOutput(sw.toString());

        return commandResponse;
    }


    /**
     * Processes a redeploy with options built from the current fields; the returned list holds
     * errors reported without aborting, and the listed deployment exceptions are rethrown as
     * CommandException with their message.
     */
    public List<Throwable> doRedeploy() throws CommandException {
        // 重新部署应用
        DeployOptions deployOptions = createDeployOptions();
        RedeployApplicationHandler handler = new RedeployApplicationHandler(deployOptions);
        try {
            return handler.process();
        } catch (DeploymentException | ApplicationNotFoundException | ApplicationAlreadyExistsException | UnknownModuleTypeException | UnsupportedModuleTypeException e) {
            throw new CommandException(e.getMessage(), e);
        }
    }

    /**
     * Same as doRedeploy but through DeployApplicationHandler for a first deployment.
     */
    public List<Throwable> doDeploy() throws CommandException {

        // deploy with API
        DeployOptions deployOptions = createDeployOptions();

        DeployApplicationHandler handler = new DeployApplicationHandler(deployOptions);
        try {
            return handler.process();
        } catch (DeploymentException | ApplicationNotFoundException | ApplicationAlreadyExistsException | UnknownModuleTypeException | UnsupportedModuleTypeException e) {
            throw new CommandException(e.getMessage(), e);
        }
    }

    /**
     * A relative path such as "app.war" becomes the canonical path of upload/app.war under the
     * instance root, and the absolute path is kept in filePath. A redeploy may give no file.
     */
    private void fixParameters() throws CommandException {
        file = filePath == null ? null : new File(filePath);
        if (file != null && !file.isAbsolute()) {
            file = new File(DEFAULT_BASE, filePath);
            try {
                filePath = file.getCanonicalPath();
            } catch (IOException e) {
                throw new CommandException(String.format("Cannot get cannonical path of file %s.", file), e);
            }
        }
        // On redeploy with no version given, the version of the existing web module with the same
        // name is used. If there is none, the version comes from the file, when one is given.
        if (StringUtils.isEmpty(version) && redeploy) {
            //fix version for redeploy if it's not specified.
            List<Map<String, String>> existingWebModules = ConfigCommandHelper.getAllAttributes(BeanPathConstants.WEB_APP_PATH);

            for (Map<String, String> existingWebModule: existingWebModules) {
                String existingName = existingWebModule.get("name");

                // The first web module whose name equals the given name supplies the version,
                // which may itself be null.
                if (!StringUtils.isBlank(existingName) && existingName.equals(name)) {
                    version = existingWebModule.get("version");
                    break;
                }
            }
            if (StringUtils.isEmpty(version) && file != null) {
                version = AppDeployer.getInstance().getVersion(file);
            }

        }

        // The context root gets its leading slash, so "shop" becomes "/shop", on redeploy too.
        if (!StringUtils.isEmpty(contextRoot) && !contextRoot.startsWith("/")) {
            contextRoot = "/" + contextRoot;
        }
        // A fresh deploy always gets a non-null empty properties map; on redeploy a null map is
        // left as is and passed on.
        if (this.properties == null && !redeploy) {
            this.properties = new HashMap<String, String>(0);
        }
    }

    /**
     * Builds the options from the fields after fixParameters: the file is made from filePath, XML
     * validation is always off, the library flag is set only when non-null, and the EJB session
     * manager only when the property is not blank.
     */
    private DeployOptions createDeployOptions() {
        DeployOptions deployOptions = new DeployOptions();
        deployOptions.setName(name);
        deployOptions.setFile(filePath == null ? null : new File(filePath));
        deployOptions.setContextRoot(contextRoot);
        deployOptions.setVersion(version);
        deployOptions.setVirtualServer(virtualServer);
        deployOptions.setSessionManager(sessionManager);
        deployOptions.setEnabled(enabled);
        deployOptions.setDelegate(delegate);
        deployOptions.setJspPrecompile(precompileJsp);
        // Integer.parseInt throws NumberFormatException for a non-numeric deploy order. The
        // default is "100"; on redeploy an order not given stays null and the stored one is kept.
        deployOptions.setDeployOrder(deployOrder == null ? null : Integer.parseInt(deployOrder));
        deployOptions.setXmlValidation(false);
        deployOptions.setDescription(description);
        deployOptions.setProperties(properties);
        if (deployLibrary != null) {
            deployOptions.setLibrary(deployLibrary);
        }
        deployOptions.setHighAvailability(highAvailability);
        deployOptions.setThreadPool(threadPool);
        String ejbSessionManager = getEJBSessionManager(properties);
        if (!StringUtils.isBlank(ejbSessionManager)) {
            deployOptions.setEjbSessionManager(ejbSessionManager);
        }
        return deployOptions;
    }

    /**
     * Returns the ejbSessionManager property, or null when the map is null or empty.
     */
    private static String getEJBSessionManager(Map<String, String> appProperties) {
        if (appProperties != null && !appProperties.isEmpty()) {
            return appProperties.get("ejbSessionManager");
        }
        return null;
    }

    private Pattern contextRootPattern = Pattern.compile("^(?![-.])(~|\\w|[-./])+(~(\\w|[-./])+)?(?<![-.])$");

    /**
     * Turns the deployer's state for the application into a one-line message; STARTED gives the
     * success message, and any state not listed gives an empty string.
     */
    private String getStateInfo(String name) {
        ApplicationStateInfo stateInfo = AppDeployer.getInstance().getAppStateInfo(name);
        switch (stateInfo) {
            case STOPPED:
                return String.format("Application '%s' is stopped.", name);
            case INITIALIZING:
                return String.format("Application '%s' is initializing.", name);
            case INITIALIZED:
                return String.format("Application '%s' initialization complete.", name);
            case INIT_FAILED:
                return String.format("Failed to initialize application '%s'.", name);
            case STARTING:
                return String.format("Application '%s' is starting.", name);
            case STARTED:
                return String.format("Deploy application '%s' successfully.", name);
            case START_FAILED:
                return String.format("Failed to start application '%s'.", name);
            case STOPPING:
                return String.format("Application '%s' is stopping.", name);
            case STOP_FAILED:
                return String.format("Failed to stop application '%s'.", name);
            case UNDEPLOYED:
                return String.format("Application '%s' is undeployed.", name);

        }
        return "";
    }
}
