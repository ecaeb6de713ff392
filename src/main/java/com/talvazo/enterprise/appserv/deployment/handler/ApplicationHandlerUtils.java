package com.talvazo.enterprise.appserv.deployment.handler;

import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;

import java.io.File;
import java.io.IOException;

/**
 * Helpers of the deployment handlers.
 */
public final class ApplicationHandlerUtils {

    /**
     * This is the instance root property name between the token delimiters, the form the
     * configuration translates back when read.
     */
    private static final String INSTANCE_ROOT_VARIABLE =
            SystemPropertyConstants.TOKEN_OPEN + SystemPropertyConstants.INSTANCE_ROOT_PROPERTY + SystemPropertyConstants.TOKEN_CLOSE;

    private ApplicationHandlerUtils() {
    }

    /**
     * The path as the configuration stores it: a path under the instance root starts with
     * ${com.talvazo.instanceRoot}, which is translated back when the configuration is read.
     */
    public static String formatFileLocationForStoring(String path) {
        String instanceRoot = System.getProperty(SystemPropertyConstants.INSTANCE_ROOT_PROPERTY);
        // Without a path or an instance root there is nothing to shorten, so the path is returned
        // as it is.
        if (path == null || instanceRoot == null) {
            return path;
        }
        String root;
        try {
            // The root is made canonical so links and .. in the property do not stop a match; the
            // absolute path is the fallback. The incoming path is compared as given.
            root = new File(instanceRoot).getCanonicalPath();
        } catch (IOException e) {
            root = new File(instanceRoot).getAbsolutePath();
        }
        if (path.equals(root)) {
            return INSTANCE_ROOT_VARIABLE;
        }
        // The separator check keeps a sibling such as /srv/inst2 from matching root /srv/inst;
        // /srv/inst/apps/a becomes the token followed by /apps/a.
        if (path.startsWith(root + File.separator)) {
            return INSTANCE_ROOT_VARIABLE + path.substring(root.length());
        }
        return path;
    }
}
