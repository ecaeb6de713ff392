package com.talvazo.spark.io.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.tcp.marshal.SparkJavaMarshaller;
import com.talvazo.ejb.spark.tcp.marshal.SparkJavaUnMarshaller;
import com.talvazo.spark.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.management.BadAttributeValueExpException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A class on the shipped blacklist is refused by both readers; other classes pass. A package
 * wildcard of the whitelist covers that package, not a sibling whose name it begins.
 */
public class SerializerCheckerTest {

    @BeforeClass
    public static void whitelistOnePackage() {
        // read at the first check, for every test of this class
        System.setProperty("com.talvazo.spark.io.security.SerializerChecker.whitelistFile", "security/test-whitelist");
    }

    @Test
    public void javaReaderRefusesBlacklistedClass() throws Exception {
        byte[] bytes = new SparkJavaMarshaller().marshal(Arrays.asList("ok", new BadAttributeValueExpException("x")));
        try {
            new SparkJavaUnMarshaller().unmarshal(bytes);
            fail("blacklisted class was read");
        } catch (SparkMarshalException e) {
            assertTrue(e.getCause() instanceof InvalidClassException);
        }
        assertEquals(Arrays.asList("ok"), new SparkJavaUnMarshaller().unmarshal(new SparkJavaMarshaller().marshal(Arrays.asList("ok"))));
    }

    @Test
    public void sparkReaderNeverLoadsBlacklistedClass() throws Exception {
        // as a peer would send it: a typed map naming the class
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hessian2Output out = new Hessian2Output(bytes);
        out.writeListBegin(2, null);
        out.writeMapBegin(BadAttributeValueExpException.class.getName());
        out.writeString("val");
        out.writeString("x");
        out.writeMapEnd();
        out.writeString("after");
        out.close();

        Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(bytes.toByteArray()));
        in.setSerializerFactory(new SerializerFactory());
        List<?> read = (List<?>) in.readObject();

        assertFalse(read.get(0) instanceof BadAttributeValueExpException);
        assertEquals("x", ((Map<?, ?>) read.get(0)).get("val"));
        assertEquals("after", read.get(1));
    }

    @Test
    public void whitelistedPackageLeavesSiblingPackageToTheBlacklist() throws Exception {
        try {
            SerializerChecker.allow("org.apache.commons.collections4.functors.InvokerTransformer");
            fail("a class of org.apache.commons.collections4 was taken as whitelisted");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("blacklist"));
        }
    }
}
