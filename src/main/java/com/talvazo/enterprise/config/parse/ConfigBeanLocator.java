package com.talvazo.enterprise.config.parse;

import com.talvazo.enterprise.config.annotation.RootElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds config beans in one loaded configuration file, and reads and writes its elements by
 * {@link ConfigBeanPath}. Writes change the document and save the file at once; they work on any
 * element path, with or without a bean interface for it. Attribute values that are null are not
 * written. Properties are {@code <property name="" value=""/>} children.
 */
public class ConfigBeanLocator {

    static final String PROPERTY = "property";

    private final File file;
    private final Document document;
    private final Map<String, Class<?>> rootTypes = new HashMap<String, Class<?>>();

    ConfigBeanLocator(File file, Document document, Class<?>... rootTypes) {
        this.file = file;
        this.document = document;
        for (Class<?> rootType : rootTypes) {
            // Each type must carry @RootElement, else getAnnotation gives null and this throws.
            // With two types of the same name, the later wins.
            this.rootTypes.put(rootType.getAnnotation(RootElement.class).name(), rootType);
        }
    }

    /**
     * @return the root element's bean, e.g. the Server for "server"; null if the file's root has
     *         another name
     */
    public Object getRootConfigBean(String name) {
        Element root = document.getDocumentElement();
        Class<?> type = rootTypes.get(name);
        // The name must be registered and also match the file's actual root tag.
        if (type == null || !root.getTagName().equals(name)) {
            return null;
        }
        return ConfigBeanProxyCreator.createProxy(type, root, this);
    }

    /**
     * @return the bean of the first element on the path, or null if there is none
     * @throws IllegalArgumentException if no bean interface maps the path
     */
    public Object locate(ConfigBeanPath path) {
        List<Object> beans = locateAll(path);
        return beans.isEmpty() ? null : beans.get(0);
    }

    /**
     * @return the beans of all elements on the path, in document order
     * @throws IllegalArgumentException if no bean interface maps the path
     */
    public List<Object> locateAll(ConfigBeanPath path) {
        Class<?> type = resolveType(path.getSteps());
        if (type == null) {
            throw new IllegalArgumentException("No config bean type for " + path);
        }
        List<Object> beans = new ArrayList<Object>();
        // All reads and writes lock the document, the same object lock() returns, because the DOM
        // is not thread-safe.
        synchronized (document) {
            for (Element element : find(path)) {
                beans.add(ConfigBeanProxyCreator.createProxy(type, element, this));
            }
        }
        return beans;
    }

    public boolean exists(ConfigBeanPath path) {
        synchronized (document) {
            return !find(path).isEmpty();
        }
    }

    /**
     * @return the attributes of the first element on the path: those of its bean interface (with
     *         their defaults) and any other written in the file; null if there is no such element
     */
    public Map<String, String> getAttributes(ConfigBeanPath path) {
        List<Map<String, String>> all = getAllAttributes(path);
        return all.isEmpty() ? null : all.get(0);
    }

    /** @return one attribute map (as {@link #getAttributes}) per element on the path */
    public List<Map<String, String>> getAllAttributes(ConfigBeanPath path) {
        Class<?> type = resolveType(path.getSteps());
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        synchronized (document) {
            for (Element element : find(path)) {
                // With no bean interface for the path only the file's own attributes are returned.
                // File values are put after the defaults, so they override them.
                Map<String, String> attributes = type == null ? new LinkedHashMap<String, String>()
                        : ConfigBeanProxyCreator.getAllAttributes(ConfigBeanProxyCreator.createProxy(type, element, this));
                for (int i = 0; i < element.getAttributes().getLength(); i++) {
                    Node attribute = element.getAttributes().item(i);
                    attributes.put(attribute.getNodeName(), attribute.getNodeValue());
                }
                result.add(attributes);
            }
        }
        return result;
    }

