package com.talvazo.enterprise.appserv.deployment.hotdeploy;

import java.io.File;

/**
 * One hot-deployed application: its name, where it runs from (location), and what was dropped
 * in the hot-deploy directory (the archive, jarLocation, or the directory, originalDir).
 */
public class HotdeployInfo {

    /**
     * This is a plain holder: the setters accept any value, null included, and nothing here checks
     * that location matches the dropped archive or directory.
     */
    private String name;
    private File location;
    private File originalDir;
    private File jarLocation;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getLocation() {
        return location;
    }

    public void setLocation(File location) {
        this.location = location;
    }

    public File getOriginalDir() {
        return originalDir;
    }

    public void setOriginalDir(File originalDir) {
        this.originalDir = originalDir;
    }

    public File getJarLocation() {
        return jarLocation;
    }

    public void setJarLocation(File jarLocation) {
        this.jarLocation = jarLocation;
    }
}
