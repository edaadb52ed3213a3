/*
 * Immutable bundle of everything one check evaluation reads; the executor builds a new one per
 * run, and shortCircuit tells composite checks whether to stop early.
 */
package ru.valvario.catalog.core.security.authorization.check;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.PredefinedRoleIds;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;

public record AuthorizationCheckContext(
        AuthenticatedPrincipal principal,
        InternalSecurable securable,
        AuthorizationPrivileges privileges,
        PredefinedRoleIds predefinedRoleIds,
        boolean shortCircuit
) {
}
