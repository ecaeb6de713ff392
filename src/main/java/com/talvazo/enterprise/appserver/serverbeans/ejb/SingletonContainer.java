package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * Settings of the container for singleton session beans (none are read yet).
 */
@RootElement(name = "singleton-container")
public interface SingletonContainer {

}
