/*
 * An in-memory JNDI Context whose names are split on '/' into atoms, with empty atoms dropped.
 * Each context keeps its bindings in an insertion-ordered map and synchronizes on that map for
 * every access. Each operation first resolves the context that holds the last atom through
 * parentOf, which can create missing intermediate contexts and hands the rest of the path to any
 * foreign Context it meets, and then acts on that last atom. Resolver values are resolved only by
 * lookup, while list and listBindings report them as stored. The Name overloads flatten the name
 * into a string and then take the string path.
 */
package com.talvazo.enterprise.ejb.core.ivm.naming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * In-memory naming context over '/'-separated names. A component may hold a colon, so
 * {@code java:global/app/Bean} is the context "java:global", then "app", then "Bean". Binding a
 * name creates its missing intermediate contexts. A bound {@link Resolver} is resolved on every
 * lookup (e.g. a stateful bean reference that opens a new session).
 */
public class IvmContext implements Context {

    /**
     * A binding that yields a new object on each lookup.
     */
    public interface Resolver {

        /**
         * Called on each lookup of the binding, so every lookup can yield a different object; a
         * NamingException it throws passes straight to the lookup caller.
         */
        Object getObject() throws NamingException;

        /** The class name reported by list and listBindings. */
        String getClassName();
    }

    /**
     * The path from the root joined with '/'; it is "" for a root, and the child "app" of
     * "java:global" is named "java:global/app".
     */
    private final String nameInNamespace;

    /**
     * A LinkedHashMap, so list and listBindings return bindings in the order they were first
     * bound; every reader and writer synchronizes on this map.
     */
    private final Map<String, Object> bindings = new LinkedHashMap<String, Object>();

    /**
     * Kept separately for each context and read by no naming operation; subcontexts start with an
     * empty environment.
     */
    private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

    public IvmContext() {
        this("");
    }

    public IvmContext(String nameInNamespace) {
        this.nameInNamespace = nameInNamespace;
    }

