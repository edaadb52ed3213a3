/*
 * Presents the injected role, privilege and audit services as the single facade that authorization
 * checks use. privileges() delegates to the privilege service on every call, and audit events go
 * straight to the audit manager. The admin, iceberg admin and public role IDs are read once at
 * construction and kept for the object's lifetime.
 */
package ru.valvario.catalog.core.security.authorization;

import com.google.inject.Inject;

import ru.valvario.catalog.core.principal.PredefinedRoleIds;
import ru.valvario.catalog.core.principal.PrincipalRoleIdService;
import ru.valvario.catalog.core.security.audit.AuditManager;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckResult;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationPrivileges;

public class SystemAuthorizerServicesImpl implements SystemAuthorizerServices {
    private final PrivilegeInternalService privilegeService;
    private final PredefinedRoleIds predefinedRoleIds;
    private final AuditManager auditManager;

    @Inject
    public SystemAuthorizerServicesImpl(PrincipalRoleIdService roleIdService, PrivilegeInternalService privilegeService, AuditManager auditManager) {
        this.privilegeService = privilegeService;
        // The role IDs are captured eagerly, so this instance never sees later changes in what the
        // role ID service returns.
        this.predefinedRoleIds = new PredefinedRoleIds(roleIdService.adminRoleId(), roleIdService.icebergAdminRoleId(), roleIdService.publicRoleId());
        this.auditManager = auditManager;
    }

    @Override
    public AuthorizationPrivileges privileges() {
        return privilegeService.privileges();
    }

    @Override
    public PredefinedRoleIds predefinedRoleIds() {
        return predefinedRoleIds;
    }

    @Override
    public void logAuthorizationEvent(AuthorizationCheckResult result) {
        auditManager.logAuthorizationEvent(result);
    }
}
