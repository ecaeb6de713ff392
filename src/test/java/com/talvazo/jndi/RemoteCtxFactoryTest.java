package com.talvazo.jndi;

import static org.junit.Assert.assertEquals;

import com.talvazo.enterprise.ejb.core.TestBeans.Calculator;
import com.talvazo.enterprise.web.PEWebContainer;
import com.talvazo.enterprise.server.PEMain;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteCtxFactoryTest {

    private static PEWebContainer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RemoteTestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        PEMain.stop(server);
    }

    private static Hashtable<String, Object> env(String url) {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, RemoteCtxFactory.class.getName());
        env.put(Context.PROVIDER_URL, url);
        return env;
    }

    @Test
    public void lookupOverTcpAndHttp() throws Exception {
        for (String url : new String[] {"sparkTCP://127.0.0.1:" + RemoteTestServer.tcpPort, "sparkHTTP://127.0.0.1:" + RemoteTestServer.httpPort}) {
            Context ctx = new InitialContext(env(url));
            Calculator calc = (Calculator) ctx.lookup("CalculatorBean");
            assertEquals(5, calc.add(2, 3));
        }
    }
}
