package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * Settings of the container for stateless session beans (none are read yet).
 */
@RootElement(name = "stateless-container")
public interface StatelessContainer {

}
