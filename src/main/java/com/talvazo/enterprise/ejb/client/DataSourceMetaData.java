package com.talvazo.enterprise.ejb.client;

import java.io.Serializable;

/**
 * What a client needs to open JDBC connections of a data source itself: the driver class, the
 * URL and the default user.
 */
public class DataSourceMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String jdbcDriver;
    private final String jdbcUrl;
    private final String defaultUserName;
    private final String defaultPassword;

    /**
     * The driver may be null, and then no driver class is loaded. The default user and password
     * may also be null, and are passed on as null.
     */
    public DataSourceMetaData(String jdbcDriver, String jdbcUrl, String defaultUserName, String defaultPassword) {
        this.jdbcDriver = jdbcDriver;
        this.jdbcUrl = jdbcUrl;
        this.defaultUserName = defaultUserName;
        this.defaultPassword = defaultPassword;
    }

    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getDefaultUserName() {
        return defaultUserName;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }
}
