package com.talvazo.enterprise.appserv.monitor;

import com.talvazo.enterprise.web.MonitorService;

/**
 * Holds the web container's monitor service when the configuration enables it.
 */
public class MonitorManager {

    /**
     * Volatile so other threads see the latest service. Null until set.
     */
    private static volatile MonitorService enabledMonitorService;

    public static void setEnabledMonitorService(MonitorService monitorService) {
        enabledMonitorService = monitorService;
    }
}
