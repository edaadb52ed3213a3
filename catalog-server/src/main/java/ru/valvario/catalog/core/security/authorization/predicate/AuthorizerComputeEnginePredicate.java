/*
 * Functional interface for a yes-or-no test on a ComputeEngineInternalSecurable, implementable as
 * a lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.ComputeEngineInternalSecurable;

@FunctionalInterface
public interface AuthorizerComputeEnginePredicate
{
    boolean test(ComputeEngineInternalSecurable computeEngineSecurable);
}
