package com.talvazo.enterprise.ejb.appclient;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Checks on the client jar given to the launcher, and the client group a jar may name.
 */
public final class ClientModuleUtils {

    /**
     * The manifest attribute of a jar that stands for a group of client jars: their file names,
     * separated by commas or blanks, in the jar's directory.
     */
    public static final String APPCLIENT_GROUP = "Bes-AppClient-Group";

    private ClientModuleUtils() {
    }

    /**
     * The file must be a readable jar.
     *
     * @param useJavaAgent true when the jar was given to the java agent, for the message
     */
    public static void validateClientJarFile(File clientJarFile, boolean useJavaAgent) throws AppClientException {
        String what = (useJavaAgent ? "The client jar given to the java agent " : "The client jar ") + clientJarFile.getPath();
        // The checks run in this order so the message names the first one that fails: missing,
        // then unreadable, then not a jar.
        if (!clientJarFile.isFile()) {
            throw new AppClientException(what + " does not exist!");
        }
        if (!clientJarFile.canRead()) {
            throw new AppClientException(what + " cannot be read!");
        }
        try (JarFile jar = new JarFile(clientJarFile)) {
            // Opening the file makes a non-zip file fail here; a jar with no manifest still
            // passes.
            jar.getManifest();
        } catch (IOException e) {
            throw new AppClientException(what + " is not a jar file!", e);
        }
    }

    /** The group value of the jar's manifest, or null. */
    public static String extractBesAppClientGroup(File clientJarFile) throws AppClientException {
        try (JarFile jar = new JarFile(clientJarFile)) {
            Manifest manifest = jar.getManifest();
            // Null both when the jar has no manifest and when the attribute is absent.
            return manifest == null ? null : manifest.getMainAttributes().getValue(APPCLIENT_GROUP);
        } catch (IOException e) {
            throw new AppClientException("Failure to read the manifest of " + clientJarFile.getPath() + "!", e);
        }
    }

    /** The jar of the group that name (the -name option) picks. */
    public static String selectClientFromGroup(String group, String name) throws AppClientException {
        // e.g. "a.jar, b.jar  c.jar" gives [a.jar, b.jar, c.jar]; blanks around the whole value
        // are dropped first.
        List<String> members = Arrays.asList(group.trim().split("[,\\s]+"));
        if (name == null || "".equals(name.trim())) {
            throw new AppClientException("Should provide the -name option to pick one of the client group " + members + "!");
        }
        // The name is trimmed and must then match a member exactly, case included.
        if (!members.contains(name.trim())) {
            throw new AppClientException("The client group " + members + " has no " + name + "!");
        }
        return name.trim();
    }
}
