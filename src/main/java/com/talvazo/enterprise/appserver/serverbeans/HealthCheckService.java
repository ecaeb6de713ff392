package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * The health check service; its listener is added when enabled.
 */
@RootElement(name = "health-check-service")
public interface HealthCheckService {

    /**
     * Text, not boolean, and defaults to "false".
     */
    @Attribute(name = "enabled", defaultValue = "false")
    public String getEnabled();

}
