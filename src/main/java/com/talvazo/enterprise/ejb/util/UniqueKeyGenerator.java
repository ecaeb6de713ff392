/*
 * Turns a deployment id into a 16-byte MD5 digest through one shared instance and one shared
 * MessageDigest made at class load. If MD5 is unavailable, the failure is logged at load and every
 * getUniqueKey call then throws.
 */
package com.talvazo.enterprise.ejb.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to generate unique key.
 * 
 */
public class UniqueKeyGenerator {
    
    private static UniqueKeyGenerator _instance = null;
    
    private static final Logger _logger = Logger.getLogger(LogCategory.EJB.getName());
    
    private static MessageDigest digest;
    
    static {
        _instance = new UniqueKeyGenerator();
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            _logger.log(Level.SEVERE, "Error get MD5 message digest", ex);
        }
    }
    
    private UniqueKeyGenerator() {
    }
    
    public static UniqueKeyGenerator getInstance() {
        return _instance;
    }
    
    /**
     * Synchronized because the shared digest keeps state across reset, update and digest, so
     * concurrent calls would mix inputs.
     */
    public synchronized byte[] getUniqueKey(String deploymentId) {
        if (digest == null) {
            _logger.log(Level.SEVERE, "Could not get MessageDigest instance of MD5!");
            throw new RuntimeException("Can't generate uniqueId for application: " + 
                deploymentId + ", Could not get MessageDigest instance of MD5!");
        }
        digest.reset();
        // getBytes uses the platform default charset, so the same id yields the same key only
        // under the same charset.
        digest.update(deploymentId.getBytes());
        return digest.digest();
    }
}
