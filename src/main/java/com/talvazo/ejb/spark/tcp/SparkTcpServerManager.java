/*
 * Holds process-wide static state for a TCP server that serves EJB calls. initServer captures the
 * configuration beans once, startServer turns their string settings into a configured work queue
 * and a listening endpoint, and stopServer tears both down. The calls must run in that order, and
 * startServer throws until initServer has been called. The accessors give other code the endpoint,
 * the queue, the beans and the per-connection thread flags, and none of these static fields are
 * synchronized in this class.
 */
package com.talvazo.ejb.spark.tcp;

import com.talvazo.ejb.spark.SparkConfigurationException;
import com.talvazo.ejb.spark.config.SparkServerConfig;
import com.talvazo.ejb.spark.config.SparkTcpListener;
import com.talvazo.ejb.spark.config.SparkTcpNioEndpoint;
import com.talvazo.ejb.spark.config.SparkTcpThreadPool;
import com.talvazo.ejb.spark.tcp.threadpool.WorkQueueImpl;
import com.talvazo.ejb.spark.tcp.transport.AcceptorThread;
import com.talvazo.ejb.spark.tcp.transport.SelectorThread;
import com.talvazo.enterprise.config.parse.SystemPropertyValueTranslator;
import com.talvazo.enterprise.ejb.server.ServerService;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SparkTcpServerManager
{
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    /**
     * Created by startServer and reset to null by stopServer, so getWorkQueue returns null before
     * start and after stop.
     */
    private static WorkQueueImpl workQueue;
    private static AcceptorThread endpoint;

    private static boolean initialized = false;

    private static SparkServerConfig sparkServiceBean = null;
    private static SparkTcpListener sparkListenerBean = null;
    private static SparkTcpThreadPool sparkThreadPoolBean = null;
    private static SparkTcpNioEndpoint sparkNioEndpointBean = null;

    /**
     * SO_LINGER value given to the endpoint; it stays -1 unless the system property read in
     * initServer holds a valid integer.
     */
    private static int soLinger = -1;

    private static ServerService legacyEjbServer;

    /**
     * Only the first call does anything, because the finally block sets initialized even when an
     * exception was caught and logged. The asserts run only when assertions are enabled; otherwise
     * a null service throws NullPointerException at the next getter, and the outer catch logs it
     * at FINE level.
     */
    public static void initServer(SparkServerConfig service) {
        try {
            if (initialized) {
                return;
            }

            try {
                sparkServiceBean = service;
                assert sparkServiceBean != null;

                sparkListenerBean = sparkServiceBean.getSparkTcpListener();
                assert sparkListenerBean != null;

                sparkThreadPoolBean = sparkServiceBean.getSparkThreadPool();
                assert sparkThreadPoolBean != null;

                sparkNioEndpointBean = sparkServiceBean.getSparkNioEndpoint();
                assert sparkNioEndpointBean != null;

                try {
                    // A non-numeric value such as "abc" raises NumberFormatException, which is
                    // ignored, so soLinger keeps its earlier value.
                    String soLingerVal = System.getProperty("com.talvazo.ejb.spark.tcp.transport.AcceptorThread.soLinger");
                    if (soLingerVal != null) {
                        soLinger = Integer.parseInt(soLingerVal);
                    }
                } catch (NumberFormatException e) {
                    // No processing
                }
            } catch (Exception ex) {
                logger.log(Level.FINE, "Exception occurred while initializing SparkTcpServerManager!", ex);
            }
        } finally {
            initialized = true;
        }
    }

    public static AcceptorThread getEndpoint()
    {
        return endpoint;
    }

    public static WorkQueueImpl getWorkQueue()
    {
        return workQueue;
    }

    public static SparkServerConfig getSparkServiceBean() {
        return sparkServiceBean;
    }

    public static SparkTcpListener getSparkListenerBean() {
        return sparkListenerBean;
    }

    public static SparkTcpThreadPool getSparkThreadPoolBean() {
        return sparkThreadPoolBean;
    }

    public static SparkTcpNioEndpoint getSparkNioEndpointBean() {
        return sparkNioEndpointBean;
    }

    private static boolean writerThreadPerConnection = false;
    private static boolean readerThreadPerConnection = true;

    public static boolean isReaderThreadPerConnection() {
        return readerThreadPerConnection;
    }

    public static boolean isWriterThreadPerConnection() {
        return writerThreadPerConnection;
    }

    /**
     * Every numeric setting is a string parsed with Integer.parseInt, so a missing or malformed
     * value throws NumberFormatException out of this method and leaves the fields already assigned
     * in place.
     */
    public static void startServer() throws Exception {
        if (!initialized) {
            throw new SparkConfigurationException("Spark service is not initialized!");
        }

        workQueue = new WorkQueueImpl();
        workQueue.setMaxQueueSize(Integer.parseInt(sparkThreadPoolBean.getQueueSize()));
        workQueue.setMaxThreads(Integer.parseInt(sparkThreadPoolBean.getMaxThreadPoolSize()));
        workQueue.setMinThreads(Integer.parseInt(sparkThreadPoolBean.getMinThreadPoolSize()));
        workQueue.setThreadsIncrement(Integer.parseInt(sparkThreadPoolBean.getThreadStep()));
        workQueue.setAlarmMonitorInterval(Integer.parseInt(sparkThreadPoolBean.getAlarmMonitorInterval()));
        workQueue.setRequestAlarmThreshold(Integer.parseInt(sparkThreadPoolBean.getRequestAlarmThreshold()));

        // Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
        // text gives false.
        readerThreadPerConnection = Boolean.parseBoolean(sparkThreadPoolBean.getReaderThreadPerConnection());
        writerThreadPerConnection = Boolean.parseBoolean(sparkThreadPoolBean.getWriterThreadPerConnection());

        // The config holds seconds and the queue takes milliseconds, so "60" becomes 60000; the
        // request timeout below is converted the same way.
        workQueue.setThreadIdleTimeOut(Integer.parseInt(sparkThreadPoolBean.getIdleThreadTimeout())*1000);
        workQueue.configWorkQueue(sparkThreadPoolBean);

        boolean useNIO = Boolean.parseBoolean((sparkNioEndpointBean.getEnabled()));
        // SelectorThread is stored as an AcceptorThread, so the settings below apply to either
        // kind of endpoint.
        if(useNIO){
            endpoint = new SelectorThread();
            ((SelectorThread)endpoint).configSelectorThread(sparkNioEndpointBean);

        }else{
            endpoint = new AcceptorThread();
        }

        // try to parse listening address
        try {
            InetAddress listenerAddress =
                    InetAddress.getByName(
                            SystemPropertyValueTranslator.getInstance()
                                    .getTranslatedValue(sparkListenerBean.getAddress()));
            if (!listenerAddress.isAnyLocalAddress()) {
                endpoint.setInet(listenerAddress);
            }
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, "UnknownHostException occurred while initializing AcceptorThread.", e);
            throw e;
        }

        endpoint.setPort(
                Integer.parseInt(
                        SystemPropertyValueTranslator.getInstance()
                                .getTranslatedValue(sparkListenerBean.getPort())));

        endpoint.setServerTimeout(Integer.parseInt(sparkListenerBean.getRequestTimeout())*1000);
        endpoint.setTcpNoDelay(Boolean.parseBoolean(sparkListenerBean.getTcpNoDelay()));
        endpoint.setSsBackLog(Integer.parseInt(sparkListenerBean.getBacklog()));
        endpoint.setSendBufferSize(Integer.parseInt(sparkListenerBean.getSendBufferSize()));
        endpoint.setReceiveBufferSize(Integer.parseInt(sparkListenerBean.getReceiveBufferSize()));
        endpoint.setLinger(soLinger);

        // When the listener is disabled, the queue and the endpoint are still built and
        // configured, but no work threads start and the endpoint thread is not started.
        if(Boolean.parseBoolean(sparkListenerBean.getEnabled())){
            workQueue.initWorkThread();
            endpoint.start();
        }


    }

    /**
     * Skips parts that are already null, so it can run before start or twice. The endpoint is
     * stopped and interrupted before the work queue is stopped.
     */
    public static void stopServer(){
        if(endpoint != null){
            endpoint.stopEndpoint();
            endpoint.interrupt();
            endpoint=null;
        }
        if(workQueue != null){
            workQueue.stopWorkThread();
            workQueue = null;
        }
    }

    public static ServerService getLegacyEjbServer() {
        return legacyEjbServer;
    }

    public static void setLegacyEjbServer(ServerService legacyEjbServer) {
        SparkTcpServerManager.legacyEjbServer = legacyEjbServer;
    }
}
