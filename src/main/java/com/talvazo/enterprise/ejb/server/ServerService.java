/*
 * Defines the contract of a server component: call init once with properties, then start, then
 * serve connections given either as a socket or as its two streams, then stop, while getName,
 * getIP and getPort report its identity and address.
 */
package com.talvazo.enterprise.ejb.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * A network service of the server: configured once, started, handed connections, stopped.
 */
public interface ServerService {

    void init(Properties props) throws Exception;

    void start() throws ServiceException;

    void stop() throws ServiceException;

    void service(InputStream in, OutputStream out) throws ServiceException, IOException;

    void service(Socket socket) throws ServiceException, IOException;

    String getName();

    String getIP();

    int getPort();
}
