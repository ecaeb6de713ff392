package com.talvazo.enterprise.appserver.serverbeans.web;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * An HTTP connector of the web container. Values are Strings and may hold ${...}.
 */
@RootElement(name = "http-listener")
public interface HttpListener {

    @Attribute(name = "name", required = true)
    public String getName();

    /**
     * "true" or "false" as text, so a ${...} can stand here.
     */
    @Attribute(name = "enabled", defaultValue = "true")
    public String getEnabled();

    /** An AJP connector when true. */
    @Attribute(name = "jk-enabled", defaultValue = "false")
    public String getJkEnabled();

    @Attribute(name = "address", defaultValue = "0.0.0.0")
    public String getAddress();

    /**
     * Required and without a default; text, like the others.
     */
    @Attribute(name = "port", required = true)
    public String getPort();

}
