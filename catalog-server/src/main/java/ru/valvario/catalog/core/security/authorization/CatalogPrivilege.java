/*
 * Defines the fixed set of catalog privileges, each with a stable UUID, the securable type it is
 * granted on, a lowercase dotted caption and the privileges it implies on that same type. Class
 * initialisation builds lookups by id and by caption, a map from each securable type to the
 * privileges whose type is that type or one of its descendants through parent(), and a
 * reverse-implication map. Callers resolve privileges from ids, ordinals or request captions, and
 * collectEffectivePrivileges expands a required set into every privilege whose grant would satisfy
 * it.
 */
package ru.valvario.catalog.core.security.authorization;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;

import static com.google.common.base.Verify.verify;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_CATALOG;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_EVENT_LISTENER;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_FILE_SYSTEM;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_JOB;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_MAINTENANCE_POLICY;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_METASTORE;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_NAMESPACE;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_OBJECT_GROUP;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_PRINCIPAL;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_SECURITY_PROVIDER;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_TABLE;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_VIEW;

/**
 * Every constant needs a unique id and a unique caption, or building the lookup maps fails class
 * initialisation. Its implied set may only name constants declared above it, because naming a
 * later constant would be a forward reference. Set.of also rejects duplicate entries.
 */
public enum CatalogPrivilege {

