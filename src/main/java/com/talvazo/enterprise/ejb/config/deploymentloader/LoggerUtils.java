/*
 * Holds the single logger of the module loaders, created once when the class loads and named as
 * the "loader" child of the deployment category.
 */
package com.talvazo.enterprise.ejb.config.deploymentloader;

import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.logger.Logger;
import com.talvazo.enterprise.logger.LoggerFactory;

public final class LoggerUtils {

    private static final Logger logger = LoggerFactory.getLogger(LogCategory.DEPLOYMENT.createChild("loader").getName());

    private LoggerUtils() {
    }

    /** The logger of the module loaders. */
    public static Logger getLogger() {
        return logger;
    }
}