    private static List<String> parse(String name) {
        List<String> parts = new ArrayList<String>();
        // Leading, trailing and doubled slashes give empty parts, which are skipped:
        // "java:global//app/" parses to ["java:global", "app"], and "" parses to an empty list.
        for (String part : name.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    private static List<String> parse(Name name) {
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < name.size(); i++) {
            // A component that itself holds a '/' is split again, so a Name and its string form
            // reach the same atoms.
            parts.addAll(parse(name.get(i)));
        }
        return parts;
    }

    private static String join(List<String> parts) {
        return String.join("/", parts);
    }

    private String childName(String atom) {
        return nameInNamespace.isEmpty() ? atom : nameInNamespace + "/" + atom;
    }

    private Object get(String atom) {
        synchronized (bindings) {
            return bindings.get(atom);
        }
    }

    /**
     * The context holding the last component of the name, or null when the name is empty.
     * With create, missing intermediate contexts are made.
     */
    private Context parentOf(List<String> parts, String fullName, boolean create) throws NamingException {
        // An empty name is rejected here; lookup handles an empty name before it calls parentOf.
        if (parts.isEmpty()) {
            throw new InvalidNameException("Empty name");
        }
        Context current = this;
        // The walk stops before the last atom, which the caller handles.
        for (int i = 0; i < parts.size() - 1; i++) {
            String atom = parts.get(i);
            if (!(current instanceof IvmContext)) {
                // On reaching a foreign context, the remaining intermediate path goes to it in a
                // single lookup whose result is cast to Context; no missing contexts are created
                // there even when create is set.
                return (Context) current.lookup(join(parts.subList(i, parts.size() - 1)));
            }
            IvmContext ivm = (IvmContext) current;
            Object next;
            // The check and the creation happen under the parent's lock, so two binders that need
            // the same missing intermediate end up sharing one context.
            synchronized (ivm.bindings) {
                next = ivm.bindings.get(atom);
                if (next == null && create) {
                    next = new IvmContext(ivm.childName(atom));
                    ivm.bindings.put(atom, next);
                }
            }
            if (next == null) {
                // The message names the first missing prefix; for example, resolving "a/b/c" when
                // "a" holds no "b" reports "a/b/c (no context a/b)".
                throw new NameNotFoundException(fullName + " (no context " + join(parts.subList(0, i + 1)) + ")");
            }
            // Any non-context value on the path stops the walk, and a Resolver found there is not
            // resolved.
            if (!(next instanceof Context)) {
                throw new NotContextException(join(parts.subList(0, i + 1)) + " is not a context");
            }
            current = (Context) next;
        }
        return current;
    }

    private static String last(List<String> parts) {
        return parts.get(parts.size() - 1);
    }

    @Override
    public Object lookup(String name) throws NamingException {
        List<String> parts = parse(name);
        if (parts.isEmpty()) {
            // An empty name returns this context itself.
            return this;
        }
        Context parent = parentOf(parts, name, false);
        if (!(parent instanceof IvmContext)) {
            // A foreign parent resolves the last atom by its own rules.
            return parent.lookup(last(parts));
        }
        Object value = ((IvmContext) parent).get(last(parts));
        // An unbound name, and a name bound to null, both raise NameNotFoundException.
        if (value == null) {
            throw new NameNotFoundException(name);
        }
        if (value instanceof Resolver) {
            // The Resolver is asked again on each lookup, so two lookups of a stateful reference
            // can return two different objects.
            return ((Resolver) value).getObject();
        }
        return value;
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        return lookup(join(parse(name)));
    }

    private void bind(String name, Object obj, boolean replace) throws NamingException {
        List<String> parts = parse(name);
        // Intermediate contexts are created before the duplicate check, so they stay in place even
        // when the bind then fails with NameAlreadyBoundException.
        Context parent = parentOf(parts, name, true);
        if (!(parent instanceof IvmContext)) {
            if (replace) {
                parent.rebind(last(parts), obj);
            } else {
                parent.bind(last(parts), obj);
            }
            return;
        }
        IvmContext ivm = (IvmContext) parent;
        synchronized (ivm.bindings) {
            // The duplicate check and the put share one lock, so two concurrent binds of one name
            // cannot both succeed.
            if (!replace && ivm.bindings.containsKey(last(parts))) {
                throw new NameAlreadyBoundException(name);
            }
            ivm.bindings.put(last(parts), obj);
        }
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        bind(name, obj, false);
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        bind(join(parse(name)), obj, false);
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        bind(name, obj, true);
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        bind(join(parse(name)), obj, true);
    }

    @Override
    public void unbind(String name) throws NamingException {
        List<String> parts = parse(name);
        // A missing intermediate context raises NameNotFoundException, while a missing last atom
        // is removed silently as a no-op.
        Context parent = parentOf(parts, name, false);
        if (!(parent instanceof IvmContext)) {
            parent.unbind(last(parts));
            return;
        }
        IvmContext ivm = (IvmContext) parent;
        synchronized (ivm.bindings) {
            ivm.bindings.remove(last(parts));
        }
    }

    @Override
    public void unbind(Name name) throws NamingException {
        unbind(join(parse(name)));
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        List<String> parts = parse(oldName);
        Context parent = parentOf(parts, oldName, false);
        // The raw value is moved, so a Resolver keeps resolving at the new name; from a foreign
        // parent the looked-up object is moved instead.
        Object value = parent instanceof IvmContext ? ((IvmContext) parent).get(last(parts)) : parent.lookup(last(parts));
        if (value == null) {
            throw new NameNotFoundException(oldName);
        }
        // The bind runs before the unbind, so if newName is already bound (or equals oldName) the
        // rename fails and the old binding stays.
        bind(newName, value);
        unbind(oldName);
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        rename(join(parse(oldName)), join(parse(newName)));
    }

    private IvmContext contextAt(String name) throws NamingException {
        // Goes through lookup, so an empty name lists this context; a foreign context or a plain
        // value raises NotContextException.
        Object target = lookup(name);
        if (!(target instanceof IvmContext)) {
            throw new NotContextException(name + " is not a context");
        }
        return (IvmContext) target;
    }

    private List<Map.Entry<String, Object>> entries() {
        synchronized (bindings) {
            // A copy of the bindings taken under the lock, so the listing iterates without holding
            // it and does not see later changes.
            return new ArrayList<Map.Entry<String, Object>>(new LinkedHashMap<String, Object>(bindings).entrySet());
        }
    }

    private static String classNameOf(Object value) {
        // A Resolver reports its own class name rather than being resolved.
        return value instanceof Resolver ? ((Resolver) value).getClassName() : value.getClass().getName();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        List<NameClassPair> pairs = new ArrayList<NameClassPair>();
        for (Map.Entry<String, Object> entry : contextAt(name).entries()) {
            pairs.add(new NameClassPair(entry.getKey(), classNameOf(entry.getValue())));
        }
        return new Enumeration<NameClassPair>(pairs);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        return list(join(parse(name)));
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        List<Binding> result = new ArrayList<Binding>();
        for (Map.Entry<String, Object> entry : contextAt(name).entries()) {
            // The stored value is returned as is, so a Resolver appears as itself and not as the
            // object it would produce.
            result.add(new Binding(entry.getKey(), classNameOf(entry.getValue()), entry.getValue()));
        }
        return new Enumeration<Binding>(result);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        return listBindings(join(parse(name)));
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        List<String> parts = parse(name);
        Context parent = parentOf(parts, name, false);
        if (!(parent instanceof IvmContext)) {
            parent.destroySubcontext(last(parts));
            return;
        }
        IvmContext ivm = (IvmContext) parent;
        synchronized (ivm.bindings) {
            Object value = ivm.bindings.get(last(parts));
            // Destroying a name that is not bound does nothing, and no exception is raised.
            if (value == null) {
                return;
            }
            if (!(value instanceof Context)) {
                throw new NotContextException(name + " is not a context");
            }
            // Only an IvmContext is checked for emptiness; a foreign context is removed whatever
            // it holds.
            if (value instanceof IvmContext && !((IvmContext) value).isEmpty()) {
                throw new ContextNotEmptyException(name);
            }
            ivm.bindings.remove(last(parts));
        }
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(join(parse(name)));
    }

    public boolean isEmpty() {
        synchronized (bindings) {
            return bindings.isEmpty();
        }
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        List<String> parts = parse(name);
        // Missing intermediate contexts are created, as bind does; the new context is built before
        // taking the lock and is dropped if the name is already bound.
        Context parent = parentOf(parts, name, true);
        if (!(parent instanceof IvmContext)) {
            return parent.createSubcontext(last(parts));
        }
        IvmContext ivm = (IvmContext) parent;
        IvmContext sub = new IvmContext(ivm.childName(last(parts)));
        synchronized (ivm.bindings) {
            if (ivm.bindings.containsKey(last(parts))) {
                throw new NameAlreadyBoundException(name);
            }
            ivm.bindings.put(last(parts), sub);
        }
        return sub;
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(join(parse(name)));
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        // No links are stored here, so lookupLink behaves exactly as lookup does.
        return lookup(name);
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        // CompositeName also splits on '/', which matches how parse reads string names.
        return CompositeName::new;
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        return CompositeName::new;
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned so that it stays unchanged; prefix "java:global" and name
        // "app/Bean" give "java:global/app/Bean".
        Name result = (Name) prefix.clone();
        return result.addAll(name);
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        // An empty prefix returns the name unchanged, and no leading '/' is added.
        return prefix.isEmpty() ? name : prefix + "/" + name;
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return environment.put(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        // A copy is returned, so changes the caller makes to it do not reach the context.
        return new Hashtable<Object, Object>(environment);
    }

    @Override
    public void close() throws NamingException {
        // nothing is held open
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        return nameInNamespace;
    }

    @Override
    public String toString() {
        return "IvmContext{" + nameInNamespace + "}";
    }

    /**
     * Serves both NamingEnumeration and java.util.Enumeration from one iterator, so the two views
     * advance together; the unmodifiable wrapper makes iterator removal throw.
     */
    private static final class Enumeration<T> implements NamingEnumeration<T> {

        private final Iterator<T> iterator;

        Enumeration(List<T> items) {
            this.iterator = Collections.unmodifiableList(items).iterator();
        }

        @Override
        public T next() {
            return iterator.next();
        }

        @Override
        public boolean hasMore() {
            return iterator.hasNext();
        }

        @Override
        public void close() {
        }

        @Override
        public boolean hasMoreElements() {
            return iterator.hasNext();
        }

        @Override
        public T nextElement() {
            return iterator.next();
        }
    }
}
