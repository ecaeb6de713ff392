/*
 * Exercises the naming context of the installed container system: binding a deep name creates its
 * intermediate contexts, and LocalSerialContextProvider lists those contexts as Context entries.
 * The test also checks the errors for a duplicate bind, for binding beneath a leaf and for
 * destroying a non-empty context, then empties the tree through rename, unbind and
 * destroySubcontext.
 */
package com.talvazo.enterprise.ejb.core.ivm.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvazo.ejb.spark.naming.LocalSerialContextProvider;
import com.talvazo.enterprise.ejb.core.EjbModuleDeployer;

import java.util.Map;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NotContextException;

import org.junit.Test;

public class IvmContextTest {

    @Test
    public void bindCreatesIntermediateContextsAndProviderListsThem() throws Exception {
        Context root = EjbModuleDeployer.installContainerSystem().getJNDIContext();
        // No t1 or x context exists beforehand; the bind creates both.
        root.bind("java:global/t1/x/leaf", "v");
        assertEquals("v", root.lookup("java:global/t1/x/leaf"));
        // A subcontext resolves names relative to itself, so x/leaf from t1 is the same binding.
        assertEquals("v", ((Context) root.lookup("java:global/t1")).lookup("x/leaf"));

        Map<String, NameClassPair> listed = LocalSerialContextProvider.getInstance().list("java:global/t1");
        assertEquals(Context.class.getName(), listed.get("x").getClassName());

        try {
            root.bind("java:global/t1/x/leaf", "again");
            fail();
        } catch (NameAlreadyBoundException expected) {
        }
        try {
            // leaf is bound to a String, not a context, so nothing can be bound beneath it.
            root.bind("java:global/t1/x/leaf/under", "v");
            fail();
        } catch (NotContextException expected) {
        }
        try {
            root.destroySubcontext("java:global/t1/x");
            fail();
        } catch (ContextNotEmptyException expected) {
        }
        // rename moves the only binding out of x, which leaves x empty and lets destroySubcontext
        // succeed below.
        root.rename("java:global/t1/x/leaf", "java:global/t1/y");
        assertEquals("v", root.lookup("java:global/t1/y"));
        root.unbind("java:global/t1/y");
        root.destroySubcontext("java:global/t1/x");
        // After x is destroyed, t1 has no children left to list.
        assertTrue(LocalSerialContextProvider.getInstance().list("java:global/t1").isEmpty());
        try {
            root.lookup("java:global/t1/x/leaf");
            fail();
        } catch (NameNotFoundException expected) {
        }
    }
}
