/*
 * Immutable set of (principal, securable, privilege) triples, built through Builder and queried by
 * exact match. Each triple is packed into a record of four longs plus the privilege's ordinal.
 * hasPrivilege builds the same packed entry and relies on record equality and hashing for a set
 * lookup, while the two test-visible methods scan every entry instead.
 */
package ru.valvario.catalog.core.security.authorization.check;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.CatalogPrivilege;

/**
 * Lightweight read-only projection of privileges registry data that is used for authorization checks.
 *
 * <p>This is a read-optimized storage for check purposes. UUIDs are stored in two longs for better efficiency.
 */
public class AuthorizationPrivileges {
    /** Registry data. */
    private final Set<PrivilegeEntry> privileges;

    private AuthorizationPrivileges(Set<PrivilegeEntry> privileges) {
        this.privileges = privileges;
    }

    public boolean hasPrivilege(UUID principalId, UUID securableId, CatalogPrivilege privilege) {
        // Only exact matches count here: no hierarchy or implied privileges are applied. The
        // owner-or-privilege check expands those before calling.
        final var entry = createEntry(principalId, securableId, privilege);
        return privileges.contains(entry);
    }

    @VisibleForTesting
    public boolean hasAnyPrincipalPrivilege(UUID principalId) {
        // Linear scan over all entries that rebuilds each entry's principal UUID for comparison.
        return privileges.stream().anyMatch(privilege -> principalId.equals(privilege.principalId()));
    }

    @VisibleForTesting
    public boolean hasAnySecurablePrivilege(UUID securableId) {
        return privileges.stream().anyMatch(privilege -> securableId.equals(privilege.securableId()));
    }

    /**
     * ImmutableSet.Builder drops duplicate triples, so adding the same grant twice stores a single
     * entry.
     */
    public static class Builder {
        /** Registry data. */
        private final ImmutableSet.Builder<PrivilegeEntry> privileges = ImmutableSet.builder();

        public Builder add(UUID principalId, UUID securableId, CatalogPrivilege privilege) {
            PrivilegeEntry entry = createEntry(principalId, securableId, privilege);
            privileges.add(entry);
            return this;
        }

        public AuthorizationPrivileges build() {
            return new AuthorizationPrivileges(privileges.build());
        }
    }

    /**
     * Splitting a UUID into its two halves is lossless, and new UUID(high, low) restores it, as
     * principalId and securableId do. A null UUID or privilege fails here with a
     * NullPointerException.
     */
    private static PrivilegeEntry createEntry(UUID principalId, UUID securableId, CatalogPrivilege privilege) {
        return new PrivilegeEntry(
                principalId.getMostSignificantBits(),
                principalId.getLeastSignificantBits(),
                securableId.getMostSignificantBits(),
                securableId.getLeastSignificantBits(),
                privilege.ordinal()
        );
    }

    private record PrivilegeEntry(long principalHigh, long principalLow, long securableHigh, long securableLow, int privilegeOrdinal) {
        private UUID principalId() {
            return new UUID(principalHigh, principalLow);
        }

        private UUID securableId() {
            return new UUID(securableHigh, securableLow);
        }

        @Override
        public String toString() {
            // Prints readable UUIDs and maps the ordinal back to its privilege for diagnostics.
            return "principal=" + new UUID(principalHigh, principalLow) +
                    ":securable=" + new UUID(securableHigh, securableLow) +
                    ":privilege=" + CatalogPrivilege.resolveByOrdinal(privilegeOrdinal);
        }
    }
}
