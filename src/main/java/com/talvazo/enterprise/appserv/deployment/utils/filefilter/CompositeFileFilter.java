package com.talvazo.enterprise.appserv.deployment.utils.filefilter;

import java.io.File;

/**
 * Accepts a file that one of its filters accepts; with no filters, none.
 */
public class CompositeFileFilter implements FileFilter {

    private final FileFilter[] filters;

    public CompositeFileFilter(FileFilter... filters) {
        // The array is held as given and is not copied.
        this.filters = filters;
    }

    @Override
    public boolean accept(File file, String relativePath) {
        // Stops at the first filter that accepts; later filters are not called.
        for (FileFilter filter : filters) {
            if (filter.accept(file, relativePath)) {
                return true;
            }
        }
        return false;
    }
}
