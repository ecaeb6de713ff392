/*
 * Deploys the applications configured for the server when Catalina reports "after_start", and
 * unloads them all on "stop". At start, a named thread reads the application beans from the server
 * configuration and sorts them. It turns each bean into DeploymentParameters for its module type
 * and hands them to the AppDeployer singleton to register, init and load. It then starts the
 * hotdeployer and deletes deploy-directory entries that no loaded or configured application refers
 * to. Unless the async property is set, the listener thread waits for that work to finish. At stop
 * the hotdeployer is stopped before the applications are unloaded.
 */
package com.talvazo.enterprise.appserv.deployment;

import com.talvazo.enterprise.appserv.deployment.common.DeploymentContext;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.common.ModuleType;
import com.talvazo.enterprise.appserv.deployment.common.ObjectType;
import com.talvazo.enterprise.appserv.deployment.manager.AppDeployManager;
import com.talvazo.enterprise.appserv.deployment.utils.DeployUtils;
import com.talvazo.enterprise.appserv.deployment.utils.FileUtils;
import com.talvazo.enterprise.appserv.deployment.utils.JarUtils;
import com.talvazo.enterprise.appserver.serverbeans.Application;
import com.talvazo.enterprise.appserver.serverbeans.Applications;
import com.talvazo.enterprise.appserver.serverbeans.ConnectorModule;
import com.talvazo.enterprise.appserver.serverbeans.EJBModule;
import com.talvazo.enterprise.appserver.serverbeans.JavaEEApplication;
import com.talvazo.enterprise.appserver.serverbeans.LibraryModule;
import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.appserver.serverbeans.WebModule;
import com.talvazo.enterprise.config.parse.SystemPropertyValueTranslator;
import com.talvazo.enterprise.web.BESWebContainer;
import com.talvazo.enterprise.web.PEWebContainer;
import com.talvazo.enterprise.web.util.net.AbstractEndpoint;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentService implements LifecycleListener {
	/**
	 * Defaults to true when the property is absent, and Boolean.parseBoolean accepts "true" in any
	 * letter case; when false, the residual-directory cleanup at startup is skipped entirely.
	 */
	private static final boolean cleanupUndeployedFiles = 
			Boolean.parseBoolean(System.getProperty(
					"com.talvazo.enterprise.deployment.DeploymentService.cleanupUndeployedFiles", 
					"true"));
	/**
	 * When true, initLocations deletes and re-extracts the unpack location of every
	 * archive-deployed, non-system application at startup; it defaults to false.
	 */
	private static final boolean decompressAppOnStartup = 
			Boolean.parseBoolean(System.getProperty(
					"com.talvazo.enterprise.deployment.DeploymentService.decompressAppOnStartup", 
					"false"));
	/**
	 * Boolean.getBoolean is false when the property is absent, so by default onServerStart blocks
	 * until deployment on startup finishes.
	 */
	private static final boolean async = 
			Boolean.getBoolean("com.talvazo.enterprise.deployment.DeploymentService.async");
    private static final String USER_OBJECT_TYPE = "user";
    private static final String SYSTEM_OBJECT_TYPE = "system";
    
    // This translator will replace ${xxx} in the string with the corresponding system property value
    private static final SystemPropertyValueTranslator translator = SystemPropertyValueTranslator.getInstance();
	
	private static final Logger _logger = Logger.getLogger(DeploymentService.class.getName());
	
	@Override
	public void lifecycleEvent(LifecycleEvent event) {
		// Event types other than "after_start" and "stop" are ignored.
		if (event.getType().equals("after_start")) {
			onServerStart();
		} else if (event.getType().equals("stop")) {
			// After the before_stop listeners, among them the spark listener, which leaves its
			// cluster and stops answering: no client is answered by an undeployed bean.
			onServerStop();	
		}
	}
	
	private void onServerStart() {
		// Deployment runs on its own thread so that, with async set, server start can return
		// before all applications are loaded.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					deployOnStartup();
					startHotdeployer();
					cleanupApplicationResidualDirsOfLastUndeployment();
				} finally {
					AbstractEndpoint.notifyAllAppsStarted();
				}
			}
		};
		thread.setName("DeploymentService-deployment-on-startup");
		thread.start();
		if (!async) {
			try {
				// If the join is interrupted, the error is logged and startup continues while the
				// deployment thread keeps running.
				thread.join();
			} catch (Exception e) {
				_logger.log(Level.SEVERE, "Exception thrown while waiting for the completion of deployment on startup.",
						e);
			}
		}
	}

	private void onServerStop() {
		// This reverses the startup order: the hotdeployer, started after the startup deployment,
		// is stopped before the applications are unloaded.
		stopHotdeployer();
		undeployAllAppsOnShutdown();
	}
	
	private void undeployAllAppsOnShutdown() {
		AppDeployer.getInstance().unloadAll();
	}
	
	private void startHotdeployer() {		
		ServerDeployContext.getInstance().getHotdeployer().start();
	}
	
	private void stopHotdeployer() {
		ServerDeployContext.getInstance().getHotdeployer().stop();
	}
	
	private void deployOnStartup() {
		List<Application> apps = getApplicationConfigBeans();
		if (apps.isEmpty()) {
			return;
		}
		
		
		// Sorts in four tiers: connector modules first, then beans whose object type is exactly
		// "system", then library modules, then the rest, each tier ascending by deploy order. A
		// system-type library module falls in the second tier. Example: a user web module with
		// order -3, a user library with order 0, a system web module with order 9 and a connector
		// with order 5 deploy as connector, system web, library, user web.
		Collections.sort(apps,
				new Comparator<Application>() {
					@Override
					public int compare(Application a, Application b) {
						if (a instanceof ConnectorModule && b instanceof ConnectorModule) {
							return a.getDeployOrder().intValue() - b.getDeployOrder().intValue();
						}
						if (a instanceof ConnectorModule) {
							return -1;
						}
						if (b instanceof ConnectorModule) {
							return 1;
						}
						if (a.getObjectType().equals(SYSTEM_OBJECT_TYPE) && b.getObjectType().equals(SYSTEM_OBJECT_TYPE)) {
							return a.getDeployOrder().intValue() - b.getDeployOrder().intValue();
						}
						if (a.getObjectType().equals(SYSTEM_OBJECT_TYPE)) {
							return -1;
						}
						if (b.getObjectType().equals(SYSTEM_OBJECT_TYPE)) {
							return 1;
						}
						if (a instanceof LibraryModule && b instanceof LibraryModule) {
							return a.getDeployOrder().intValue() - b.getDeployOrder().intValue();
						}
						if (a instanceof LibraryModule) {
							return -1;
						}
						if (b instanceof LibraryModule) {
							return 1;
						}
						
						return a.getDeployOrder().intValue() - b.getDeployOrder().intValue();
					}
				});
		// Beans of any class not matched below are silently skipped.
		for (Application app : apps) {
			if (app instanceof JavaEEApplication) {
				deployJavaeeModule((JavaEEApplication) app);
			}  else if (app instanceof WebModule) {
				deployWebModule((WebModule)app);
				
			} else if (app instanceof EJBModule) {				
				deployEjbModule((EJBModule)app);
			} else if (app instanceof LibraryModule) {
				deployLibraryModule((LibraryModule) app);
			} else if (app instanceof ConnectorModule) {
				deployConnectorModule((ConnectorModule) app);
			}
		}
	}
	
	/**
	 * Beans come in this order: Java EE applications, web, EJB, connector, then library modules;
	 * deployOnStartup re-sorts them. An absent Applications element or an absent list contributes
	 * nothing, so the result is never null. The cleanup also calls this to learn which paths to
	 * keep.
	 */
	private List<Application> getApplicationConfigBeans() {
		BESWebContainer besWebContainer = PEWebContainer.getPEWebContainer();
        Server serverBean = besWebContainer.getContext().getConfigBean();
        Applications applications = serverBean.getApplications();
        if (applications == null) {
        	return new ArrayList<Application>(0);
        }
        List<Application> apps = new ArrayList<Application>();
        List<JavaEEApplication> javaeeApps = applications.getJavaEEApplications();
        if (javaeeApps != null) {
        	apps.addAll(javaeeApps);
        }
        List<WebModule> webModules = applications.getWebModules();
        if (webModules != null) {
        	apps.addAll(webModules);
        }
        List<EJBModule> ejbModules = applications.getEJBModules();
        if (ejbModules != null) {
        	apps.addAll(ejbModules);        	
        }
        List<ConnectorModule> connectorModules = applications.getConnectorModules();
        if (connectorModules != null) {
        	apps.addAll(connectorModules);
        }
        List<LibraryModule> libraryModules =applications.getLibraryModules();
        if (libraryModules != null) {
        	apps.addAll(libraryModules);
        }
        
        return apps;
	}
	
	/**
	 * The bean is deployed as an EAR, with the virtual server, session managers, JSP
	 * precompilation and delegation taken from the bean.
	 */
	private void deployJavaeeModule(JavaEEApplication app) {
        DeploymentParameters deployParams = new DeploymentParameters();
        setDeploymentParametersCommon(deployParams, app);
        deployParams.setModuleType(ModuleType.EAR);
        deployParams.setVirtualServer(app.getVirtualServer());
        deployParams.setSessionManager(app.getSessionManager());
        deployParams.setEjbSessionManager(getEJBSessionManager(app));
        deployParams.setJspPrecompile(app.getPrecompileJsp());
        deployParams.setDelegate(app.isDelegate());
        doDeploy(deployParams);
    }
	
	private void deployWebModule(WebModule webModule) {
	    DeploymentParameters deployParams = new DeploymentParameters();
        setDeploymentParametersCommon(deployParams, webModule);
        deployParams.setModuleType(ModuleType.WEB);
        // The context root may contain ${...} placeholders, which are replaced with system
        // property values before deployment.
        deployParams.setContextRoot(translator.getTranslatedValue(webModule.getContextRoot()));
        deployParams.setVersion(webModule.getVersion());
        deployParams.setVirtualServer(webModule.getVirtualServer());
        deployParams.setJspPrecompile(webModule.getPrecompileJsp());
        deployParams.setSessionManager(webModule.getSessionManager());
        deployParams.setEjbSessionManager(getEJBSessionManager(webModule));
        deployParams.setDelegate(webModule.isDelegate());
        deployParams.setHighAvailability(webModule.getHighAvailability());
        doDeploy(deployParams);	    
	}
	
	private void deployEjbModule(EJBModule ejbModule) {
	    DeploymentParameters deployParams = new DeploymentParameters();
        setDeploymentParametersCommon(deployParams, ejbModule);
        deployParams.setEjbSessionManager(getEJBSessionManager(ejbModule));
        deployParams.setModuleType(ModuleType.EJB);
        doDeploy(deployParams);
	}
	
	/**
	 * Returns the value of the first property named exactly "ejbSessionManager", or null when
	 * there is none or the property list is null.
	 */
	private String getEJBSessionManager(Application app) {
        List<Property> properties = app.getProperties();
        if (properties != null) {
	        for (Property property : properties) {
	            String key = property.getName();
	            if ("ejbSessionManager".equals(key)) {
	                return property.getValue();
	            }	            
	        } 
        }        
        return null;
    }
	
	private void deployConnectorModule(ConnectorModule connectorModule) {
        DeploymentParameters deployParams = new DeploymentParameters();
        setDeploymentParametersCommon(deployParams, connectorModule);
        deployParams.setModuleType(ModuleType.CONNECTOR);
        doDeploy(deployParams);
	}
	
	private void deployLibraryModule(LibraryModule libraryModule) {
		DeploymentParameters deployParams = new DeploymentParameters();
        setDeploymentParametersCommon(deployParams, libraryModule);
        deployParams.setModuleType(ModuleType.LIBRARY);
        doDeploy(deployParams);
    }
	
	/**
	 * Runs locations, file check, register, init and optional load in that order, all by
	 * application name. A disabled application is registered and initialized but not loaded. Load
	 * failures collected in the DeploymentContext are only logged as warnings. Any Throwable is
	 * logged and swallowed, so the startup loop goes on with the next application.
	 */
	private void doDeploy(DeploymentParameters deployParams) {
		try {
			initLocations(deployParams);
			DeployUtils.checkModifyFile(deployParams);
			AppDeployer appDeployer = AppDeployer.getInstance();
			appDeployer.registerApp(deployParams);
			appDeployer.init(deployParams.getName());
			if (deployParams.isEnabled()) {
			    DeploymentContext deploymentContext = appDeployer.load(deployParams.getName());
			    if (!deploymentContext.getExceptions().isEmpty()) {
			        for (Throwable e : deploymentContext.getExceptions()) {
			            _logger.log(Level.WARNING, 
			                    String.format("Exception occurred while starting application %s",deployParams.getName()), e);
			        }
			    }
			}
		} catch (Throwable e) {
			// WARNING: a failed application deployment should not block deployment
			// of other applications
	        _logger.log(Level.SEVERE, 
	        		String.format("Failed to start application %s", deployParams.getName()), e);
		}
	}
	
    /**
     * Both paths are translated for ${...} placeholders. A non-null appLocation marks an archive
     * deployment, with location as its unpack directory. A null appLocation means the application
     * is deployed from the location directory itself.
     */
    private void setDeploymentParametersCommon(DeploymentParameters deployParams, Application application) {
        String location = translator.getTranslatedValue(application.getLocation());
        String appLocation = translator.getTranslatedValue(application.getAppLocation());

        deployParams.setName(application.getName());
        deployParams.setEnabled(application.isEnabled());
        deployParams.setDeployOrder(application.getDeployOrder());
        deployParams.setLocation(new File(location));
        deployParams.setValidateXml(application.isXmlValidation());
        // Startup deployments are always marked as not hot-deployed.
        deployParams.setIsHotdeploy(false);
        if (appLocation != null) {
            deployParams.setJarLocation(new File(appLocation));
            deployParams.setIsDirectoryDeployed(false);
        } else {
            deployParams.setIsDirectoryDeployed(true);
        }

        // Any object type other than "system" (in any letter case) is treated as a user
        // application.
        if (application.getObjectType().equalsIgnoreCase(SYSTEM_OBJECT_TYPE)) {
            deployParams.setObjectType(ObjectType.SYSTEM);
        } else {
            deployParams.setObjectType(ObjectType.USER);
        }
        
        // Every configured property is copied, so later steps such as initLocations can read flags
        // like "notMergeLibraryApp".
        for (Property property : application.getProperties()) {
            deployParams.setProperty(property.getName(), property.getValue());            
        }
    }
    
    /**
     * Prepares files on disk before registration, in two cases. A directory-deployed library, with
     * OpenAS support and without "notMergeLibraryApp", has its car files extracted in place. An
     * archive-deployed non-system application, with decompressAppOnStartup set, has its unpack
     * directory deleted and filled again from the archive. All other applications are left as they
     * are.
     */
    private void initLocations(DeploymentParameters deployParams) throws IOException {
		if (deployParams.isDirectoryDeployed() && DeploymentConstants.SUPPORT_OPENAS
				&& ModuleType.LIBRARY.equals(deployParams.getModuleType())
				&& deployParams.getProperty("notMergeLibraryApp") == null) {
			JarUtils.extractCarFileInDirectory(deployParams.getLocation());
		} else if (!deployParams.isDirectoryDeployed()
				&& !ObjectType.SYSTEM.equals(deployParams.getObjectType()) && decompressAppOnStartup) {
			File file = deployParams.getJarLocation();
			// With no archive file configured there is nothing to unpack, so the existing location
			// is kept.
			if (file == null) {
				return;
			}
			if (!deployParams.isDirectoryDeployed()) {
				FileUtils.deleteQuietly(deployParams.getLocation());
			}
			File unpackLocation = deployParams.getLocation();
			// Libraries that merge use extractCarFile; all other modules are unjarred as plain
			// archives.
			if (ModuleType.LIBRARY.equals(deployParams.getModuleType())
					&& deployParams.getProperty("notMergeLibraryApp") == null) {
				JarUtils.extractCarFile(unpackLocation, file);
			} else {
				JarUtils.unjar(file, unpackLocation);
			}
		}
	}
	    
    private void cleanupApplicationResidualDirsOfLastUndeployment() {
    	if (!cleanupUndeployedFiles) {
    		return;
    	}
    	
    	ServerDeployContext serverDeployContext = ServerDeployContext.getInstance();
    	// The context lock is held for the whole scan and delete and is released in finally, even
    	// when a path cannot be resolved.
    	serverDeployContext.lock();
        try {
	        /*
	        Delete entries in the deploy directories that no loaded or configured application refers to.
	         */
        	DeployConfig deployConfig = serverDeployContext.getDeployConfig();
	        Set<String> appDirs = new HashSet<String>();
	        Set<String> appFiles = new HashSet<String>();
	        File unpackLocation = new File(deployConfig.getLocation());
	        File jarLocation = new File(deployConfig.getAppLocation());

	        // Collects the canonical path of each entry in the unpack directory and in the archive
	        // directory; a missing directory contributes nothing.
	        if (unpackLocation.exists()) {
	            for (File dir : FileUtils.listFiles(unpackLocation)) {
	            	String path = dir.getCanonicalPath();
		            appDirs.add(path);
	            }
	        }
	
	        if (jarLocation.exists()) {
		        for (File file : FileUtils.listFiles(jarLocation)) {
		        	String path = file.getCanonicalPath();
					appFiles.add(path);
				}
	        }
	
	        // If one deploy directory lies inside the other, it is listed as an entry of its
	        // parent; these removals keep it from being deleted. Example: location /d and
	        // appLocation /d/apps would put /d/apps in appDirs.
	        appDirs.remove(new File(deployConfig.getAppLocation()).getCanonicalPath());
	        appFiles.remove(new File(deployConfig.getLocation()).getCanonicalPath());	        

			// keep the files of all loaded apps
			for (Map.Entry<String, AppDeployManager> deployManagerEntry : ServerDeployContext.getInstance().getAllDeployManagers().entrySet()) {
				AppDeployManager deployManager = deployManagerEntry.getValue();
				DeploymentParameters deployParams = deployManager.getDeployParams();
				// Only the unpack directory of each loaded application is kept, plus its archive
				// when it has one.
				appDirs.remove(deployParams.getLocation().getCanonicalPath());
				if (deployParams.getJarLocation() != null) {
					appFiles.remove(deployParams.getJarLocation().getCanonicalPath());
				}
			}
			// keep the files of all configured apps
			for (Application app : getApplicationConfigBeans()) {
				appDirs.remove(new File(translator.getTranslatedValue(app.getLocation())).getCanonicalPath());
				// An empty or absent appLocation means no archive to keep.
				if (app.getAppLocation() != null && !app.getAppLocation().isEmpty()) {
					appFiles.remove(new File(translator.getTranslatedValue(app.getAppLocation())).getCanonicalPath());
				}
			}
			
			// Whatever is left in both sets is referenced by no loaded or configured application
			// and is deleted.
			Set<String> residualDirs = new HashSet<String>(appDirs);
	        for (String residueDir : residualDirs) {
	            FileUtils.deleteQuietly(new File(residueDir));
	        }
	        
	        Set<String> residualFiles = new HashSet<String>(appFiles);
	        for (String residualFile : residualFiles) {
	            FileUtils.deleteQuietly(new File(residualFile));
	        }
        }
        
        catch (IOException e) {
            // An IOException while resolving canonical paths ends the cleanup before any entry is
            // deleted, and only its message is logged.
            _logger.log(Level.WARNING,
                    "Failed cleanup some residual files since last undeloyment: " + e.getMessage());
        } finally {
        	serverDeployContext.unlock();
        }
    }
}
