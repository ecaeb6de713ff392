package com.talvazo.enterprise.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a config bean interface and names the XML element it maps.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RootElement {

    /**
     * The key ConfigBeanLocator registers the root type under; it must equal the file's root tag.
     */
    String name();
}
