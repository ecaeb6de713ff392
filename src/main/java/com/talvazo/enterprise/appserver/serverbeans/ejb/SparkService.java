/*
 * Groups the three children of the spark-service element, the thread pool, the listener and the
 * NIO endpoint, each marked required = true and each declared as a setter followed by its @Element
 * getter. It has no attributes of its own and is reached from EjbContainer's spark-service child.
 */
package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

@RootElement(name = "spark-service")
public interface SparkService {

	public void setSparkThreadPool(SparkThreadPool v);

	@Element(name = "spark-thread-pool", required = true, type = SparkThreadPool.class)
	public SparkThreadPool getSparkThreadPool();

	public void setSparkListener(SparkListener v);

	@Element(name = "spark-listener", required = true, type = SparkListener.class)
	public SparkListener getSparkListener();

	public void setSparkNioEndpoint(SparkNioEndpoint v);

	@Element(name = "spark-nio-endpoint", required = true, type = SparkNioEndpoint.class)
	public SparkNioEndpoint getSparkNioEndpoint();

}
