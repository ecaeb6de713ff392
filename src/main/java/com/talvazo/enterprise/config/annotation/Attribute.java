package com.talvazo.enterprise.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a getter of a config bean interface to an XML attribute of its element. An absent attribute
 * reads as defaultValue, or null when defaultValue is empty.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Attribute {

    String name();

    /**
     * An empty default means null, so an empty string cannot serve as a default value.
     */
    String defaultValue() default "";

    boolean required() default false;

    /** Runtime values that are not user settings. */
    boolean hidden() default false;
}
