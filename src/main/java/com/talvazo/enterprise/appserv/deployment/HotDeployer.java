/*
 * Polls a hot-deploy directory, deploys each new archive or directory it finds through the app
 * deployer, and then watches each deployed application so it can be reloaded or undeployed when
 * its source changes. start first clears stale unpacked copies using the persisted record file,
 * then runs checkHotdeploy once or on a fixed-delay schedule. Each check holds the deployer's
 * lock, runs the per-application watchers, lists directory entries not yet checked, and deploys
 * plain files before directories. Each attempt leaves a status flag file in the hot-deploy
 * directory and, on success, an entry in the record file. Per-application lifecycle listeners add
 * and remove watchers and records as applications load and are undeployed.
 */
package com.talvazo.enterprise.appserv.deployment;

import com.talvazo.enterprise.appserv.deployment.common.DeploymentContext;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.common.ModuleType;
import com.talvazo.enterprise.appserv.deployment.common.ObjectType;
import com.talvazo.enterprise.appserv.deployment.exception.DeploymentException;
import com.talvazo.enterprise.appserv.deployment.hotdeploy.HotdeployConfig;
import com.talvazo.enterprise.appserv.deployment.hotdeploy.HotdeployInfo;
import com.talvazo.enterprise.appserv.deployment.hotdeploy.HotdeployRecord;
import com.talvazo.enterprise.appserv.deployment.hotdeploy.HotdeployRecordFile;
import com.talvazo.enterprise.appserv.deployment.manager.ApplicationLifecycleEvent;
import com.talvazo.enterprise.appserv.deployment.manager.ApplicationLifecycleListener;
import com.talvazo.enterprise.appserv.deployment.resourcewatcher.ResourceChangeEvent;
import com.talvazo.enterprise.appserv.deployment.resourcewatcher.ResourceEventType;
import com.talvazo.enterprise.appserv.deployment.resourcewatcher.ResourceListener;
import com.talvazo.enterprise.appserv.deployment.resourcewatcher.ResourceWatcher;
import com.talvazo.enterprise.appserv.deployment.utils.FileUtils;
import com.talvazo.enterprise.appserv.deployment.utils.JarUtils;
import com.talvazo.enterprise.appserv.deployment.utils.StringUtils;
import com.talvazo.enterprise.appserv.deployment.utils.filefilter.CompositeFileFilter;
import com.talvazo.enterprise.appserv.deployment.utils.filefilter.FileFilter;
import com.talvazo.enterprise.appserv.deployment.utils.filefilter.WildcardFilePathFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dependencies arrive through setters. start reads hotdeployConfig, and in scheduled mode also
 * serverDeployContext, so these and appDeployer and deployConfig must be set before start is
 * called.
 */
public class HotDeployer implements DeploymentConstants {

    /**
     * Read once when the class loads. Boolean.parseBoolean is true only for "true" in any case, so
     * any other value turns off directory deploys and leaves archive files as the only entries
     * picked up.
     */
    private static final boolean hotdeployDirectory = Boolean.parseBoolean(System
            .getProperty(
                    "com.talvazo.enterprise.deployment.HotDeployer.hotdeployDirectory",
                    "true"));
    /**
     * When true, each check runs on a freshly created thread that the scheduled thread joins. The
     * check still finishes before the task returns. Defaults to false.
     */
    private static final boolean useNewThreadToHotdeploy = Boolean
            .parseBoolean(
                    System.getProperty(
                            "com.talvazo.enterprise.deployment.HotDeployer.useNewThreadToHotdeploy", "false"));
    /**
     * Name of the record file kept inside the hot-deploy directory. findUncheckedFiles skips this
     * name so the record file is never offered for deployment.
     */
    private static final String hotdeployRecordFileName = "hotdeploy.record";
    /**
     * Matched with a case-sensitive endsWith on the file name only, so "shop.WAR" is not treated
     * as an archive.
     */
    final private static String[] javaeeArchiveExtensions = new String[] {
            ".war", ".ear", ".jar", ".rar" };

    private static final Logger _logger = Logger
            .getLogger(HotDeployer.class.getName());

    private final HotdeployRecordManager hotdeployRecordManager = new HotdeployRecordManager();
    /**
     * Canonical paths already handed to a deploy attempt. An entry stays here, and is skipped by
     * later scans, until its watcher reports a change on it.
     */
    private final CheckedResources checkedResources = new CheckedResources();
    /**
     * Watchers of applications that have loaded or failed to load. All of them run at the start of
     * every check.
     */
    private final AppResourceWatchers appResourceWatchers = new AppResourceWatchers();

    private ServerDeployContext serverDeployContext;
    private AppDeployer appDeployer;
    private HotdeployConfig hotdeployConfig;
    private DeployConfig deployConfig;

    protected HotDeployer() {
    }

    /**
     * Handle of the repeating check. It stays null when hot deploy is disabled or runs only on
     * startup, and in those cases stop has nothing to cancel.
     */
    private ScheduledFuture<?> hotdeployTask = null;

