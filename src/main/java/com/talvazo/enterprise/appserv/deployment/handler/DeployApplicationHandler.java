/*
 * Deploys a user-supplied application archive or directory onto the server and records it in the
 * server configuration. A public call clears the warning list and times the run. The deploy step
 * then checks that the name is free and builds DeploymentParameters from DeployOptions. It
 * validates the file, then moves or unpacks it into the server's locations and hands the
 * parameters to AppDeployer. Finally it writes per-module-type attributes through
 * ApplicationConfigHelper. The deployParams field is shared state that each step reads and later
 * steps replace, so the steps must run in the order deploy() calls them.
 */
package com.talvazo.enterprise.appserv.deployment.handler;

import com.talvazo.enterprise.appserv.deployment.AppDeployer;
import com.talvazo.enterprise.appserv.deployment.DeployConfig;
import com.talvazo.enterprise.appserv.deployment.DeploymentConstants;
import com.talvazo.enterprise.appserv.deployment.ServerDeployContext;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentContext;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.common.ModuleType;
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

public class DeployApplicationHandler extends AbstractApplicationHandler{

    private final Logger _logger = Logger.getLogger(getClass().getName());

    /**
     * Replaced over one deployment: built by initDeployParams, swapped for the deployer's returned
     * copy after deployApp, and swapped again for the registered copy in saveAppConfig; null until
     * the first deployment starts.
     */
    private DeploymentParameters deployParams;
    private final DeployOptions deployOptions;

    /**
     * Singletons are looked up once, when the handler is constructed, so every deployment made
     * through one instance uses the same deployer, config helper and deploy configuration.
     */
    private final AppDeployer appDeployer = AppDeployer.getInstance();
    private final ApplicationConfigHelper configHelper = ApplicationConfigHelper.getInstance();
    private final DeployConfig deployConfig = ServerDeployContext.getInstance().getDeployConfig();
    /**
     * Archives are unpacked under this directory; validate rejects input lying under the same
     * configured location.
     */
    private final String unpackDir = deployConfig.getLocation();

    /**
     * Non-fatal exceptions collected from the deployment context; the same list instance is
     * returned by process and cleared at the start of the next call.
     */
    private List<Throwable> report = new ArrayList<Throwable>();

    public DeployApplicationHandler(DeployOptions deployOptions){
        this.deployOptions = deployOptions;
    }

    protected void doApplicationProcess() throws Exception{
        deploy();
    }

    /**
     * Deploys application files or directories on the server.
     */
    public List<Throwable> process() throws DeploymentException,ApplicationNotFoundException,
            ApplicationAlreadyExistsException,UnknownModuleTypeException,UnsupportedModuleTypeException{
        // Clearing first keeps warnings from an earlier run on this handler out of the returned
        // list.
        report.clear();
        long startTime = System.currentTimeMillis();

        doProcess();
        // Entries here did not stop the deployment, so they are only logged as warnings and still
        // handed back to the caller.
        for(Throwable e : report){
            _logger.log(Level.WARNING,"Non-fatal exception occurs while starting the application.",e);
        }
        long endTime = System.currentTimeMillis();
        _logger.info(
                String.format("%s was successfully deployed in %s ms.",deployOptions.getName(),
                        String.valueOf(endTime-startTime)));
        return report;
    }

    private void deploy() throws DeploymentException,ApplicationAlreadyExistsException,
            UnknownModuleTypeException,UnsupportedModuleTypeException{
        // Each step depends on the one before: validate needs the module type and virtual server
        // from initDeployParams, and initLocations needs the directory flag and library location
        // set there.
        try{
            // Check if application with same name already existed on the server
            if(isAppDeployed(deployOptions.getName())){
                throw new ApplicationAlreadyExistsException(
                        String.format("Application with name %s was already deployed on the server.",
                                deployOptions.getName()));
            }

            // Parameters are built only after the name check, so a duplicate name fails without
            // touching deployParams or the file system.
            initDeployParams();
            validate();
            initLocations();
            
            DeployUtils.checkModifyFile(deployParams);

            // The deployer returns a context whose parameters may differ from the ones passed in,
            // so later steps use the returned copy.
            DeploymentContext deployContext = appDeployer.deployApp(deployParams);
            deployParams = deployContext.getDeploymentParameters();
            report.addAll(deployContext.getExceptions());

            saveAppConfig();
        }catch(Exception e){
            _logger.log(Level.SEVERE,e.getMessage(),e);
            cleanupIfNeeded();
            throw new DeploymentException(e.getMessage(),e);
        }catch (Throwable e){
            _logger.log(Level.SEVERE,e.getMessage(),e);
            throw e;
        }
    }

