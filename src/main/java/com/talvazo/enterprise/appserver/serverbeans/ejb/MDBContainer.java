package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * Settings of the container for message-driven beans (none are read yet).
 */
@RootElement(name = "mdb-container")
public interface MDBContainer {

}
