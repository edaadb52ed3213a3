/*
 * Functional interface for a yes-or-no test on an ObjectGroupInternalSecurable, implementable as a
 * lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.ObjectGroupInternalSecurable;

@FunctionalInterface
public interface AuthorizerObjectGroupPredicate
{
    boolean test(ObjectGroupInternalSecurable objectGroupSecurable);
}
