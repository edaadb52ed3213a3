package ru.valvario.catalog.core.security.authorization;

import ru.valvario.catalog.core.principal.PredefinedRoleIds;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckResult;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationPrivileges;

/**
 * Service access required by the system authorizer.
 */
public interface SystemAuthorizerServices {

    /**
     * Returns service used to evaluate principal privileges.
     *
     * @return principal privilege service
     */
    AuthorizationPrivileges privileges();

    /**
     * Returns predefined role identifiers used by authorization checks.
     *
     * @return predefined role identifier service
     */
    PredefinedRoleIds predefinedRoleIds();

    /**
     * Records an authorization event.
     *
     * @param authorizationResult completed authorization result
     */
    void logAuthorizationEvent(final AuthorizationCheckResult authorizationResult);
}
