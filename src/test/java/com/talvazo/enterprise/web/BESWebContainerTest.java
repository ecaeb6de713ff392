/*
 * Writes a small server.config with a naming-service section, loads it, and checks that
 * createResources on a PEWebContainer turns its jndi-resource entries into Tomcat global naming
 * resources. A plain entry keeps its type and auth and has its other attributes and nested
 * properties as resource properties, with a ${...} placeholder resolved from a system property. An
 * entry with enabled='false' is left out, and one with resource-type ejb is registered as an EJB
 * reference.
 */
package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.server.ServerContext;
import org.apache.catalina.deploy.NamingResourcesImpl;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class BESWebContainerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void globalNamingResourcesComeFromTheNamingService() throws Exception {
        System.setProperty("com.talvazo.enterprise.log.outAndErrNotRedirect", "true");
        // Read through the ${besweb.test.db} placeholder in the pathname attribute, so it is set
        // before the file is loaded.
        System.setProperty("besweb.test.db", "/data/db");
        File config = dir.newFile("server.config");
        Files.write(config.toPath(), ("<server><web-container/><naming-service>"
                + "<jndi-resource name='jdbc/app' type='javax.sql.DataSource' auth='Container' pathname='${besweb.test.db}'>"
                + "<property name='maxTotal' value='8'/></jndi-resource>"
                + "<jndi-resource name='jdbc/off' enabled='false'/>"
                + "<jndi-resource name='app/ejb' resource-type='ejb' type='Session'/>"
                + "</naming-service></server>").getBytes(StandardCharsets.UTF_8));
        Server server = (Server) ConfigServiceGlobals.load(config).getLocator().getRootConfigBean("server");

        // Built directly from the parsed server bean rather than started through PEMain.
        PEWebContainer container = new PEWebContainer("server", new ServerContext(server, getClass().getClassLoader()));
        container.createResources();

        NamingResourcesImpl resources = container.getServer().getGlobalNamingResources();
        ContextResource resource = resources.findResource("jdbc/app");
        assertEquals("javax.sql.DataSource", resource.getType());
        assertEquals("Container", resource.getAuth());
        // pathname comes back as a resource property with the placeholder already replaced by the
        // system property value.
        assertEquals("/data/db", resource.getProperty("pathname"));
        assertEquals("8", resource.getProperty("maxTotal"));
        assertNull("a disabled resource is left out", resources.findResource("jdbc/off"));
        assertNotNull(resources.findEjb("app/ejb"));
    }
}