    private void validate(){
        File file = deployOptions.getFile();
        if(!file.isAbsolute()){
            throw new IllegalArgumentException(String.format("File %s is not in absolute mode.",file));
        }

        if(!file.exists()){
            throw new RuntimeException(String.format("File %s doesn't exist.",file));
        }

        // Every configured working directory is checked in turn; a non-null relative path means
        // the file lies inside that directory, which is refused.
        final String[] workDirs = {deployConfig.getLocation()};
        for(String workDir : workDirs){
            try{
                if(FileUtils.getRelativePath(new File(workDir),deployOptions.getFile())!=null){
                    throw new IllegalArgumentException(String
                            .format("Cannot deploy files or directories located in server's working directory '%s'.",
                                    workDir));
                }
            }catch(IOException e){
                throw new RuntimeException(e);
            }
        }

        // Only WEB modules require a virtual server; for EAR modules a missing value is passed
        // through to the config unchanged.
        if(deployParams.getModuleType().equals(ModuleType.WEB)
                && StringUtils.isNullOrEmpty(deployParams.getVirtualServer())){
            throw new IllegalArgumentException("--virtualserver cannot be null or empty for web application.");
        }
    }

    /**
     * Process unpacked files or directory
     * 
     * @throws IOException
     */
    private void initLocations() throws IOException{
        File file = deployOptions.getFile();

        // The directory flag was taken from File.isDirectory in initDeployParams, so an archive
        // follows the copy-and-unpack branch and a directory is used in place.
        if(!deployParams.isDirectoryDeployed()){
            // If there's a need to copy user specified deployment file
            if(null==FileUtils.getRelativePath(new File(unpackDir),file)){
                String copyDestFileName = deployParams.getName()+StringUtils.getExtension(file.getName());
                File copyDest = new File(deployConfig.getAppLocation(),copyDestFileName);
                FileUtils.copyFile(deployOptions.getFile(),copyDest);
                file = copyDest;
            }

            // unpack the archive
            File unpackLocation = new File(unpackDir,StringUtils.stripExtension(file.getName()));
            if(unpackLocation.exists()){
                FileUtils.deleteQuietly(unpackLocation);
            }
            // Library archives are extracted with the car-file routine unless the
            // notMergeLibraryApp property is present; every other archive, and a library carrying
            // that property, is unjarred as is.
            if(ModuleType.LIBRARY.equals(deployParams.getModuleType())
                    && deployParams.getProperty("notMergeLibraryApp")==null){
                JarUtils.extractCarFile(unpackLocation,file);
            }else{
                JarUtils.unjar(file,unpackLocation);
            }

            // The archive is recorded as the jar location and the unpacked folder as the location;
            // both are later stored in the config.
            deployParams.setJarLocation(file);
            deployParams.setLocation(unpackLocation);
        }else{ // Deployment file is a directory
            if(DeploymentConstants.SUPPORT_OPENAS && ModuleType.LIBRARY.equals(deployParams.getModuleType())
                    && deployParams.getProperty("notMergeLibraryApp")==null){
                // For libraries the location still holds the user directory set in
                // initDeployParams, so the extraction works on that directory before the location
                // is set to it.
                JarUtils.extractCarFileInDirectory(deployParams.getLocation());
            }
            deployParams.setLocation(file);
            // A directory deployment has no archive, so addAppCommonConfig writes no app-location
            // attribute.
            deployParams.setJarLocation(null);
        }
    }

