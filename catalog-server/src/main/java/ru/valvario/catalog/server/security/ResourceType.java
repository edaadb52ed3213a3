/*
 * A runtime-retained marker that tags a resource class or method with one of four categories, so
 * the category can be read by reflection; V1InfoApi is tagged CATALOG.
 */
package ru.valvario.catalog.server.security;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

@Documented
@Retention(RUNTIME)
@Target({TYPE, METHOD})
public @interface ResourceType {
    // No default is declared, so each use must name one of the four Type constants.
    Type value();

    enum Type {
        CATALOG,
        CATALOG_MANAGEMENT_READ,
        ICEBERG,
        OTHER,
    }
}
