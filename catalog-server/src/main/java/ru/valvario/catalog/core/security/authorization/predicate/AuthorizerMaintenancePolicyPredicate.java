/*
 * Declares a single boolean check on a maintenance-policy securable, so it can be written as a
 * lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.MaintenancePolicyInternalSecurable;

@FunctionalInterface
public interface AuthorizerMaintenancePolicyPredicate {
    boolean test(MaintenancePolicyInternalSecurable securable);
}
