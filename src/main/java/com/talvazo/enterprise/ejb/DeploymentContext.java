package com.talvazo.enterprise.ejb;

import java.util.Arrays;
import java.util.Properties;

/**
 * What every deployment has: its id, its key on the wire, its class loader and properties.
 */
public class DeploymentContext {

    private final String id;

    private final DeploymentContextKey key;

    private final ClassLoader classLoader;

    /**
     * The context's one mutable part: getProperties returns this object itself, so callers change
     * the deployment's own settings.
     */
    private final Properties properties = new Properties();

    public DeploymentContext(String id, DeploymentContextKey key, ClassLoader classLoader) {
        this.id = id;
        this.key = key;
        this.classLoader = classLoader;
    }

    public String getId() {
        return id;
    }

    public DeploymentContextKey getKey() {
        return key;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * The raw key of a deployment as clients send it; equal when the bytes are.
     */
    public static class DeploymentContextKey {

        /**
         * Kept as given, not copied; equals and hashCode read its bytes, so they must not change
         * while the key sits in a hash map or set.
         */
        private final byte[] deploymentKey;

        public DeploymentContextKey(byte[] deploymentKey) {
            this.deploymentKey = deploymentKey;
        }

        public byte[] getDeploymentKey() {
            return deploymentKey;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof DeploymentContextKey
                && Arrays.equals(deploymentKey, ((DeploymentContextKey) obj).deploymentKey);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(deploymentKey);
        }

        @Override
        public String toString() {
            // Bytes 1, 2 and 3 print as "[1, 2, 3]".
            return Arrays.toString(deploymentKey);
        }
    }
}
