/*
 * Assembles a ClientModule from a jar or directory. The setters record the file, its URL and
 * canonical path, and the ids. createClientModule then reads the descriptors found by
 * DescriptorUtils, parses the client descriptor and the manifest's Main-Class, and builds a
 * deployment class loader over the module and its manifest Class-Path.
 */
package com.talvazo.enterprise.ejb.config.deploymentloader;

import com.talvazo.enterprise.appserver.common.util.ManifestUtils;
import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.ClassLoaderUtil;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.config.ReadDescriptors;
import com.talvazo.enterprise.ejb.jee.ApplicationClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Builds the ClientModule of a jar or directory: its Main-Class and META-INF/application-client.xml.
 */
public class ClientModuleLoader {

    private File file;
    private URL fileUrl;
    private String path;
    private String appId;
    private String moduleId;
    /**
     * This loader is the parent of the module's loader unless setParentClassLoader replaces it.
     */
    private ClassLoader parentClassLoader = LoaderUtils.getBESClassLoader();

    /**
     * Must be called before createClientModule, which refuses to run without a file.
     */
    public void setFile(File file) throws BESException {
        this.file = file;
        this.fileUrl = LoaderUtils.getFileUrl(file);
        this.path = LoaderUtils.getCanonicalPath(file);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setParentClassLoader(ClassLoader parentClassLoader) {
        this.parentClassLoader = parentClassLoader;
    }

    public ClientModule createClientModule() throws BESException {
        if (file == null) {
            throw new BESException("No client module file set");
        }
        Map<String, URL> descriptors = DescriptorUtils.getDescriptors(fileUrl);
        // Without an application-client.xml, the module gets an empty descriptor rather than null.
        ApplicationClient applicationClient = new ApplicationClient();
        URL descriptor = descriptors.get("application-client.xml");
        if (descriptor != null) {
            try {
                // The reader closes the stream it is given.
                applicationClient = ReadDescriptors.readApplicationClient(descriptor.openStream());
            } catch (IOException e) {
                throw new BESException(e);
            }
        }
        String mainClass = null;
        URL manifestUrl = descriptors.get("MANIFEST.MF");
        if (manifestUrl != null) {
            try (InputStream in = manifestUrl.openStream()) {
                // Null when the manifest has no Main-Class attribute.
                mainClass = new Manifest(in).getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
            } catch (IOException e) {
                throw new BESException(e);
            }
        }
        List<URL> classPath = ManifestUtils.getManifestClassPathUrls(file);
        // The module's own URL goes first, ahead of the manifest Class-Path entries.
        classPath.add(0, fileUrl);
        ClassLoader classLoader = ClassLoaderUtil.createDeploymentClassLoader(appId, classPath.toArray(new URL[0]), parentClassLoader);
        ClientModule clientModule = new ClientModule(applicationClient, classLoader, path, mainClass, moduleId);
        // Every descriptor found, the manifest included, is kept among the module's alternate
        // descriptors.
        clientModule.getAltDDs().putAll(descriptors);
        return clientModule;
    }
}