    PRIVILEGE_MANAGE_GRANTS(UUID.fromString("dfa4ddd7-cc84-4257-811d-fc0631be6fc7"), SECURABLE_TYPE_METASTORE, "manage-grants", Set.of()),
    PRIVILEGE_MANAGEMENT_READ(UUID.fromString("e034a29a-f549-4033-9695-1a6041163793"), SECURABLE_TYPE_METASTORE, "management-read", Set.of()),
    PRIVILEGE_PRINCIPAL_CREATE(UUID.fromString("208f70bc-fe77-458a-8df8-32c479fa6eb9"), SECURABLE_TYPE_METASTORE, "principal.create", Set.of()),
    PRIVILEGE_PRINCIPAL_USAGE(UUID.fromString("d1a677db-08c0-40e7-b537-f27a6a98bc77"), SECURABLE_TYPE_PRINCIPAL, "principal.usage", Set.of()),
    /**
     * PRIVILEGE_PRINCIPAL_ALTER implies PRIVILEGE_PRINCIPAL_USAGE, so REVERSE_IMPLIED_PRIVILEGES
     * maps principal usage back to alter, drop, impersonate and manage-access-tokens.
     */
    PRIVILEGE_PRINCIPAL_ALTER(UUID.fromString("c939b0e1-ea25-4d0b-9cab-43ea8f23d790"), SECURABLE_TYPE_PRINCIPAL, "principal.alter", Set.of(PRIVILEGE_PRINCIPAL_USAGE)),
    PRIVILEGE_PRINCIPAL_DROP(UUID.fromString("ec8440de-fd1b-4d78-ad1e-2450ba3c8e84"), SECURABLE_TYPE_PRINCIPAL, "principal.drop", Set.of(PRIVILEGE_PRINCIPAL_USAGE)),
    PRIVILEGE_PRINCIPAL_IMPERSONATE(UUID.fromString("0d401df2-1f1c-4123-a1ed-59cd0945c7f9"), SECURABLE_TYPE_PRINCIPAL, "principal.impersonate", Set.of(PRIVILEGE_PRINCIPAL_USAGE)),
    PRIVILEGE_PRINCIPAL_MANAGE_ACCESS_TOKENS(UUID.fromString("a1e4e3c5-d11c-44fc-836f-615f59543fa8"), SECURABLE_TYPE_PRINCIPAL, "principal.manage-access-tokens", Set.of(PRIVILEGE_PRINCIPAL_USAGE)),
    PRIVILEGE_FILE_SYSTEM_CREATE(UUID.fromString("22cdf370-73fb-4be6-86de-aa0e24cfc3dc"), SECURABLE_TYPE_METASTORE, "file-system.create", Set.of()),
    PRIVILEGE_FILE_SYSTEM_USAGE(UUID.fromString("1b50556b-4c8e-4fa6-9b7b-85a07b48bdbb"), SECURABLE_TYPE_FILE_SYSTEM, "file-system.usage", Set.of()),
    PRIVILEGE_FILE_SYSTEM_ALTER(UUID.fromString("7e12a10f-cc79-4adf-8dea-44fa725ba479"), SECURABLE_TYPE_FILE_SYSTEM, "file-system.alter", Set.of(PRIVILEGE_FILE_SYSTEM_USAGE)),
    PRIVILEGE_FILE_SYSTEM_DROP(UUID.fromString("a8300dc2-21c1-47de-9086-39a11b341a7c"), SECURABLE_TYPE_FILE_SYSTEM, "file-system.drop", Set.of(PRIVILEGE_FILE_SYSTEM_USAGE)),
    PRIVILEGE_CATALOG_CREATE(UUID.fromString("684aad44-5961-437c-8145-0bf6401854b3"), SECURABLE_TYPE_METASTORE, "catalog.create", Set.of()),
    PRIVILEGE_CATALOG_USAGE(UUID.fromString("55c36f3a-d2b4-4b42-9bf2-30de2b724630"), SECURABLE_TYPE_CATALOG, "catalog.usage", Set.of()),
    PRIVILEGE_CATALOG_ALTER(UUID.fromString("21553838-5b19-481e-b8c3-089290f2b98a"), SECURABLE_TYPE_CATALOG, "catalog.alter", Set.of(PRIVILEGE_CATALOG_USAGE)),
    PRIVILEGE_CATALOG_DROP(UUID.fromString("4317509c-eeb7-4c11-9d23-6c44086a4de1"), SECURABLE_TYPE_CATALOG, "catalog.drop", Set.of(PRIVILEGE_CATALOG_USAGE)),
    /**
     * Namespace creation is granted on the catalog, not the namespace, so it may only imply
     * catalog-level privileges; it joins alter and drop in the reverse set for catalog usage.
     */
    PRIVILEGE_NAMESPACE_CREATE(UUID.fromString("6f3cbb67-576f-45bb-8aca-dc94e83aa93d"), SECURABLE_TYPE_CATALOG, "namespace.create", Set.of(PRIVILEGE_CATALOG_USAGE)),
    PRIVILEGE_NAMESPACE_USAGE(UUID.fromString("45c42b99-383d-4304-9f6b-c5580ff3fa39"), SECURABLE_TYPE_NAMESPACE, "namespace.usage", Set.of()),
    PRIVILEGE_NAMESPACE_ALTER(UUID.fromString("d0291694-1756-4b62-b450-c60277334c21"), SECURABLE_TYPE_NAMESPACE, "namespace.alter", Set.of(PRIVILEGE_NAMESPACE_USAGE)),
    PRIVILEGE_NAMESPACE_DROP(UUID.fromString("cf3b404b-60de-44a6-a680-81722fbf273a"), SECURABLE_TYPE_NAMESPACE, "namespace.drop", Set.of(PRIVILEGE_NAMESPACE_USAGE)),
    PRIVILEGE_TABLE_CREATE(UUID.fromString("9879f63b-30d5-4c1b-875f-0154d1d8efd1"), SECURABLE_TYPE_NAMESPACE, "table.create", Set.of(PRIVILEGE_NAMESPACE_USAGE)),
    PRIVILEGE_TABLE_USAGE(UUID.fromString("3005ea71-e5f4-4fe6-8d0b-bf8b0e7c7548"), SECURABLE_TYPE_TABLE, "table.usage", Set.of()),
    PRIVILEGE_TABLE_ALTER(UUID.fromString("d11df7d6-2667-477b-b697-b35011ec3169"), SECURABLE_TYPE_TABLE, "table.alter", Set.of(PRIVILEGE_TABLE_USAGE)),
    PRIVILEGE_TABLE_DROP(UUID.fromString("917f1e0b-99ff-4a66-802b-9f1d799963bc"), SECURABLE_TYPE_TABLE, "table.drop", Set.of(PRIVILEGE_TABLE_USAGE)),
    PRIVILEGE_TABLE_MODIFY(UUID.fromString("9b7873f3-e02d-419d-bca0-efaed1c715c7"), SECURABLE_TYPE_TABLE, "table.modify", Set.of(PRIVILEGE_TABLE_USAGE)),
    PRIVILEGE_VIEW_CREATE(UUID.fromString("40475128-992c-4356-9fb2-09b40e0dc203"), SECURABLE_TYPE_NAMESPACE, "view.create", Set.of(PRIVILEGE_NAMESPACE_USAGE)),
    PRIVILEGE_VIEW_USAGE(UUID.fromString("09698225-e978-4b0e-b921-b9250103de0c"), SECURABLE_TYPE_VIEW, "view.usage", Set.of()),
    PRIVILEGE_VIEW_ALTER(UUID.fromString("dc751164-605f-4000-b8d3-f6813f0f5b87"), SECURABLE_TYPE_VIEW, "view.alter", Set.of(PRIVILEGE_VIEW_USAGE)),
    PRIVILEGE_VIEW_DROP(UUID.fromString("472ca0f0-8b1d-465d-8d71-497f232d7a47"), SECURABLE_TYPE_VIEW, "view.drop", Set.of(PRIVILEGE_VIEW_USAGE)),
    PRIVILEGE_MATERIALIZED_VIEW_CREATE(UUID.fromString("ce9f0032-2e62-47b6-aa00-21b0f84d3aa0"), SECURABLE_TYPE_NAMESPACE, "materialized-view.create", Set.of(PRIVILEGE_NAMESPACE_USAGE)),
    PRIVILEGE_MATERIALIZED_VIEW_USAGE(UUID.fromString("caf7a5a6-0b5c-4afa-b6a2-10a14b050839"), SECURABLE_TYPE_MATERIALIZED_VIEW, "materialized-view.usage", Set.of()),
    PRIVILEGE_MATERIALIZED_VIEW_ALTER(UUID.fromString("1504aad7-bbdc-4e6e-8b61-87b05e647281"), SECURABLE_TYPE_MATERIALIZED_VIEW, "materialized-view.alter", Set.of(PRIVILEGE_MATERIALIZED_VIEW_USAGE)),
    PRIVILEGE_MATERIALIZED_VIEW_DROP(UUID.fromString("c2551fc6-b0eb-4cd9-bb69-dffb2eed158d"), SECURABLE_TYPE_MATERIALIZED_VIEW, "materialized-view.drop", Set.of(PRIVILEGE_MATERIALIZED_VIEW_USAGE)),
    PRIVILEGE_MATERIALIZED_VIEW_MODIFY(UUID.fromString("55fe62da-ff22-4707-86d9-302652167626"), SECURABLE_TYPE_MATERIALIZED_VIEW, "materialized-view.modify", Set.of(PRIVILEGE_MATERIALIZED_VIEW_USAGE)),
    PRIVILEGE_OBJECT_GROUP_CREATE(UUID.fromString("a778072d-b08a-4170-82eb-200eac18a3eb"), SECURABLE_TYPE_METASTORE, "object-group.create", Set.of()),
    PRIVILEGE_OBJECT_GROUP_USAGE(UUID.fromString("7e690e1e-d11d-4b8b-b241-072bdb74bdd3"), SECURABLE_TYPE_OBJECT_GROUP, "object-group.usage", Set.of()),
    PRIVILEGE_OBJECT_GROUP_ALTER(UUID.fromString("940abff8-fac5-41ee-9bc0-415857a47f69"), SECURABLE_TYPE_OBJECT_GROUP, "object-group.alter", Set.of(PRIVILEGE_OBJECT_GROUP_USAGE)),
    PRIVILEGE_OBJECT_GROUP_DROP(UUID.fromString("0f0a76c9-a902-49d7-98e0-cc3c199451f0"), SECURABLE_TYPE_OBJECT_GROUP, "object-group.drop", Set.of(PRIVILEGE_OBJECT_GROUP_USAGE)),
    PRIVILEGE_COMPUTE_ENGINE_CREATE(UUID.fromString("38b7b73b-0e6f-4d65-b48a-e67a390f14e1"), SECURABLE_TYPE_METASTORE, "compute-engine.create", Set.of()),
    PRIVILEGE_COMPUTE_ENGINE_USAGE(UUID.fromString("66dd9963-3a36-4e39-a2be-3b4991d9b3fc"), SECURABLE_TYPE_COMPUTE_ENGINE, "compute-engine.usage", Set.of()),
    PRIVILEGE_COMPUTE_ENGINE_ALTER(UUID.fromString("6129abf0-31df-4a98-8fde-de5dad01629d"), SECURABLE_TYPE_COMPUTE_ENGINE, "compute-engine.alter", Set.of(PRIVILEGE_COMPUTE_ENGINE_USAGE)),
    PRIVILEGE_COMPUTE_ENGINE_DROP(UUID.fromString("e9de7236-f38b-45be-a254-607ff0a3f5a0"), SECURABLE_TYPE_COMPUTE_ENGINE, "compute-engine.drop", Set.of(PRIVILEGE_COMPUTE_ENGINE_USAGE)),
    /**
     * Job creation belongs to the compute engine type and therefore implies compute-engine usage
     * rather than any job privilege.
     */
    PRIVILEGE_JOB_CREATE(UUID.fromString("587b9995-79d7-4e54-8bad-4b56471c8cf4"), SECURABLE_TYPE_COMPUTE_ENGINE, "job.create", Set.of(PRIVILEGE_COMPUTE_ENGINE_USAGE)),
    PRIVILEGE_JOB_USAGE(UUID.fromString("76199ed7-30a6-4eda-82e7-8ab01ab74b88"), SECURABLE_TYPE_JOB, "job.usage", Set.of()),
    PRIVILEGE_JOB_ALTER(UUID.fromString("d77a3d45-6246-4837-8e61-a6f3ad22dd73"), SECURABLE_TYPE_JOB, "job.alter", Set.of(PRIVILEGE_JOB_USAGE)),
    PRIVILEGE_JOB_DROP(UUID.fromString("c30d3d76-42e1-4c1c-aa4b-ac8629768af2"), SECURABLE_TYPE_JOB, "job.drop", Set.of(PRIVILEGE_JOB_USAGE)),
    PRIVILEGE_SECURITY_PROVIDER_CREATE(UUID.fromString("e515bff3-843d-46fc-b35f-c45d91045a89"), SECURABLE_TYPE_METASTORE, "security-provider.create", Set.of()),
    PRIVILEGE_SECURITY_PROVIDER_USAGE(UUID.fromString("f2c79528-c4cd-4a9b-a9e5-1c306058a7a4"), SECURABLE_TYPE_SECURITY_PROVIDER, "security-provider.usage", Set.of()),
    PRIVILEGE_SECURITY_PROVIDER_ALTER(UUID.fromString("741d2ba8-a4a9-44f1-bc0e-19a82f654810"), SECURABLE_TYPE_SECURITY_PROVIDER, "security-provider.alter", Set.of(PRIVILEGE_SECURITY_PROVIDER_USAGE)),
    PRIVILEGE_SECURITY_PROVIDER_DROP(UUID.fromString("f86fc569-1421-4d20-9e5a-ebd6b0ea512a"), SECURABLE_TYPE_SECURITY_PROVIDER, "security-provider.drop", Set.of(PRIVILEGE_SECURITY_PROVIDER_USAGE)),
    PRIVILEGE_EVENT_LISTENER_CREATE(UUID.fromString("f0b060b7-d017-44a1-8812-97ebd4c88b35"), SECURABLE_TYPE_METASTORE, "event-listener.create", Set.of()),
    PRIVILEGE_EVENT_LISTENER_USAGE(UUID.fromString("d084d890-5c70-4ab6-98da-64fb9374ecde"), SECURABLE_TYPE_EVENT_LISTENER, "event-listener.usage", Set.of()),
    PRIVILEGE_EVENT_LISTENER_ALTER(UUID.fromString("7bc6999e-fb72-4775-9673-94cdda459306"), SECURABLE_TYPE_EVENT_LISTENER, "event-listener.alter", Set.of(PRIVILEGE_EVENT_LISTENER_USAGE)),
    PRIVILEGE_EVENT_LISTENER_DROP(UUID.fromString("f1536f34-2346-4e30-9e2d-d44f330f6a82"), SECURABLE_TYPE_EVENT_LISTENER, "event-listener.drop", Set.of(PRIVILEGE_EVENT_LISTENER_USAGE)),
    PRIVILEGE_MAINTENANCE_POLICY_CREATE(UUID.fromString("f1102679-b084-40f7-8e29-77a118a19f24"), SECURABLE_TYPE_METASTORE, "maintenance-policy.create", Set.of()),
    PRIVILEGE_MAINTENANCE_POLICY_USAGE(UUID.fromString("fb7099c2-57b5-4964-af5e-1b45fcdebba9"), SECURABLE_TYPE_MAINTENANCE_POLICY, "maintenance-policy.usage", Set.of()),
    PRIVILEGE_MAINTENANCE_POLICY_ALTER(UUID.fromString("35fc1432-b003-4bdd-a142-e42e0ce0ac56"), SECURABLE_TYPE_MAINTENANCE_POLICY, "maintenance-policy.alter", Set.of(PRIVILEGE_MAINTENANCE_POLICY_USAGE)),
    PRIVILEGE_MAINTENANCE_POLICY_DROP(UUID.fromString("2b5b62bc-185c-493d-8526-c442b8dca5e5"), SECURABLE_TYPE_MAINTENANCE_POLICY, "maintenance-policy.drop", Set.of(PRIVILEGE_MAINTENANCE_POLICY_USAGE)),
    /**
     * The static blocks below run only after every constant has been constructed, so values()
     * already holds the full list when they iterate.
     */
    ;

