/*
 * Builds references from the annotations of the main class hierarchy, merging them into what the
 * descriptor already holds. Each helper fills a property only while it is unset, so descriptor
 * values and earlier annotations win. Field and class annotations share reference(), which finds
 * or creates a reference by name and attaches the field as its injection target.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.jee.ApplicationClient;
import com.talvazo.enterprise.ejb.jee.InjectionTarget;
import com.talvazo.enterprise.ejb.jee.JndiReference;
import com.talvazo.enterprise.ejb.jee.LifecycleCallback;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBHome;

/**
 * Turns the annotations of the main class and its superclasses into the descriptor: static
 * {@code @EJB}, {@code @Resource} and {@code @PersistenceUnit} fields into references with an
 * injection target (the default name is "class/field"), class-level ones into references, and
 * static {@code @PostConstruct} methods into post-construct callbacks. What the descriptor
 * already says of a reference is kept.
 */
public class AccProcessAnnotatedBeans implements ClientModuleHandler {

    /** Known by name: the project has no JPA API, the client may. */
    private static final String PERSISTENCE_UNIT = "javax.persistence.PersistenceUnit";

    public void handler(ClientModule clientModule) throws BESException {
        if (clientModule.getMainClass() == null) {
            return;
        }
        ApplicationClient client = clientModule.getApplicationClient();
        Class<?> type;
        try {
            // The class is loaded without initializing it. Unlike the discovery scan, a main class
            // that cannot be loaded fails the module.
            type = Class.forName(clientModule.getMainClass(), false, clientModule.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new BESException("Cannot load the main class " + clientModule.getMainClass(), e);
        }
        // Walks from the main class up through its superclasses, stopping before Object, so
        // inherited static fields and callbacks are included.
        for (; type != null && type != Object.class; type = type.getSuperclass()) {
            for (EJB ejb : type.getAnnotationsByType(EJB.class)) {
                // A class-level @EJB gets no injection target and keeps its name as written. With
                // the default beanInterface of Object, no type is recorded.
                ejbRef(client, ejb, ejb.name(), ejb.beanInterface(), null);
            }
            for (Resource resource : type.getAnnotationsByType(Resource.class)) {
                resourceRef(client, resource, resource.name(), resource.type(), null);
            }
            for (Field field : type.getDeclaredFields()) {
                // Instance fields are skipped even when annotated; only static fields become
                // injection targets.
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                InjectionTarget target = new InjectionTarget(type.getName(), field.getName());
                String name = type.getName() + "/" + field.getName();
                EJB ejb = field.getAnnotation(EJB.class);
                if (ejb != null) {
                    // A field named calc in demo.Main defaults to "demo.Main/calc". An unset
                    // beanInterface (Object) falls back to the field's declared type, and the
                    // @Resource type below works the same way.
                    ejbRef(client, ejb, ejb.name().isEmpty() ? name : ejb.name(),
                        ejb.beanInterface() == Object.class ? field.getType() : ejb.beanInterface(), target);
                }
                Resource resource = field.getAnnotation(Resource.class);
                if (resource != null) {
                    resourceRef(client, resource, resource.name().isEmpty() ? name : resource.name(),
                        resource.type() == Object.class ? field.getType() : resource.type(), target);
                }
                for (Annotation unit : field.getAnnotations()) {
                    // The annotation is compared by name, so no JPA class is needed here;
                    // attribute() reads its members reflectively.
                    if (PERSISTENCE_UNIT.equals(unit.annotationType().getName())) {
                        String unitRefName = attribute(unit, "name");
                        JndiReference ref = reference(client, JndiReference.Kind.PERSISTENCE_UNIT_REF,
                            unitRefName.isEmpty() ? name : unitRefName, target);
                        // The unit name becomes the reference's value only when it has none, so a
                        // unit named in the descriptor stays.
                        fill(ref, ref.getValue() == null, attribute(unit, "unitName"), null, null);
                    }
                }
            }
            for (Method method : type.getDeclaredMethods()) {
                // Only static methods with @PostConstruct count, and addCallback skips ones
                // already declared.
                if (Modifier.isStatic(method.getModifiers()) && method.isAnnotationPresent(PostConstruct.class)) {
                    addCallback(client, type.getName(), method.getName());
                }
            }
        }
    }

    private static String attribute(Annotation annotation, String name) throws BESException {
        try {
            // Calls the annotation member by name and casts the result to String, which name and
            // unitName return. Any reflective failure becomes a BESException.
            return (String) annotation.annotationType().getMethod(name).invoke(annotation);
        } catch (ReflectiveOperationException e) {
            throw new BESException("Cannot read " + annotation, e);
        }
    }

    private static void ejbRef(ApplicationClient client, EJB ejb, String name, Class<?> type, InjectionTarget target) {
        JndiReference ref = reference(client, JndiReference.Kind.EJB_REF, name, target);
        // Type information is added only when neither a home nor a type is set. A type extending
        // EJBHome, such as CalcHome, becomes the home; any other type, such as Calculator, becomes
        // the type.
        if (ref.getHome() == null && ref.getType() == null && type != Object.class) {
            if (EJBHome.class.isAssignableFrom(type)) {
                ref.setHome(type.getName());
            } else {
                ref.setType(type.getName());
            }
        }
        if (ref.getEjbLink() == null && !ejb.beanName().isEmpty()) {
            ref.setEjbLink(ejb.beanName());
        }
        fill(ref, false, null, ejb.mappedName(), ejb.lookup());
    }

    private static void resourceRef(ApplicationClient client, Resource resource, String name, Class<?> type,
                                    InjectionTarget target) {
        // wrap() boxes primitives and leaves other types alone, so int becomes Integer and
        // DataSource stays DataSource.
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        // Env-entry types are String, Class, enums, and java.lang's Number subclasses, Boolean and
        // Character. java.math.BigDecimal is a Number outside java.lang, so it becomes a
        // resource-ref.
        boolean env = boxed == String.class || boxed == Class.class || boxed.isEnum()
            || (boxed.getPackage() != null && "java.lang".equals(boxed.getPackage().getName())
                && (Number.class.isAssignableFrom(boxed) || boxed == Boolean.class || boxed == Character.class));
        JndiReference ref = reference(client, env ? JndiReference.Kind.ENV_ENTRY : JndiReference.Kind.RESOURCE_REF, name, target);
        if (ref.getType() == null && boxed != Object.class) {
            ref.setType(boxed.getName());
        }
        fill(ref, false, null, resource.mappedName(), resource.lookup());
    }

    /** The reference of that name (added when missing), with the target added. */
    private static JndiReference reference(ApplicationClient client, JndiReference.Kind kind, String name,
                                           InjectionTarget target) {
        // Lookup is by name alone, and the kind is used only when the reference is created. A
        // field and a class annotation with the same name therefore share one reference.
        JndiReference ref = client.getReference(name);
        if (ref == null) {
            ref = new JndiReference(kind, name);
            client.getReferences().add(ref);
        }
        // contains relies on InjectionTarget's equals to keep a target from being attached twice.
        if (target != null && !ref.getInjectionTargets().contains(target)) {
            ref.getInjectionTargets().add(target);
        }
        return ref;
    }

    /**
     * Each property is set only when the new value is non-empty, and mapped and lookup names only
     * when still unset. An annotation's default "" therefore changes nothing.
     */
    private static void fill(JndiReference ref, boolean setValue, String value, String mappedName, String lookup) {
        if (setValue && value != null && !value.isEmpty()) {
            ref.setValue(value);
        }
        if (ref.getMappedName() == null && mappedName != null && !mappedName.isEmpty()) {
            ref.setMappedName(mappedName);
        }
        if (ref.getLookupName() == null && lookup != null && !lookup.isEmpty()) {
            ref.setLookupName(lookup);
        }
    }

    private static void addCallback(ApplicationClient client, String className, String methodName) {
        for (LifecycleCallback callback : client.getPostConstruct()) {
            String declared = callback.getLifecycleCallbackClass();
            // A callback with the same method name and either no class or this class counts as
            // present. For example, a descriptor entry for init with no class stops demo.Main.init
            // from being added.
            if (methodName.equals(callback.getLifecycleCallbackMethod()) && (declared == null || declared.equals(className))) {
                return;
            }
        }
        client.getPostConstruct().add(new LifecycleCallback(className, methodName));
    }
}