    /**
     * Clean up temporary files or folders if something went wrong.
     */
    private void cleanupIfNeeded(){
        // Only unpacked locations are deleted. A user-supplied directory or library archive (the
        // location until initLocations replaces it) is never removed, and nothing happens if
        // parameters were never built.
        if(deployParams!=null && !deployParams.isDirectoryDeployed() && deployParams.getLocation()!=null
                && !deployParams.getLocation().equals(deployOptions.getFile())){
            FileUtils.deleteQuietly(deployParams.getLocation());
        }
    }

    private void initDeployParams() throws UnknownModuleTypeException,UnsupportedModuleTypeException{
        deployParams = new DeploymentParameters();
        deployParams.setName(deployOptions.getName());
        deployParams.setEnabled(deployOptions.isEnabled());
        deployParams.setDelegate(deployOptions.getDelegate());
        deployParams.setDeployOrder(deployOptions.getDeployOrder());
        deployParams.setIsDirectoryDeployed(deployOptions.getFile().isDirectory());
        // Deployments made here are never flagged as hot deployments.
        deployParams.setIsHotdeploy(false);
        if(deployOptions.isLibrary()){
            deployParams.setModuleType(ModuleType.LIBRARY);
            // Libraries skip type discovery; their location starts as the user file so
            // initLocations and cleanupIfNeeded can tell it apart.
            deployParams.setLocation(deployOptions.getFile());
        }else{
            deployParams.setModuleType(appDeployer.discoverModuleType(deployOptions.getFile()));
        }

        deployParams.setDescription(deployOptions.getDescription());
        // Thread pool and properties are set only when supplied, leaving DeploymentParameters' own
        // values otherwise.
        if(deployOptions.getThreadPool()!=null){
            deployParams.setThreadPool(deployOptions.getThreadPool());
        }
        if(deployOptions.getProperties()!=null){
            deployParams.setProperties(deployOptions.getProperties());
        }

        // Each known module type copies its own subset of options; a type the deployer reports
        // outside these five fails the deployment.
        switch(deployParams.getModuleType()){
        case EAR:
            initJavaeeDeployParams();
            break;
        case WEB:
            initWebDeployParams();
            break;
        case EJB:
            initEjbDeployParams();
            break;
        case LIBRARY:
            initLibraryDeployParams();
            break;
        case CONNECTOR:
            initConnectorDeployParams();
            break;
        default:
            throw new UnknownModuleTypeException(String.format("Unknown module type: %s",
                    deployParams.getModuleType()));
        }
    }

    private void initJavaeeDeployParams(){
        deployParams.setVirtualServer(deployOptions.getVirtualServer());
        deployParams.setSessionManager(deployOptions.getSessionManager());
        deployParams.setJspPrecompile(deployOptions.isJspPrecompile());
        deployParams.setValidateXml(deployOptions.getXmlValidation());
        deployParams.setEjbSessionManager(deployOptions.getEjbSessionManager());
    }

    private void initWebDeployParams(){
        deployParams.setVirtualServer(deployOptions.getVirtualServer());
        deployParams.setSessionManager(deployOptions.getSessionManager());
        deployParams.setContextRoot(deployOptions.getContextRoot());
        deployParams.setJspPrecompile(deployOptions.isJspPrecompile());
        deployParams.setValidateXml(deployOptions.getXmlValidation());
        // A missing version is stored as an empty string rather than null.
        deployParams.setVersion(deployOptions.getVersion()==null ? "" : deployOptions.getVersion());
        deployParams.setHighAvailability(deployOptions.isHighAvailability());
        deployParams.setEjbSessionManager(deployOptions.getEjbSessionManager());
    }

    private void initEjbDeployParams(){
        deployParams.setEjbSessionManager(deployOptions.getEjbSessionManager());
    }

    /**
     * Libraries and connectors need nothing beyond the common parameters.
     */
    private void initLibraryDeployParams(){

    }

    private void initConnectorDeployParams(){

    }

