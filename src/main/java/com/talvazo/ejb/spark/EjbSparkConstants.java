/*
 * Collects the string keys, servlet names, protocol prefixes and fixed values shared by the EJB
 * remoting code. SPARK_SEND_COLLECTION_TYPE and SPARK_ALLOW_CUSTOMER_COLLECTION are read as JVM
 * system properties by EjbObjectSerializerFactory's static initializer.
 */
package com.talvazo.ejb.spark;

public final class EjbSparkConstants {

    public static final String INSTANCEKEY = "instanceKey";
    public static final String APICLASS = "apiClass";
    /**
     * Servlet name, context root and URL mapping. The root and mapping both begin with a slash, so
     * joining them directly gives "/BesEJB/spark" with no separator to add.
     */
    public static final String EJB_SERVLET_NAMING="EJBSparkServlet";
    public static final String EJBSERVLET_CONTEXT_ROOT="/BesEJB"; 
    public static final String EJBSERVLET_MAPPING = "/spark"; 
    /**
     * Dotted keys under com.talvazo.ejb.spark and com.talvazo.jndi, written in the style of JVM
     * system property names.
     */
    public static final String EJB_SPARK_ENABLED = "com.talvazo.ejb.spark.enabled";
    public static final String EJB30_REMOTE_BUSI_OBJ_FACTORY = "com.talvazo.ejb.spark.RemoteSparkBusinessObjectFactory";
    public static final String JNDI_HTTP_ENABLED = "com.talvazo.jndi.http.enabled";
    public static final String JNDI_TCP_ENABLED = "com.talvazo.jndi.tcp.enabled";
    public static final String JNDI_CACHE_ENABLED = "com.talvazo.jndi.cache.enabled";
    
    /**
     * Short action words, one each for JNDI, EJB, login and logout traffic over HTTP.
     */
    public static final String JNDI_HTTP_SERVLET_ACTION = "jndihttp";
    public static final String EJB_HTTP_SERVLET_ACTION = "ejbhttp";
    public static final String LOGIN_HTTP_SERVLET_ACTION = "loginhttp";
    public static final String LOGOUT_HTTP_SERVLET_ACTION = "logouthttp";

    public static final String HTTP_ENDPOINTS_PROPRETY = "com.talvazo.jndi.sparkHTTP.endpoints";
    public static final String TCP_ENDPOINTS_PROPRETY = "com.talvazo.jndi.sparkTCP.endpoints";
    public static final String LOAD_BALANCE_INFORMATION = "loadBalanceInformation";
    public static final String HEALTH_CHECK = "healthCheck";
    
    public static final String CONN_DESCRIPTOR = "SPARK_CONN_DESCRIPTOR";
    /**
     * Scheme-style prefixes, each ending in "://", for the HTTP and TCP transports.
     */
    public static final String SPARK_HTTP_PROTOCOL_PREFIX = "sparkHTTP://";
    public static final String SPARK_TCP_PROTOCOL_PREFIX = "sparkTCP://";
    
    public static final int DEFAULT_CHECKTIME = 120;
    
    public static final String SPARK_ADDRESS_PUBLISHHOSTNAME = "com.talvazo.jndi.spark.publishByHostName";
    
    /**
     * Socket keys under com.talvazo.jndi.spark.tcp. Most of them mirror java.net.Socket option
     * names: keepAlive, OOBInline, the buffer sizes, reuseAddress, soLinger, soTimeout, tcpNoDelay
     * and trafficClass. The health, close and connect timeout keys sit beside them.
     */
    public static final String SPARKTCP_SOCKET_KeepAlive = "com.talvazo.jndi.spark.tcp.keepAlive";
    public static final String SPARKTCP_SOCKET_OOBInline = "com.talvazo.jndi.spark.tcp.OOBInline";
    public static final String SPARKTCP_SOCKET_ReceiveBufferSize = "com.talvazo.jndi.spark.tcp.receiveBufferSize";
    public static final String SPARKTCP_SOCKET_ReuseAddress = "com.talvazo.jndi.spark.tcp.reuseAddress";
    public static final String SPARKTCP_SOCKET_SendBufferSize = "com.talvazo.jndi.spark.tcp.sendBufferSize";
    public static final String SPARKTCP_SOCKET_SoLinger = "com.talvazo.jndi.spark.tcp.soLinger";
    public static final String SPARKTCP_SOCKET_SoTimeout = "com.talvazo.jndi.spark.tcp.soTimeout";
    public static final String SPARKTCP_SOCKET_ConnectTimeout = "com.talvazo.jndi.spark.tcp.connectTimeout";
    public static final String SPARKTCP_SOCKET_HEALTH_SoTimeout = "com.talvazo.jndi.spark.tcp.health.soTimeout";
    public static final String SPARKTCP_SOCKET_HEALTH_KeepAlive = "com.talvazo.jndi.spark.tcp.health.keepAlive";    
    public static final String SPARKTCP_SOCKET_CLOSE_TIMEOUT = "com.talvazo.jndi.spark.tcp.closeTimeout";
    public static final String SPARKTCP_SOCKET_TcpNoDelay = "com.talvazo.jndi.spark.tcp.tcpNoDelay";
    public static final String SPARKTCP_SOCKET_TrafficClass = "com.talvazo.jndi.spark.tcp.trafficClass";
    
