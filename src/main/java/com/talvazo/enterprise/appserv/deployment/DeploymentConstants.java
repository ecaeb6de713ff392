package com.talvazo.enterprise.appserv.deployment;

/**
 * Switches of the deployment.
 */
public interface DeploymentConstants {

    /**
     * Whether a library deployed as a directory has the archives inside it merged in place (see
     * JarUtils.extractCarFileInDirectory). Off: a user's directory is not changed; libraries
     * deployed from an archive are merged in their unpacked copy either way.
     */
    boolean SUPPORT_OPENAS = false;
}
