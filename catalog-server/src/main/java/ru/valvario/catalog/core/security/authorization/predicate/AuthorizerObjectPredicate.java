/*
 * Functional interface for a yes-or-no test on an ObjectInternalSecurable, implementable as a
 * lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;

@FunctionalInterface
public interface AuthorizerObjectPredicate
{
    boolean test(ObjectInternalSecurable objectSecurable);
}
