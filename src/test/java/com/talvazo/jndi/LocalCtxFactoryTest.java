/*
 * Starts the shared test server once with the spark local-support property on, then checks two
 * in-JVM clients. RemoteCtxFactory with an empty environment resolves java:global names. A context
 * given a sparkTCP URL to the server's own port returns bean proxies whose connection is a
 * SparkLocalConnection. The property is set before RemoteTestServer.start so the server is started
 * with it.
 */
package com.talvazo.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvazo.ejb.spark.client.SparkEJBObjectProxy;
import com.talvazo.ejb.spark.local.SparkLocalConnection;
import com.talvazo.enterprise.ejb.core.TestBeans.Calculator;
import com.talvazo.enterprise.ejb.core.TestBeans.Counter;
import com.talvazo.enterprise.server.PEMain;
import com.talvazo.enterprise.web.PEWebContainer;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clients inside the server's JVM: the server's own java: context, and with local support on, a
 * spark context on the server's own endpoint that calls the handlers without the network.
 */
public class LocalCtxFactoryTest {

    private static PEWebContainer server;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("com.talvazo.ejb.spark.local.support", "true");
        server = RemoteTestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        PEMain.stop(server);
    }

    @Test
    public void serverContextAndLocalConnection() throws Exception {
        // With no provider URL in the environment the factory's context resolves the server's
        // java:global names.
        Context local = new RemoteCtxFactory().getInitialContext(new Hashtable<String, Object>());
        assertEquals(5, ((Calculator) local.lookup("java:global/app/mod/CalculatorBean")).add(2, 3));

        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, RemoteCtxFactory.class.getName());
        env.put(Context.PROVIDER_URL, "sparkTCP://127.0.0.1:" + RemoteTestServer.tcpPort);
        Context ctx = new InitialContext(env);
        Calculator calc = (Calculator) ctx.lookup("CalculatorBean");
        assertEquals(9, calc.add(4, 5));
        // The proxy's handler holds the connection actually used; a local one shows the call did
        // not go over the network.
        assertTrue(((SparkEJBObjectProxy) calc).getEJBObjectHandler().getConn() instanceof SparkLocalConnection);
        Counter counter = (Counter) ctx.lookup("CounterBean");
        // The stateful Counter keeps its count across calls on the same proxy, giving 1 then 2.
        assertEquals(1, counter.increment());
        assertEquals(2, counter.increment());
    }
}
