package com.talvazo.enterprise.appserv.deployment.utils.filefilter;

import java.io.File;

/**
 * Selects files found under a directory.
 */
public interface FileFilter {

    /**
     * @param file the file
     * @param relativePath its path under the directory searched, with '/' separators
     */
    boolean accept(File file, String relativePath);
}
