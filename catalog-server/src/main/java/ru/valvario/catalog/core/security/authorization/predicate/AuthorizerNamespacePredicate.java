/*
 * Functional interface for a yes-or-no test on a NamespaceInternalSecurable, implementable as a
 * lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;

@FunctionalInterface
public interface AuthorizerNamespacePredicate
{
    boolean test(NamespaceInternalSecurable namespaceSecurable);
}
