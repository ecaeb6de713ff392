/*
 * Collects data-source definitions from two places into the module's resources: first the
 * annotations on classes already in the annotated-class list, then the descriptor's entries. Each
 * becomes a fresh Properties copy, tagged as a DataSource and stored under its "name" value.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;

import java.util.Properties;

import javax.annotation.sql.DataSourceDefinition;

/**
 * Turns the data-source definitions of the descriptor and of the @DataSourceDefinition(s)
 * annotations into the module's resources (type javax.sql.DataSource), by name.
 */
public class AccConvertDataSources implements ClientModuleHandler {

    public void handler(ClientModule clientModule) throws BESException {
        for (Class<?> type : clientModule.getAnnotatedClasses()) {
            // getAnnotationsByType sees both a single @DataSourceDefinition and several gathered
            // in @DataSourceDefinitions.
            for (DataSourceDefinition definition : type.getAnnotationsByType(DataSourceDefinition.class)) {
                Properties resource = new Properties();
                resource.setProperty("name", definition.name());
                resource.setProperty("class-name", definition.className());
                resource.setProperty("url", definition.url());
                resource.setProperty("user", definition.user());
                resource.setProperty("password", definition.password());
                for (String property : definition.properties()) {
                    int eq = property.indexOf('=');
                    // An entry needs a key before '='. For example, "maxPool=10" gives maxPool set
                    // to 10, while "=10" and "maxPool" are dropped.
                    if (eq > 0) {
                        resource.setProperty(property.substring(0, eq), property.substring(eq + 1));
                    }
                }
                add(clientModule, resource);
            }
        }
        // The descriptor's definitions are put after the annotation ones, so when two share a
        // name, the descriptor's is the last one put.
        for (Properties definition : clientModule.getApplicationClient().getDataSources()) {
            add(clientModule, definition);
        }
    }

    private static void add(ClientModule clientModule, Properties definition) {
        Properties resource = new Properties();
        resource.putAll(definition);
        resource.setProperty("type", "javax.sql.DataSource");
        clientModule.getResources().put(definition.getProperty("name"), resource);
    }
}
