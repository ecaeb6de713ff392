/*
 * Builds one EjbModule from an application file. It reads the descriptors found at the file's URL,
 * parses ejb-jar.xml when one is present, and gathers the manifest class-path URLs and embedded
 * JAR URLs. setFile must run before createEjbModule, because that method and getClassLoader both
 * read the file, URL and path it sets. A single class loader serves the EJB module and is also the
 * parent of the client module's loader; it is either given through setClassloader or built lazily
 * and cached.
 */
package com.talvazo.enterprise.ejb.config.deploymentloader;

import com.talvazo.enterprise.appserver.common.util.ManifestUtils;
import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.ClassLoaderUtil;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.config.EjbModule;
import com.talvazo.enterprise.ejb.config.ReadDescriptors;
import com.talvazo.enterprise.ejb.jee.EjbJar;
import com.talvazo.enterprise.ejb.util.URLs;
import com.talvazo.enterprise.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 加载复数jar为一个EjbModule
 */
public class EjbModuleLoader {

    private static final Logger logger = LoggerUtils.getLogger();

    private File appFile;
    private URL appUrl;
    private String appPath;

    private String appId;
    private String moduleId;

    /**
     * Parent of the deployment class loader built in getClassLoader; it is ignored when a class
     * loader is set directly.
     */
    private ClassLoader parentClassLoader = LoaderUtils.getBESClassLoader();
    private ClassLoader classloader;

    public void setFile(File appFile) throws BESException {
        this.appFile = appFile;
        this.appUrl = LoaderUtils.getFileUrl(appFile);
        this.appPath = LoaderUtils.getCanonicalPath(appFile);
    }

    public void setParentClassLoader(ClassLoader parentClassLoader) {
        this.parentClassLoader = parentClassLoader;
    }

    public void setClassloader(ClassLoader classloader) {
        this.classloader = classloader;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * ejb-jar.xml is optional, and without it the module gets a null EjbJar; stream failures while
     * parsing it become BESException.
     */
    public EjbModule createEjbModule() throws BESException {
        EjbJar ejbJar = null;
        Map<String, URL> descriptors = DescriptorUtils.getDescriptors(appUrl);
        URL ejbJarXmlUrl = descriptors.get("ejb-jar.xml");
        if (ejbJarXmlUrl != null) {
            try {
                ejbJar = ReadDescriptors.readEjbJar(ejbJarXmlUrl.openStream());
            } catch (IOException e) {
                throw new BESException(e);
            }
        }
        // getClassLoader is first called here, so the loader already exists when the client module
        // later takes it as its parent.
        EjbModule ejbModule = new EjbModule(getClassLoader(), moduleId, appPath, ejbJar, null);
        ejbModule.getAltDDs().putAll(descriptors);
        ejbModule.getManifestClassPathUrls().addAll(ManifestUtils.getManifestClassPathUrls(appFile));
        ejbModule.getEmbeddedUrls().addAll(getEmbeddedJarFile());
        if (appPath != null) {
            ejbModule.getWatchedResources().add(appPath);
        }
        // Only a descriptor reached through a file: URL is added as a watched path.
        if (ejbJarXmlUrl != null && "file".equals(ejbJarXmlUrl.getProtocol())) {
            ejbModule.getWatchedResources().add(URLs.toFilePath(ejbJarXmlUrl));
        }

        // 创建java client jar包的ClientModule模块
        ClientModule clientModule = createClientModule();
        ejbModule.setClientModule(clientModule);

        //添加 Webservices
        WebServiceUtils.addWebservices(ejbModule);

        return ejbModule;
    }

    /**
     * The client module is built from the same file and ids, with this module's class loader as
     * its parent.
     */
    private ClientModule createClientModule() throws BESException {
        ClientModuleLoader clientModuleLoader = new ClientModuleLoader();
        clientModuleLoader.setFile(appFile);
        clientModuleLoader.setParentClassLoader(getClassLoader());
        clientModuleLoader.setAppId(appId);
        clientModuleLoader.setModuleId(moduleId);
        return clientModuleLoader.createClientModule();
    }

    /**
     * 查找应用中嵌入的jar文件
     */
    private List<URL> getEmbeddedJarFile() {
        List<URL> urlList = new ArrayList<>();
        try {
            List<File> jarFiles = LoaderUtils.findJarsRecursive(appFile);
            urlList.addAll(LoaderUtils.filesToUrls(jarFiles));
        } catch (Exception e) {
            logger.warn("Unexpected error occurred while getting embedded JAR file.", e);
        }
        return urlList;
    }

    /**
     * Builds the URL array with the application URL first, then the manifest class-path entries,
     * then the embedded JARs, and caches the loader for later calls.
     */
    private ClassLoader getClassLoader() {
        if (classloader == null) {
            List<URL> classPaths = ManifestUtils.getManifestClassPathUrls(appFile);
            classPaths.add(0, appUrl);
            List<URL> embeddedJars = getEmbeddedJarFile();
            classPaths.addAll(embeddedJars);

            URL[] classpath = classPaths.toArray(new URL[0]);
            classloader = ClassLoaderUtil.createDeploymentClassLoader(appId, classpath, parentClassLoader);
        }
        return classloader;
    }
}
