/*
 * Precomputes, for every securable kind, the privilege tied to using that kind and the set that
 * CatalogPrivilege.collectEffectivePrivileges derives from that single privilege, then serves both
 * through two static lookups. The static block walks SecurableType.values(), asks
 * resolveUsagePrivilege for each kind and expands the result when one exists. The metastore has no
 * usage privilege, so it maps to an empty Optional and an empty set. Both tables are filled once
 * at class load and only read afterwards.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ru.valvario.catalog.core.security.authorization.CatalogPrivilege;

import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_CATALOG_USAGE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_COMPUTE_ENGINE_USAGE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_FILE_SYSTEM_USAGE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_JOB_USAGE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_MATERIALIZED_VIEW_USAGE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_NAMESPACE_USAGE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_OBJECT_GROUP_USAGE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_PRINCIPAL_USAGE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_SECURITY_PROVIDER_USAGE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_TABLE_USAGE;
import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.PRIVILEGE_VIEW_USAGE;

public class SecurableTypeUsagePrivileges
{
    /**
     * Holds an entry for every SecurableType, so a lookup with any constant finds a value rather
     * than null.
     */
    private static final Map<SecurableType, Optional<CatalogPrivilege>> SECURABLE_TYPE_TO_PRIVILEGE;
    /**
     * Kinds without a usage privilege map to an empty set rather than being left out.
     */
    private static final Map<SecurableType, Set<CatalogPrivilege>> SECURABLE_TYPE_TO_EFFECTIVE_PRIVILEGES;

    static {
        Map<SecurableType, Optional<CatalogPrivilege>> securableTypeToPrivilege = new EnumMap<>(SecurableType.class);
        Map<SecurableType, Set<CatalogPrivilege>> securableTypeToEffectivePrivileges = new EnumMap<>(SecurableType.class);
        for (var type : SecurableType.values()) {
            var usagePrivilege = resolveUsagePrivilege(type);
            securableTypeToPrivilege.put(type, usagePrivilege);
            securableTypeToEffectivePrivileges.put(
                    type,
                    usagePrivilege
                            .map(privilege -> CatalogPrivilege.collectEffectivePrivileges(Set.of(privilege)))
                            .orElse(Set.of()));
        }
        SECURABLE_TYPE_TO_PRIVILEGE = securableTypeToPrivilege;
        SECURABLE_TYPE_TO_EFFECTIVE_PRIVILEGES = securableTypeToEffectivePrivileges;
    }

    private static Optional<CatalogPrivilege> resolveUsagePrivilege(SecurableType securableType)
    {
        // The switch expression has no default, so the compiler rejects it once a SecurableType
        // constant is added without a matching case, which keeps both maps covering every kind.
        return switch (securableType) {
            // The metastore is the root of the type tree and has no usage privilege of its own.
            case SECURABLE_TYPE_METASTORE -> Optional.empty();
            case SECURABLE_TYPE_PRINCIPAL -> Optional.of(PRIVILEGE_PRINCIPAL_USAGE);
            case SECURABLE_TYPE_FILE_SYSTEM -> Optional.of(PRIVILEGE_FILE_SYSTEM_USAGE);
            case SECURABLE_TYPE_CATALOG -> Optional.of(PRIVILEGE_CATALOG_USAGE);
            case SECURABLE_TYPE_NAMESPACE -> Optional.of(PRIVILEGE_NAMESPACE_USAGE);
            case SECURABLE_TYPE_TABLE -> Optional.of(PRIVILEGE_TABLE_USAGE);
            case SECURABLE_TYPE_VIEW -> Optional.of(PRIVILEGE_VIEW_USAGE);
            case SECURABLE_TYPE_MATERIALIZED_VIEW -> Optional.of(PRIVILEGE_MATERIALIZED_VIEW_USAGE);
            case SECURABLE_TYPE_OBJECT_GROUP -> Optional.of(PRIVILEGE_OBJECT_GROUP_USAGE);
            case SECURABLE_TYPE_COMPUTE_ENGINE -> Optional.of(PRIVILEGE_COMPUTE_ENGINE_USAGE);
            case SECURABLE_TYPE_JOB -> Optional.of(PRIVILEGE_JOB_USAGE);
            case SECURABLE_TYPE_SECURITY_PROVIDER -> Optional.of(PRIVILEGE_SECURITY_PROVIDER_USAGE);
        };
    }

    /**
     * Returns the stored Optional, for example PRIVILEGE_TABLE_USAGE for SECURABLE_TYPE_TABLE and
     * empty for SECURABLE_TYPE_METASTORE.
     */
    public static Optional<CatalogPrivilege> usagePrivilege(SecurableType securableType)
    {
        return SECURABLE_TYPE_TO_PRIVILEGE.get(securableType);
    }

    /**
     * Returns the expansion computed once per kind at class load rather than on every call; the
     * metastore yields an empty set.
     */
    public static Set<CatalogPrivilege> effectiveUsagePrivileges(SecurableType securableType)
    {
        return SECURABLE_TYPE_TO_EFFECTIVE_PRIVILEGES.get(securableType);
    }

    /**
     * Private so the class is used only through its static lookups.
     */
    private SecurableTypeUsagePrivileges()
    {}
}
