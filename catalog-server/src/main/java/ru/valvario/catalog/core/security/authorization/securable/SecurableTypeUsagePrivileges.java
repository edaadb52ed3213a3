/*
 * Works out, for each securable type, the usage privilege that grants basic access to objects of
 * that type, and the full set of privileges that privilege expands to. Both tables are filled once
 * in the static block from resolveUsagePrivilege and CatalogPrivilege.collectEffectivePrivileges.
 * After that, both public methods are plain map reads.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ru.valvario.catalog.core.security.authorization.CatalogPrivilege;

public class SecurableTypeUsagePrivileges {
    /**
     * Has an entry for every SecurableType; the metastore maps to an empty Optional because it has
     * no usage privilege.
     */
    private static final Map<SecurableType, Optional<CatalogPrivilege>> SECURABLE_TYPE_TO_PRIVILEGE;
    private static final Map<SecurableType, Set<CatalogPrivilege>> SECURABLE_TYPE_TO_EFFECTIVE_PRIVILEGES;

    static {
        var securableTypeToPrivilege = new EnumMap<SecurableType, Optional<CatalogPrivilege>>(SecurableType.class);
        var securableTypeToEffectivePrivileges = new EnumMap<SecurableType, Set<CatalogPrivilege>>(SecurableType.class);
        for (var type : SecurableType.values()) {
            var usagePrivilege = resolveUsagePrivilege(type);
            securableTypeToPrivilege.put(type, usagePrivilege);
            // A type with no usage privilege gets an empty set rather than a missing entry, so
            // looking up any constant returns a set.
            securableTypeToEffectivePrivileges.put(type, usagePrivilege.<Set<CatalogPrivilege>>map(privilege -> CatalogPrivilege.collectEffectivePrivileges(Set.of(privilege))).orElse(Set.of()));
        }

        SECURABLE_TYPE_TO_PRIVILEGE = securableTypeToPrivilege;
        SECURABLE_TYPE_TO_EFFECTIVE_PRIVILEGES = securableTypeToEffectivePrivileges;
    }

    private static Optional<CatalogPrivilege> resolveUsagePrivilege(SecurableType securableType) {
        // The switch covers every constant and has no default, so adding a SecurableType without a
        // case here fails to compile, which keeps both maps complete.
        return switch (securableType) {
            case SECURABLE_TYPE_METASTORE -> Optional.empty();
            case SECURABLE_TYPE_PRINCIPAL -> Optional.of(CatalogPrivilege.PRIVILEGE_PRINCIPAL_USAGE);
            case SECURABLE_TYPE_FILE_SYSTEM -> Optional.of(CatalogPrivilege.PRIVILEGE_FILE_SYSTEM_USAGE);
            case SECURABLE_TYPE_CATALOG -> Optional.of(CatalogPrivilege.PRIVILEGE_CATALOG_USAGE);
            case SECURABLE_TYPE_NAMESPACE -> Optional.of(CatalogPrivilege.PRIVILEGE_NAMESPACE_USAGE);
            case SECURABLE_TYPE_TABLE -> Optional.of(CatalogPrivilege.PRIVILEGE_TABLE_USAGE);
            case SECURABLE_TYPE_VIEW -> Optional.of(CatalogPrivilege.PRIVILEGE_VIEW_USAGE);
            case SECURABLE_TYPE_MATERIALIZED_VIEW -> Optional.of(CatalogPrivilege.PRIVILEGE_MATERIALIZED_VIEW_USAGE);
            case SECURABLE_TYPE_OBJECT_GROUP -> Optional.of(CatalogPrivilege.PRIVILEGE_OBJECT_GROUP_USAGE);
            case SECURABLE_TYPE_COMPUTE_ENGINE -> Optional.of(CatalogPrivilege.PRIVILEGE_COMPUTE_ENGINE_USAGE);
            case SECURABLE_TYPE_JOB -> Optional.of(CatalogPrivilege.PRIVILEGE_JOB_USAGE);
            case SECURABLE_TYPE_SECURITY_PROVIDER -> Optional.of(CatalogPrivilege.PRIVILEGE_SECURITY_PROVIDER_USAGE);
            case SECURABLE_TYPE_EVENT_LISTENER -> Optional.of(CatalogPrivilege.PRIVILEGE_EVENT_LISTENER_USAGE);
            case SECURABLE_TYPE_MAINTENANCE_POLICY -> Optional.of(CatalogPrivilege.PRIVILEGE_MAINTENANCE_POLICY_USAGE);
        };
    }

    public static Optional<CatalogPrivilege> usagePrivilege(SecurableType securableType) {
        return SECURABLE_TYPE_TO_PRIVILEGE.get(securableType);
    }

    /**
     * Returns the set that collectEffectivePrivileges expanded from the single usage privilege, or
     * an empty set for the metastore.
     */
    public static Set<CatalogPrivilege> effectiveUsagePrivileges(SecurableType securableType) {
        return SECURABLE_TYPE_TO_EFFECTIVE_PRIVILEGES.get(securableType);
    }

    private SecurableTypeUsagePrivileges() {
    }
}
