/*
 * Registers each @ManagedBean class from the annotated-class list with the ManagedBeanManager
 * component. When that component is absent, nothing is registered.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.loader.SystemInstance;

import javax.annotation.ManagedBean;

/**
 * Registers the client's @ManagedBean classes with the ManagedBeanManager component.
 */
public class AccManagedBeanFinder implements ClientModuleHandler {

    public void handler(ClientModule clientModule) throws BESException {
        ManagedBeanManager manager = SystemInstance.get().getComponent(ManagedBeanManager.class);
        for (Class<?> type : clientModule.getAnnotatedClasses()) {
            ManagedBean managedBean = type.getAnnotation(ManagedBean.class);
            if (managedBean != null && manager != null) {
                // An empty value names the bean after its simple class name, so @ManagedBean on
                // com.acme.Cart registers "Cart".
                manager.addManagedBean(managedBean.value().isEmpty() ? type.getSimpleName() : managedBean.value(), type);
            }
        }
    }
}