    /**
     * Keyed by each constant's UUID, for resolveById.
     */
    private static final Map<UUID, CatalogPrivilege> ID_TO_TYPE;
    /**
     * Keyed by the caption exactly as declared, all lowercase; both caption resolvers look up here
     * after trimming their input.
     */
    private static final Map<String, CatalogPrivilege> CAPTION_TO_TYPE;

    /**
     * For a securable type, holds the privileges declared on it plus those declared on every type
     * whose parent chain reaches it; a type that no privilege reaches has no entry.
     */
    private static final Map<SecurableType, Set<CatalogPrivilege>> APPLICABLE_PRIVILEGES;

    /**
     * "caching" for {@link  #collectEffectivePrivileges(Set)} method.
     * Key is a privilege.
     * Value is a set of privileges that would imply a key privilege.
     */
    private static final Map<CatalogPrivilege, Set<CatalogPrivilege>> REVERSE_IMPLIED_PRIVILEGES;

    static {
        // ID_TO_TYPE and CAPTION_TO_TYPE are filled in this block, which precedes the others; none
        // of the static blocks reads either map.
        ImmutableMap.Builder<UUID, CatalogPrivilege> idToTypeBuilder = ImmutableMap.builder();
        for (CatalogPrivilege privilege : CatalogPrivilege.values()) {
            idToTypeBuilder.put(privilege.id, privilege);
        }
        // buildOrThrow throws IllegalArgumentException if two constants share an id, so a
        // copy-pasted UUID stops the enum from loading.
        ID_TO_TYPE = idToTypeBuilder.buildOrThrow();

        ImmutableMap.Builder<String, CatalogPrivilege> captionToTypeBuilder = ImmutableMap.builder();
        for (CatalogPrivilege privilege : CatalogPrivilege.values()) {
            captionToTypeBuilder.put(privilege.caption, privilege);
        }
        // Same duplicate check for captions, which keeps caption lookups unambiguous.
        CAPTION_TO_TYPE = captionToTypeBuilder.buildOrThrow();
    }

