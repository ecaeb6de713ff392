package com.talvazo.enterprise.command.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field that takes the command line's words that are no options: one for a String field,
 * all of them (each also split at commas) for a List field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Operand {

    /**
     * Shown in error messages such as "needs its operand"; it is not a command-line option name.
     */
    String usageName() default "operand";
}
