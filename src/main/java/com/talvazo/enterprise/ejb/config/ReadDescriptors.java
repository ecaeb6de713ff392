/*
 * Turns EJB, application-client, permissions, validation, vendor-client and persistence
 * descriptors into model objects and property maps. Each public reader first calls parse, which
 * closes the stream and returns the root element. It then walks that element with children, child
 * and text, which match elements by local name and look only one level down. A missing parent
 * element reads as an empty list, and a missing or blank child reads as null, so optional sections
 * need no checks of their own. Parse failures and failed permission builds come out as
 * BESException.
 */
package com.talvazo.enterprise.ejb.config;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.jee.ApplicationClient;
import com.talvazo.enterprise.ejb.jee.EjbJar;
import com.talvazo.enterprise.ejb.jee.EnterpriseBean;
import com.talvazo.enterprise.ejb.jee.InjectionTarget;
import com.talvazo.enterprise.ejb.jee.JndiReference;
import com.talvazo.enterprise.ejb.jee.LifecycleCallback;

import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads module descriptors with DOM, by element local name, so every schema version (and the
 * old DTD form, whose DTD is not fetched) reads the same.
 */
public final class ReadDescriptors {

    /**
     * The readers are static, so no instance is ever made.
     */
    private ReadDescriptors() {
    }

    private static Element parse(InputStream in) throws BESException {
        // The try-with-resources closes the caller's stream whether parsing succeeds or fails, so
        // callers pass a freshly opened stream and do not close it themselves.
        try (InputStream input = in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName return the name without its prefix, so
            // prefixed elements and unprefixed ones match the same strings.
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            // This parser feature stops the external DTD from being loaded. A factory that does
            // not recognise it makes setFeature throw ParserConfigurationException, which is
            // reported below as a BESException.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(input).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new BESException("Cannot read descriptor: " + e.getMessage(), e);
        }
    }

