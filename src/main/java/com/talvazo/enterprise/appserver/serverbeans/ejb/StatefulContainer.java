package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * Settings of the container for stateful session beans (none are read yet).
 */
@RootElement(name = "stateful-container")
public interface StatefulContainer {

}
