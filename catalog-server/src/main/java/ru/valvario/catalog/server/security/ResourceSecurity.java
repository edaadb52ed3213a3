/*
 * A runtime-retained marker that classifies a resource class or method as PUBLIC or AUTHENTICATED,
 * as V1InfoApi does with PUBLIC.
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
public @interface ResourceSecurity {
    // No default is declared, so each use must name a Type.
    Type value();

    enum Type {
        PUBLIC,
        AUTHENTICATED,
    }
}
