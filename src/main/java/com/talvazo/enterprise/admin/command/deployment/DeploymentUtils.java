package com.talvazo.enterprise.admin.command.deployment;

import com.talvazo.enterprise.appserv.deployment.AppDeployer;

/**
 * Checks of the deployment commands.
 */
public class DeploymentUtils {

    private DeploymentUtils() {
    }

    /** @return true when no deployed application has the name */
    public static boolean validateInvalidName(String name) {
        // The names are a copy taken at this moment, so nothing holds the name for the caller
        // afterwards.
        return !AppDeployer.getInstance().findAllAppNames().contains(name);
    }
}
