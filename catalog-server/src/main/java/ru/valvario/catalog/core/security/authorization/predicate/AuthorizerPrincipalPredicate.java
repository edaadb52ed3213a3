/*
 * Functional interface for a yes-or-no test on a PrincipalInternalSecurable, implementable as a
 * lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;

@FunctionalInterface
public interface AuthorizerPrincipalPredicate
{
    boolean test(PrincipalInternalSecurable principalSecurable);
}
