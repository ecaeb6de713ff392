package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * A resource adapter module.
 */
@RootElement(name = "connector-module")
public interface ConnectorModule extends Application {

}
