/*
 * Holds the two text values that name the reader and writer thread-per-connection models.
 */
package com.talvazo.ejb.spark.tcp;

public class ThreadModel {
    /**
     * reader线程模型值: 每条连接使用一个工作线程处理系列服务端请求
     */
    public static final String READER_THREAD_PER_CONNECTION = "reader-thread-per-connection";
    /**
     * writer线程模型值
     */
    public static final String WRITER_THREAD_PER_CONNECTION = "writer-thread-per-connection";
}
