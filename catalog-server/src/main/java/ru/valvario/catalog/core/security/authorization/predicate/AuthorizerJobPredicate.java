/*
 * Functional interface for a yes-or-no test on a JobInternalSecurable, usable as a lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.JobInternalSecurable;

@FunctionalInterface
public interface AuthorizerJobPredicate
{
    boolean test(JobInternalSecurable jobSecurable);
}
