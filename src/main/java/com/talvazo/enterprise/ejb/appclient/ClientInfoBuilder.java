package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.Injection;
import com.talvazo.enterprise.ejb.assembler.classic.ClientInfo;
import com.talvazo.enterprise.ejb.assembler.classic.PersistenceUnitInfo;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.jee.InjectionTarget;
import com.talvazo.enterprise.ejb.jee.JndiReference;

import java.io.File;

/**
 * Builds what the client container binds from the introspected module. A reference that resolves
 * to nothing (an env-entry without value, a resource-ref without lookup or mapped name, a
 * persistence-unit-ref to no unit) is neither bound nor injected.
 */
public class ClientInfoBuilder {

    /**
     * Persistence units are collected before the references are walked, since a
     * persistence-unit-ref is resolved against info.persistenceUnits.
     */
    public ClientInfo build(ClientModule clientModule) throws BESException {
        ClientInfo info = new ClientInfo();
        info.moduleId = clientModule.getModuleId();
        info.path = clientModule.getJarLocation();
        info.mainClass = clientModule.getMainClass();
        // A client without a main class cannot be launched, so the module is refused here rather
        // than when it is run.
        if (info.mainClass == null) {
            throw new BESException("No Main-Class in the manifest of " + info.path);
        }
        info.callbackHandler = clientModule.getApplicationClient().getCallbackHandler();
        // All units of the jar share this root URL, and each id joins the unit name and the URL's
        // hash: unit "orders" gives "orders <hash>".
        String rootUrl = new File(info.path).toURI().toString();
        for (String unitName : clientModule.getPersistenceUnits()) {
            PersistenceUnitInfo unit = new PersistenceUnitInfo();
            unit.id = unitName + " " + rootUrl.hashCode();
            unit.name = unitName;
            unit.persistenceUnitRootUrl = rootUrl;
            info.persistenceUnits.add(unit);
        }
        ClassLoader loader = clientModule.getClassLoader();
        for (JndiReference ref : clientModule.getApplicationClient().getReferences()) {
            String name = ref.getName();
            if (ref.getKind() == JndiReference.Kind.ENV_ENTRY) {
                if (ref.getValue() == null) {
                    continue;
                }
                info.envEntries.put(name, convert(ref, loader));
            } else if (ref.getKind() == JndiReference.Kind.PERSISTENCE_UNIT_REF) {
                PersistenceUnitInfo unit = unit(info, ref.getValue());
                if (unit == null) {
                    continue;
                }
                info.persistenceUnitRefs.put(name, unit.id);
            } else {
                String remoteName = remoteName(ref);
                if (remoteName == null) {
                    continue;
                }
                info.remoteRefs.put(name, remoteName);
            }
            for (InjectionTarget target : ref.getInjectionTargets()) {
                // "java:comp/env/x" loses its first 10 characters and becomes "env/x"; a relative
                // "jdbc/db" becomes "env/jdbc/db".
                String jndiName = name.startsWith("java:comp/") ? name.substring(10) : "env/" + name;
                // Other java: names (java:module, java:app, java:global) are bound but get no
                // injection.
                if (!name.startsWith("java:") || name.startsWith("java:comp/")) {
                    info.injections.add(new Injection(jndiName, target.getInjectionTargetName(), target.getInjectionTargetClass()));
                }
            }
        }
        return info;
    }

    /** The unit of that name, or the only unit when no name is given. */
    private static PersistenceUnitInfo unit(ClientInfo info, String unitName) {
        for (PersistenceUnitInfo unit : info.persistenceUnits) {
            // With a null or empty name there is a match only when the module has exactly one
            // unit; with two or more, null.
            if (unit.name.equals(unitName) || ((unitName == null || unitName.isEmpty()) && info.persistenceUnits.size() == 1)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The server's name of an EJB or resource reference: the lookup name, else the mapped name,
     * else (an EJB) "bean!interface" with an ejb-link or the interface name as the server binds
     * them.
     */
    private static String remoteName(JndiReference ref) {
        if (ref.getLookupName() != null) {
            return ref.getLookupName();
        }
        if (ref.getMappedName() != null) {
            return ref.getMappedName();
        }
        // An EJB reference names its home interface when it has one, else its type.
        String intf = ref.getHome() != null ? ref.getHome() : ref.getType();
        // A resource reference with neither a lookup nor a mapped name resolves to nothing.
        if (ref.getKind() != JndiReference.Kind.EJB_REF || intf == null) {
            return null;
        }
        // e.g. ejb-link "Cart" and interface "a.CartHome" give "Cart!a.CartHome".
        return ref.getEjbLink() != null ? ref.getEjbLink() + "!" + intf : intf;
    }

    /** The env-entry value as its type: String (the default), Character, Class, an enum or a valueOf(String) type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(JndiReference ref, ClassLoader loader) throws BESException {
        String type = ref.getType();
        String value = ref.getValue();
        try {
            if (type == null || String.class.getName().equals(type)) {
                return value;
            }
            if (Character.class.getName().equals(type)) {
                // Only the first character is kept; an empty value fails and is reported as an
                // invalid env-entry.
                return value.charAt(0);
            }
            // The type is loaded through the module's loader without being initialized.
            Class<?> typeClass = Class.forName(type, false, loader);
            if (typeClass == Class.class) {
                return Class.forName(value, false, loader);
            }
            if (typeClass.isEnum()) {
                return Enum.valueOf((Class) typeClass, value);
            }
            // Any other type needs a public static valueOf(String), as Integer or Boolean have;
            // without one, the reflection failure becomes the BESException below.
            return typeClass.getMethod("valueOf", String.class).invoke(null, value);
        } catch (Exception e) {
            throw new BESException("Invalid env-entry " + ref.getName() + " of type " + type + ": " + value, e);
        }
    }
}
