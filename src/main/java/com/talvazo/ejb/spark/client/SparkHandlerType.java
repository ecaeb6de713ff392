/*
 * The two handler kinds a config can describe for readResolve.
 */
package com.talvazo.ejb.spark.client;

public enum SparkHandlerType {
  EJBHomeHandler,
  EJBOBjectHandler;
}
