/*
 * Converts a URL to a local file path through its URI, and when the URL is not a valid file URI,
 * by percent-decoding its path as UTF-8.
 */
package com.talvazo.enterprise.ejb.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class URLs {

    private URLs() {
    }

    /**
     * The local path of a file: URL (escapes such as %20 decoded).
     */
    public static String toFilePath(URL url) {
        try {
            return new File(url.toURI()).getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
            // URLDecoder also turns each '+' into a space.
            return new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).getPath();
        }
    }
}
