package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * A library shared by applications.
 */
@RootElement(name = "library-module")
public interface LibraryModule extends Application {

}
