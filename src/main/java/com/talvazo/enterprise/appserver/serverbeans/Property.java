/*
 * Configuration interface for one property element.
 */
package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * A free-form name/value pair, {@code <property name="" value=""/>}.
 */
@RootElement(name = "property")
public interface Property {

    @Attribute(name = "name", required = true)
    public String getName();

    /**
     * Optional and without a default, unlike the required name.
     */
    @Attribute(name = "value")
    public String getValue();

}
