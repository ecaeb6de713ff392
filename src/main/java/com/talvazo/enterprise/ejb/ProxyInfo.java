package com.talvazo.enterprise.ejb;

import java.util.List;

/**
 * What one container proxy stands for: the bean, the view, its interfaces and, for stateful and
 * entity objects, the primary key.
 */
public class ProxyInfo {

    private final BeanContext beanContext;

    private final Object primaryKey;

    private final List<Class> interfaces;

    private final InterfaceType interfaceType;

    /**
     * Nothing is checked or copied; the list is shared with the caller.
     */
    public ProxyInfo(BeanContext beanContext, Object primaryKey, List<Class> interfaces, InterfaceType interfaceType) {
        this.beanContext = beanContext;
        this.primaryKey = primaryKey;
        this.interfaces = interfaces;
        this.interfaceType = interfaceType;
    }

    public BeanContext getBeanContext() {
        return beanContext;
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    public List<Class> getInterfaces() {
        return interfaces;
    }

    public InterfaceType getInterfaceType() {
        return interfaceType;
    }
}
