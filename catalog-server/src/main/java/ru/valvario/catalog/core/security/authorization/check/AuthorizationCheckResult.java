/*
 * Outcome of one executor run. It keeps the action, principal, securable and privilege snapshot
 * beside the root step so that audit logging can report all of them. enforce turns a denial into
 * the action's own exception carrying the principal's name.
 */
package ru.valvario.catalog.core.security.authorization.check;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;

public record AuthorizationCheckResult(
        CatalogPrivilegedAction action,
        AuthenticatedPrincipal principal,
        InternalSecurable securable,
        AuthorizationPrivileges privileges,
        AuthorizationCheckResultStep rootCheck) {
    public boolean allowed() {
        return rootCheck.allowed();
    }

    public void enforce() {
        if (!rootCheck.allowed()) {
            throw action.createAuthorizationException(principal.name());
        }
    }
}