    /**
     * Store application info in server.config file
     */
    private void saveAppConfig(){
        // Reload the parameters as registered by the deployer
        deployParams = appDeployer.getDeploymentParameters(deployOptions.getName());
        try{
            // A RuntimeException thrown from here reaches deploy's catch, which deletes unpacked
            // files and wraps it; the application stays registered with the deployer.
            switch(deployParams.getModuleType()){
            case EAR:
                saveJavaeeAppConfig();
                break;
            case WEB:
                saveWebModuleConfig();
                break;
            case EJB:
                saveEjbModuleConfig();
                break;
            case LIBRARY:
                saveLibraryModuleConfig();
                break;
            case CONNECTOR:
                saveConnectorModuleConfig();
                break;
            default:
                throw new RuntimeException("Unknown module type.");
            }
        }catch(IOException e){
            // IOException from resolving canonical paths is wrapped so the method needs no checked
            // throws clause.
            throw new RuntimeException("Failed to save application to server.config due to the exception: ",e);
        }
    }

    private Map<String, String> addAppCommonConfig(Map<String, String> attributes) throws IOException{
        // The given map is filled in place and also returned; callers here pass a new map and
        // ignore the return value.
        if(attributes==null){
            attributes = new LinkedHashMap<String, String>();
        }
        attributes.put("name",deployParams.getName());
        attributes.put("enabled",deployParams.isEnabled() ? "true" : "false");
        attributes.put("object-type","user");
        attributes.put("description",deployParams.getDescription());
        attributes.put("deploy-order",String.valueOf(deployParams.getDeployOrder()));

        // Paths are stored canonical, resolving relative parts and symbolic links, and then passed
        // through the shared storage formatter.
        String location = deployParams.getLocation().getCanonicalPath();
        location = ApplicationHandlerUtils.formatFileLocationForStoring(location);
        attributes.put("location",location);

        if(deployParams.getJarLocation()!=null){
            String jarLocation = deployParams.getJarLocation().getCanonicalPath();
            jarLocation = ApplicationHandlerUtils.formatFileLocationForStoring(jarLocation);
            attributes.put("app-location",jarLocation);
        }
        return attributes;
    }

    private void saveJavaeeAppConfig() throws IOException{
        // LinkedHashMap keeps insertion order, so the common attributes come before the
        // type-specific ones.
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        addAppCommonConfig(attributes);

        attributes.put("virtual-server",deployParams.getVirtualServer());
        attributes.put("precompile-jsp",deployParams.isJspPrecompile() ? "true" : "false");
        attributes.put("session-manager",deployParams.getSessionManager());
        attributes.put("xml-validation",deployParams.isValidateXml() ? "true" : "false");
        attributes.put("delegate",deployParams.isDelegate() ? "true" : "false");
        configHelper.addJavaeeApplication(attributes,deployParams.getProperties());
    }

    private void saveWebModuleConfig() throws IOException{
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        addAppCommonConfig(attributes);

        attributes.put("virtual-server",deployParams.getVirtualServer());
        attributes.put("precompile-jsp",deployParams.isJspPrecompile() ? "true" : "false");
        attributes.put("session-manager",deployParams.getSessionManager());
        attributes.put("context-root",deployParams.getContextRoot());
        attributes.put("version",deployParams.getVersion());
        attributes.put("xml-validation",deployParams.isValidateXml() ? "true" : "false");
        attributes.put("delegate",deployParams.isDelegate() ? "true" : "false");
        attributes.put("high-availablility",Boolean.toString(deployParams.isHighAvailability()));
        configHelper.addWebModule(attributes,deployParams.getProperties());
    }

    private void saveEjbModuleConfig() throws IOException{
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        // EJB, library and connector modules store only the common attributes plus their
        // properties.
        addAppCommonConfig(attributes);
        configHelper.addEjbModule(attributes,deployParams.getProperties());
    }

    private void saveLibraryModuleConfig() throws IOException{
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        addAppCommonConfig(attributes);
        configHelper.addLibraryModule(attributes,deployParams.getProperties());
    }

    private void saveConnectorModuleConfig() throws IOException{
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        addAppCommonConfig(attributes);
        configHelper.addConnectorModule(attributes,deployParams.getProperties());
    }

    private boolean isAppDeployed(String name){
        // A name counts as deployed exactly when the deployer returns parameters for it.
        return appDeployer.getDeploymentParameters(name)!=null;
    }
}