    /** @return the name/value pairs of the property children of the first element on the path */
    public Map<String, String> getProperties(ConfigBeanPath path) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        synchronized (document) {
            List<Element> elements = find(path);
            if (!elements.isEmpty()) {
                for (Element property : children(elements.get(0), PROPERTY)) {
                    // getAttribute gives an empty string for an absent name or value; a repeated
                    // name keeps its last value.
                    properties.put(property.getAttribute("name"), property.getAttribute("value"));
                }
            }
        }
        return properties;
    }

    /**
     * Adds an element at the end of the path, creating missing parent elements. A key in the path
     * is written as an attribute of the new element.
     *
     * @param properties written as property children; may be null
     * @throws IllegalArgumentException if the path has a key and an element with it exists
     */
    public void createElement(ConfigBeanPath path, Map<String, String> attributes, Map<String, String> properties)
            throws IOException {
        synchronized (document) {
            // exists locks the same monitor again, which Java allows. Only keyed paths are checked
            // for duplicates; an unkeyed path adds another element.
            if (path.getKeyName() != null && exists(path)) {
                throw new IllegalArgumentException("Element already exists: " + path);
            }
            String[] steps = path.getSteps();
            Element parent = document.getDocumentElement();
            if (!parent.getTagName().equals(steps[0])) {
                throw new IllegalArgumentException("Path " + path + " is not under " + parent.getTagName());
            }
            if (steps.length > 1) {
                // Drops the root step and its slash, then walks the remaining parent steps, using
                // the first existing element at each level and creating missing ones.
                parent = parentFor(parent, path.getPath().substring(steps[0].length() + 1));
            }
            Element element = document.createElement(steps[steps.length - 1]);
            if (path.getKeyName() != null) {
                // Written before the given attributes, so an attributes entry with the key's name
                // overwrites it.
                element.setAttribute(path.getKeyName(), path.getKeyValue());
            }
            setAttributes(element, attributes);
            setProperties(element, properties);
            // Attached only once filled, and saved under the same lock so that the file matches
            // the document.
            parent.appendChild(element);
            save();
        }
    }

    /**
     * Sets the given attributes on every element on the path; non-null properties replace their
     * property children.
     *
     * @return the number of elements changed
     */
    public int updateAttributes(ConfigBeanPath path, Map<String, String> attributes, Map<String, String> properties)
            throws IOException {
        synchronized (document) {
            List<Element> elements = find(path);
            for (Element element : elements) {
                setAttributes(element, attributes);
                if (properties != null) {
                    // children returns a new list, so removing while iterating it is fine. Only
                    // direct property children go.
                    for (Element property : children(element, PROPERTY)) {
                        element.removeChild(property);
                    }
                    // An empty map removes all properties, while null keeps them. A null value in
                    // the map deletes that property.
                    setProperties(element, properties);
                }
            }
            // No file write when nothing matched.
            if (!elements.isEmpty()) {
                save();
            }
            return elements.size();
        }
    }

    /**
     * Removes every element on the path.
     *
     * @return the number of elements removed
     */
    public int deleteElements(ConfigBeanPath path) throws IOException {
        synchronized (document) {
            List<Element> elements = find(path);
            for (Element element : elements) {
                element.getParentNode().removeChild(element);
            }
            if (!elements.isEmpty()) {
                save();
            }
            return elements.size();
        }
    }

    /** Writes the document back to its file. */
    public void save() throws IOException {
        synchronized (document) {
            // Written next to the file and moved over it only after the writer closed. A failed
            // transform leaves the old file untouched and the .tmp behind, which the next save
            // overwrites.
            File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
            try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // The transformer's declaration is suppressed and written by hand, so that it
                // names UTF-8 to match the writer and ends with a newline.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                // A Xalan output property that the JDK's built-in transformer honours; other
                // transformers may ignore it.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                // one node at a time: the serializer does not break lines between top-level nodes
                for (Node node = document.getFirstChild(); node != null; node = node.getNextSibling()) {
                    transformer.transform(new DOMSource(node), new StreamResult(out));
                }
            } catch (TransformerException e) {
                throw new IOException("Failed to write " + file, e);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Lets callers hold the document lock across several calls, as one change.
     */
    Object lock() {
        return document;
    }

    /** The elements on the path, in document order. */
    private List<Element> find(ConfigBeanPath path) {
        String[] steps = path.getSteps();
        Element root = document.getDocumentElement();
        if (!root.getTagName().equals(steps[0])) {
            return Collections.emptyList();
        }
        List<Element> current = Collections.singletonList(root);
        for (int i = 1; i < steps.length; i++) {
            List<Element> next = new ArrayList<Element>();
            for (Element element : current) {
                // Each step collects the matching children of all current elements, so a step
                // matches under every parent found so far.
                next.addAll(children(element, steps[i]));
            }
            current = next;
        }
        if (path.getKeyName() != null) {
            List<Element> selected = new ArrayList<Element>();
            for (Element element : current) {
                // hasAttribute keeps a key value of "" from matching elements that lack the key,
                // since getAttribute returns "" for them.
                if (element.hasAttribute(path.getKeyName())
                        && element.getAttribute(path.getKeyName()).equals(path.getKeyValue())) {
                    selected.add(element);
                }
            }
            current = selected;
        }
        return current;
    }

    /** Follows the {@code @Element} getters from the root type along the steps. */
    private Class<?> resolveType(String[] steps) {
        // An unregistered first step gives null, meaning no bean type.
        Class<?> type = rootTypes.get(steps[0]);
        int i = 1;
        while (type != null && i < steps.length) {
            Class<?> next = null;
            for (Method method : type.getMethods()) {
                com.talvazo.enterprise.config.annotation.Element element =
                        method.getAnnotation(com.talvazo.enterprise.config.annotation.Element.class);
                // The first matching getter wins and consumes one step per name segment:
                // "session-managers/session-manager" consumes two.
                if (element != null && matches(element.name().split("/"), steps, i)) {
                    next = ConfigBeanProxyCreator.elementType(method);
                    i += element.name().split("/").length;
                    break;
                }
            }
            // If no getter matches, null ends the loop and the path has no type.
            type = next;
        }
        return type;
    }

    private static boolean matches(String[] names, String[] steps, int from) {
        // A wrapper name longer than the remaining steps cannot match.
        if (from + names.length > steps.length) {
            return false;
        }
        for (int j = 0; j < names.length; j++) {
            if (!names[j].equals(steps[from + j])) {
                return false;
            }
        }
        return true;
    }

    private void setAttributes(Element element, Map<String, String> attributes) {
        if (attributes != null) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                // A null value leaves any existing attribute as it is; attributes cannot be
                // removed this way.
                if (attribute.getValue() != null) {
                    element.setAttribute(attribute.getKey(), attribute.getValue());
                }
            }
        }
    }

    private void setProperties(Element element, Map<String, String> properties) {
        if (properties != null) {
            for (Map.Entry<String, String> property : properties.entrySet()) {
                if (property.getValue() != null) {
                    Element child = document.createElement(PROPERTY);
                    child.setAttribute("name", property.getKey());
                    child.setAttribute("value", property.getValue());
                    element.appendChild(child);
                }
            }
        }
    }

    /**
     * The child elements named by name; "a/b" gives the b children of the a children.
     */
    static List<Element> children(Element parent, String name) {
        // Splits at the first slash and recurses: "a/b" gives the b children of every a child.
        int slash = name.indexOf('/');
        String first = slash < 0 ? name : name.substring(0, slash);
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && first.equals(node.getNodeName())) {
                if (slash < 0) {
                    result.add((Element) node);
                } else {
                    result.addAll(children((Element) node, name.substring(slash + 1)));
                }
            }
        }
        return result;
    }

    /**
     * The element that holds the children named by name: parent itself for a plain name, else the
     * first wrapper element ("a" for "a/b"), created when missing.
     */
    static Element parentFor(Element parent, String name) {
        // Everything before the last slash is a wrapper; the last segment is the child, which is
        // left for the caller to create.
        int slash = name.lastIndexOf('/');
        if (slash < 0) {
            return parent;
        }
        for (String wrapper : name.substring(0, slash).split("/")) {
            List<Element> existing = children(parent, wrapper);
            // A missing wrapper is appended as the parent's last child.
            if (existing.isEmpty()) {
                Element created = parent.getOwnerDocument().createElement(wrapper);
                parent.appendChild(created);
                parent = created;
            } else {
                // With several wrappers of one name, the first is used.
                parent = existing.get(0);
            }
        }
        return parent;
    }
}
