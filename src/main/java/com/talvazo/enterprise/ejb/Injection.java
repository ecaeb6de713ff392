package com.talvazo.enterprise.ejb;

/**
 * A static field to be set from a name of the client's comp context.
 */
public class Injection {

    /**
     * Relative to java:comp, without the "java:comp/" prefix.
     */
    private final String jndiName;
    private final String name;
    private final String classname;

    /**
     * @param jndiName the name relative to java:comp, e.g. "env/demo.Main/calc"
     * @param name the field name
     * @param classname the class declaring the field
     */
    public Injection(String jndiName, String name, String classname) {
        this.jndiName = jndiName;
        this.name = name;
        this.classname = classname;
    }

    public String getJndiName() {
        return jndiName;
    }

    public String getName() {
        return name;
    }

    public String getClassname() {
        return classname;
    }

    /**
     * For example "demo.Main.calc <- env/demo.Main/calc".
     */
    public String toString() {
        return classname + "." + name + " <- " + jndiName;
    }
}