    /**
     * Connection-pool keys. For the last three, the key strings (adjustConnectionMinThreads,
     * increaseConnectionRate, decreaseConnectionRate) differ from the constant names, so search by
     * the string when tracing where a setting comes from.
     */
    public static final String SPARKTCP_CONNECTIONPOOL_MinConnections = "com.talvazo.jndi.spark.tcp.minConnections";
    public static final String SPARKTCP_CONNECTIONPOOL_MaxConnections = "com.talvazo.jndi.spark.tcp.maxConnections";
    public static final String SPARKTCP_CONNECTIONPOOL_AdjustInterval = "com.talvazo.jndi.spark.tcp.adjustInterval";
    public static final String SPARKTCP_CONNECTIONPOOL_ConcurrentThreadsThreshold = "com.talvazo.jndi.spark.tcp.adjustConnectionMinThreads";
    public static final String SPARKTCP_CONNECTIONPOOL_IncreaseRateThreshold = "com.talvazo.jndi.spark.tcp.increaseConnectionRate";
    public static final String SPARKTCP_CONNECTIONPOOL_DecreaseRateThreshold = "com.talvazo.jndi.spark.tcp.decreaseConnectionRate";
    
    /**
     * Per-connection limit keys, under their own tcp.connection prefix.
     */
    public static final String SPARKTCP_CONNECTION_IdleTime = "com.talvazo.jndi.spark.tcp.connection.idleTime";
    public static final String SPARKTCP_CONNECTION_LiveTime = "com.talvazo.jndi.spark.tcp.connection.liveTime";  
    public static final String SPARKTCP_CONNECTION_MaxRequest = "com.talvazo.jndi.spark.tcp.connection.maxRequests";
    
    /**
     * These two sit under com.talvazo.ejb.spark.tcp, not under com.talvazo.jndi.spark.tcp like the
     * other TCP keys.
     */
    public static final String SPARKTCP_NIO_DEBUG = "com.talvazo.ejb.spark.tcp.nioDebug";
    public static final String SPARKTCP_NIO_TEMP_SELCETOR_CHECK_INTERVAL = "com.talvazo.ejb.spark.tcp.nioTempSelector.checkInterval";
    
    public static final String SPARKHTTP_CONNECT_TIMEOUT = "com.talvazo.jndi.spark.http.connectTimeout";
    public static final String SPARKHTTP_READ_TIMEOUT = "com.talvazo.jndi.spark.http.readTimeout";
    
    /**
     * EjbObjectSerializerFactory reads these two. SPARK_SEND_COLLECTION_TYPE feeds
     * setSendCollectionType and SPARK_ALLOW_CUSTOMER_COLLECTION feeds
     * setSerializeCollectionProperty, and both default to true when unset.
     */
    public static final String SPARK_SEND_COLLECTION_TYPE = "com.talvazo.ejb.spark.serializeCollectionType";
    public static final String SPARK_ALLOW_CUSTOMER_COLLECTION = "com.talvazo.ejb.spark.allowCustomerCollection";
    public static final String SPARK_HIBERNATE_USE_JAVA_SERIALIZATION = "com.talvazo.ejb.spark.hibernate.useJavaSerialization";
    public static final String SPARK_SERIALIZATION_TYPE = "com.talvazo.ejb.spark.serializationType";
    public static final String SPARK_LOCAL_SUPPORT = "com.talvazo.ejb.spark.local.support";
    
    /**
     * Upper-case words rather than dotted keys, naming three serialization choices.
     */
    public static final String SPARK_SERIALIZATION = "SPARK";
    public static final String JAVA_SERIALIZATION = "JAVA";
    public static final String CUSTOMER_SERIALIZATION = "CUSTOMER";    

    public static final String REQUEST_TIMEOUT = "com.talvazo.jndi.spark.tcp.requestTimeOut";
       
    /**
     * Their names parallel ConnectionDescriptor's fields lbEnabled, failover, heuristicRetry,
     * checkThreadEnabled, checkThreadPerCluster, lbPolicy and trafficControl, though this class
     * makes no link between them.
     */
    public static final String LB_ENABLED = "com.talvazo.jndi.spark.lb.enabled";
    public static final String FAILOVER = "com.talvazo.jndi.spark.failover";
    public static final String HEURISTIC_RETRY = "com.talvazo.jndi.spark.heuristicRetry";
    public static final String LB_CHECKTIME = "com.talvazo.jndi.spark.lb.checkTime";
    public static final String LB_CHECK_THREAD_ENBALED = "com.talvazo.jndi.spark.lb.checkThreadEnabled";
    public static final String LB_CHECK_THREAD_PER_CLUSTER = "com.talvazo.jndi.spark.lb.checkThreadPerCluster";
    public static final String LB_POLICY = "com.talvazo.jndi.spark.lb.policy";
    public static final String LB_TRAFFIC_CONTROL = "com.talvazo.jndi.spark.lb.trafficControl";
       
    /**
     * Three camelCase policy words, apart from the dotted LB_POLICY key above.
     */
    public static final String LB_POLICY_SESSION_ROUND_ROBIN   = "sessionRoundRobin";
    public static final String LB_POLICY_REQUEST_ROUND_ROBIN   = "requestRoundRobin";
    public static final String LB_POLICY_REQUEST_WEIGHT        = "requestWeight";
    
    public static final String AUTH_REALM_NAME = "com.talvazo.jndi.authentication.realmName";
    
    /**
     * Declared short, so it can be passed where EjbLocator takes an int interface id, widening
     * with no cast.
     */
    public static final short INTF_ID_NULL = 0;
    public static final int SERVER_HEARTBEAT_ID = -9999;
    
}
