/*
 * Maps the web-container element to a config bean. Its getters give the http-listener,
 * virtual-server and auto-deploy children, and the session-manager elements found inside a
 * session-managers wrapper.
 */
package com.talvazo.enterprise.appserver.serverbeans.web;

import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

import java.util.List;

/**
 * The "web-container" element: HTTP listeners, virtual servers, session managers and the
 * hot-deploy settings.
 */
@RootElement(name = "web-container")
public interface WebContainer {

    @Element(name = "http-listener", type = HttpListener.class)
    public List<HttpListener> getHttpListeners();

    @Element(name = "virtual-server", type = VirtualServer.class)
    public List<VirtualServer> getVirtualServers();

    /**
     * The wrapper is part of the name, so a config path must name both steps:
     * web-container/session-managers/session-manager.
     */
    @Element(name = "session-managers/session-manager", type = SessionManager.class)
    public List<SessionManager> getSessionManagers();

    @Element(name = "auto-deploy", type = AutoDeploy.class)
    public AutoDeploy getAutoDeploy();

}
