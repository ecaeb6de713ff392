package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * An EJB module.
 */
@RootElement(name = "ejb-module")
public interface EJBModule extends Application {

}
