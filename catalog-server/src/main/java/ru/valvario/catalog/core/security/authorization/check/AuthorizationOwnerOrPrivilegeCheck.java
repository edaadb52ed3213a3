package ru.valvario.catalog.core.security.authorization.check;

import com.google.common.base.Verify;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.CatalogPrivilege;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;

/**
 * Implementation targets one of the following cases:
 *
 * <ul>
 *     <li>without privilege: the principal owns the securable;</li>
 *     <li>with privilege: the principal owns the securable of the privilege's securable type, or holds one of
 *     the effective privileges on that securable or any of its parents.</li>
 * </ul>
 */
public class AuthorizationOwnerOrPrivilegeCheck implements AuthorizationCheck {
    private final Optional<CatalogPrivilege> privilege;
    /** Privileges any of which grants the checked privilege. */
    private final Set<CatalogPrivilege> effectivePrivileges;
    /**
     * Securable type from which privileges should be verified against: empty for owner, securable type for privileges
     */
    private final Optional<SecurableType> privilegeSecurableType;

    AuthorizationOwnerOrPrivilegeCheck(Optional<CatalogPrivilege> privilege) {
        this.privilege = privilege;
        // The effective privileges are expanded once here. With no privilege the set is empty, and
        // checkPrivileges is never reached.
        this.effectivePrivileges = privilege.isPresent() ? CatalogPrivilege.collectEffectivePrivileges(Set.of(privilege.get())) : Set.of();
        this.privilegeSecurableType = privilege.map(CatalogPrivilege::securableType);
    }

    @Override
    public AuthorizationCheck prepare(InternalSecurable securable) {
        // Nothing here depends on the securable, so the check is its own prepared form.
        return this;
    }

    @Override
    public AuthorizationCheckResultStep check(AuthorizationCheckContext context) {
        boolean result;

        // No privilege means an owner-only check on the current securable itself.
        if (privilegeSecurableType.isEmpty()) {
            // check whether the principal owns the current securable
            result = checkOwner(context, context.securable().type());
        } else {
            // check whether the principal owns the securable of the privilege's type
            result = checkOwner(context, privilegeSecurableType.get());
            // Ownership of the privilege's securable already grants access, so grants are looked
            // up only when that fails.
            if (!result) {
                // check privilege grants
                result = checkPrivileges(context, privilegeSecurableType.get(), effectivePrivileges);
            }
        }

        return new AuthorizationCheckResultStep(this, result, List.of());
    }

    private static boolean checkOwner(AuthorizationCheckContext context, SecurableType securableType) {
        // resolve picks the securable of the given type for the current target. An absent owner id
        // never matches.
        var ownerId = context.securable().resolve(securableType).ownerId();
        var principal = context.principal();
        return ownerId.isPresent() && principal.roleIds().contains(ownerId.get());
    }

    private static boolean checkPrivileges(AuthorizationCheckContext context, SecurableType securableType, Set<CatalogPrivilege> privileges) {
        // Only reached when a privilege is set, so the effective set is non-empty.
        Verify.verify(!privileges.isEmpty());

        Optional<SecurableType> currentSecurableType = Optional.of(securableType);
        // Walks from the privilege's securable type up through its parents. Any effective
        // privilege held by any of the principal's roles at any level allows, and the first match
        // returns.
        while (currentSecurableType.isPresent()) {
            var securable = context.securable().resolve(currentSecurableType.get());
            var principal = context.principal();
            var privilegeRegistry = context.privileges();

            for (UUID principalRoleId : principal.roleIds()) {
                for (var privilege : privileges) {
                    if (privilegeRegistry.hasPrivilege(principalRoleId, securable.id(), privilege)) {
                        return true;
                    }
                }
            }

            currentSecurableType = currentSecurableType.get().parent();
        }

        return false;
    }

    @Override
    public String descriptor(InternalSecurable securable) {
        return toString();
    }

    @Override
    public String toString() {
        return privilege.isEmpty() ? "owner" : "privilege[" + privilege.get().caption() + "]";
    }
}
