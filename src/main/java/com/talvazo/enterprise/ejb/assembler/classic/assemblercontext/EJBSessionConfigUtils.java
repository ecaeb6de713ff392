/*
 * Reads session-manager settings from the server configuration tree and turns them into inputs for
 * Redis-backed EJB session storage. getSessionManagerBean finds a session-manager bean by name,
 * and isRedisSessionManager checks that bean's class name. buildSessionConfig reads the manager
 * properties, passes each value through the system-property translator, and applies them to the
 * shared config object from RedisConfigFactory. getEJBSessionPrefix computes the key prefix bytes
 * once and keeps them in a static field.
 */
package com.talvazo.enterprise.ejb.assembler.classic.assemblercontext;

import com.talvazo.enterprise.appserv.deployment.web.beswebxml.utils.PropertiesSetter;
import com.talvazo.enterprise.appserv.deployment.web.beswebxml.utils.ReflectionUtils;
import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.appserver.serverbeans.web.ManagerProperties;
import com.talvazo.enterprise.appserver.serverbeans.web.SessionManager;
import com.talvazo.enterprise.config.parse.ConfigBeanLocator;
import com.talvazo.enterprise.config.parse.ConfigBeanPath;
import com.talvazo.enterprise.config.parse.ConfigBeanProxyCreator;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.config.parse.SystemPropertyValueTranslator;
import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis.RedisConfig;
import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis.RedisConfigFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EJBSessionConfigUtils {

    /**
     * One shared translator resolves every attribute and property value before it is used.
     */
    private static final SystemPropertyValueTranslator translator = SystemPropertyValueTranslator.getInstance();

    public static final String EJB_SESSION_MANAGER_KEY = "ejbSessionManager";

    public static final String EJB_SESSION_KEY_PREFIX = "BES-EJB-SESSION-";

    /**
     * Null until the first getEJBSessionPrefix call fills it; later calls return this same array.
     */
    public static byte[] ejbSessionKeyPrefixBytes = null;

    /**
     * Builds the key prefix once, for example "BES-EJB-SESSION-" plus "inst1-" when
     * com.talvazo.instanceName is "inst1", so instances sharing one store keep distinct keys. Bytes
     * use the platform default charset.
     */
    public static byte[] getEJBSessionPrefix() {
        if (ejbSessionKeyPrefixBytes != null) {
            return ejbSessionKeyPrefixBytes;
        }
        if (ejbSessionKeyPrefixBytes == null) {
            String prefix = EJB_SESSION_KEY_PREFIX;
            String instanceName = System.getProperty("com.talvazo.instanceName");
            if (instanceName != null) {
                prefix = prefix + instanceName + "-";
            }
            ejbSessionKeyPrefixBytes = prefix.getBytes();
        }
        return ejbSessionKeyPrefixBytes;
    }

    /**
     * Together with the name attribute, this path picks the session-manager whose name equals the
     * given id.
     */
    private static final String SESSION_MANAGER_PATH = "server/web-container/session-managers/session-manager";

    private static final String NAME = "name";

    public static boolean isRedisSessionManager(String sessionManagerId) {
        SessionManager sessionManager = getSessionManagerBean(sessionManagerId);
        // Only an exact match of the full class name counts. With the constant on the left, a null
        // class name gives false rather than an exception.
        if("com.talvazo.web.sm.manager.redis.RedisSessionManager".equals(sessionManager.getClassName())) {
            return true;
        }
        return false;
    }

    public static SessionManager getSessionManagerBean(String sessionManagerId) {
        ConfigBeanLocator beanLocator = ConfigServiceGlobals.getInstance().getLocator();
        ConfigBeanPath configBeanPath = ConfigBeanPath.buildConfigBeanPath(SESSION_MANAGER_PATH, NAME, sessionManagerId);
        return (SessionManager) beanLocator.locate(configBeanPath);
    }

    /**
     * RedisConfigFactory returns one cached instance, so every call writes onto the same object.
     * Values set by one session manager stay in place unless a later call sets the same property
     * again.
     */
    public static RedisConfig buildSessionConfig(SessionManager sessionMgr) {
        RedisConfig config = RedisConfigFactory.getConfig();

        ManagerProperties managerProperties = sessionMgr.getManagerProperties();
        Map<String, String> properties = getProperties(managerProperties);

        new PropertiesSetter(config.getClass(), PropertiesSetter.PropertyNameMode.CAMEL)
                .configureProperties(config, properties);

        return config;
    }

    /**
     * Keys are copied into a list first, so the map is not iterated while its values are replaced
     * with their translated forms.
     */
    private static Map<String, String> getAttributes(Object bean) {
        Map<String, String> attributes = ConfigBeanProxyCreator.getAllAttributes(bean);
        if (attributes == null) {
            return new HashMap<>(0);
        }
        for (String attributeName : new ArrayList<>(attributes.keySet())) {
            String attributeValue = attributes.get(attributeName);
            attributes.put(attributeName, translate(attributeValue));
        }
        return attributes;
    }

    /**
     * Gives an empty map when the property beans cannot be read, so callers never receive null.
     */
    private static Map<String, String> getProperties(Object bean) {
        List<Property> propertyBeans = getPropertyBeans(bean);
        if (propertyBeans == null) {
            return new HashMap<>(0);
        }
        Map<String, String> properties = toMap(propertyBeans);
        for (String propertyName : new ArrayList<>(properties.keySet())) {
            String propertyValue = properties.get(propertyName);
            properties.put(propertyName, translate(propertyValue));
        }
        return properties;
    }

    private static String translate(String value) {
        return translator.getTranslatedValue(value);
    }

    /**
     * If two properties share a name, the later one in the list overwrites the earlier.
     */
    private static Map<String, String> toMap(List<Property> propertyBeans) {
        Map<String, String> properties = new HashMap<>();
        for (Property property : propertyBeans) {
            properties.put(property.getName(), property.getValue());
        }
        return properties;
    }

    /**
     * Calls getProperties by reflection and returns null for each failure case: any exception, a
     * result that is not a Collection, or a first element that is not a Property. An empty
     * collection gives an empty list.
     */
    private static List<Property> getPropertyBeans(Object bean){
        try {
            Method method = ReflectionUtils.getMethod(bean.getClass(), "getProperties");
            Type returnType = method.getGenericReturnType();
            if (returnType == null) {
                return null;
            }
            Object returnVal = method.invoke(bean);
            if (!(returnVal instanceof Collection<?>)) {
                return null;
            }
            Collection<?> rawCollection = (Collection<?>) returnVal;
            if (rawCollection.isEmpty()) {
                return new ArrayList<>();
            }
            Iterator<?> it = rawCollection.iterator();
            Object element = it.next();
            if (!(element instanceof Property)) {
                return null;
            }

            // Only the first element was type-checked, so this unchecked cast assumes every other
            // element is a Property too.
            @SuppressWarnings("unchecked")
            Collection<Property> propertyBeans = (Collection<Property>) rawCollection;
            return new ArrayList<>(propertyBeans);
        } catch (Exception e) {
            return null;
        }
    }
}
