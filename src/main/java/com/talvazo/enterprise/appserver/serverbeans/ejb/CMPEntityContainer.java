package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * Settings of the container for CMP entity beans (none are read yet).
 */
@RootElement(name = "cmp-entity-container")
public interface CMPEntityContainer {

}
