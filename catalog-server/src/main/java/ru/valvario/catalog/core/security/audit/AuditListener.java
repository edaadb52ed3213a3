/*
 * Callback that AuditManager invokes with each authorization check result it is given.
 */
package ru.valvario.catalog.core.security.audit;

import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckResult;

public interface AuditListener
{
    void onAuthorization(AuthorizationCheckResult event);
}