    static {
        Map<SecurableType, Set<CatalogPrivilege>> applicablePrivileges = new HashMap<>();
        for (CatalogPrivilege privilege : CatalogPrivilege.values()) {
            // The walk starts at the privilege's own type and climbs through parent(), adding the
            // privilege at each level.
            SecurableType currentSecurableType = privilege.securableType();
            while (true) {
                applicablePrivileges.computeIfAbsent(currentSecurableType,
                                key -> new HashSet<>())
                        .add(privilege);
                // The root type has an empty parent, which ends the climb after it has been added
                // as well.
                if (currentSecurableType.parent().isEmpty()) {
                    break;
                }
                currentSecurableType = currentSecurableType.parent().get();
            }
        }
        // The HashMap and its inner HashSets are kept as built, and applicablePrivileges hands out
        // those inner sets directly, so callers must treat them as read-only.
        APPLICABLE_PRIVILEGES = applicablePrivileges;
    }

    static {
        Map<CatalogPrivilege, Set<CatalogPrivilege>> reverseImpliedPrivileges = new HashMap<>();
        for (CatalogPrivilege privilege : CatalogPrivilege.values()) {
            // Inverts the implication edges: if PRIVILEGE_TABLE_DROP implies
            // PRIVILEGE_TABLE_USAGE, PRIVILEGE_TABLE_DROP is added to the set stored under
            // PRIVILEGE_TABLE_USAGE.
            privilege.impliedPrivileges.forEach(impliedPrivilege ->
                    reverseImpliedPrivileges.computeIfAbsent(impliedPrivilege, ignore -> new HashSet<>()).add(privilege)
            );
        }
        // Only privileges that some constant implies get a key; lookups for any other privilege
        // fall back to an empty set in the helper.
        REVERSE_IMPLIED_PRIVILEGES = ImmutableMap.copyOf(reverseImpliedPrivileges);
    }


