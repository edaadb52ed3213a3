/*
 * Functional interface for a yes-or-no test on a CatalogInternalSecurable, implementable as a
 * lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.CatalogInternalSecurable;

@FunctionalInterface
public interface AuthorizerCatalogPredicate
{
    boolean test(CatalogInternalSecurable catalogSecurable);
}
