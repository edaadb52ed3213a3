/*
 * Passes when any of the principal's role IDs equals the ID that the predefined role IDs resolve
 * for the stored name, such as "builtin.admin" or "builtin.public". prepare returns the check
 * unchanged because nothing depends on the securable, and the result step has no children.
 */
package ru.valvario.catalog.core.security.authorization.check;

import java.util.List;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;

/** Check that is passed when current user has particular predefined role. */
public class AuthorizationPredefinedRoleCheck implements AuthorizationCheck {
    private final String roleName;

    AuthorizationPredefinedRoleCheck(String roleName) {
        this.roleName = roleName;
    }

    @Override
    public AuthorizationCheck prepare(InternalSecurable securable) {
        return this;
    }

    @Override
    public AuthorizationCheckResultStep check(AuthorizationCheckContext context) {
        var roleId = context.predefinedRoleIds().resolve(roleName);
        boolean result = context.principal().roleIds().contains(roleId);
        return new AuthorizationCheckResultStep(this, result, List.of());
    }

    @Override
    public String descriptor(InternalSecurable securable) {
        return toString();
    }

    @Override
    public String toString() {
        return "role(" + roleName + ")";
    }
}
