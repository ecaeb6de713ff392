/*
 * Builds the two HTTP URLs of the EJB servlet on a connection's host and port. They differ only in
 * the action query value: one asks for load balance information and the other for a health check.
 */
package com.talvazo.ejb.spark.loadbalance;

import com.talvazo.ejb.spark.ConnectionInfo;
import com.talvazo.ejb.spark.EjbSparkConstants;

import sun.net.util.IPAddressUtil;

/**
 * Utility for building load balance url.
 */

public class LoadBalanceUtil {

    public static String getLoadBalanceUrl(ConnectionInfo conn) {
        String forUrlHost = conn.getHost();
        // An IPv6 literal is wrapped in brackets so its colons are not read as the port separator,
        // e.g. ::1 becomes [::1].
        if ( null != forUrlHost && IPAddressUtil.isIPv6LiteralAddress(forUrlHost)) {
            forUrlHost = '['+forUrlHost+ ']';
        }
        String url = String.format("http://%s:%s%s%s?action=%s", forUrlHost, conn.getPort(),
                EjbSparkConstants.EJBSERVLET_CONTEXT_ROOT, EjbSparkConstants.EJBSERVLET_MAPPING,
                EjbSparkConstants.LOAD_BALANCE_INFORMATION);

        return url;
    }

    public static String getHealthCheckUrl(ConnectionInfo conn) {
        String forUrlHost = conn.getHost();
        if ( null != forUrlHost && IPAddressUtil.isIPv6LiteralAddress(forUrlHost)) {
            forUrlHost = '['+forUrlHost+ ']';
        }
        String url = String.format("http://%s:%s%s%s?action=%s", forUrlHost, conn.getPort(),
                EjbSparkConstants.EJBSERVLET_CONTEXT_ROOT, EjbSparkConstants.EJBSERVLET_MAPPING,
                EjbSparkConstants.HEALTH_CHECK);

        return url;
    }
}
