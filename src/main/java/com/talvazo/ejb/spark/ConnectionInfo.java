/*
 * A host and port pair naming one endpoint, with value equality, an order by host then port, and a
 * host:port text form. The setters let instances change after construction, so one changed while
 * held in a hashed collection or sorted set would no longer sit where its new values place it.
 */
package com.talvazo.ejb.spark;

import java.io.Serializable;

import sun.net.util.IPAddressUtil;

public class ConnectionInfo implements Serializable, Comparable {
    private String host;
    private int port;

    public ConnectionInfo() {
    }
    
    public ConnectionInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }


    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
    
    @Override
    public String toString() {
        String forUrlHost = host;
        if (null != forUrlHost) {
            // IPv6 literals get square brackets so their colons don't mix with the port separator:
            // host "::1" with port 8080 gives "[::1]:8080", while a host name stays bare. A null
            // host prints as "null:" followed by the port.
            if (IPAddressUtil.isIPv6LiteralAddress(forUrlHost)) {
                forUrlHost = "[" + forUrlHost + "]";
            }
        }
        return forUrlHost + ":" + port;
    }

    @Override
    public int compareTo(Object o) {
        ConnectionInfo info = (ConnectionInfo)o;
        // A null host sorts before any host, on either side.
        if ( host != null && info.host != null ) {
            int compare = host.compareTo(info.host);
            if ( compare != 0 ) {
                return compare;
            }
        } else if ( host != info.host ) {
            return host == null ? -1 : 1;
        }
        // Hosts are equal or both null, so the ports decide: 8080 against 443 gives 7637, a
        // positive result.
        return port - info.port;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ConnectionInfo other = (ConnectionInfo) obj;
        if ((this.host == null) ? (other.host != null) : !this.host.equals(other.host)) {
            return false;
        }
        if (this.port != other.port) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 23 * hash + (this.host != null ? this.host.hashCode() : 0);
        hash = 23 * hash + this.port;
        return hash;
    }
}