    private final UUID id;
    private final SecurableType securableType;
    private final String caption;
    private final Set<CatalogPrivilege> impliedPrivileges;

    CatalogPrivilege(UUID id,
                     SecurableType securableType,
                     String caption,
                     Set<CatalogPrivilege> impliedPrivileges
    ) {
        this.id = id;
        this.securableType = securableType;
        this.caption = caption;
        // Implication never crosses securable types, which is what lets collectEffectivePrivileges
        // insist on a single type. The implied constants are already constructed, so their
        // securableType field is set. A mismatch throws VerifyException while the enum is loading.
        verify(impliedPrivileges.isEmpty() || impliedPrivileges.stream().allMatch(p -> securableType.equals(p.securableType)),
                "Implied privileges for " + this + " reference other securable types");
        this.impliedPrivileges = impliedPrivileges;
    }

    public UUID id() {
        return id;
    }

    public SecurableType securableType() {
        return securableType;
    }

    public String caption() {
        return caption;
    }

    /**
     * Returns the set passed to the constructor, a Set.of instance for every declared constant, so
     * it cannot be modified.
     */
    public Set<CatalogPrivilege> getImpliedPrivileges() {
        return impliedPrivileges;
    }

    /**
     * Returns the given privileges plus every privilege that implies any of them, directly or
     * transitively. For example, {PRIVILEGE_TABLE_USAGE} expands to usage, alter, drop and modify
     * on tables, so any of those grants satisfies a usage check. All inputs must share one
     * securable type.
     */
    public static Set<CatalogPrivilege> collectEffectivePrivileges(Set<CatalogPrivilege> privileges) {
        if (privileges.isEmpty()) {
            // The empty case returns an immutable set, while the other path returns a new mutable
            // HashSet.
            return Set.of();
        }
        Set<CatalogPrivilege> res = new HashSet<>();
        // The first element's type becomes the reference; since every element must match it, which
        // element the set yields first does not change the outcome.
        SecurableType expectedSecurableType = privileges.iterator().next().securableType();
        for (CatalogPrivilege privilege : privileges) {
            collectEffectivePrivileges(privilege, expectedSecurableType, res);
        }
        return res;
    }

