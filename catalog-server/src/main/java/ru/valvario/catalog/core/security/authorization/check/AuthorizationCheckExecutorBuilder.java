/*
 * Collects allow options and turns them into an OR check tree wrapped in an executor. The Verify
 * calls keep public access exclusive: a privilege or manage-grants cannot be combined with public,
 * and a privilege may be set only once.
 */
package ru.valvario.catalog.core.security.authorization.check;

import com.google.common.base.Verify;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.valvario.catalog.core.security.authorization.CatalogPrivilege;
import ru.valvario.catalog.core.security.authorization.CatalogPrivilegedAction;

public class AuthorizationCheckExecutorBuilder {
    private Optional<CatalogPrivilege> privilege = Optional.empty();
    private boolean allowManageGrants;
    private boolean allowPublic;

    public AuthorizationCheckExecutorBuilder allowForPrivilege(CatalogPrivilege privilege) {
        Verify.verify(privilege != null);
        Verify.verify(!allowPublic);
        Verify.verify(this.privilege.isEmpty());
        this.privilege = Optional.of(privilege);
        return this;
    }

    public AuthorizationCheckExecutorBuilder allowForManageGrants() {
        Verify.verify(!allowPublic);
        this.allowManageGrants = true;
        return this;
    }

    public AuthorizationCheckExecutorBuilder allowForPublic() {
        Verify.verify(privilege.isEmpty());
        Verify.verify(!allowManageGrants);
        this.allowPublic = true;
        return this;
    }

    public AuthorizationCheckExecutor build(CatalogPrivilegedAction action) {
        var check = buildCheck();
        return new AuthorizationCheckExecutor(action, check);
    }

    /**
     * Public yields a single role check. Otherwise the tree is any(admin role, [owner or
     * manage-grants], dynamic owner-or-privilege), which always has at least the two children the
     * composite requires. With no privilege set, the last child checks ownership only.
     */
    private AuthorizationCheck buildCheck() {
        if (allowPublic) {
            return new AuthorizationPredefinedRoleCheck("builtin.public");
        }

        List<AuthorizationCheck> topLevelChecks = new ArrayList<>(2);

        topLevelChecks.add(new AuthorizationPredefinedRoleCheck("builtin.admin"));

        if (allowManageGrants) {
            topLevelChecks.add(new AuthorizationOwnerOrPrivilegeCheck(Optional.of(CatalogPrivilege.PRIVILEGE_MANAGE_GRANTS)));
        }

        topLevelChecks.add(new AuthorizationPrivilegeDynamicCheck(new AuthorizationOwnerOrPrivilegeCheck(privilege)));

        return AuthorizationCompositeCheck.or(topLevelChecks);
    }
}
