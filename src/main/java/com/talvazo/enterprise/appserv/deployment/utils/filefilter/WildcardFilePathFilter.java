package com.talvazo.enterprise.appserv.deployment.utils.filefilter;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Accepts the files whose relative path matches a wildcard pattern: '?' is one character and '*'
 * any characters within a path segment, '**' any characters across segments. For example
 * "WEB-INF/*.xml" or "**&#47;*.properties".
 */
public class WildcardFilePathFilter implements FileFilter {

    private final Pattern pattern;

    public WildcardFilePathFilter(String wildcard) {
        StringBuilder regex = new StringBuilder();
        // Backslashes become '/', so a Windows-style pattern matches the '/'-separated relative
        // paths.
        String path = wildcard.replace('\\', '/');
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '*' && i + 1 < path.length() && path.charAt(i + 1) == '*') {
                i++;
                if (i + 1 < path.length() && path.charAt(i + 1) == '/') {
                    // "**/" also matches no directory at all
                    i++;
                    regex.append("(.*/)?");
                } else {
                    regex.append(".*");
                }
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                // Every other character is quoted, so '.' and '+' are literal.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        this.pattern = Pattern.compile(regex.toString());
    }

    @Override
    public boolean accept(File file, String relativePath) {
        // The whole path must match: "*.xml" accepts "web.xml" but not "WEB-INF/web.xml".
        return pattern.matcher(relativePath).matches();
    }
}