    private static void collectEffectivePrivileges(CatalogPrivilege privilege, SecurableType expectedSecurableType, Set<CatalogPrivilege> res) {
        // A privilege of another securable type in the input throws VerifyException instead of
        // being silently mixed in.
        verify(privilege.securableType().equals(expectedSecurableType),
                String.format("Privilege %s has securable type %s, but %s expected",
                        privilege, privilege.securableType(), expectedSecurableType));
        // add returns false when the privilege was already collected, so shared ancestors are
        // expanded once and any loop in the implication graph terminates.
        if (!res.add(privilege)) {
            // Break cycles.
            return;
        }
        // Follows the reverse edges, adding each privilege that would imply the current one and
        // then those that imply it in turn.
        for (CatalogPrivilege additionalPrivilege : REVERSE_IMPLIED_PRIVILEGES.getOrDefault(privilege, Set.of())) {
            collectEffectivePrivileges(additionalPrivilege, expectedSecurableType, res);
        }
    }

    /**
     * Scans values() linearly; ordinals follow declaration order, so inserting or reordering
     * constants changes which privilege a given ordinal resolves to.
     */
    public static CatalogPrivilege resolveByOrdinal(int ordinal) {
        for (CatalogPrivilege type : CatalogPrivilege.values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }
        // Any ordinal outside 0 to values().length - 1, including negatives, lands here.
        throw new IllegalArgumentException("Cannot resolve privilege ordinal: " + ordinal);
    }

