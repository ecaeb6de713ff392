/*
 * Keeps the process-wide current configuration. load parses a file into a DOM, strips
 * whitespace-only text, and publishes a new instance whose ConfigBeanLocator has Server.class as
 * its root bean type. getInstance loads the default file on first use, using double-checked
 * locking on the volatile field. Both paths lock the class, so a first-use load cannot race an
 * explicit load. Each load replaces the instance, and earlier instances keep their own locator and
 * document.
 */
package com.talvazo.enterprise.config.parse;

import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.ejb.util.LogCategory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the loaded server configuration. {@link #load(File)} reads a file and makes it the current
 * one; {@link #getInstance()} loads the default file,
 * {@code ${com.talvazo.installRoot}/conf/server.config} (or server.xml), on first use.
 */
public class ConfigServiceGlobals {

    private static final Logger logger =
            Logger.getLogger(LogCategory.CONFIGURATION.createChild("parse").getName());

    private static volatile ConfigServiceGlobals instance;

    private final ConfigBeanLocator locator;

    private ConfigServiceGlobals(ConfigBeanLocator locator) {
        this.locator = locator;
    }

    public static ConfigServiceGlobals getInstance() {
        // Reads the volatile field once into a local, so the fast path returns the same instance
        // it checked.
        ConfigServiceGlobals globals = instance;
        if (globals == null) {
            synchronized (ConfigServiceGlobals.class) {
                // Rechecked while holding the class lock, which load also holds as a static
                // synchronized method, so a load made by another thread in between is kept.
                if (instance == null) {
                    try {
                        load(getDefaultConfigFile());
                    } catch (IOException e) {
                        // instance stays null after a failure, so a later getInstance call tries
                        // the load again.
                        throw new IllegalStateException("Failed to load the server configuration", e);
                    }
                }
                globals = instance;
            }
        }
        return globals;
    }

    public static File getDefaultConfigFile() {
        // When the install-root property is unset, the directory path begins with the text "null".
        return new File(System.getProperty(SystemPropertyConstants.INSTALL_ROOT_PROPERTY)
                + File.separator + SystemPropertyConstants.CONFIG_DIR, SystemPropertyConstants.CONFIG_FILENAME);
    }

    /**
     * Reads the server configuration file (root element "server") and makes it the current one.
     */
    public static synchronized ConfigServiceGlobals load(File file) throws IOException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Failed to parse " + file, e);
        }
        // Runs before the locator is built, so the locator never sees layout text.
        removeWhitespace(document.getDocumentElement());
        instance = new ConfigServiceGlobals(new ConfigBeanLocator(file, document, Server.class));
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Loaded configuration " + file);
        }
        return instance;
    }

    public ConfigBeanLocator getLocator() {
        return locator;
    }

    /** Drops layout text so that saving can indent the document afresh. */
    private static void removeWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is saved before any removal, because a removed child has no next
            // sibling and the walk would stop. Text that is not all whitespace is kept, and only
            // elements are descended into, so comments and other node types stay.
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeWhitespace(child);
            }
            child = next;
        }
    }
}
