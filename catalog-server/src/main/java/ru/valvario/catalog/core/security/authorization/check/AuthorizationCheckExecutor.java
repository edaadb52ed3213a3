/*
 * Runs the stored check tree against one principal and securable and wraps the outcome for the
 * caller. Each public entry point calls executeInternal with fixed short-circuit and audit flags:
 * normal execution stops early and audits, listing stops early without auditing, and check-access
 * evaluates every branch and audits. executeInternal reads the privileges once, builds the
 * context, prepares the check for the securable, runs it, and records the result.
 */
package ru.valvario.catalog.core.security.authorization.check;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction;
import ru.valvario.catalog.core.security.authorization.SystemAuthorizerServices;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;

public class AuthorizationCheckExecutor {
    private final CatalogPrivilegedAction action;
    private final AuthorizationCheck check;

    public AuthorizationCheckExecutor(CatalogPrivilegedAction action, AuthorizationCheck check) {
        this.action = action;
        this.check = check;
    }

    /** Executes authorization check with short-circuit mechanism and logs the result. */
    public AuthorizationCheckResult execute(
            AuthenticatedPrincipal principal,
            InternalSecurable securable,
            SystemAuthorizerServices services) {
        return executeInternal(principal, securable, services, true, true);
    }

    /** Executes authorization check with short-circuit mechanism without logging the result. */
    public AuthorizationCheckResult executeForListing(
            AuthenticatedPrincipal principal,
            InternalSecurable securable,
            SystemAuthorizerServices services) {
        return executeInternal(principal, securable, services, true, false);
    }

    /** Executes authorization check without short-circuit mechanism, evaluating all nested checks, and logs the result. */
    public AuthorizationCheckResult executeForCheckAccess(
            AuthenticatedPrincipal principal,
            InternalSecurable securable,
            SystemAuthorizerServices services) {
        return executeInternal(principal, securable, services, false, true);
    }

    private AuthorizationCheckResult executeInternal(
            AuthenticatedPrincipal principal,
            InternalSecurable securable,
            SystemAuthorizerServices services,
            boolean shortCircuit,
            boolean audit) {
        // Privileges are read once so that the evaluated check and the returned result refer to
        // the same snapshot.
        var privileges = services.privileges();
        var context = new AuthorizationCheckContext(principal, securable, privileges, services.predefinedRoleIds(), shortCircuit);

        // Preparation runs on every call because its output depends on the securable's type. For
        // example, a dynamic check expands into an AND of parent usage checks plus its target, and
        // an unprepared dynamic check throws when run.
        var preparedCheck = check.prepare(securable);
        AuthorizationCheckResultStep stepResult = preparedCheck.check(context);
        var result = new AuthorizationCheckResult(action, principal, securable, privileges, stepResult);

        if (audit) {
            services.logAuthorizationEvent(result);
        }

        return result;
    }
}
