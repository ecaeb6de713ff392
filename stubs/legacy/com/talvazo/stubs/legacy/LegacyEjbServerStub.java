/*
 * Stand-in for the server of the legacy EJB protocol, which is not part of this project. The
 * spark TCP listener hands it each socket that opens with the "Legacy" bootstrap packet
 * (SparkTcpServerManager.setLegacyEjbServer, done at server start). It answers the client of
 * com.talvazo.enterprise.ejb.client.JNDIContext: a ready byte, then for one request (the
 * operation "lookup" and a name, Java-serialized) the object bound under that name in the
 * server's JNDI, or the NamingException. Objects that cannot be serialized (contexts, EJB
 * proxies) are answered with a NamingException. Compiled with the server from stubs/legacy.
 */
package com.talvazo.stubs.legacy;

import com.talvazo.ejb.spark.naming.LocalSerialContextProvider;
import com.talvazo.enterprise.ejb.client.JNDIContext;
import com.talvazo.enterprise.ejb.server.ServerService;
import com.talvazo.enterprise.ejb.server.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class LegacyEjbServerStub implements ServerService {

    public void init(Properties props) {
    }

    public void start() throws ServiceException {
    }

    public void stop() throws ServiceException {
    }

    public void service(Socket socket) throws ServiceException, IOException {
        try (Socket s = socket) {
            service(s.getInputStream(), s.getOutputStream());
        }
    }

    public void service(InputStream in, OutputStream out) throws ServiceException, IOException {
        out.write(JNDIContext.LEGACY_READY);
        out.flush();
        ObjectInputStream request = new ObjectInputStream(in);
        String operation = request.readUTF();
        String name = request.readUTF();
        byte[] answer;
        try {
            if (!"lookup".equals(operation)) {
                throw new OperationNotSupportedException(operation);
            }
            answer = serialize(LocalSerialContextProvider.getInstance().lookup(name));
        } catch (NamingException e) {
            answer = serialize(e);
        } catch (IOException e) {
            answer = serialize(new NamingException(name + " cannot be sent over the legacy protocol: " + e));
        }
        out.write(answer);
        out.flush();
    }

    private static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        return bytes.toByteArray();
    }

    public String getName() {
        return "legacy-ejbd";
    }

    /** Reached through the spark TCP listener; it has no address of its own. */
    public String getIP() {
        return null;
    }

    public int getPort() {
        return 0;
    }
}
