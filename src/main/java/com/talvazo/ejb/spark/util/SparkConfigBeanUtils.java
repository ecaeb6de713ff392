/*
 * Reads the application server's configuration beans and turns them into the SparkServerConfig
 * that describes spark's TCP listener, HTTP listener, thread pool and NIO endpoint. The static
 * accessors start from the root "server" bean fetched through ConfigServiceGlobals and walk down
 * to the web or EJB container. getSparkServerConfig takes one of two paths. When the EJB container
 * has a spark-service element, its sub-beans are copied by reflection into the spark config types.
 * Otherwise values are mapped from the ejb-listener element and then overridden by that element's
 * prefixed properties. Reflection pairs getter and setter names built from field or attribute
 * names, and a failure on a single attribute is logged as a warning rather than thrown.
 */
package com.talvazo.ejb.spark.util;

import com.talvazo.ejb.spark.SparkConfigurationException;
import com.talvazo.ejb.spark.config.SparkHttpListener;
import com.talvazo.ejb.spark.config.SparkServerConfig;
import com.talvazo.ejb.spark.config.SparkTcpListener;
import com.talvazo.ejb.spark.config.SparkTcpNioEndpoint;
import com.talvazo.ejb.spark.config.SparkTcpThreadPool;
import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.appserver.serverbeans.ejb.EjbContainer;
import com.talvazo.enterprise.appserver.serverbeans.ejb.EjbListener;
import com.talvazo.enterprise.appserver.serverbeans.ejb.SparkListener;
import com.talvazo.enterprise.appserver.serverbeans.ejb.SparkNioEndpoint;
import com.talvazo.enterprise.appserver.serverbeans.ejb.SparkService;
import com.talvazo.enterprise.appserver.serverbeans.ejb.SparkThreadPool;
import com.talvazo.enterprise.appserver.serverbeans.web.HttpListener;
import com.talvazo.enterprise.appserver.serverbeans.web.WebContainer;
import com.talvazo.enterprise.config.parse.ConfigBeanLocator;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SparkConfigBeanUtils {

    /**
     * Receives the warnings from copyAttributes and applyProperty when one attribute cannot be
     * read or set.
     */
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    /**
     * Looks the root bean up again on every call rather than caching it; the cast assumes the root
     * bean registered as "server" is a Server.
     */
    public static Server getServerBean() {
        ConfigServiceGlobals configServiceGlobals = ConfigServiceGlobals.getInstance();
        ConfigBeanLocator locator = configServiceGlobals.getLocator();
        Server server = (Server) locator.getRootConfigBean("server");
        return server;
    }

    public static WebContainer getWebContainer() {
        Server server = getServerBean();
        WebContainer webContainer = server.getWebContainer();
        return webContainer;
    }

    public static HttpListener getHttpListenerByName(String name) {
        WebContainer webContainer = getWebContainer();
        return getHttpListenerByName(webContainer, name);
    }

    /**
     * Linear scan that returns the first listener whose name equals the argument exactly; null
     * when the list is null, empty or has no match.
     */
    public static HttpListener getHttpListenerByName(WebContainer webContainer, String name) {
        List<HttpListener> httpListeners = webContainer.getHttpListeners();
        if (httpListeners != null && !httpListeners.isEmpty()) {
            for (HttpListener httpListener : httpListeners) {
                if (httpListener.getName().equals(name)) {
                    return httpListener;
                }
            }
        }
        return null;
    }

    public static HttpListener getHttpListener1() {
        return getHttpListenerByName("http-listener-1");
    }

    public static EjbContainer getEjbContainer() {
        Server server = getServerBean();
        EjbContainer ejbContainer = server.getEjbContainer();
        return ejbContainer;
    }

    /**
     * Callers such as getSparkThreadPoolBean dereference this result directly, so they rely on the
     * spark-service element being present.
     */
    public static SparkService getSparkServiceBean() {
        Server server = getServerBean();
        EjbContainer ejbContainer = server.getEjbContainer();
        SparkService sparkService = ejbContainer.getSparkService();
        return sparkService;
    }

    public static SparkThreadPool getSparkThreadPoolBean() {
        SparkService sparkService = getSparkServiceBean();
        SparkThreadPool sparkThreadPool = sparkService.getSparkThreadPool();
        return sparkThreadPool;
    }

    public static SparkNioEndpoint getSparkNioEndpointBean() {
        SparkService sparkService = getSparkServiceBean();
        SparkNioEndpoint sparkNioEndpoint = sparkService.getSparkNioEndpoint();
        return sparkNioEndpoint;
    }

    /**
     * Picks the http listener used by spark: "http-listener-1" if eligible,
     * otherwise the first eligible listener.
     * 
     * @param server
     *            the current Server bean
     * @return the chosen HttpListener or null if no one is chosen.
     */
    public static HttpListener getSparkHttpListener(Server server) {
        WebContainer webContainer = server.getWebContainer();
        List<HttpListener> httpListeners = webContainer.getHttpListeners();
        HttpListener defaultHttpListener = null;
        // Keeps every eligible listener in configuration order, so the fallback below is the
        // earliest eligible one.
        List<HttpListener> candidates = new ArrayList<HttpListener>();
        if (httpListeners != null && !httpListeners.isEmpty()) {
            for (HttpListener httpListener : httpListeners) {
                if (isEligibleHttpListener(httpListener)) {
                    if ("http-listener-1".equals(httpListener.getName())) {
                        defaultHttpListener = httpListener;
                    }
                    candidates.add(httpListener);
                }
            }

        }
        // Example: with admin-listener, http-listener-2 and http-listener-1 all enabled and not
        // jk-enabled, admin-listener is excluded and http-listener-1 wins. If http-listener-1 is
        // disabled, http-listener-2 is returned instead.
        if (defaultHttpListener != null) {
            return defaultHttpListener;
        } else {
            if (candidates.size() > 0) {
                return candidates.get(0);
            }
            return null;
        }
    }

    private static boolean isEligibleHttpListener(HttpListener httpListener) {
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
        // a listener with no enabled value is never chosen.
        boolean enabled = Boolean.parseBoolean(httpListener.getEnabled());
        if (!enabled) {// listener must be enabled
            return false;
        }

        // A listener with jk enabled is rejected.
        boolean jkEnabled = Boolean.parseBoolean(httpListener.getJkEnabled());
        if (jkEnabled) {
            return false;
        }

        boolean sslEnabled = Boolean.parseBoolean(httpListener.getJkEnabled());
        if (sslEnabled) {
            return false;
        }

        // The admin listener is excluded by name even when it passes the checks above.
        if ("admin-listener".equals(httpListener.getName())) {
            return false;
        }

        return true;
    }

    /**
     * Both branches set all four parts of the returned config, so callers get a SparkTcpListener,
     * SparkHttpListener, SparkTcpThreadPool and SparkTcpNioEndpoint from either one.
     */
    public static SparkServerConfig getSparkServerConfig(Server server) throws SparkConfigurationException {
        SparkServerConfig sparkServerConfig = new SparkServerConfig();

        EjbContainer ejbContainer = server.getEjbContainer();
        SparkService sparkService = ejbContainer.getSparkService();
        if (sparkService != null) {
            // A missing spark-listener aborts with SparkConfigurationException. A missing thread
            // pool or NIO endpoint does not: copyAttributes ignores a null source, so a
            // default-constructed bean is stored.
            SparkTcpListener sparkTcpListener = toSparkTcpListener(sparkService.getSparkListener());
            sparkServerConfig.setSparkTcpListener(sparkTcpListener);

            // The HTTP listener bean is stored even when no eligible listener exists, in which
            // case it keeps its constructor defaults.
            SparkHttpListener sparkHttpListener = new SparkHttpListener();
            HttpListener httpListener = getSparkHttpListener(server);
            if (httpListener != null) {
                sparkHttpListener.setAddress(httpListener.getAddress());
                sparkHttpListener.setPort(httpListener.getPort());
                sparkHttpListener.setEnabled(httpListener.getEnabled());
                sparkHttpListener.setId(httpListener.getName());
            }
            sparkServerConfig.setSparkHttpListener(sparkHttpListener);

            SparkTcpThreadPool sparkTcpThreadPool = toSparkTcpThreadPool(sparkService.getSparkThreadPool());
            sparkServerConfig.setSparkThreadPool(sparkTcpThreadPool);

            SparkTcpNioEndpoint sparkTcpNioEndpoint = toSparkTcpNioEndpoint(sparkService.getSparkNioEndpoint());
            sparkServerConfig.setSparkNioEndpoint(sparkTcpNioEndpoint);
        } else {
            // Fallback path: spark settings are derived from the ejb-listener element, and its
            // single property list feeds all three beans, split by prefix.
            EjbListener ejbListener = ejbContainer.getEjbListener();
            List<Property> properties = ejbListener.getProperties();

            SparkTcpListener sparkTcpListener = new SparkTcpListener();
            sparkTcpListener.setId(ejbListener.getName());
            sparkTcpListener.setEnabled(ejbListener.getEnabled());
            sparkTcpListener.setAddress(ejbListener.getAddress());
            sparkTcpListener.setPort(ejbListener.getPort());
            sparkTcpListener.setReceiveBufferSize(ejbListener.getReceiveBufferSize());
            sparkTcpListener.setSendBufferSize(ejbListener.getSendBufferSize());
            sparkTcpListener.setTcpNoDelay(ejbListener.getTcpNoDelay());
            sparkTcpListener.setBacklog(ejbListener.getBacklog());
            sparkTcpListener.setRequestTimeout(ejbListener.getRequestTimeout());
            // Properties are applied after the direct attribute copies, so a matching property
            // overrides the value copied above.
            applyTcpListenerProperties(sparkTcpListener, properties);
            sparkServerConfig.setSparkTcpListener(sparkTcpListener);

            SparkHttpListener sparkHttpListener = new SparkHttpListener();
            HttpListener httpListener = getSparkHttpListener(server);
            if (httpListener != null) {
                sparkHttpListener.setAddress(httpListener.getAddress());
                sparkHttpListener.setPort(httpListener.getPort());
                sparkHttpListener.setEnabled(httpListener.getEnabled());
                sparkHttpListener.setId(httpListener.getName());
            }
            sparkServerConfig.setSparkHttpListener(sparkHttpListener);

            SparkTcpThreadPool sparkTcpThreadPool = new SparkTcpThreadPool();
            sparkTcpThreadPool.setMaxThreadPoolSize(ejbListener.getMaxThreads());
            sparkTcpThreadPool.setMinThreadPoolSize(ejbListener.getMinSpareThreads());
            sparkTcpThreadPool.setQueueSize(ejbListener.getMaxQueueSize());
            sparkTcpThreadPool.setThreadStep(ejbListener.getThreadRate());
            sparkTcpThreadPool.setIdleThreadTimeout(ejbListener.getMaxIdleTime());
            sparkTcpThreadPool.setWorkThreadBufferSize(ejbListener.getRequestHandleBufferSize());
            // The alarm monitor interval has no ejb-listener counterpart and gets a fixed "10".
            // applyThreadPoolProperties runs afterwards and can still replace it.
            sparkTcpThreadPool.setAlarmMonitorInterval("10");
            sparkTcpThreadPool.setRequestAlarmThreshold(ejbListener.getRequestTimeoutWarning());
            applyThreadPoolProperties(sparkTcpThreadPool, properties);
            sparkServerConfig.setSparkThreadPool(sparkTcpThreadPool);

            SparkTcpNioEndpoint sparkTcpNioEndpoint = new SparkTcpNioEndpoint();
            // String concatenation turns the boolean into "true" or "false". A null mode yields
            // "false", because equalsIgnoreCase(null) returns false.
            sparkTcpNioEndpoint.setEnabled("" + "NIO".equalsIgnoreCase(ejbListener.getMode()));
            applyNioEndpointProperties(sparkTcpNioEndpoint, properties);
            sparkServerConfig.setSparkNioEndpoint(sparkTcpNioEndpoint);
        }

        return sparkServerConfig;
    }

    /**
     * Only the listener is mandatory here; the thread pool and NIO endpoint converters accept
     * null.
     */
    private static SparkTcpListener toSparkTcpListener(SparkListener value) throws SparkConfigurationException {
        SparkTcpListener sparkTcpListener = new SparkTcpListener();
        if (value == null) {
            throw new SparkConfigurationException("Mission spark listener configuration!");
        }
        copyAttributes(value, sparkTcpListener);
        return sparkTcpListener;
    }

    private static SparkTcpThreadPool toSparkTcpThreadPool(SparkThreadPool value) {
        SparkTcpThreadPool sparkTcpThreadPool = new SparkTcpThreadPool();
        copyAttributes(value, sparkTcpThreadPool);
        return sparkTcpThreadPool;
    }

    private static SparkTcpNioEndpoint toSparkTcpNioEndpoint(SparkNioEndpoint value) {
        SparkTcpNioEndpoint endpoint = new SparkTcpNioEndpoint();
        copyAttributes(value, endpoint);
        return endpoint;
    }

    /**
     * Drives the copy from the target's declared fields. For a field "port" it calls getPort() on
     * the source and passes the result to setPort(String) on the target. getDeclaredMethod only
     * finds methods declared by that exact class, not inherited ones. A missing method, or a
     * getter result that is not a String (invoke then throws IllegalArgumentException), is caught
     * and logged, and that field is skipped. A null source leaves the target unchanged.
     */
    private static void copyAttributes(Object source, Object target) {
        if (source != null) {
            Class beanClass = target.getClass();
            Field[] fields = beanClass.getDeclaredFields();
            for (Field field : fields) {
                try {
                    String fieldName = field.getName();
                    String getterMethodName = getterName(fieldName);
                    Method getter = source.getClass().getDeclaredMethod(getterMethodName);
                    Object result = getter.invoke(source);

                    String setterMethodName = setterName(fieldName);
                    Method setter = beanClass.getDeclaredMethod(setterMethodName, String.class);
                    setter.invoke(target, result);

                } catch (Exception ex) {
                    logger.log(Level.WARNING, String.format("Failure to set attribute %s of %s!", field.getName(), beanClass.getSimpleName()), ex);
                }
            }
        }
    }

    private static void applyTcpListenerProperties(SparkTcpListener sparkTcpListener, List<Property> properties) {
        applyElementProperties(sparkTcpListener, "spark-listener", properties);
    }

    private static void applyThreadPoolProperties(SparkTcpThreadPool sparkTcpThreadPool, List<Property> properties) {
        applyElementProperties(sparkTcpThreadPool, "spark-thread-pool", properties);
    }

    private static void applyNioEndpointProperties(SparkTcpNioEndpoint sparkTcpNioEndpoint, List<Property> properties) {
        applyElementProperties(sparkTcpNioEndpoint, "spark-nio-endpoint", properties);
    }

    /**
     * Accepts two prefixes for the same element. Example: "spark-listener" camel-cases to
     * "SparkListener", so both "SparkListener.port" and "spark-listener.port" yield the attribute
     * "port". Properties with any other prefix are ignored, which is how one list serves the
     * listener, the thread pool and the endpoint.
     */
    private static void applyElementProperties(Object bean, String elementName, List<Property> properties) {
        if (properties != null) {
            String cameledElementName = toCamelCase(elementName);
            for (Property property : properties) {
                String propertyName = property.getName();
                String propertyValue = property.getValue();

                // The camel-cased prefix is tested first; only when it does not match is the
                // hyphenated one tried.
                if (propertyName.startsWith(cameledElementName + ".")) {
                    String attributeName = propertyName.substring((cameledElementName + ".").length());
                    applyProperty(bean, attributeName, propertyValue);
                } else if (propertyName.startsWith(elementName + ".")) {
                    String attributeName = propertyName.substring((elementName + ".").length());
                    applyProperty(bean, attributeName, propertyValue);
                }
            }
        }
    }

    /**
     * A blank attribute, such as from a property named "spark-listener.", is skipped. Otherwise
     * "receive-buffer-size" becomes "ReceiveBufferSize" and then setReceiveBufferSize, while
     * "port" becomes setPort. Only a single-String-parameter setter declared on the bean's own
     * class is found; anything else is logged and ignored.
     */
    private static void applyProperty(Object bean, String attributeName, String attributeValue) {
        if ("".equals(attributeName.trim())) {
            return;
        }
        attributeName = toCamelCase(attributeName);
        String setterMethodName = setterName(attributeName);
        Class beanClass = bean.getClass();
        try {
            Method setter = beanClass.getDeclaredMethod(setterMethodName, String.class);
            setter.invoke(bean, attributeValue);
        } catch (Exception ex) {
            logger.log(Level.WARNING, String.format("Failure to set attribute %s of %s!", attributeName, beanClass.getSimpleName()), ex);
        }
    }

    /**
     * capitalize upper-cases only the first character, so an already capitalized name such as
     * "ReceiveBufferSize" still gives setReceiveBufferSize.
     */
    private static String setterName(String attributeName) {
        return "set" + capitalize(attributeName);
    }

    private static String getterName(String attributeName) {
        return "get" + capitalize(attributeName);
    }

    private static String capitalize(String value) {
        // null and empty input both give "", which lets toCamelCase skip empty segments.
        if (value == null || "".equals(value)) {
            return "";
        }
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * Every segment is capitalized, including the first, so "spark-listener" gives "SparkListener"
     * rather than "sparkListener". A name without "-" is returned unchanged. Empty segments from
     * "a--b" contribute nothing, giving "AB".
     */
    private static String toCamelCase(String attributeName) {
        if (attributeName != null && attributeName.contains("-")) {
            String[] values = attributeName.split("-");
            StringBuilder result = new StringBuilder();
            for (String value : values) {
                result.append(capitalize(value));
            }
            return result.toString();
        }
        return attributeName;
    }

}