    /**
     * An id missing from ID_TO_TYPE is reported as an internal server error rather than as a bad
     * request.
     */
    public static CatalogPrivilege resolveById(UUID privilegeId) {
        CatalogPrivilege type = ID_TO_TYPE.get(privilegeId);
        if (type == null) {
            throw new CatalogInternalServerErrorException("Unknown privilege ID: " + privilegeId);
        }
        return type;
    }

    @VisibleForTesting
    public static CatalogPrivilege resolveByCaption(String caption) {
        if (caption != null) {
            // Trims and lowercases with Locale.ROOT, so " Table.Usage " resolves to
            // PRIVILEGE_TABLE_USAGE regardless of the default locale.
            caption = caption.trim().toLowerCase(Locale.ROOT);
        }
        // Null and whitespace-only input both end here, with the same message.
        if (caption == null || caption.isEmpty()) {
            throw new CatalogBadRequestException("Privilege cannot be empty");
        }
        CatalogPrivilege action = CAPTION_TO_TYPE.get(caption);
        if (action == null) {
            // The message carries the normalised caption, not the raw input.
            throw new CatalogBadRequestException("Unknown privilege: " + caption);
        }
        return action;
    }

    /**
     * Unlike resolveByCaption, this only trims and does not lowercase, so "Table.Usage" is
     * rejected here. The privilege is accepted when the requested type is its own type or any
     * ancestor of it, which matches the sets in APPLICABLE_PRIVILEGES.
     */
    public static CatalogPrivilege resolveForSecurable(SecurableType securableType, String caption) {
        if (caption != null) {
            caption = caption.trim();
        }
        if (caption != null && !caption.isEmpty()) {
            CatalogPrivilege privilege = CAPTION_TO_TYPE.get(caption);
            if (privilege != null) {
                SecurableType privilegeSecurableType = privilege.securableType;
                // Climbs from the privilege's own type through parent(): "table.usage" matches the
                // table type immediately and each ancestor of it after one or more steps, while a
                // type outside that chain exhausts the parents and falls through to the error.
                while (true) {
                    if (securableType.equals(privilegeSecurableType)) {
                        return privilege;
                    } else if (privilegeSecurableType.parent().isPresent()) {
                        privilegeSecurableType = privilegeSecurableType.parent().get();
                    } else {
                        break;
                    }
                }
            }
            // Reached for both an unknown caption and a known caption on the wrong type; the
            // message lists the captions applicable to the requested type, sorted alphabetically.
            throw new CatalogBadRequestException(
                    String.format("Unsupported privilege \"%s\" for securable type \"%s\". Allowed values: %s",
                            caption,
                            securableType.caption(),
                            applicablePrivileges(securableType).stream().map(CatalogPrivilege::caption).sorted().toList()
                    ));
        }
        throw new CatalogBadRequestException("Privilege cannot be empty");
    }

    @VisibleForTesting
    public static Set<CatalogPrivilege> applicablePrivileges(SecurableType securableType) {
        // Returns the internal set built at class initialisation, or null when no privilege's type
        // chain reaches the given type.
        return APPLICABLE_PRIVILEGES.get(securableType);
    }
}