    private static String name(Node node) {
        // Falls back to the full node name when the DOM reports no local name, so matching still
        // works for nodes without namespace information.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /** The child elements of that local name (all of them for a null name). */
    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        // A null parent, such as an absent optional section, yields an empty list, which lets
        // callers chain child and children without null checks.
        if (parent == null) {
            return result;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct element children count; text, comments and deeper descendants are
            // skipped.
            if (node instanceof Element && (name == null || name.equals(name(node)))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        // Takes the first match in document order and ignores later duplicates.
        return found.isEmpty() ? null : found.get(0);
    }

    static String text(Element parent, String name) {
        Element element = child(parent, name);
        if (element == null) {
            return null;
        }
        // Empty or whitespace-only content is treated like a missing element, so an element
        // holding only spaces returns null.
        String text = element.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    public static EjbJar readEjbJar(InputStream in) throws BESException {
        Element root = parse(in);
        EjbJar ejbJar = new EjbJar();
        ejbJar.setModuleName(text(root, "module-name"));
        // getAttribute returns an empty string when the attribute is absent, and that parses to
        // false; only the value true, in any case, sets the flag.
        ejbJar.setMetadataComplete(Boolean.parseBoolean(root.getAttribute("metadata-complete")));
        Element beans = child(root, "enterprise-beans");
        // Beans are added kind by kind: all session beans, then entities, then message-driven
        // beans. The list order therefore differs from document order when kinds are mixed.
        for (Element element : children(beans, "session")) {
            EnterpriseBean bean = readBean(element, EnterpriseBean.Kind.SESSION);
            bean.setSessionType(text(element, "session-type"));
            ejbJar.getEnterpriseBeans().add(bean);
        }
        for (Element element : children(beans, "entity")) {
            EnterpriseBean bean = readBean(element, EnterpriseBean.Kind.ENTITY);
            bean.setPersistenceType(text(element, "persistence-type"));
            bean.setPrimKeyClass(text(element, "prim-key-class"));
            ejbJar.getEnterpriseBeans().add(bean);
        }
        for (Element element : children(beans, "message-driven")) {
            ejbJar.getEnterpriseBeans().add(readBean(element, EnterpriseBean.Kind.MESSAGE_DRIVEN));
        }
        // child may return null here too, which gives no exceptions; an application-exception
        // without an exception-class is skipped.
        for (Element element : children(child(root, "assembly-descriptor"), "application-exception")) {
            String exceptionClass = text(element, "exception-class");
            if (exceptionClass != null) {
                ejbJar.getApplicationExceptions().add(exceptionClass);
            }
        }
        return ejbJar;
    }

    private static EnterpriseBean readBean(Element element, EnterpriseBean.Kind kind) {
        EnterpriseBean bean = new EnterpriseBean();
        bean.setKind(kind);
        // Each of these fields is null when its element is absent or blank.
        bean.setEjbName(text(element, "ejb-name"));
        bean.setMappedName(text(element, "mapped-name"));
        bean.setEjbClass(text(element, "ejb-class"));
        bean.setHome(text(element, "home"));
        bean.setRemote(text(element, "remote"));
        bean.setLocalHome(text(element, "local-home"));
        bean.setLocal(text(element, "local"));
        for (Element e : children(element, "business-remote")) {
            // Unlike text, these loops add every occurrence, and an empty element is kept as an
            // empty string.
            bean.getBusinessRemote().add(e.getTextContent().trim());
        }
        for (Element e : children(element, "business-local")) {
            bean.getBusinessLocal().add(e.getTextContent().trim());
        }
        return bean;
    }

    public static ApplicationClient readApplicationClient(InputStream in) throws BESException {
        Element root = parse(in);
        ApplicationClient client = new ApplicationClient();
        client.setCallbackHandler(text(root, "callback-handler"));
        for (Element element : children(root, "post-construct")) {
            // Class and method may each be null when their elements are missing.
            client.getPostConstruct().add(new LifecycleCallback(text(element, "lifecycle-callback-class"),
                text(element, "lifecycle-callback-method")));
        }
        for (Element element : children(root, "env-entry")) {
            JndiReference ref = readReference(element, JndiReference.Kind.ENV_ENTRY, "env-entry-name");
            ref.setType(text(element, "env-entry-type"));
            ref.setValue(text(element, "env-entry-value"));
            client.getReferences().add(ref);
        }
        for (Element element : children(root, "ejb-ref")) {
            JndiReference ref = readReference(element, JndiReference.Kind.EJB_REF, "ejb-ref-name");
            ref.setHome(text(element, "home"));
            // An ejb-ref stores its remote interface as the reference's type.
            ref.setType(text(element, "remote"));
            ref.setEjbLink(text(element, "ejb-link"));
            client.getReferences().add(ref);
        }
        for (Element element : children(root, "resource-ref")) {
            JndiReference ref = readReference(element, JndiReference.Kind.RESOURCE_REF, "res-ref-name");
            ref.setType(text(element, "res-type"));
            client.getReferences().add(ref);
        }
        for (Element element : children(root, "resource-env-ref")) {
            JndiReference ref = readReference(element, JndiReference.Kind.RESOURCE_REF, "resource-env-ref-name");
            ref.setType(text(element, "resource-env-ref-type"));
            client.getReferences().add(ref);
        }
        for (Element element : children(root, "persistence-unit-ref")) {
            JndiReference ref = readReference(element, JndiReference.Kind.PERSISTENCE_UNIT_REF, "persistence-unit-ref-name");
            ref.setValue(text(element, "persistence-unit-name"));
            client.getReferences().add(ref);
        }
        for (Element element : children(root, "data-source")) {
            Properties dataSource = new Properties();
            // Every child element of a data-source becomes one property, keyed by its element name
            // and holding its trimmed text. Property children go into the same map by their name
            // and value; a property with no value element is stored as the string "null" because
            // of String.valueOf.
            for (Element e : children(element, null)) {
                if ("property".equals(name(e))) {
                    dataSource.setProperty(text(e, "name"), String.valueOf(text(e, "value")));
                } else {
                    dataSource.setProperty(name(e), e.getTextContent().trim());
                }
            }
            client.getDataSources().add(dataSource);
        }
        return client;
    }

    private static JndiReference readReference(Element element, JndiReference.Kind kind, String nameElement) {
        // The reference name sits in a different element for each kind, so callers pass that
        // element's name. Mapped-name, lookup-name and injection targets have the same layout for
        // every kind.
        JndiReference ref = new JndiReference(kind, text(element, nameElement));
        ref.setMappedName(text(element, "mapped-name"));
        ref.setLookupName(text(element, "lookup-name"));
        for (Element target : children(element, "injection-target")) {
            ref.getInjectionTargets().add(new InjectionTarget(text(target, "injection-target-class"),
                text(target, "injection-target-name")));
        }
        return ref;
    }

    /**
     * META-INF/permissions.xml: each {@code <permission>} (class-name, name, actions) made with
     * the loader given.
     */
    public static Permissions readPermissions(InputStream in, ClassLoader loader) throws BESException {
        Permissions permissions = new Permissions();
        for (Element element : children(parse(in), "permission")) {
            String className = text(element, "class-name");
            String name = text(element, "name");
            String actions = text(element, "actions");
            try {
                // The class is loaded and initialised through the given loader, so permission
                // classes shipped with the module can be found.
                Class<?> type = Class.forName(className, true, loader);
                // The constructor depends on what is present: actions selects (name, actions),
                // otherwise a name selects (name), otherwise the no-argument one. For example,
                // class java.io.FilePermission with name /tmp/x and actions read calls new
                // FilePermission("/tmp/x", "read").
                Object permission = actions != null
                    ? type.getConstructor(String.class, String.class).newInstance(name, actions)
                    : name != null ? type.getConstructor(String.class).newInstance(name) : type.getConstructor().newInstance();
                permissions.add((Permission) permission);
            } catch (Exception e) {
                throw new BESException("Cannot create permission " + className + " " + name, e);
            }
        }
        return permissions;
    }

    /**
     * META-INF/validation.xml: its single-valued elements by name, the constraint-mapping files
     * joined by commas under "constraint-mapping", and each {@code <property name="">}.
     */
    public static Properties readValidationConfig(InputStream in) throws BESException {
        Properties config = new Properties();
        // Reads every direct child of the root, whatever its name.
        for (Element element : children(parse(in), null)) {
            String value = element.getTextContent().trim();
            if ("property".equals(name(element))) {
                // A property is keyed by its name attribute, which is an empty string when the
                // attribute is absent.
                config.setProperty(element.getAttribute("name"), value);
            } else if ("constraint-mapping".equals(name(element)) && config.containsKey(name(element))) {
                config.setProperty(name(element), config.getProperty(name(element)) + "," + value);
            } else {
                config.setProperty(name(element), value);
            }
        }
        return config;
    }

    /**
     * The jndi-name of each ejb-ref, resource-ref and resource-env-ref of a vendor client
     * descriptor (sun-application-client.xml and the like), by reference name.
     */
    public static Map<String, String> readJndiNames(InputStream in) throws BESException {
        Map<String, String> jndiNames = new LinkedHashMap<String, String>();
        Element root = parse(in);
        // Each pair is a reference element and the child that holds its reference name.
        String[][] refs = {{"ejb-ref", "ejb-ref-name"}, {"resource-ref", "res-ref-name"},
            {"resource-env-ref", "resource-env-ref-name"}};
        for (String[] ref : refs) {
            for (Element element : children(root, ref[0])) {
                String jndiName = text(element, "jndi-name");
                // References lacking a name or a jndi-name are skipped. A repeated name keeps the
                // latest jndi-name, at the position of its first entry.
                if (text(element, ref[1]) != null && jndiName != null) {
                    jndiNames.put(text(element, ref[1]), jndiName);
                }
            }
        }
        return jndiNames;
    }

    /** The names of the persistence units of META-INF/persistence.xml. */
    public static List<String> readPersistenceUnitNames(InputStream in) throws BESException {
        List<String> names = new ArrayList<String>();
        for (Element element : children(parse(in), "persistence-unit")) {
            // An absent name attribute adds an empty string.
            names.add(element.getAttribute("name"));
        }
        return names;
    }
}
