package com.talvazo.tools.mergejar;

import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Helpers of the merge tool: reading its settings and matching jar and entry names.
 * A value holds items split by {@link MergeConfig#VALUE_SPLIT}; an item may end with the attribute
 * ";ignoreCase=true".
 */
public class MergeJarUtils
{
    private static final String CLIENT_CONFIG_FILE_NAME = "client.properties";

    /**
     * Opens a properties file; a directory stands for the client.properties it holds.
     */
    public static InputStream readProperties(File file) throws FileNotFoundException
    {
        if (file.isDirectory())
            file = new File(file, CLIENT_CONFIG_FILE_NAME);
        return new FileInputStream(file);
    }

    /**
     * Splits a value into its items, each keeping its attribute; null for no value.
     */
    public static Set<String> string2Strings(String value)
    {
        // No value gives null, not an empty set; the matchers treat null as matching nothing.
        if (value == null || value.trim().isEmpty())
            return null;

        Set<String> strings = new LinkedHashSet<String>();
        for (String item : value.split(MergeConfig.VALUE_SPLIT))
        {
            // Blank items from doubled separators are dropped, and the set keeps the first order
            // and drops repeats.
            if (!item.trim().isEmpty())
                strings.add(item.trim());
        }
        return strings;
    }

    /**
     * Compiles each item of a value as a regular expression; null for no value.
     */
    public static Set<Pattern> string2Patterns(String value)
    {
        Set<String> items = string2Strings(value);
        if (items == null)
            return null;

        Set<Pattern> patterns = new LinkedHashSet<Pattern>();
        for (String item : items)
        {
            String[] parts = splitAttribute(item);
            // Only a true ignoreCase attribute makes the expression case-insensitive.
            patterns.add(Pattern.compile(parts[0], isIgnoreCase(parts[1]) ? Pattern.CASE_INSENSITIVE : 0));
        }
        return patterns;
    }

    /**
     * Creates an instance of each filter class named in the value.
     */
    public static List<JarEntryFilter> string2JarEntryFilters(String value) throws ClassNotFoundException
    {
        List<JarEntryFilter> filters = new ArrayList<JarEntryFilter>();
        Set<String> names = string2Strings(value);
        if (names == null)
            return filters;

        for (String name : names)
        {
            // A ClassNotFoundException passes to the caller; the class needs a no-argument
            // constructor this code can call.
            Class<?> filterClass = Class.forName(name);
            try
            {
                filters.add((JarEntryFilter) filterClass.getDeclaredConstructor().newInstance());
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalArgumentException("Cannot create jar entry filter " + name, e);
            }
        }
        return filters;
    }

    /**
     * Replaces each ${name} by the system property of that name; unknown names stay as they are.
     */
    public static String replaceSystemProperty(String value)
    {
        return SystemPropertyConstants.replace(value);
    }

    /**
     * Whether a file matches one of the wildcard patterns ("**" any path, "*" and "?" within a name).
     * A pattern without "/" is matched against the file name, one with "/" against the path.
     */
    public static boolean matchFile(Set<String> patterns, String path)
    {
        if (patterns == null)
            return false;

        // Without a '/', lastIndexOf gives -1, so the name is the whole path.
        String name = path.substring(path.lastIndexOf('/') + 1);
        for (String item : patterns)
        {
            String[] parts = splitAttribute(item);
            String target = parts[0].contains("/") || parts[0].equals(MergeConfig.ALL_FILE) ? path : name;
            Pattern pattern = Pattern.compile(wildcard2Regex(parts[0]), isIgnoreCase(parts[1]) ? Pattern.CASE_INSENSITIVE : 0);
            if (pattern.matcher(target).matches())
                return true;
        }
        return false;
    }

    /**
     * Whether the name wholly matches one of the patterns.
     */
    public static boolean matchEntry(Set<Pattern> patterns, String name)
    {
        if (patterns == null)
            return false;

        for (Pattern pattern : patterns)
        {
            if (pattern.matcher(name).matches())
                return true;
        }
        return false;
    }

    private static String wildcard2Regex(String wildcard)
    {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < wildcard.length(); i++)
        {
            char c = wildcard.charAt(i);
            if (wildcard.startsWith("**/", i))
            {
                regex.append("(.*/)?");
                i += 2;
            }
            else if (wildcard.startsWith(MergeConfig.ALL_FILE, i))
            {
                regex.append(".*");
                i++;
            }
            else if (c == '*')
                regex.append("[^/]*");
            else if (c == '?')
                regex.append("[^/]");
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    // {item, attribute or null}; only a trailing ignoreCase attribute is taken apart
    private static String[] splitAttribute(String item)
    {
        // Only the last separator counts, and an attribute that does not start with
        // REGEX_IGNORE_CASE stays part of the item.
        int index = item.lastIndexOf(MergeConfig.ATTRIBUTE_SPLIT);
        if (index >= 0 && item.substring(index + 1).trim().startsWith(MergeConfig.REGEX_IGNORE_CASE))
            return new String[] { item.substring(0, index).trim(), item.substring(index + 1).trim() };
        return new String[] { item, null };
    }

    private static boolean isIgnoreCase(String attribute)
    {
        if (attribute == null)
            return false;
        // The limit of 2 keeps any further separators in the value; parseBoolean ignores case, so
        // "TRUE" counts and any other text is false.
        String[] evaluation = attribute.split(MergeConfig.EVALUATION_SPLIT, 2);
        return evaluation.length == 2 && MergeConfig.REGEX_IGNORE_CASE.equals(evaluation[0].trim())
                        && Boolean.parseBoolean(evaluation[1].trim());
    }
}
