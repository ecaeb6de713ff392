/*
 * Groups four separately built setting objects into one holder: a thread pool, a TCP listener, a
 * non-blocking endpoint and an HTTP listener.
 */
package com.talvazo.ejb.spark.config;

public class SparkServerConfig {
	/**
	 * All four references start null until their setter is called, so readers must check for null;
	 * each setter keeps the object it is given, so later changes to that object show through here.
	 */
	private SparkTcpThreadPool sparkThreadPool;
	private SparkTcpListener sparkTcpListener;
	private SparkTcpNioEndpoint sparkNioEndpoint;
	private SparkHttpListener sparkHttpListener;
	
    public void setSparkThreadPool(SparkTcpThreadPool value) {
        sparkThreadPool = value;
    }
    
    public SparkTcpThreadPool getSparkThreadPool() {
        return sparkThreadPool;
    }

    public void setSparkTcpListener(SparkTcpListener value) {
        sparkTcpListener = value;
    }

    public SparkTcpListener getSparkTcpListener() {
        return sparkTcpListener;
    }

    public void setSparkNioEndpoint(SparkTcpNioEndpoint value) {
        sparkNioEndpoint = value;
    }

    public SparkTcpNioEndpoint getSparkNioEndpoint() {
        return sparkNioEndpoint;
    }
	
	public SparkHttpListener getSparkHttpListener() {
		return sparkHttpListener;
	}

	public void setSparkHttpListener(SparkHttpListener sparkHttpListener) {
		this.sparkHttpListener = sparkHttpListener;
	}

}
