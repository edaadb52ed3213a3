/*
 * Runtime-retained Guice binding annotation that fields, parameters and provider methods use to
 * select a separate qualified binding of their type.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@BindingAnnotation
public @interface ForTracing {
}