    /**
     * Does nothing when hot deploy is disabled. Recovery from the record file runs before the
     * first check, so stale unpacked copies are gone before anything is deployed again.
     */
    synchronized public void start() {
        if (!hotdeployConfig.isEnabled()) {
            return;
        }

        // Catches and logs every Exception instead of letting it escape. With the standard
        // scheduled executors, a task that throws is not run again, so one failing check would end
        // all later polling.
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (useNewThreadToHotdeploy) {
                        Thread thread = new Thread() {
                            public void run() {
                                checkHotdeploy();
                            }
                        };
                        thread.start();
                        // join keeps the scheduled run from returning before the check ends, so
                        // fixed-delay runs cannot overlap. An interruption while waiting is caught
                        // below and logged.
                        thread.join();
                    } else {
                        checkHotdeploy();
                    }
                } catch (Exception t) {
                    _logger.log(
                            Level.WARNING,
                            String.format("Uncaugnt exception: %s",
                                    defaultIfNull(t.getMessage(), "")), t);
                }
            }
        };

        checkHotdeployRecords();

        if (hotdeployConfig.isOnlyOnStartup()) {
            checkTask.run();
        } else {
            // An initial delay of 0 runs the first check immediately. The interval from the
            // configuration is read as milliseconds and counts from the end of one check to the
            // start of the next.
            hotdeployTask = serverDeployContext.getScheduledService()
                    .scheduleWithFixedDelay(checkTask, 0,
                            hotdeployConfig.getCheckInterval(),
                            TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Each record pairs a source name in the hot-deploy directory with an application name under
     * the deploy location. If the source was removed while the server was down but the copy is
     * still there, the copy is deleted. Example: for record name "shop" and file "shop.war", if
     * hotdeploy/shop.war is missing and deploy/shop exists, deploy/shop is removed. Any failure,
     * including an unreadable record file, is logged and startup continues.
     */
    private void checkHotdeployRecords() {
        try {
            List<HotdeployRecord> records = new HotdeployRecordFile(new File(
                    hotdeployConfig.getDirectory(), hotdeployRecordFileName))
                    .getHotdeployRecords();
            for (HotdeployRecord record : records) {
                File originalLocation = new File(hotdeployConfig.getDirectory(), record.getFileName());
                File location = new File(deployConfig.getLocation(), record.getName());
                if (!originalLocation.exists() && location.exists()) {
                    FileUtils.deleteQuietly(location);
                }
            }
        } catch (Exception e) {
            _logger.log(Level.WARNING,
                    "Exception occurred while recovering from the record file.",
                    e);
        }
    }

    /**
     * Builds new parameters from the hot-deploy configuration for every attempt. The hot-deploy
     * flag set here is what hotdeployFile and hotdeployDirectory later read back through
     * getDeploymentParameters, to tell these applications apart from ones deployed another way.
     * Extra configured properties are copied on top of any defaults. The caller then fills in the
     * name, the locations and the module type.
     */
    protected DeploymentParameters newDeploymentParameters() {
        DeploymentParameters deployParams = new DeploymentParameters();

        deployParams.setVirtualServer(hotdeployConfig.getVirtualServer());
        deployParams.setSessionManager(hotdeployConfig.getSessionManager());
        deployParams.setJspPrecompile(hotdeployConfig.isJspPrecompile());
        deployParams.setValidateXml(hotdeployConfig.isXmlValidation());
        deployParams.setDelegate(hotdeployConfig.isDelegate());
        deployParams.setObjectType(ObjectType.USER);
        deployParams.setIsHotdeploy(true);
        deployParams.getProperties().putAll(hotdeployConfig.getProperties());

        return deployParams;
    }

    /**
     * cancel(false) lets a check that is already running finish. Deployed applications stay
     * deployed, and their watchers stay registered.
     */
    synchronized public void stop() {
        if (hotdeployTask != null) {
            hotdeployTask.cancel(false);
        }
    }

    protected void checkHotdeploy() {
        // The deployer lock is held across the whole check so a scan cannot interleave with other
        // deploy or undeploy work on the same applications; not this object's monitor, which start
        // holds while it waits for a check on startup.
        appDeployer.lock();
        try {
            doCheckHotdeploy();
        } finally {
            appDeployer.unlock();
        }
    }

    /**
     * Application watchers run before the scan, so changes to applications that are already
     * deployed are handled before new entries are picked up. Two passes over the same list make
     * every archive found in a scan deploy before any directory. When one entry fails, the error
     * is logged and the remaining entries are still processed.
     */
    private void doCheckHotdeploy() {
        appResourceWatchers.check();
        List<File> files = findUncheckedFiles();

        // Firstly deploy files
        for (File file : files) {
            try {
                if (file.isFile()) {
                    hotdeployFile(file);
                }
            } catch (Exception e) {
                _logger.log(
                        Level.SEVERE,
                        String.format(
                                "Failed to hotdeploy application %s due to the exception.",
                                file), e);
            }
        }

        // Secondly deploy directory
        if (hotdeployDirectory) {
            for (File file : files) {
                try {
                    if (file.isDirectory()) {
                        hotdeployDirectory(file);
                    }
                } catch (Exception e) {
                    _logger.log(
                            Level.SEVERE,
                            String.format(
                                    "Failed to hotdeploy application %s due to the exception.",
                                    file), e);
                }
            }
        }
    }

    /**
     * Running the checked-resources watcher first lets changed paths leave the checked set, so
     * this scan returns them again. Each returned entry is marked as checked before it is
     * deployed, so a failed deploy is not retried until the entry changes. Returns an empty list
     * when the directory is missing, is not a directory, or listFiles yields null or nothing.
     */
    private List<File> findUncheckedFiles() {
        checkedResources.check();

        List<File> uncheckedFiles = new ArrayList<File>();
        File hotdeployDir = hotdeployConfig.getDirectory();
        if (!hotdeployDir.exists() || !hotdeployDir.isDirectory()) {
            return uncheckedFiles;
        }

        File[] fileArr = hotdeployDir.listFiles();
        if (fileArr == null || fileArr.length <= 0) {
            return uncheckedFiles;
        }

        // generateDeployFlagFile and generateUndeployFlagFile write files ending in these
        // suffixes. Skipping them keeps markers such as "shop.war_deployed" from being deployed.
        // The list must stay in step with the one in deleteFlagFilesIfExists.
        String[] suffixes = new String[]{ "_deployed"
                                        , "_deployFailed"
                                        , "_undeployed"
                                        , "_undeployFailed"
                                        };
        try {
            for (File file : fileArr) {
                // Compares canonical paths, the same form that addCheckedResources stores, so one
                // entry reached through two different spellings is still recognised.
                if (checkedResources.containsResource(file.getCanonicalPath())) {
                    continue;
                }

                if (file.getName().equals(hotdeployRecordFileName)) {
                    continue;
                }

                boolean shouldDeploy = true;
                for (String suffix: suffixes) {
                    if (file.getName().endsWith(suffix)) {
                        shouldDeploy = false;
                        break;
                    }
                }

                if (shouldDeploy) {
                    checkedResources.addCheckedResources(file);
                    uncheckedFiles.add(file);
                }
            }
        } catch (IOException e) {
            _logger.log(Level.SEVERE, "Failed to check files due to the exception.", e);
        }

        return uncheckedFiles;
    }

    /**
     * The application name is the directory's own name. If the deployer already knows that name,
     * the directory is skipped: a hot-deployed application is already tracked by its listener, and
     * any other is logged at FINE. Otherwise the directory is deployed in place. Location and
     * original directory are the same File and no jar location is set, which later selects
     * DirHotdeployListener and marks the deploy as directory-deployed.
     */
    private void hotdeployDirectory(File dir) throws IOException {
        String appName = dir.getName();
        DeploymentParameters deployParams = appDeployer
                .getDeploymentParameters(appName);
        if (deployParams != null) {
            if (deployParams.isHotdeploy()) {
                return;
            }

            _logger.log(Level.FINE,
                    String.format(
                            "The application with name %s has already been deployed on server.",
                            appName));
            return;
        }

        HotdeployInfo hotdeployInfo = new HotdeployInfo();
        hotdeployInfo.setLocation(dir);
        hotdeployInfo.setOriginalDir(dir);
        hotdeployInfo.setName(appName);
        hotdeploy(hotdeployInfo);
    }

    /**
     * The application name is the file name passed through stripExtension. If an application with
     * that name exists, nothing is deployed. One not deployed by hot deploy gets a warning. For a
     * hot-deployed one, a different archive or a directory deploy with the same name is logged as
     * a clash, and the same archive is left to its own watcher. Otherwise the archive is unpacked
     * into the deploy location and deployed with the archive as its jar location.
     */
    protected void hotdeployFile(File file) throws IOException {
        String appName = null;

        if (isJavaeeArchiveFile(file)) {
            appName = StringUtils.stripExtension(file.getName());

            DeploymentParameters deployParams = appDeployer
                    .getDeploymentParameters(appName);
            if (deployParams != null) {
                if (!deployParams.isHotdeploy()) {
                    _logger.log(
                            Level.WARNING,
                            String.format(
                                    "The application with name %s has already been deployed on server.",
                                    appName));
                    return;
                }

                File deployedJarLocation = deployParams.getJarLocation();
                File deployedLocation = deployParams.getLocation();
                try {
                    if (deployedJarLocation != null) {
                        if (!FileUtils.isEqual(file, deployedJarLocation)) {
                            _logger.log(Level.SEVERE, String.format("The application %s with name %s has already been deployed on the server.", deployedJarLocation, appName));
                            return;
                        } else {
                            return;
                        }
                    } else if (deployedJarLocation == null && deployedLocation != null) {
                        _logger.log(Level.SEVERE, String.format("The application %s with name %s has already been deployed on the server.", deployedLocation, appName));
                        return;
                    } else if (deployedJarLocation != null && FileUtils.isEqual(file, deployedJarLocation)) {
                        return;
                    } else {
                        throw new IllegalStateException("Shouldn't be here.");
                    }
                } catch (Exception e) {
                    _logger.log(Level.FINE,
                            String.format("Failed to get the path of file."), e);
                    return ;
                }
            }

            // Any earlier unpacked copy is deleted first, so files that were dropped from the
            // archive do not survive in the unpacked tree.
            File unpackDir = new File(deployConfig.getLocation(), appName);
            FileUtils.deleteQuietly(unpackDir);
            JarUtils.unjar(file, unpackDir);

            HotdeployInfo hotdeployInfo = new HotdeployInfo();
            hotdeployInfo.setLocation(unpackDir);
            hotdeployInfo.setJarLocation(file);
            hotdeployInfo.setName(appName);
            hotdeploy(hotdeployInfo, true);
        } else {
            _logger.log(
                    Level.FINE,
                    String.format(
                            "Type of file '%s'=>'%s' is not supported. Current supported types are %s",
                            file.getName(), StringUtils.getExtension(file.getName()),
                            StringUtils.toString(Arrays.asList(javaeeArchiveExtensions))));
        }
    }

    private void hotdeploy(HotdeployInfo hotdeployInfo) {
        hotdeploy(hotdeployInfo, false);
    }

    /**
     * Module type is discovered from the archive for file deploys and from the directory
     * otherwise. Library modules get an empty virtual server. After deployApp, non-fatal
     * exceptions are only logged, then the record and the "_deployed" flag are written. On any
     * exception, the "_deployFailed" flag is written instead, and for archive deploys the unpacked
     * copy is deleted. A directory source is left as it is.
     */
    private void hotdeploy(HotdeployInfo hotdeployInfo, boolean isFileDeploy) {
        try {
            DeploymentParameters deployParams = newDeploymentParameters();
            deployParams.setName(hotdeployInfo.getName());
            deployParams.setLocation(hotdeployInfo.getLocation());
            deployParams.setJarLocation(hotdeployInfo.getJarLocation());

            File deployTargetFile = isFileDeploy ? hotdeployInfo
                    .getJarLocation() : hotdeployInfo.getLocation();
            deployParams.setModuleType(appDeployer.discoverModuleType(
                    deployTargetFile, true));

            if (ModuleType.LIBRARY.equals(deployParams.getModuleType())){
                deployParams.setVirtualServer("");
            } else if (ModuleType.WEB.equals(deployParams.getModuleType())) {
                try {
                    String contextRoot = appDeployer.getContextRoot(hotdeployInfo.getLocation());
                    String version = appDeployer.getVersion(hotdeployInfo.getLocation());
                    // The context root gets a leading slash and is cut at the first "##". Example:
                    // for application "shop", the value "shop##2" becomes "/shop##2" and then
                    // "/shop". A null or empty value becomes "/shop".
                    if (contextRoot == null || "".equals(contextRoot)) {
                        contextRoot = "/" + hotdeployInfo.getName();
                    } else if (!contextRoot.startsWith("/")) {
                        contextRoot = "/" + contextRoot;
                    }

                    String VERSION_MARKER = "##";
                    int versionIndex = contextRoot.indexOf(VERSION_MARKER);
                    if (versionIndex > -1) {
                        contextRoot = contextRoot.substring(0, versionIndex);
                    }

                    deployParams.setContextRoot(contextRoot);
                    deployParams.setVersion(version);
                } catch (IOException e) {
                }
            }

            // A deploy counts as directory-deployed exactly when there is no jar location, which
            // is only the case for directory sources.
            if (deployParams.getJarLocation() == null) {
                deployParams.setIsDirectoryDeployed(true);
            } else {
                deployParams.setIsDirectoryDeployed(false);
            }

            long startTime = System.currentTimeMillis();
            // The single listener passed here, chosen by the kind of source, is how later
            // lifecycle events for this application reach this class.
            DeploymentContext deployContext = appDeployer.deployApp(
                    deployParams,
                    Arrays.asList(new HotdeployListenerBase[] { createHotdeployLifecycleListener(hotdeployInfo) }));

            for (Throwable e : deployContext.getExceptions()) {
                _logger.log(Level.WARNING, "Non-fatal exception occurs while starting the application.", e);
            }

            long endTime = System.currentTimeMillis();
            _logger.info(String.format("%s was successfully deployed in %s ms.",
                    hotdeployInfo.getName(), String.valueOf(endTime - startTime)));

            // Reached only when deployApp returned without throwing. A failed deploy therefore
            // leaves no record, and recovery at the next start ignores it.
            hotdeployRecordManager.addRecord(hotdeployInfo);

            generateDeployFlagFile(hotdeployInfo, true);
        } catch (Exception e) {
            _logger.log(
                    Level.SEVERE,
                    String.format(
                            "Failed to hotdeploy application %s due to the exception.",
                            hotdeployInfo.getLocation()), e);
            generateDeployFlagFile(hotdeployInfo, false);
            if (hotdeployInfo.getJarLocation() != null) {
                FileUtils.deleteQuietly(hotdeployInfo.getLocation());
            }
        }
    }

    /**
     * The choice follows whether a jar location is set. Directory sources get a listener that
     * watches the directory and configured resources. Archives get one that watches the archive
     * file.
     */
    private HotdeployListenerBase createHotdeployLifecycleListener(
            HotdeployInfo hotdeployInfo) {
        if (hotdeployInfo.getJarLocation() == null) {
            return new DirHotdeployListener(hotdeployInfo);
        } else {
            return new FileHotdeployListener(hotdeployInfo);
        }
    }

    /**
     * The flag name is the source name plus a suffix, for example "shop.war_deployed" for an
     * archive or "shop_deployFailed" for directory "shop". The flag is created empty in the
     * hot-deploy directory. Earlier flags for the same source are deleted first, so only the
     * latest outcome is shown.
     */
    private void generateDeployFlagFile(HotdeployInfo hotdeployInfo, boolean success) {
        String name = getFlagFileName(hotdeployInfo);
        deleteFlagFilesIfExists(name);
        final String suffix = success? "_deployed" : "_deployFailed";
        final String fileName = name + suffix;
        File file = new File(hotdeployConfig.getDirectory(), fileName);

        createFileQuietly(file);
    }

    /**
     * Works like generateDeployFlagFile but with the undeploy suffixes, and it also removes any
     * deploy flag left from before.
     */
    private void generateUndeployFlagFile(HotdeployInfo hotdeployInfo, boolean success) {
        String name = getFlagFileName(hotdeployInfo);
        deleteFlagFilesIfExists(name);
        final String suffix = success? "_undeployed" : "_undeployFailed";
        final String fileName = name + suffix;

        File file = new File(hotdeployConfig.getDirectory(), fileName);

        createFileQuietly(file);
    }

    /**
     * For archives, the name keeps its extension. This is the same basis addRecord uses for a
     * record's file name, so flags and records name the source the same way.
     */
    private String getFlagFileName(HotdeployInfo hotdeployInfo) {
        if (hotdeployInfo.getJarLocation() != null) {
            return hotdeployInfo.getJarLocation().getName();
        } else {
            return hotdeployInfo.getOriginalDir().getName();
        }
    }

    /**
     * createNewFile returns false if the flag already exists, and that result is ignored. Failures
     * are only logged, so writing a flag never aborts deploy handling.
     */
    private void createFileQuietly(File file) {
        try {
            file.createNewFile();
        } catch (Exception e) {
            _logger.log(Level.WARNING, String.format("Failed to create new file: %s", file.getAbsolutePath()), e);
        }
    }

    /**
     * The argument is the flag base from getFlagFileName, not the application name. For an archive
     * it still carries its extension.
     */
    private void deleteFlagFilesIfExists(String appName) {
        String[] suffixes = new String[]{ "_deployed"
                , "_deployFailed"
                , "_undeployed"
                , "_undeployFailed"
        };

        for (String suffix : suffixes) {
            String fileName = appName + suffix;
            File file = new File(hotdeployConfig.getDirectory(), fileName);
            if (file.exists()) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    public void setAppDeployer(AppDeployer appDeployer) {
        this.appDeployer = appDeployer;
    }

    public HotdeployConfig getHotdeployConfig() {
        return hotdeployConfig;
    }

    public void setHotdeployConfig(HotdeployConfig hotdeployConfig) {
        this.hotdeployConfig = hotdeployConfig;
    }

    public void setDeployConfig(DeployConfig deployConfig) {
        this.deployConfig = deployConfig;
    }

    public ServerDeployContext getServerDeployContext() {
        return serverDeployContext;
    }

    public void setServerDeployContext(ServerDeployContext serverDeployContext) {
        this.serverDeployContext = serverDeployContext;
    }

    /**
     * Checks only the file name, so a directory whose name ends in ".war" would also match.
     * hotdeployFile is reached only for plain files.
     */
    private boolean isJavaeeArchiveFile(File file) {
        return isJavaeeArchiveFile(file.getName());
    }

    private boolean isJavaeeArchiveFile(String fileName) {
        for (String extension : javaeeArchiveExtensions) {
            if (fileName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used to pass an empty string instead of a null exception message into the log text.
     */
    private <T> T defaultIfNull(T t, T defaultValue) {
        return t == null ? defaultValue : t;
    }

    /**
     * Keeps records in memory, keyed by application name in a LinkedHashMap, so they are written
     * in deploy order. Adding under a name that already exists replaces the record but keeps its
     * original position. Every change writes all current records to the record file.
     */
    private class HotdeployRecordManager {
        final Map<String, HotdeployRecord> records = new LinkedHashMap<String, HotdeployRecord>();

        public void addRecord(HotdeployInfo hotdeployInfo) {
            try {
                HotdeployRecord record = new HotdeployRecord();
                record.setName(hotdeployInfo.getName());
                if (hotdeployInfo.getJarLocation() != null) {
                    record.setFileName(hotdeployInfo.getJarLocation().getName());
                } else {
                    record.setFileName(hotdeployInfo.getOriginalDir().getName());
                }
                // The map is updated before the write. A failed write therefore leaves the
                // in-memory record in place, and the next successful write includes it.
                records.put(record.getName(), record);
                persistenceRecords();
            } catch (Exception e) {
                _logger.log(Level.SEVERE,
                        "Failed to add hotdeploy record due to the following exception", e);
            }
        }

        public void removeRecord(HotdeployInfo hotdeployInfo) {
            removeRecord(hotdeployInfo.getName());
        }

        /**
         * Removing a name that is not present still writes the file. Failures are logged, without
         * the exception attached, and are not passed on to the caller.
         */
        public void removeRecord(String name) {
            try {
                records.remove(name);
                persistenceRecords();
            } catch (Exception e) {
                _logger.log(Level.SEVERE, String.format("Exception occurred while removing the hotdeploy record %s.", name));
            }
        }

        /**
         * Any write failure is wrapped in a RuntimeException so that the callers' catch blocks log
         * it.
         */
        private void persistenceRecords() {
            File hotdeployRecordFile = new File(hotdeployConfig.getDirectory(),
                    hotdeployRecordFileName);
            try {
                new HotdeployRecordFile(hotdeployRecordFile).writeHotdeployRecords(records.values());
            } catch (Exception e) {
                throw new RuntimeException(String.format(
                        "Cannot write records to file %s",
                        hotdeployRecordFile), e);
            }
        }
    }

    /**
     * Pairs a set of canonical paths with a watcher over the same paths. When the watcher reports
     * any change to one of them, the path is removed from both, so the next scan treats it as new.
     * The class is static and shares no state with the outer deployer.
     */
    private static class CheckedResources implements ResourceListener {
        private final ResourceWatcher resourcesWatcher = new ResourceWatcher();
        private final Set<String> checkedFiles = new HashSet<String>();

        public CheckedResources() {
            resourcesWatcher.addListener(this);
        }

        /**
         * Runs the watcher on the caller's thread. Its callbacks to resourceModified change
         * checkedFiles before findUncheckedFiles reads it.
         */
        public void check() {
            resourcesWatcher.run();
        }

        /**
         * Stores the canonical path so that lookups from findUncheckedFiles, which also use
         * canonical paths, match.
         */
        public void addCheckedResources(File file) {
            try {
                addCheckedResources(file.getCanonicalPath());
            } catch (IOException e) {
                throw new RuntimeException(e); // shouldn't be here.
            }
        }

        public void addCheckedResources(String filePath) {
            checkedFiles.add(filePath);
            resourcesWatcher.addWatch(filePath);
        }

        public void removeCheckedResources(String filePath) {
            checkedFiles.remove(filePath);
            resourcesWatcher.removeWatch(filePath);
        }

        public boolean containsResource(String filePath) {
            return checkedFiles.contains(filePath);
        }

        /**
         * Every event type, deletion included, drops the path. A rewritten entry is then offered
         * to hotdeployFile or hotdeployDirectory again, while a deleted one simply no longer
         * appears in the listing.
         */
        @Override
        public void resourceModified(
                Collection<ResourceChangeEvent> resourceChangeEvents) {
            for (ResourceChangeEvent event : resourceChangeEvents) {
                removeCheckedResources(event.getResourcePath());
            }
        }
    }

    /**
     * Holds the watchers of deployed applications in insertion order, so they run in the order the
     * applications were registered.
     */
    private static class AppResourceWatchers {
        private final Set<ResourceWatcher> appResourceWatchers = new LinkedHashSet<ResourceWatcher>();

        public void check() {
            // Iterates over a copy because running a watcher can call listeners that add or remove
            // watchers in this set. undeployed removes one, and changing the set during iteration
            // would throw ConcurrentModificationException.
            List<ResourceWatcher> appResourceWatchersCopy = new ArrayList<ResourceWatcher>(
                    appResourceWatchers);
            for (ResourceWatcher watcher : appResourceWatchersCopy) {
                try {
                    // One failing watcher is logged and the remaining watchers still run.
                    watcher.run();
                } catch (Exception e) {
                    _logger.log(Level.WARNING,
                            "Exception occrus while checking resources.", e);
                }
            }
        }

        public void addAppResourceWatcher(ResourceWatcher watcher) {
            appResourceWatchers.add(watcher);
        }

        public void removeAppResourceWatcher(ResourceWatcher watcher) {
            appResourceWatchers.remove(watcher);
        }
    }

    /**
     * Each application gets one listener that serves as its lifecycle listener and as the listener
     * of its own watcher. The watcher joins the shared set once the application has loaded or
     * failed to load, so a failed application is still watched and a fixed source gets picked up.
     * isStopped starts true, becomes false on LOADING and true again on UNLOADING. Subclasses
     * reload only while it is false.
     */
    private abstract class HotdeployListenerBase implements
            ApplicationLifecycleListener, ResourceListener {
        protected final ResourceWatcher resourceWatcher;
        protected final HotdeployInfo hotdeployInfo;
        protected boolean isStopped = true;

        public HotdeployListenerBase(HotdeployInfo hotdeployInfo) {
            this.hotdeployInfo = hotdeployInfo;
            resourceWatcher = new ResourceWatcher();
            resourceWatcher.addListener(this);
        }

        protected void beforeLoad() {
            isStopped = false;
        }

        protected void loaded() {
            startResourceWatcher();
        }

        protected void loadFailed() {
            startResourceWatcher();
        }

        protected void beforeUnload() {
            isStopped = true;
        }

        protected void unloaded() {
        }

        /**
         * The watcher is removed first so that later checks no longer run it. Then the
         * "_undeployed" flag is written and the record is dropped.
         */
        protected void undeployed() {
            stopResourceWatcher();
            generateUndeployFlagFile(hotdeployInfo, true);
            hotdeployRecordManager.removeRecord(hotdeployInfo);
        }

        /**
         * Dispatches on the target state. EXCEPTION counts as a load failure only when it is
         * reached from LOADING. Exceptions from any other state change nothing here.
         */
        @Override
        public void lifecycleEvent(ApplicationLifecycleEvent event) {
            switch (event.getTo()) {
            case LOADING:
                beforeLoad();
                break;
            case UNLOADING:
                beforeUnload();
                break;
            case LOADED:
                loaded();
                break;
            case UNLOADED:
                unloaded();
                break;
            case UNDEPLOYED:
                undeployed();
                break;
            case EXCEPTION:
                switch (event.getFrom()) {
                case LOADING:
                    loadFailed();
                    break;
                default:
                    break;
                }
            default:
                break;
            }
        }

        protected void startResourceWatcher() {
            appResourceWatchers.addAppResourceWatcher(resourceWatcher);
        }

        protected void stopResourceWatcher() {
            appResourceWatchers.removeAppResourceWatcher(resourceWatcher);
        }
    }

    /**
     * Watches the original directory, each configured resource path, and every file under the
     * application's location that matches a configured wildcard pattern.
     */
    private class DirHotdeployListener extends HotdeployListenerBase {

        public DirHotdeployListener(HotdeployInfo hotdeployInfo) {
            super(hotdeployInfo);
            initResourceWatcher();
        }

        /**
         * Configured entries without "*" are watched as paths relative to the application
         * location. Entries with "*" become wildcard filters. Files matching them are collected by
         * a single traversal here, when the listener is built. A failed traversal is logged, and
         * the explicit watches added before it still apply.
         */
        private void initResourceWatcher() {
            resourceWatcher.addWatch(hotdeployInfo.getOriginalDir());

            Set<String> wildcardResources = new LinkedHashSet<String>();
            for(String watchedResource : hotdeployConfig.getWatchedResources()){
                if (!watchedResource.contains("*")) {
                    resourceWatcher.addWatch(new File(
                            hotdeployInfo.getLocation(), watchedResource));
                }else{
                    wildcardResources.add(watchedResource);
                }
            }
            try {
                List<FileFilter> wildcardFilters = new ArrayList<FileFilter>();
                for(String wildcardResource : wildcardResources){
                    wildcardFilters.add(new WildcardFilePathFilter(wildcardResource));
                }

                FileFilter compositeFilter = new CompositeFileFilter(wildcardFilters.toArray(new FileFilter[wildcardFilters.size()]));
                List<File> watchedFiles = FileUtils.traverseDirectory(hotdeployInfo.getLocation(), compositeFilter);
                for(File watchedFile : watchedFiles){
                    resourceWatcher.addWatch(watchedFile);
                }
            } catch (IOException e) {
                _logger.log(Level.WARNING, String.format("Failed to traverse direcotry %s to match files.", hotdeployInfo.getOriginalDir()));
            }
        }

        /**
         * Deletion of the original directory requests an undeploy and ends the scan of the batch.
         * A change to any watched path other than the location itself requests a reload, but only
         * while the application is not stopped. For directory deploys the location and the
         * original directory are the same File, so a change reported on the directory itself does
         * not reload. A failed unload is logged and the load or undeploy still proceeds.
         */
        @Override
        public void resourceModified(
                Collection<ResourceChangeEvent> resourceChangeEvents) {
            try {
                boolean needReload = false;
                boolean needUndeploy = false;
                for (ResourceChangeEvent event : resourceChangeEvents) {
                    if (event.getType().equals(ResourceEventType.DELETED)
                            && FileUtils.isEqual(hotdeployInfo.getOriginalDir(),
                                    event.getResourcePath())) {
                        needUndeploy = true;
                        break;
                    }
                    if (event.getType().equals(ResourceEventType.CREATED)
                            || event.getType().equals(ResourceEventType.MODIFIED)) {
                        if (!FileUtils.isEqual(hotdeployInfo.getLocation(),
                                event.getResourcePath())) {
                            needReload = true;
                        }
                    }
                }

                if (needUndeploy) {
                    try {
                        appDeployer.unload(hotdeployInfo.getName());
                    } catch (Exception e) {
                        _logger.log(Level.SEVERE,
                                "Exception occurred while unloading the application.",
                                e);
                    }
                    appDeployer.undeploy(hotdeployInfo.getName());
                } else {
                    if (needReload && !isStopped) {
                        try {
                            appDeployer.unload(hotdeployInfo.getName());
                        } catch (Exception e) {
                            _logger.log(Level.SEVERE,
                                    "Exception occurred while unloading the application.",
                                    e);
                        }
                        appDeployer.load(hotdeployInfo.getName());
                    }
                }
            } catch (Exception e) {
                _logger.log(Level.SEVERE, defaultIfNull(e.getMessage(), ""), e);
            }
        }

        /**
         * For directory deploys the location is the source directory in the hot-deploy directory,
         * so it is deleted before the flag and record are handled.
         */
        protected void undeployed() {
            FileUtils.deleteQuietly(hotdeployInfo.getLocation());
            super.undeployed();
        }
    }

    /**
     * Watches only the archive file. A change to the archive requests a re-unpack and a reload.
     * Deletion of the archive or of the unpacked directory requests an undeploy.
     */
    private class FileHotdeployListener extends HotdeployListenerBase {

        /**
         * Set when the archive changes and used up by the next LOADING event, so the unpacked tree
         * matches the new archive before loading. It is cleared even if unpacking fails.
         */
        private boolean reunpackBeforeLoad = false;

        public FileHotdeployListener(HotdeployInfo hotdeployInfo) {
            super(hotdeployInfo);
            resourceWatcher.addWatch(hotdeployInfo.getJarLocation());
        }

        /**
         * Reads every event in the batch, and an undeploy request takes priority over a reload.
         * Errors in a returned context are gathered into one DeploymentException with each as a
         * suppressed exception. An unload failure is logged and processing continues. A load or
         * undeploy failure reaches the outer catch and is logged.
         */
        @Override
        public void resourceModified(
                Collection<ResourceChangeEvent> resourceChangeEvents) {
            try {

                boolean needReunpack = false;
                boolean needReload = false;
                boolean needUndeploy = false;
                for (ResourceChangeEvent event : resourceChangeEvents) {
                    if (event.getType().equals(ResourceEventType.CREATED)
                            || event.getType().equals(ResourceEventType.MODIFIED)) {
                        if (FileUtils.isEqual(event.getResourcePath(),
                                hotdeployInfo.getLocation())) {
                            continue;
                        } else if (FileUtils.isEqual(event.getResourcePath(),
                                hotdeployInfo.getJarLocation())) {
                            needReload = true;
                            needReunpack = true;
                        } else {
                            needReload = true;
                        }
                    } else if (event.getType().equals(ResourceEventType.DELETED)) {
                        if (FileUtils.isEqual(event.getResourcePath(),
                                hotdeployInfo.getJarLocation())
                                || FileUtils.isEqual(event.getResourcePath(),
                                        hotdeployInfo.getLocation())) {
                            needUndeploy = true;
                        }
                    }
                }

                if (needUndeploy) {
                    try {
                        DeploymentContext unloadContext = appDeployer.unload(hotdeployInfo.getName());
                        if (unloadContext.hasException()) {
                            DeploymentException dpEx = new DeploymentException(
                                    "Failure to unload application: " + hotdeployInfo.getName());
                            for (Throwable exception : unloadContext.getExceptions()){
                                dpEx.addSuppressed(exception);
                            }
                            throw dpEx;
                        }
                    } catch (Exception e) {
                        _logger.log(Level.SEVERE,
                                "Exception occurred while unloading the application.",
                                e);
                    }

                    DeploymentContext undeployContext = appDeployer.undeploy(hotdeployInfo.getName());
                    if (undeployContext.hasException()) {
                        DeploymentException dpEx = new DeploymentException(
                                "Failure to undeploy application: " + hotdeployInfo.getName());
                        for (Throwable exception : undeployContext.getExceptions()){
                            dpEx.addSuppressed(exception);
                        }
                        throw dpEx;
                    }
                } else {
                    // The re-unpack flag is set even while the application is stopped. Whenever
                    // the next load happens, it unpacks the new archive first.
                    if (needReunpack) {
                        reunpackBeforeLoad = true;
                    }
                    if (needReload && !isStopped) {
                        try {
                            DeploymentContext unloadContext = appDeployer.unload(hotdeployInfo.getName());
                            if (unloadContext.hasException()) {
                                DeploymentException dpEx = new DeploymentException(
                                        "Failure to unload application: " + hotdeployInfo.getName());
                                for (Throwable exception : unloadContext.getExceptions()){
                                    dpEx.addSuppressed(exception);
                                }
                                throw dpEx;
                            }
                        } catch (Exception e) {
                            _logger.log(Level.SEVERE,
                                    "Exception occurred while unloading the application.",
                                    e);
                        }

                        DeploymentContext loadContext = appDeployer.load(hotdeployInfo.getName());
                        if (loadContext.hasException()) {
                            DeploymentException dpEx = new DeploymentException(
                                    "Failure to load application: " + hotdeployInfo.getName());
                            for (Throwable exception : loadContext
                                    .getExceptions()) {
                                dpEx.addSuppressed(exception);
                            }
                            throw dpEx;
                        }
                    }
                }
            } catch (Exception e) {
                _logger.log(Level.SEVERE, defaultIfNull(e.getMessage(), ""), e);
            }
        }

        /**
         * Re-unpacks before isStopped is cleared, so the tree is replaced before the application
         * counts as running.
         */
        @Override
        protected void beforeLoad() {
            if (reunpackBeforeLoad) {
                try {
                    FileUtils.deleteQuietly(hotdeployInfo.getLocation());
                    JarUtils.unjar(hotdeployInfo.getJarLocation(), hotdeployInfo.getLocation());
                } catch (IOException e) {
                    _logger.log(Level.WARNING, e.getMessage(), e);
                } finally {
                    reunpackBeforeLoad = false;
                }
            }
            super.beforeLoad();
        }

        /**
         * Deletes both the unpacked tree and the archive in the hot-deploy directory. The parent
         * then writes the "<archive>_undeployed" flag and drops the record.
         */
        @Override
        protected void undeployed() {
            FileUtils.deleteQuietly(hotdeployInfo.getLocation());
            FileUtils.deleteQuietly(hotdeployInfo.getJarLocation());
            super.undeployed();
        }

        /**
         * Local helper with the same behaviour as the outer defaultIfNull. It keeps log messages
         * non-null.
         */
        private <T> T defaultIfNull(T obj, T def) {
            return (obj != null) ? obj : def;
        }
    }

}
