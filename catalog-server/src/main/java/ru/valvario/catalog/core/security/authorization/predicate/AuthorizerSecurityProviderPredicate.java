/*
 * Functional interface for a yes-or-no test on a SecurityProviderInternalSecurable, implementable
 * as a lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;

@FunctionalInterface
public interface AuthorizerSecurityProviderPredicate
{
    boolean test(SecurityProviderInternalSecurable securityProviderSecurable);
}
