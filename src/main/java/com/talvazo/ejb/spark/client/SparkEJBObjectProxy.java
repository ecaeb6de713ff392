package com.talvazo.ejb.spark.client;

/**
 * Marker of client proxies of EJB objects and business views, added to each proxy's interfaces.
 * It does not extend EJBObject, so business proxies keep the EJB 3 (non-RMI) exception view.
 */
public interface SparkEJBObjectProxy {

    SparkEJBObjectHandler getEJBObjectHandler();
}
