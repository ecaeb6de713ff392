package com.talvazo.enterprise.appserver.serverbeans.ejb;

import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * Settings of the container for BMP entity beans (none are read yet).
 */
@RootElement(name = "bmp-entity-container")
public interface BMPEntityContainer {

}
