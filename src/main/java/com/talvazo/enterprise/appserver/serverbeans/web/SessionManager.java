/*
 * Maps a session-manager XML element to a config bean: a required name attribute, an optional
 * class-name attribute, and a manager-properties child whose property elements hold its settings.
 */
package com.talvazo.enterprise.appserver.serverbeans.web;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * A session manager, selected by name, under web-container/session-managers.
 */
@RootElement(name = "session-manager")
public interface SessionManager {

    @Attribute(name = "name", required = true)
    public String getName();

    @Attribute(name = "class-name")
    public String getClassName();

    @Element(name = "manager-properties", type = ManagerProperties.class)
    public ManagerProperties getManagerProperties();

}
