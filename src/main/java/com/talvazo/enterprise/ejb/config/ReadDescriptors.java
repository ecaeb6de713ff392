package com.talvazo.enterprise.ejb.config;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.jee.ApplicationClient;
import com.talvazo.enterprise.ejb.jee.EjbJar;
import com.talvazo.enterprise.ejb.jee.EnterpriseBean;
import com.talvazo.enterprise.ejb.jee.LifecycleCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

    private ReadDescriptors() {
    }

    private static Element parse(InputStream in) throws BESException {
        try (InputStream input = in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(input).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new BESException("Cannot read descriptor: " + e.getMessage(), e);
        }
    }

    private static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null) {
            return result;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(name(node))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    static String text(Element parent, String name) {
        Element element = child(parent, name);
        if (element == null) {
            return null;
        }
        String text = element.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    public static EjbJar readEjbJar(InputStream in) throws BESException {
        Element root = parse(in);
        EjbJar ejbJar = new EjbJar();
        ejbJar.setModuleName(text(root, "module-name"));
        ejbJar.setMetadataComplete(Boolean.parseBoolean(root.getAttribute("metadata-complete")));
        Element beans = child(root, "enterprise-beans");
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
        bean.setEjbName(text(element, "ejb-name"));
        bean.setMappedName(text(element, "mapped-name"));
        bean.setEjbClass(text(element, "ejb-class"));
        bean.setHome(text(element, "home"));
        bean.setRemote(text(element, "remote"));
        bean.setLocalHome(text(element, "local-home"));
        bean.setLocal(text(element, "local"));
        for (Element e : children(element, "business-remote")) {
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
            client.getPostConstruct().add(new LifecycleCallback(text(element, "lifecycle-callback-class"),
                text(element, "lifecycle-callback-method")));
        }
        return client;
    }
}
