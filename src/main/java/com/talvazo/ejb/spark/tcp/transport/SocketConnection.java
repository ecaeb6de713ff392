/*
 * An empty marker interface, implemented by ServerSocketConnection.
 */
package com.talvazo.ejb.spark.tcp.transport;

public interface SocketConnection {
}
