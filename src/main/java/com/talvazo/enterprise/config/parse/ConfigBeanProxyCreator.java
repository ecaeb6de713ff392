/*
 * Turns elements of the configuration DOM into typed config beans: createProxy wraps one element
 * in a JDK proxy, and that proxy's BeanHandler answers each interface call by reading or writing
 * the element. Getters and setters run while holding the locator's lock object, and
 * getAllAttributes holds the same lock, so all access through beans that share a locator is
 * serialized on it. A getter for child elements returns new proxies over those children, made with
 * the same locator. Setters copy the elements behind the beans passed in. convert turns attribute
 * text into the getter's return type.
 */
package com.talvazo.enterprise.config.parse;

import com.talvazo.enterprise.config.annotation.Attribute;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves config bean interfaces as JDK proxies over elements of the configuration DOM.
 * <ul>
 * <li>an {@code @Attribute} getter returns the attribute, or its defaultValue (null when empty),
 * converted to the return type (String, int/Integer, long/Long, boolean/Boolean; the non-String
 * types see "${...}" translated first);</li>
 * <li>an {@code @Element} getter returns the first child as a bean (null when absent), or for a
 * List getter a new list of all such children;</li>
 * <li>a setter {@code setX} writes the attribute or children of its getter {@code getX}/{@code isX}
 * (null removes them) and saves the file.</li>
 * </ul>
 */
public class ConfigBeanProxyCreator {

    static <T> T createProxy(Class<T> type, Element element, ConfigBeanLocator locator) {
        // Creates a proxy that implements only the given interface and uses that interface's class
        // loader, so the cast always succeeds.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new BeanHandler(type, element, locator)));
    }

    /**
     * @return every {@code @Attribute} of the bean by attribute name, with its text or default
     *         (null when it has neither); a new mutable map; null if bean is not a config bean
     */
    public static Map<String, String> getAllAttributes(Object bean) {
        BeanHandler handler = getHandler(bean);
        // A null handler means that bean is null, is not a proxy, or is a proxy served by some
        // other handler; such input yields null, not an empty map.
        if (handler == null) {
            return null;
        }
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        // Reads while holding the locator lock, like the handler's getters and setters, so no
        // setter can change the element partway through the scan.
        synchronized (handler.locator.lock()) {
            for (Method method : handler.type.getMethods()) {
                Attribute attribute = method.getAnnotation(Attribute.class);
                // getMethods can list more than one method with the same attribute name. The first
                // one found wins, so for a duplicated name, which annotation's default applies
                // depends on getMethods order, and that order is unspecified.
                if (attribute != null && !attributes.containsKey(attribute.name())) {
                    attributes.put(attribute.name(), readAttribute(handler.element, attribute));
                }
            }
        }
        return attributes;
    }

    /** The DOM element behind a config bean, or null for other objects. */
    static Element getElement(Object bean) {
        BeanHandler handler = getHandler(bean);
        return handler == null ? null : handler.element;
    }

    private static BeanHandler getHandler(Object bean) {
        // Checking isProxyClass first avoids the IllegalArgumentException that
        // getInvocationHandler throws for ordinary objects. The instanceof check excludes proxies
        // made with other handlers.
        if (bean == null || !Proxy.isProxyClass(bean.getClass())) {
            return null;
        }
        InvocationHandler handler = Proxy.getInvocationHandler(bean);
        return handler instanceof BeanHandler ? (BeanHandler) handler : null;
    }

    /** The bean type of an {@code @Element} getter. */
    static Class<?> elementType(Method getter) {
        Class<?> type = getter.getAnnotation(com.talvazo.enterprise.config.annotation.Element.class).type();
        // A type of void.class falls back to the getter's return type, so a List getter must name
        // its element type explicitly; otherwise its children would be proxied as List.
        return type == void.class ? getter.getReturnType() : type;
    }

    private static String readAttribute(Element element, Attribute attribute) {
        if (element.hasAttribute(attribute.name())) {
            return element.getAttribute(attribute.name());
        }
        // An empty default counts as no default, so an annotation cannot make the empty string its
        // default value.
        return attribute.defaultValue().isEmpty() ? null : attribute.defaultValue();
    }

    static Object convert(String value, Class<?> type) {
        // Object getters are treated like String getters and get the raw attribute text.
        if (type == String.class || type == Object.class) {
            return value;
        }
        // A missing value becomes false, 0 or 0L for the primitive types and null for the wrapper
        // types. Returning null from a proxy for a primitive return type would throw
        // NullPointerException when unboxed.
        if (value == null) {
            if (type == boolean.class) {
                return Boolean.FALSE;
            }
            if (type == int.class) {
                return 0;
            }
            return type == long.class ? Long.valueOf(0) : null;
        }
        // Example: the text "${http.port}", with that property set to 8080, translates to "8080"
        // and an int getter returns 8080. Trimming lets padded text such as " 8080 " parse.
        // Boolean.valueOf gives false for anything other than "true", ignoring case. Integer and
        // Long throw NumberFormatException on bad text, and that exception reaches the getter's
        // caller.
        String text = SystemPropertyValueTranslator.getInstance().getTranslatedValue(value).trim();
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        throw new IllegalArgumentException("Unsupported config attribute type " + type.getName());
    }

