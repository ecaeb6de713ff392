package com.talvazo.enterprise.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a getter of a config bean interface to child elements. The name may go through a wrapper
 * element ("session-managers/session-manager"). For a List getter, type is the element type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Element {

    /**
     * May contain slashes for wrapper elements; each segment must match one path step in
     * ConfigBeanLocator.
     */
    String name();

    /** The bean type of the child; void means the getter's return type. */
    Class<?> type() default void.class;

    boolean required() default false;
}
