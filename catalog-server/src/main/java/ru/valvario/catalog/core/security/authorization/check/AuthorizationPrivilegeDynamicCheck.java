/*
 * Wraps a target owner-or-privilege check and, during preparation, adds usage checks for the
 * securable's ancestors. A static table built once at class load gives, for every SecurableType,
 * one owner-or-privilege check per ancestor that defines a usage privilege, nearest parent first.
 * prepare looks up the securable's type and returns either the bare target or an AND of the
 * ancestor checks followed by the target. This wrapper itself is never evaluated.
 */
package ru.valvario.catalog.core.security.authorization.check;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.core.security.authorization.CatalogPrivilege;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.core.security.authorization.securable.SecurableTypeUsagePrivileges;

/**
 * Implementation verifies, in addition to the target check, that the user owns or has the usage privilege on
 * every parent securable that defines one.
 */
public class AuthorizationPrivilegeDynamicCheck implements AuthorizationCheck {
    /** Cached list of owner or privileged owner checks to effectively compose dynamic checks for this securable, if any. */
    private static final Map<SecurableType, List<AuthorizationOwnerOrPrivilegeCheck>> OWNER_CHECKS;

    static {
        // buildOrThrow fails on a repeated key; enum values are distinct, so each type is added
        // exactly once.
        var ownerChecksBuilder = ImmutableMap.<SecurableType, List<AuthorizationOwnerOrPrivilegeCheck>>builder();
        for (var securableType : SecurableType.values()) {
            ownerChecksBuilder.put(securableType, ownerChecksForSecurableType(securableType));
        }
        OWNER_CHECKS = ownerChecksBuilder.buildOrThrow();
    }

    private static List<AuthorizationOwnerOrPrivilegeCheck> ownerChecksForSecurableType(SecurableType securableType) {
        Optional<SecurableType> parentSecurableType = securableType.parent();
        List<AuthorizationOwnerOrPrivilegeCheck> checks = new ArrayList<>();

        // Walks from the immediate parent up to the root and skips ancestors without a usage
        // privilege. Example: if a type's parent P has usage privilege U and grandparent G has
        // none, the list is [check(U)]. A type with no such ancestors maps to an empty list.
        while (parentSecurableType.isPresent()) {
            Optional<CatalogPrivilege> privilege = SecurableTypeUsagePrivileges.usagePrivilege(parentSecurableType.get());
            if (privilege.isPresent()) {
                checks.addLast(new AuthorizationOwnerOrPrivilegeCheck(privilege));
            }
            parentSecurableType = parentSecurableType.get().parent();
        }

        return ImmutableList.copyOf(checks);
    }

    /** Custom check that should be executed on all applicable targets. */
    private final AuthorizationOwnerOrPrivilegeCheck targetCheck;

    public AuthorizationPrivilegeDynamicCheck(AuthorizationOwnerOrPrivilegeCheck targetCheck) {
        this.targetCheck = targetCheck;
    }

    @Override
    public AuthorizationCheck prepare(InternalSecurable securable) {
        // Every enum value is a key in the table, so get returns a list for any non-null securable
        // type.
        List<AuthorizationOwnerOrPrivilegeCheck> parentChecks = OWNER_CHECKS.get(securable.type());
        if (parentChecks.isEmpty()) {
            return targetCheck;
        } else {
            // Parent checks come first, so under short-circuit a missing usage right denies access
            // before the target check runs.
            List<AuthorizationCheck> checks = new ArrayList<>(parentChecks.size() + 1);
            checks.addAll(parentChecks);
            checks.add(targetCheck);

            return AuthorizationCompositeCheck.and(checks);
        }
    }

    @Override
    public AuthorizationCheckResultStep check(AuthorizationCheckContext context) {
        // Only the prepared form is ever evaluated, and the executor always prepares before
        // checking.
        throw new UnsupportedOperationException("Should not be called");
    }

    @Override
    public String descriptor(InternalSecurable securable) {
        return toString();
    }

    @Override
    public String toString() {
        return "dynamic-usage[" + targetCheck.toString() + "]";
    }
}
