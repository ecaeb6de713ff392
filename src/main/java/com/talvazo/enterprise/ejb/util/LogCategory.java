/*
 * Defines named logging categories as immutable value objects: a fixed set of constants, plus a
 * lookup table filled once at class load so getLogCategory returns the matching constant for a
 * known name and builds a new instance otherwise. Equality and hashing use only the name, so a
 * newly built category equals the constant with the same name.
 */
package com.talvazo.enterprise.ejb.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class LogCategory
{
    public static final LogCategory SERVER             = new LogCategory("server");
    public static final LogCategory CDI                = new LogCategory("cdi");
    public static final LogCategory DEPLOYMENT         = new LogCategory("deployment");
    public static final LogCategory JPA                = new LogCategory("jpa");
    public static final LogCategory CONFIGURATION      = new LogCategory("configuration");
    public static final LogCategory JDBC               = new LogCategory("jdbc");
    public static final LogCategory WEBSERVICES        = new LogCategory("webservices");
    public static final LogCategory SECURITY           = new LogCategory("security");
    /**
     * The name is "core", so getLogCategory("core") returns this constant, and no constant is
     * named "launcher".
     */
    public static final LogCategory LAUNCHER           = new LogCategory("core"); // map to core
    public static final LogCategory WEB                = new LogCategory("web");
    public static final LogCategory EJB                = new LogCategory("ejb");
    public static final LogCategory TIMER              = new LogCategory("timer");
    public static final LogCategory TRANSACTION        = new LogCategory("transaction");

    private final String name;
    
    private LogCategory(String n)
    {
        name = n;
    }
    
    public String getName()
    {
        return name;
    }
    
    public LogCategory createChild(String n)
    {
        // Example: EJB.createChild("pool") gives "ejb.pool"; children are never added to the
        // table, so getLogCategory("ejb.pool") builds a new but equal instance.
        return new LogCategory(name+"."+n);
    }
  
    // Returns the predefined category for the name, or a new one if none exists
    public static LogCategory getLogCategory(String name){
        LogCategory logCategory = categories.get(name);
        if( logCategory != null ){
            return logCategory;
        }
        return new LogCategory(name);
    }
    /**
     * Static initialisers run in source order, so the constants above already exist when the block
     * below puts them into this map.
     */
    private static final Map<String,LogCategory> categories = new HashMap<String,LogCategory>();
    static {
        categories.put(SERVER.getName(),SERVER);
        categories.put(CDI.getName(),CDI);
        categories.put(DEPLOYMENT.getName(),DEPLOYMENT);
        categories.put(JPA.getName(),JPA);
        categories.put(CONFIGURATION.getName(),CONFIGURATION);
        categories.put(JDBC.getName(),JDBC);
        categories.put(WEBSERVICES.getName(),WEBSERVICES);
        categories.put(SECURITY.getName(),SECURITY);
        categories.put(LAUNCHER.getName(),LAUNCHER);
        categories.put(WEB.getName(),WEB);
        categories.put(EJB.getName(),EJB);
        categories.put(TIMER.getName(),TIMER);
        categories.put(TRANSACTION.getName(),TRANSACTION);

    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Only the name feeds the hash, matching equals; Objects.hashCode gives 0 for a null name.
        hash = 47 * hash + Objects.hashCode(this.name);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match; a subclass instance with the same name never counts as equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LogCategory other = (LogCategory) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        return true;
    }
    
}
