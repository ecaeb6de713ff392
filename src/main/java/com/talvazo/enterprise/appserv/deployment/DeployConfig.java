package com.talvazo.enterprise.appserv.deployment;

import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;

import java.io.File;

/**
 * Where the deployment keeps its files, under the instance root: the unpacked applications
 * (applications/), the copies of the archives they were deployed from (archives/), the files
 * of passivated sessions (work/passivated/) and the client stubs (client-stubs/), each in a
 * directory named after the application.
 */
public class DeployConfig {

    private final String instanceRoot;

    public DeployConfig() {
        // Without the property, the root is the working directory.
        this(System.getProperty(SystemPropertyConstants.INSTANCE_ROOT_PROPERTY, "."));
    }

    public DeployConfig(String instanceRoot) {
        // Made absolute once, so every location below is absolute however the root was given.
        this.instanceRoot = new File(instanceRoot).getAbsolutePath();
    }

    /** The directory of the unpacked applications. */
    public String getLocation() {
        return instanceRoot + File.separator + "applications";
    }

    /** The directory of the archives applications were deployed from. */
    public String getAppLocation() {
        return instanceRoot + File.separator + "archives";
    }

    public String getPassivationLocation() {
        return instanceRoot + File.separator + SystemPropertyConstants.WORK_DIR + File.separator + "passivated";
    }

    public String getClientStubLocation() {
        return instanceRoot + File.separator + SystemPropertyConstants.CLIENT_STUB_DIR;
    }
}
