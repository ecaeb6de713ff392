/*
 * Unit of work that a pool thread runs by calling execute.
 */
package com.talvazo.ejb.spark.tcp.threadpool;

public interface Task {

    void execute();
}