    /**
     * Per-proxy state: the bean interface, its element, and the locator that supplies the lock and
     * the save, and that is handed on to child proxies.
     */
    private static class BeanHandler implements InvocationHandler {

        private final Class<?> type;
        private final Element element;
        private final ConfigBeanLocator locator;

        BeanHandler(Class<?> type, Element element, ConfigBeanLocator locator) {
            this.type = type;
            this.element = element;
            this.locator = locator;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // Object methods are answered without the lock. Two beans are equal exactly when they
            // are config beans over the same DOM element, even if their interfaces differ, and
            // hashCode uses the element's identity to match. Any other Object method that reaches
            // this point is handled as toString.
            if (method.getDeclaringClass() == Object.class) {
                if ("equals".equals(name)) {
                    return getHandler(args[0]) != null && getElement(args[0]) == element;
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(element);
                }
                return type.getSimpleName() + "[" + element.getTagName() + "]";
            }
            // A call with no arguments is a getter. A one-argument setX is resolved through its
            // getter, because the annotations sit on getters. Any other call falls through and
            // throws once the lock is released.
            synchronized (locator.lock()) {
                if (args == null || args.length == 0) {
                    return get(method);
                }
                if (name.startsWith("set") && args.length == 1) {
                    set(findGetter(name.substring(3)), args[0]);
                    return null;
                }
            }
            throw new UnsupportedOperationException(type.getName() + "." + name);
        }

        private Object get(Method method) {
            Attribute attribute = method.getAnnotation(Attribute.class);
            if (attribute != null) {
                return convert(readAttribute(element, attribute), method.getReturnType());
            }
            com.talvazo.enterprise.config.annotation.Element child =
                    method.getAnnotation(com.talvazo.enterprise.config.annotation.Element.class);
            if (child == null) {
                throw new UnsupportedOperationException(type.getName() + "." + method.getName());
            }
            Class<?> childType = elementType(method);
            // Children are matched by the annotation's name. A List getter returns a new list,
            // empty when there are no matches, so changing that list does not touch the DOM.
            List<Element> children = ConfigBeanLocator.children(element, child.name());
            if (List.class.isAssignableFrom(method.getReturnType())) {
                List<Object> beans = new ArrayList<Object>(children.size());
                for (Element e : children) {
                    beans.add(createProxy(childType, e, locator));
                }
                return beans;
            }
            // A single-bean getter uses the first matching child and ignores any others.
            return children.isEmpty() ? null : createProxy(childType, children.get(0), locator);
        }

        private Method findGetter(String stem) {
            // Takes the first public getter without parameters. For example, setEnabled(true)
            // finds isEnabled or getEnabled, whichever getMethods lists first.
            for (Method method : type.getMethods()) {
                String name = method.getName();
                if ((name.equals("get" + stem) || name.equals("is" + stem))
                        && method.getParameterTypes().length == 0) {
                    return method;
                }
            }
            throw new UnsupportedOperationException(type.getName() + ".set" + stem + " has no getter");
        }

        private void set(Method getter, Object value) {
            Attribute attribute = getter.getAnnotation(Attribute.class);
            if (attribute != null) {
                if (value == null) {
                    element.removeAttribute(attribute.name());
                } else {
                    // String.valueOf writes, for example, the Integer 8080 as "8080", which
                    // convert can read back.
                    element.setAttribute(attribute.name(), String.valueOf(value));
                }
            } else {
                String childName = getter.getAnnotation(com.talvazo.enterprise.config.annotation.Element.class).name();
                // Existing children are removed before the new ones are added, so setting a list
                // replaces the children instead of appending; a null value only removes them.
                for (Element old : ConfigBeanLocator.children(element, childName)) {
                    old.getParentNode().removeChild(old);
                }
                // Normalizes the argument: a List is used as given, null becomes an empty list,
                // and a single bean becomes a one-element list.
                List<?> values = value instanceof List ? (List<?>) value
                        : value == null ? new ArrayList<Object>() : Collections.singletonList(value);
                for (Object bean : values) {
                    Element source = getElement(bean);
                    if (source == null) {
                        throw new IllegalArgumentException("Not a config bean: " + bean);
                    }
                    // importNode makes a deep copy owned by this document, so the source bean's
                    // element stays where it was. The copy is appended under the parent that
                    // parentFor returns.
                    Node copy = element.getOwnerDocument().importNode(source, true);
                    ConfigBeanLocator.parentFor(element, childName).appendChild(copy);
                }
            }
            try {
                // Each set call saves the file once. An IOException thrown from invoke would reach
                // callers wrapped in UndeclaredThrowableException unless the interface declared
                // it, so it is rethrown as UncheckedIOException.
                locator.save();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
