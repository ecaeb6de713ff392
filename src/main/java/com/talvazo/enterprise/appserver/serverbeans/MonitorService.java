package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * The monitor service; its listener is added when enabled.
 */
@RootElement(name = "monitor-service")
public interface MonitorService {

    /**
     * Text, not boolean, and defaults to "false".
     */
    @Attribute(name = "enabled", defaultValue = "false")
    public String getEnabled();

}
