/*
 * Redeploys an application that is already on the server: it checks the request, unloads the
 * running copy, puts the new files in place, reloads the application and saves its settings to the
 * server configuration. process clears the report list and calls the inherited doProcess.
 * doApplicationProcess then runs redeploy, which runs doRedeploy. In doRedeploy,
 * initRedeployParams builds a modified clone of the stored parameters, validate checks that clone
 * against the original, and the unload, initLocations, load and modifyAppConfig steps use the
 * deployParams and originalDeployParams fields that those earlier calls filled in. Failures that
 * do not stop the redeploy are collected in report and returned to the caller.
 */
package com.talvazo.enterprise.appserv.deployment.handler;

import com.talvazo.enterprise.appserv.deployment.AppDeployer;
import com.talvazo.enterprise.appserv.deployment.DeployConfig;
import com.talvazo.enterprise.appserv.deployment.DeploymentConstants;
import com.talvazo.enterprise.appserv.deployment.ServerDeployContext;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentContext;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.common.ModuleType;
import com.talvazo.enterprise.appserv.deployment.common.ObjectType;
import com.talvazo.enterprise.appserv.deployment.exception.ApplicationAlreadyExistsException;
import com.talvazo.enterprise.appserv.deployment.exception.ApplicationNotFoundException;
import com.talvazo.enterprise.appserv.deployment.exception.DeploymentException;
import com.talvazo.enterprise.appserv.deployment.exception.UnknownModuleTypeException;
import com.talvazo.enterprise.appserv.deployment.exception.UnsupportedModuleTypeException;
import com.talvazo.enterprise.appserv.deployment.utils.DeployUtils;
import com.talvazo.enterprise.appserv.deployment.utils.FileUtils;
import com.talvazo.enterprise.appserv.deployment.utils.JarUtils;
import com.talvazo.enterprise.appserv.deployment.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedeployApplicationHandler extends AbstractApplicationHandler {
    private final Logger _logger = Logger.getLogger(getClass().getName());

    private final DeployOptions deployOptions;
    private final AppDeployer appDeployer = AppDeployer.getInstance();
    private final ApplicationConfigHelper configHelper = ApplicationConfigHelper.getInstance();

    private final DeployConfig deployConfig = ServerDeployContext.getInstance().getDeployConfig();

    private final String unpackDir = deployConfig.getLocation();

    /**
     * Collects non-fatal throwables from unload and load; process clears it on each run, so a
     * reused handler returns only the current run's entries.
     */
    private List<Throwable> report = new ArrayList<Throwable>();

    /**
     * Working copy of the application's parameters: a clone of the stored ones with the options
     * laid over it, later replaced by what the deployer holds after load.
     */
    private DeploymentParameters deployParams;
    /**
     * Parameters stored before this redeploy; used for the type, system and hotdeploy checks and
     * to find the old unpacked files to delete.
     */
    private DeploymentParameters originalDeployParams;

    public RedeployApplicationHandler(DeployOptions deployOptions) {
        this.deployOptions = deployOptions;
    }

    @Override
    protected void doApplicationProcess() throws Exception {
        redeploy();
    }

    /**
     * Logs each collected throwable as a warning rather than failing, then logs the elapsed time
     * in milliseconds and returns the same list instance.
     */
    public List<Throwable> process() throws DeploymentException, ApplicationNotFoundException, ApplicationAlreadyExistsException, UnknownModuleTypeException, UnsupportedModuleTypeException {
        report.clear();
        long startTime = System.currentTimeMillis();

        doProcess();

        for(Throwable e : report){
            _logger.log(Level.WARNING, "Non-fatal exception occurs while starting the application.", e);
        }

        long endTime = System.currentTimeMillis();
        _logger.info(String.format("%s was successfully redeployed in %s ms.", deployOptions.getName(), String.valueOf(endTime - startTime)));

        return report;
    }

    /**
     * Any Exception, including runtime validation failures from validate, is logged and rewrapped
     * as a DeploymentException; other Throwables, such as Errors, are logged and rethrown
     * unchanged.
     */
    private void redeploy() throws DeploymentException, ApplicationNotFoundException, UnknownModuleTypeException, UnsupportedModuleTypeException {
        try {
            doRedeploy();
        } catch (Exception e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
            throw new DeploymentException(e.getMessage(), e);
        } catch (Throwable e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Validation runs before unload, so a rejected request leaves the running application
     * untouched. Unload failures are only recorded, so the new version is still put in place and
     * loaded.
     */
    private void doRedeploy() throws DeploymentException, ApplicationNotFoundException, UnknownModuleTypeException, UnsupportedModuleTypeException {
        String name = deployOptions.getName();
        if (!isAppDeployed(name)) {
            throw new ApplicationNotFoundException(String.format("Application with name %s wasn't deployed on the server.", name));
        }

        initRedeployParams();
        validate();
        try {
            DeploymentContext deployContext = appDeployer.unload(name);
            appDeployer.clearPassivatedFiles(name);
            appDeployer.clearClientStubs(name);
            _logger.info(String.format("%s was undeployed successfully.", name));
            report.addAll(deployContext.getExceptions());
        } catch (Exception e) {
            report.add(e);
        }
        // Only IOException from file placement is fatal here; it becomes a DeploymentException
        // after the old version is already unloaded.
        try {
            initLocations();
            DeployUtils.checkModifyFile(deployParams);
        } catch (IOException e) {
            throw new DeploymentException(e.getMessage(), e);
        }
        // The new parameters are registered before load so that load reads them; load is skipped
        // when the application is disabled.
        appDeployer.setDeploymentParameters(deployParams.getName(), deployParams);
        try {
            if (deployParams.isEnabled()) {
                DeploymentContext deployContext = appDeployer.load(deployParams.getName());
                deployParams = appDeployer.getDeploymentParameters(deployParams.getName());
                report.addAll(deployContext.getExceptions());
            }
        } finally {
            modifyAppConfig();
        }
    }

    /**
     * A file given in the options must be absolute, must exist and must not lie under the
     * application or unpack directory. A non-null relative path from either directory counts as
     * lying inside it. For example, a file under the application directory is rejected.
     */
    private void validate() {
        File file = deployOptions.getFile();
        if (file != null) {
            if (!file.isAbsolute()) {
                throw new IllegalArgumentException(String.format("File %s is not in absolute mode.", file));
            }
            if (!file.exists()) {
                throw new RuntimeException(String.format("File %s doesn't exist.", file));
            }
            String[] workDirs = new String[]{deployConfig.getAppLocation(), deployConfig.getLocation()};
            for (String workDir : workDirs) {
                try {
                    if (FileUtils.getRelativePath(new File(workDir), deployOptions.getFile()) != null) {
                        throw new IllegalArgumentException(String.format(
                                "Cannot deploy files or directories located in server's working directory '%s'.", workDir));
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }
        validateParams();
        redeployValidate();
    }

    /**
     * Runs after the options are merged, so a web application keeps its stored virtual server
     * unless the options replace it with another value.
     */
    private void validateParams() {
        if (deployParams.getModuleType().equals(ModuleType.WEB)) {
            if (StringUtils.isNullOrEmpty(deployParams.getVirtualServer())) {
                throw new IllegalArgumentException("--virtualserver cannot be null or empty for web application.");
            }
        }
    }

    /**
     * Reloads originalDeployParams from the deployer. System and hotdeployed applications are
     * refused, and the module type may not change: an application stored as WEB whose new file is
     * discovered as EJB is rejected.
     */
    private void redeployValidate() {
        originalDeployParams = appDeployer.getDeploymentParameters(deployParams.getName());
        if (ObjectType.SYSTEM.equals(originalDeployParams.getObjectType())) {
            throw new RuntimeException("Cannot redeploy system application.");
        }

        if (originalDeployParams.isHotdeploy()) {
            throw new IllegalStateException("Hotdeployed application cannot be redeploy with CLI.");
        }

        if (!originalDeployParams.getModuleType().equals(deployParams.getModuleType())) {
            throw new RuntimeException(String.format("The module type '%s'is not consistent with the original type '%s'.",
                    deployParams.getModuleType(), originalDeployParams.getModuleType()));
        }
    }

    /**
     * With no file in the options, the stored locations are kept and nothing is copied or
     * unpacked.
     */
    private void initLocations()
            throws IOException {
        File file = deployOptions.getFile();

        if (file == null) {
            return;
        }

        if (file.isDirectory()) {
            deployParams.setIsDirectoryDeployed(true);
        } else {
            deployParams.setIsDirectoryDeployed(false);
        }

        // When the old version was deployed from an archive, its unpacked directory and archive
        // copy are deleted quietly before the new files are placed.
        if (!originalDeployParams.isDirectoryDeployed()) {
            FileUtils.deleteQuietly(originalDeployParams.getLocation());
            FileUtils.deleteQuietly(originalDeployParams.getJarLocation());
        }

        if (!deployParams.isDirectoryDeployed()) {
            // An archive outside the unpack directory is first copied into the application
            // directory under the application's name plus the source file's extension, and that
            // copy is the file that gets unpacked.
            if (null == FileUtils.getRelativePath(new File(unpackDir), file)) {
                String copyDestFileName = deployParams.getName() + StringUtils.getExtension(file.getName());
                File copyDest = new File(deployConfig.getAppLocation(), copyDestFileName);
                FileUtils.copyFile(deployOptions.getFile(), copyDest);
                file = copyDest;
            }
            File unpackLocation = new File(unpackDir, StringUtils.stripExtension(file.getName()));
            // Library archives are extracted with extractCarFile unless the notMergeLibraryApp
            // property is present; every other case uses a plain unjar into the folder named after
            // the file without its extension.
            if (ModuleType.LIBRARY.equals(deployParams.getModuleType()) && deployParams.getProperty("notMergeLibraryApp") == null) {
                JarUtils.extractCarFile(unpackLocation, file);
            } else {
                JarUtils.unjar(file, unpackLocation);
            }
            deployParams.setJarLocation(file);
            deployParams.setLocation(unpackLocation);
        } else {
            // For a library, initRedeployParams has already set the location to the given
            // directory, so this extraction works on that directory before the location is set
            // again.
            if (DeploymentConstants.SUPPORT_OPENAS && ModuleType.LIBRARY.equals(deployParams.getModuleType()) && deployParams.getProperty("notMergeLibraryApp") == null) {
                JarUtils.extractCarFileInDirectory(deployParams.getLocation());
            }
            deployParams.setLocation(file);
            deployParams.setJarLocation(null);
        }
    }

    /**
     * Clones the stored parameters and lays over them every option that is non-null, so any option
     * left unset keeps its deployed value. A library flag with a file forces LIBRARY and sets the
     * location. A file alone has its module type discovered. With no file, the stored type is
     * kept.
     */
    private void initRedeployParams() throws UnknownModuleTypeException, UnsupportedModuleTypeException {
        originalDeployParams = appDeployer.getDeploymentParameters(deployOptions.getName());
        deployParams = (DeploymentParameters)originalDeployParams.clone();
        if (deployOptions.isLibrary() && deployOptions.getFile() != null){
            deployParams.setModuleType(ModuleType.LIBRARY);
            deployParams.setLocation(deployOptions.getFile());
        } else if (deployOptions.getFile() != null){
            deployParams.setModuleType(appDeployer.discoverModuleType(deployOptions.getFile()));
        }

        if (deployOptions.isEnabled() != null) {
            deployParams.setEnabled(deployOptions.isEnabled());
        }
        if (deployOptions.getDelegate() != null) {
            deployParams.setDelegate(deployOptions.getDelegate());
        }
        if (deployOptions.getDeployOrder() != null) {
            deployParams.setDeployOrder(deployOptions.getDeployOrder());
        }
        if (deployOptions.getDescription() != null) {
            deployParams.setDescription(deployOptions.getDescription());
        }
        if (deployOptions.getFile() != null) {
            deployParams.setIsDirectoryDeployed(deployOptions.getFile().isDirectory());
        }
        if (deployOptions.getThreadPool() != null) {
            deployParams.setThreadPool(deployOptions.getThreadPool());
        }
        // Properties are replaced as a whole by a copy of the given map, not merged with the
        // stored ones.
        if (deployOptions.getProperties() != null) {
            deployParams.setProperties(new LinkedHashMap<String, String>(deployOptions.getProperties()));
        }

        // The type-specific overlay runs after the common one; a module type outside these five
        // cases is rejected before anything is unloaded.
        switch (deployParams.getModuleType()) {
            case EAR:
                initJavaeeRedeployParams();
                break;
            case WEB:
                initWebRedeployParams();
                break;
            case EJB:
                initEjbRedeployParams();
                break;
            case LIBRARY:
                initLibraryRedeployParams();
                break;
            case CONNECTOR:
                initConnectorRedeployParams();
                break;
            default:
                throw new UnknownModuleTypeException(String.format("Unknown module type: %s", deployParams.getModuleType()));
        }
    }

    private void initJavaeeRedeployParams() {
        if (deployOptions.getVirtualServer() != null) {
            deployParams.setVirtualServer(deployOptions.getVirtualServer());
        }
        if (deployOptions.getSessionManager() != null) {
            deployParams.setSessionManager(deployOptions.getSessionManager());
        }
        if (deployOptions.isJspPrecompile() != null) {
            deployParams.setJspPrecompile(deployOptions.isJspPrecompile());
        }
        // The EJB session manager is copied here even when the option is null, overwriting the
        // cloned value; the web branch copies it only when it is set.
        deployParams.setEjbSessionManager(deployOptions.getEjbSessionManager());
    }


    private void initWebRedeployParams() {
        if (deployOptions.getContextRoot() != null) {
            deployParams.setContextRoot(deployOptions.getContextRoot());
        }
        if (deployOptions.getVersion() != null) {
            deployParams.setVersion(deployOptions.getVersion());
        }
        if (deployOptions.getVirtualServer() != null) {
            deployParams.setVirtualServer(deployOptions.getVirtualServer());
        }
        if (deployOptions.getSessionManager() != null) {
            deployParams.setSessionManager(deployOptions.getSessionManager());
        }
        if (deployOptions.isJspPrecompile() != null) {
            deployParams.setJspPrecompile(deployOptions.isJspPrecompile());
        }
        if (deployOptions.isHighAvailability() != null) {
            deployParams.setHighAvailability(deployOptions.isHighAvailability());
        }
        if (deployOptions.getEjbSessionManager() != null) {
            deployParams.setEjbSessionManager(deployOptions.getEjbSessionManager());
        }
    }

    private void initEjbRedeployParams() {
        deployParams.setEjbSessionManager(deployOptions.getEjbSessionManager());
    }

    private void initLibraryRedeployParams() {
    }

    private void initConnectorRedeployParams() {
    }


    /**
     * Re-reads the parameters from the deployer by the requested name, so the saved values are the
     * ones in effect after a load. A module type outside these cases has no branch here, so
     * nothing is written for it.
     */
    private void modifyAppConfig() {
        deployParams = appDeployer.getDeploymentParameters(deployOptions.getName());
        try {
            switch (deployParams.getModuleType()) {
                case EAR:
                    modifyJavaeeAppConfig();
                    break;
                case WEB:
                    modifyWebModuleConfig();
                    break;
                case EJB:
                    modifyEjbModuleConfig();
                    break;
                case LIBRARY:
                    modifyLibraryModuleConfig();
                    break;
                case CONNECTOR:
                    modifyConnectorModuleConfig();
                    break;
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to save application to server.config due to the exception: ", e);
        }
    }

    /**
     * Fills the attributes shared by all module types into the given map, or into a new one if it
     * is null, and returns that map; the callers pass their own map and use it directly.
     */
    public Map<String, String> modifyAppCommonConfig(Map<String, String> attributes) throws IOException {
        if (attributes == null) {
            attributes = new LinkedHashMap<String, String>();
        }
        attributes.put("enabled", deployParams.isEnabled() ? "true" : "false");
        attributes.put("description", deployParams.getDescription());
        attributes.put("deploy-order", String.valueOf(deployParams.getDeployOrder()));

        // Locations are stored as canonical paths passed through formatFileLocationForStoring;
        // app-location is written only for archive deployments, where a jar location exists.
        String location = deployParams.getLocation().getCanonicalPath();
        location = ApplicationHandlerUtils.formatFileLocationForStoring(location);
        attributes.put("location", location);

        if (deployParams.getJarLocation() != null) {
            String jarLocation = deployParams.getJarLocation().getCanonicalPath();
            jarLocation = ApplicationHandlerUtils.formatFileLocationForStoring(jarLocation);
            attributes.put("app-location", jarLocation);
        }
        return attributes;
    }


    /**
     * Common attributes are added first and the Java EE specific ones after them, so the
     * insertion-ordered map keeps that order when handed to the config helper with the properties.
     */
    public void modifyJavaeeAppConfig() throws IOException {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        modifyAppCommonConfig(attributes);
        attributes.put("virtual-server", deployParams.getVirtualServer());
        attributes.put("precompile-jsp", deployParams.isJspPrecompile() ? "true" : "false");
        attributes.put("session-manager", deployParams.getSessionManager());
        attributes.put("delegate", deployParams.isDelegate() ? "true" : "false");

        Map<String, String> properties = deployParams.getProperties();
        configHelper.setJavaeeAppAttributes(deployParams.getName(), attributes, properties);
    }


    /**
     * Same pattern as the Java EE case, with context root, version and high availability added;
     * the attribute keys are passed to the helper exactly as written here.
     */
    public void modifyWebModuleConfig() throws IOException {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        modifyAppCommonConfig(attributes);
        attributes.put("context-root", deployParams.getContextRoot());
        attributes.put("version", deployParams.getVersion());
        attributes.put("virtual-server", deployParams.getVirtualServer());
        attributes.put("precompile-jsp", deployParams.isJspPrecompile() ? "true" : "false");
        attributes.put("session-manager", deployParams.getSessionManager());
        attributes.put("delegate", deployParams.isDelegate() ? "true" : "false");
        attributes.put("high-availablility", Boolean.toString(deployParams.isHighAvailability()));

        Map<String, String> properties = deployParams.getProperties();
        configHelper.setWebModuleAttributes(deployParams.getName(), attributes, properties);
    }


    private void modifyEjbModuleConfig() throws IOException {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        modifyAppCommonConfig(attributes);

        Map<String, String> properties = deployParams.getProperties();
        configHelper.setEjbModuleAttributes(deployParams.getName(), attributes, properties);
    }

    private void modifyLibraryModuleConfig() throws IOException {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        modifyAppCommonConfig(attributes);

        Map<String, String> properties = deployParams.getProperties();
        configHelper.setLibraryModuleAttributes(deployParams.getName(), attributes, properties);
    }

    private void modifyConnectorModuleConfig() throws IOException {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        modifyAppCommonConfig(attributes);
        Map<String, String> properties = deployParams.getProperties();
        configHelper.setConnectorModuleAttributes(deployParams.getName(), attributes, properties);
    }

    /**
     * An application counts as deployed when the deployer holds parameters under its name.
     */
    private boolean isAppDeployed(String name) {
        return appDeployer.getDeploymentParameters(name) != null;
    }
}
