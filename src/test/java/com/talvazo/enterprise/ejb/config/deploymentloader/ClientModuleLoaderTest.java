/*
 * Builds a temporary client jar whose manifest names a main class and whose
 * META-INF/application-client.xml declares a callback handler and a post-construct callback. The
 * test then loads the jar through ClientModuleLoader and checks that the resulting ClientModule
 * carries both the manifest's main class and the parsed descriptor.
 */
package com.talvazo.enterprise.ejb.config.deploymentloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.jee.LifecycleCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class ClientModuleLoaderTest {

    @Test
    public void readsMainClassAndApplicationClientXml() throws Exception {
        File jar = Files.createTempFile("client", ".jar").toFile();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "x.Main");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), manifest)) {
            out.putNextEntry(new JarEntry("META-INF/application-client.xml"));
            // The post-construct entry names only a method and has no lifecycle-callback-class
            // element, so the loaded callback is expected to carry the method name with a null
            // class.
            out.write(("<application-client xmlns='http://xmlns.jcp.org/xml/ns/javaee'>"
                + "<callback-handler>x.Handler</callback-handler>"
                + "<post-construct><lifecycle-callback-method>init</lifecycle-callback-method></post-construct>"
                + "</application-client>").getBytes(StandardCharsets.UTF_8));
        }
        // The file and the module id are set before createClientModule, which produces a module
        // holding both the manifest's Main-Class value and the application-client descriptor.
        ClientModuleLoader loader = new ClientModuleLoader();
        loader.setFile(jar);
        loader.setModuleId("client");
        ClientModule module = loader.createClientModule();
        assertEquals("x.Main", module.getMainClass());
        assertEquals("x.Handler", module.getApplicationClient().getCallbackHandler());
        // The descriptor declares exactly one post-construct element, so index zero is that
        // callback.
        LifecycleCallback callback = module.getApplicationClient().getPostConstruct().get(0);
        assertNull(callback.getLifecycleCallbackClass());
        assertEquals("init", callback.getLifecycleCallbackMethod());
        jar.delete();
    }
}
