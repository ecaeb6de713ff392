package com.talvazo.ejb.spark.client;

import javax.ejb.EJBHome;

/**
 * Marker of client proxies of EJB 2.x homes, added to each home proxy's interfaces.
 */
public interface SparkEJBHomeProxy extends EJBHome {

    /**
     * Answered by the handler itself, with no server call.
     */
    SparkEJBHomeHandler getEJBHomeHandler();
}
