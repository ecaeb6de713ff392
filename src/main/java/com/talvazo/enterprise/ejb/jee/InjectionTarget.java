/*
 * Holds an immutable pair of a class name and a field name and gives it value equality, so equal
 * targets can be matched in lists and sets or used as map keys.
 */
package com.talvazo.enterprise.ejb.jee;

/**
 * An {@code <injection-target>}: the class and the field a reference is injected into.
 */
public class InjectionTarget {

    private final String injectionTargetClass;
    private final String injectionTargetName;

    public InjectionTarget(String injectionTargetClass, String injectionTargetName) {
        this.injectionTargetClass = injectionTargetClass;
        this.injectionTargetName = injectionTargetName;
    }

    public String getInjectionTargetClass() {
        return injectionTargetClass;
    }

    public String getInjectionTargetName() {
        return injectionTargetName;
    }

    /**
     * A null name in this object throws NullPointerException here and in hashCode, while a null
     * name in the other object only yields false.
     */
    public boolean equals(Object o) {
        return o instanceof InjectionTarget && injectionTargetClass.equals(((InjectionTarget) o).injectionTargetClass)
            && injectionTargetName.equals(((InjectionTarget) o).injectionTargetName);
    }

    /**
     * Hashes as class * 31 + name, so equal targets hash alike; int overflow only wraps the value.
     */
    public int hashCode() {
        return injectionTargetClass.hashCode() * 31 + injectionTargetName.hashCode();
    }
}
