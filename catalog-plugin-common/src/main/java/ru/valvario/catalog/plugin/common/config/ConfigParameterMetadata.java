/*
 * Runtime method annotation on Config setters giving the required flag, whether to read a default
 * value, and sort order.
 */
package ru.valvario.catalog.plugin.common.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigParameterMetadata {
    boolean required() default false;
    boolean hasDefaultValue() default false;
    int order() default Integer.MAX_VALUE;
}
