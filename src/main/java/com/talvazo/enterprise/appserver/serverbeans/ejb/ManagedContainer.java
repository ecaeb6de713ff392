package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * Settings of the container for managed beans (none are read yet).
 */
@RootElement(name = "managed-container")
public interface ManagedContainer {

}
