/*
 * Lists the two transport choices, HTTP and TCP.
 */
package com.talvazo.ejb.spark;

public enum SparkProtocol {

    HTTP, TCP
}
