package com.talvazo.enterprise.command.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An option of an admin command, given on the command line as {@code --<usageName> value} or
 * {@code --<usageName>=value}. A boolean option given without a value is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {

    /** The default of {@link #defaultValue()}: the option has no default. */
    String NO_DEFAULT = "\u0000";

    String name() default "";

    /** The option's name on the command line; the field's name when empty. */
    String usageName() default "";

    boolean optional() default true;

    /** The value of an option not given. */
    String defaultValue() default NO_DEFAULT;

    /** Left out of the usage text. */
    boolean hidden() default false;
}
