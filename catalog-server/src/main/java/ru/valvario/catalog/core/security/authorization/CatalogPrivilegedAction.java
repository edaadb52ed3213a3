/*
 * Defines every privileged action the catalog server authorizes, pairing each with a lowercase
 * caption, an optional securable type and an authorization check executor. Each constant hands the
 * constructor a builder saying who may act: holders of a named privilege, the public through
 * allowForPublic, or grant managers through allowForManageGrants. The constructor turns that
 * builder into an executor bound to the constant. Once all constants exist, a static block indexes
 * them by caption into an immutable map. resolveByCaption uses that map to turn caller text into
 * an action, rejecting empty or unknown names with a bad-request exception, and
 * createAuthorizationException builds the denial error from the caption.
 */
package ru.valvario.catalog.core.security.authorization;

import static ru.valvario.catalog.core.security.authorization.CatalogPrivilege.*;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.*;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.val;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckExecutor;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckExecutorBuilder;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.spi.exception.CatalogAuthorizationException;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public enum CatalogPrivilegedAction {
    /**
     * Reading metrics is checked at metastore level and needs the management-read privilege.
     * Captions such as this one are the exact keys resolveByCaption looks up after trimming and
     * lowercasing its input, so every caption must stay lowercase and unique across the enum.
     */
    ACTION_READ_METRICS(
            "read-metrics",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_MANAGEMENT_READ)
    ),

    // Principal actions
    ACTION_PRINCIPAL_CREATE(
            "principal.create",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_PRINCIPAL_CREATE)
    ),

    /**
     * Alter, drop, impersonate and describe are checked against a principal securable, while
     * principal creation above and principal listing below are checked against the metastore.
     */
    ACTION_PRINCIPAL_ALTER(
            "principal.alter",
            Optional.of(SECURABLE_TYPE_PRINCIPAL),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_PRINCIPAL_ALTER)
    ),

    ACTION_PRINCIPAL_DROP(
            "principal.drop",
            Optional.of(SECURABLE_TYPE_PRINCIPAL),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_PRINCIPAL_DROP)
    ),

    /**
     * Impersonation has its own dedicated privilege on the target principal instead of reusing the
     * usage privilege that describe relies on.
     */
    ACTION_PRINCIPAL_IMPERSONATE(
            "principal.impersonate",
            Optional.of(SECURABLE_TYPE_PRINCIPAL),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_PRINCIPAL_IMPERSONATE)
    ),

    /**
     * Describing maps to the usage privilege. Every describe and check action in this enum follows
     * that same pattern for its own securable kind.
     */
    ACTION_PRINCIPAL_DESCRIBE(
            "principal.describe",
            Optional.of(SECURABLE_TYPE_PRINCIPAL),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_PRINCIPAL_USAGE)
    ),

    /**
     * Every caption ending in ".list" is configured this way: public through allowForPublic and
     * anchored to the metastore securable type, whatever kind of object it lists.
     */
    ACTION_PRINCIPAL_LIST(
            "principal.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),

    /**
     * Creating and dropping access tokens are configured with the same privilege constant on the
     * principal, so one privilege governs both operations.
     */
    ACTION_PRINCIPAL_CREATE_ACCESS_TOKEN(
            "principal.create-access-token",
            Optional.of(SECURABLE_TYPE_PRINCIPAL),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_PRINCIPAL_MANAGE_ACCESS_TOKENS)
    ),

    ACTION_PRINCIPAL_DROP_ACCESS_TOKEN(
            "principal.drop-access-token",
            Optional.of(SECURABLE_TYPE_PRINCIPAL),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_PRINCIPAL_MANAGE_ACCESS_TOKENS)
    ),

    /**
     * Listing access tokens differs from creating or dropping them: it is public and is checked at
     * metastore level rather than against a principal.
     */
    ACTION_PRINCIPAL_LIST_ACCESS_TOKENS(
            "principal.list-access-tokens",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),


    // Role actions
    ACTION_ROLE_GRANT(
            "role.grant",
            Optional.of(SECURABLE_TYPE_PRINCIPAL),
            new AuthorizationCheckExecutorBuilder()
                    .allowForManageGrants()
    ),

    /**
     * Role grant, revoke and member listing all use allowForManageGrants instead of a named
     * privilege, and all three target a principal securable.
     */
    ACTION_ROLE_REVOKE(
            "role.revoke",
            Optional.of(SECURABLE_TYPE_PRINCIPAL),
            new AuthorizationCheckExecutorBuilder()
                    .allowForManageGrants()
    ),

    ACTION_ROLE_LIST_MEMBERS(
            "role.list-members",
            Optional.of(SECURABLE_TYPE_PRINCIPAL),
            new AuthorizationCheckExecutorBuilder()
                    .allowForManageGrants()
    ),


    // Privilege actions
    ACTION_PRIVILEGE_GRANT(
            "privilege.grant",
            Optional.empty(),
            new AuthorizationCheckExecutorBuilder()
                    .allowForManageGrants()
    ),

    /**
     * Privilege grant and revoke carry an empty securable type, so the action itself fixes no
     * securable kind. Callers of getSecurableType must handle the empty case for these constants.
     */
    ACTION_PRIVILEGE_REVOKE(
            "privilege.revoke",
            Optional.empty(),
            new AuthorizationCheckExecutorBuilder()
                    .allowForManageGrants()
    ),

    /**
     * Listing the grants of a principal targets the principal securable type. Listing the grants
     * of a securable, just below, leaves the type empty instead.
     */
    ACTION_PRIVILEGE_LIST_PRINCIPAL_GRANTS(
            "privilege.list-principal-grants",
            Optional.of(SECURABLE_TYPE_PRINCIPAL),
            new AuthorizationCheckExecutorBuilder()
                    .allowForManageGrants()
    ),

    ACTION_PRIVILEGE_LIST_SECURABLE_GRANTS(
            "privilege.list-securable-grants",
            Optional.empty(),
            new AuthorizationCheckExecutorBuilder()
                    .allowForManageGrants()
    ),


    /**
     * This is the only constant whose builder has no allow method chained, so its executor is
     * whatever the builder produces from that bare state. Its securable type is also empty.
     */
    ACTION_GRANT_OWNERSHIP(
            "grant-ownership",
            Optional.empty(),
            new AuthorizationCheckExecutorBuilder()
    ),


    // File system actions
    ACTION_FILE_SYSTEM_CREATE(
            "file-system.create",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_FILE_SYSTEM_CREATE)
    ),

    /**
     * File-system alter, drop, check and describe target the file system securable. Check and
     * describe are both configured with the usage privilege rather than separate privileges.
     */
    ACTION_FILE_SYSTEM_ALTER(
            "file-system.alter",
            Optional.of(SECURABLE_TYPE_FILE_SYSTEM),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_FILE_SYSTEM_ALTER)
    ),

    ACTION_FILE_SYSTEM_DROP(
            "file-system.drop",
            Optional.of(SECURABLE_TYPE_FILE_SYSTEM),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_FILE_SYSTEM_DROP)
    ),

    ACTION_FILE_SYSTEM_CHECK(
            "file-system.check",
            Optional.of(SECURABLE_TYPE_FILE_SYSTEM),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_FILE_SYSTEM_USAGE)
    ),

    ACTION_FILE_SYSTEM_DESCRIBE(
            "file-system.describe",
            Optional.of(SECURABLE_TYPE_FILE_SYSTEM),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_FILE_SYSTEM_USAGE)
    ),

    ACTION_FILE_SYSTEM_LIST(
            "file-system.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),

    // Catalog actions
    ACTION_CATALOG_CREATE(
            "catalog.create",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_CATALOG_CREATE)
    ),

    /**
     * Catalogs follow the same shape as file systems: creation at metastore level, every other
     * action on the catalog, with check and describe reduced to usage.
     */
    ACTION_CATALOG_ALTER(
            "catalog.alter",
            Optional.of(SECURABLE_TYPE_CATALOG),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_CATALOG_ALTER)
    ),

    ACTION_CATALOG_DROP(
            "catalog.drop",
            Optional.of(SECURABLE_TYPE_CATALOG),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_CATALOG_DROP)
    ),

    ACTION_CATALOG_CHECK(
            "catalog.check",
            Optional.of(SECURABLE_TYPE_CATALOG),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_CATALOG_USAGE)
    ),

    ACTION_CATALOG_DESCRIBE(
            "catalog.describe",
            Optional.of(SECURABLE_TYPE_CATALOG),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_CATALOG_USAGE)
    ),

    ACTION_CATALOG_LIST(
            "catalog.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),


    // Namespace actions
    ACTION_NAMESPACE_CREATE(
            "namespace.create",
            Optional.of(SECURABLE_TYPE_CATALOG),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_NAMESPACE_CREATE)
    ),

    /**
     * Namespace creation above is checked against SECURABLE_TYPE_CATALOG rather than the
     * metastore. Alter, drop and describe then target the namespace securable itself.
     */
    ACTION_NAMESPACE_ALTER(
            "namespace.alter",
            Optional.of(SECURABLE_TYPE_NAMESPACE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_NAMESPACE_ALTER)
    ),

    ACTION_NAMESPACE_DROP(
            "namespace.drop",
            Optional.of(SECURABLE_TYPE_NAMESPACE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_NAMESPACE_DROP)
    ),

    ACTION_NAMESPACE_DESCRIBE(
            "namespace.describe",
            Optional.of(SECURABLE_TYPE_NAMESPACE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_NAMESPACE_USAGE)
    ),

    ACTION_NAMESPACE_LIST(
            "namespace.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),


    // Table actions
    ACTION_TABLE_CREATE(
            "table.create",
            Optional.of(SECURABLE_TYPE_NAMESPACE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_TABLE_CREATE)
    ),

    /**
     * Table, view and materialized-view creation are all checked against the namespace securable
     * type. Their remaining actions target the table, view or materialized view securable.
     */
    ACTION_TABLE_ALTER(
            "table.alter",
            Optional.of(SECURABLE_TYPE_TABLE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_TABLE_ALTER)
    ),

    ACTION_TABLE_DROP(
            "table.drop",
            Optional.of(SECURABLE_TYPE_TABLE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_TABLE_DROP)
    ),

    ACTION_TABLE_DESCRIBE(
            "table.describe",
            Optional.of(SECURABLE_TYPE_TABLE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_TABLE_USAGE)
    ),

    /**
     * Modify has a privilege separate from alter, for both tables and materialized views. Views
     * define no modify action at all.
     */
    ACTION_TABLE_MODIFY(
            "table.modify",
            Optional.of(SECURABLE_TYPE_TABLE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_TABLE_MODIFY)
    ),


    // View actions
    ACTION_VIEW_CREATE(
            "view.create",
            Optional.of(SECURABLE_TYPE_NAMESPACE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_VIEW_CREATE)
    ),

    /**
     * Views have only create, alter, drop and describe. A caption such as view.modify therefore
     * fails resolveByCaption as unknown.
     */
    ACTION_VIEW_ALTER(
            "view.alter",
            Optional.of(SECURABLE_TYPE_VIEW),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_VIEW_ALTER)
    ),

    ACTION_VIEW_DROP(
            "view.drop",
            Optional.of(SECURABLE_TYPE_VIEW),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_VIEW_DROP)
    ),

    ACTION_VIEW_DESCRIBE(
            "view.describe",
            Optional.of(SECURABLE_TYPE_VIEW),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_VIEW_USAGE)
    ),


    // Materialized View actions
    ACTION_MATERIALIZED_VIEW_CREATE(
            "materialized-view.create",
            Optional.of(SECURABLE_TYPE_NAMESPACE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_MATERIALIZED_VIEW_CREATE)
    ),

    ACTION_MATERIALIZED_VIEW_ALTER(
            "materialized-view.alter",
            Optional.of(SECURABLE_TYPE_MATERIALIZED_VIEW),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_MATERIALIZED_VIEW_ALTER)
    ),

    ACTION_MATERIALIZED_VIEW_DROP(
            "materialized-view.drop",
            Optional.of(SECURABLE_TYPE_MATERIALIZED_VIEW),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_MATERIALIZED_VIEW_DROP)
    ),

    ACTION_MATERIALIZED_VIEW_DESCRIBE(
            "materialized-view.describe",
            Optional.of(SECURABLE_TYPE_MATERIALIZED_VIEW),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_MATERIALIZED_VIEW_USAGE)
    ),

    /**
     * Materialized views mirror tables one to one, with their own privilege constants for each of
     * the five actions.
     */
    ACTION_MATERIALIZED_VIEW_MODIFY(
            "materialized-view.modify",
            Optional.of(SECURABLE_TYPE_MATERIALIZED_VIEW),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_MATERIALIZED_VIEW_MODIFY)
    ),


    // Object actions
    ACTION_OBJECT_LIST(
            "object.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),


    // Object group actions
    ACTION_OBJECT_GROUP_CREATE(
            "object-group.create",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_OBJECT_GROUP_CREATE)
    ),

    ACTION_OBJECT_GROUP_ALTER(
            "object-group.alter",
            Optional.of(SECURABLE_TYPE_OBJECT_GROUP),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_OBJECT_GROUP_ALTER)
    ),

    ACTION_OBJECT_GROUP_DROP(
            "object-group.drop",
            Optional.of(SECURABLE_TYPE_OBJECT_GROUP),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_OBJECT_GROUP_DROP)
    ),

    ACTION_OBJECT_GROUP_DESCRIBE(
            "object-group.describe",
            Optional.of(SECURABLE_TYPE_OBJECT_GROUP),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_OBJECT_GROUP_USAGE)
    ),

    ACTION_OBJECT_GROUP_LIST(
            "object-group.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),

    /**
     * Listing the objects of a group is checked at metastore level yet is configured with the
     * object-group usage privilege. object-group.list above is public instead.
     */
    ACTION_OBJECT_GROUP_LIST_OBJECTS(
            "object-group.list-objects",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_OBJECT_GROUP_USAGE)
    ),


    // Compute engine actions
    ACTION_COMPUTE_ENGINE_CREATE(
            "compute-engine.create",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_COMPUTE_ENGINE_CREATE)
    ),

    ACTION_COMPUTE_ENGINE_LIST(
            "compute-engine.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),

    /**
     * Listing compute engine operations is public. Starting and cancelling operations below need
     * usage on the engine securable.
     */
    ACTION_COMPUTE_ENGINE_LIST_OPERATIONS(
            "compute-engine.list-operations",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),

    ACTION_COMPUTE_ENGINE_ALTER(
            "compute-engine.alter",
            Optional.of(SECURABLE_TYPE_COMPUTE_ENGINE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_COMPUTE_ENGINE_ALTER)
    ),

    ACTION_COMPUTE_ENGINE_DROP(
            "compute-engine.drop",
            Optional.of(SECURABLE_TYPE_COMPUTE_ENGINE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_COMPUTE_ENGINE_DROP)
    ),

    ACTION_COMPUTE_ENGINE_CHECK(
            "compute-engine.check",
            Optional.of(SECURABLE_TYPE_COMPUTE_ENGINE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_COMPUTE_ENGINE_USAGE)
    ),

    ACTION_COMPUTE_ENGINE_DESCRIBE(
            "compute-engine.describe",
            Optional.of(SECURABLE_TYPE_COMPUTE_ENGINE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_COMPUTE_ENGINE_USAGE)
    ),

    /**
     * Starting and cancelling operations are configured with the same usage privilege as check and
     * describe on the compute engine.
     */
    ACTION_COMPUTE_ENGINE_START_OPERATION(
            "compute-engine.start-operation",
            Optional.of(SECURABLE_TYPE_COMPUTE_ENGINE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_COMPUTE_ENGINE_USAGE)
    ),

    ACTION_COMPUTE_ENGINE_CANCEL_OPERATION(
            "compute-engine.cancel-operation",
            Optional.of(SECURABLE_TYPE_COMPUTE_ENGINE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_COMPUTE_ENGINE_USAGE)
    ),

    // Job actions
    ACTION_JOB_CREATE(
            "job.create",
            Optional.of(SECURABLE_TYPE_COMPUTE_ENGINE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_JOB_CREATE)
    ),

    ACTION_JOB_LIST(
            "job.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),

    /**
     * Jobs are created against a compute engine securable, but are altered, dropped and described
     * as job securables.
     */
    ACTION_JOB_ALTER(
            "job.alter",
            Optional.of(SECURABLE_TYPE_JOB),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_JOB_ALTER)
    ),

    ACTION_JOB_DROP(
            "job.drop",
            Optional.of(SECURABLE_TYPE_JOB),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_JOB_DROP)
    ),

    ACTION_JOB_DESCRIBE(
            "job.describe",
            Optional.of(SECURABLE_TYPE_JOB),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_JOB_USAGE)
    ),


    // Security provider actions
    ACTION_SECURITY_PROVIDER_CREATE(
            "security-provider.create",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_SECURITY_PROVIDER_CREATE)
    ),

    ACTION_SECURITY_PROVIDER_LIST(
            "security-provider.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),

    ACTION_SECURITY_PROVIDER_ALTER(
            "security-provider.alter",
            Optional.of(SECURABLE_TYPE_SECURITY_PROVIDER),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_SECURITY_PROVIDER_ALTER)
    ),

    ACTION_SECURITY_PROVIDER_DROP(
            "security-provider.drop",
            Optional.of(SECURABLE_TYPE_SECURITY_PROVIDER),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_SECURITY_PROVIDER_DROP)
    ),

    ACTION_SECURITY_PROVIDER_CHECK(
            "security-provider.check",
            Optional.of(SECURABLE_TYPE_SECURITY_PROVIDER),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_SECURITY_PROVIDER_USAGE)
    ),

    ACTION_SECURITY_PROVIDER_DESCRIBE(
            "security-provider.describe",
            Optional.of(SECURABLE_TYPE_SECURITY_PROVIDER),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_SECURITY_PROVIDER_USAGE)
    ),

    /**
     * Using a security provider needs only its usage privilege, the same one that check and
     * describe use.
     */
    ACTION_SECURITY_PROVIDER_USE(
            "security-provider.use",
            Optional.of(SECURABLE_TYPE_SECURITY_PROVIDER),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_SECURITY_PROVIDER_USAGE)
    ),


    // Event listener actions
    ACTION_EVENT_LISTENER_CREATE(
            "event-listener.create",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_EVENT_LISTENER_CREATE)
    ),

    ACTION_EVENT_LISTENER_LIST(
            "event-listener.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),

    /**
     * Event listeners and maintenance policies below follow the create/list at metastore level,
     * alter/drop/describe on the object pattern, with describe mapped to usage.
     */
    ACTION_EVENT_LISTENER_ALTER(
            "event-listener.alter",
            Optional.of(SECURABLE_TYPE_EVENT_LISTENER),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_EVENT_LISTENER_ALTER)
    ),

    ACTION_EVENT_LISTENER_DROP(
            "event-listener.drop",
            Optional.of(SECURABLE_TYPE_EVENT_LISTENER),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_EVENT_LISTENER_DROP)
    ),

    ACTION_EVENT_LISTENER_DESCRIBE(
            "event-listener.describe",
            Optional.of(SECURABLE_TYPE_EVENT_LISTENER),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_EVENT_LISTENER_USAGE)
    ),


    // Maintenance policy actions
    ACTION_MAINTENANCE_POLICY_CREATE(
            "maintenance-policy.create",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_MAINTENANCE_POLICY_CREATE)
    ),

    ACTION_MAINTENANCE_POLICY_LIST(
            "maintenance-policy.list",
            Optional.of(SECURABLE_TYPE_METASTORE),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPublic()
    ),

    ACTION_MAINTENANCE_POLICY_ALTER(
            "maintenance-policy.alter",
            Optional.of(SECURABLE_TYPE_MAINTENANCE_POLICY),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_MAINTENANCE_POLICY_ALTER)
    ),

    ACTION_MAINTENANCE_POLICY_DROP(
            "maintenance-policy.drop",
            Optional.of(SECURABLE_TYPE_MAINTENANCE_POLICY),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_MAINTENANCE_POLICY_DROP)
    ),

    ACTION_MAINTENANCE_POLICY_DESCRIBE(
            "maintenance-policy.describe",
            Optional.of(SECURABLE_TYPE_MAINTENANCE_POLICY),
            new AuthorizationCheckExecutorBuilder()
                    .allowForPrivilege(PRIVILEGE_MAINTENANCE_POLICY_USAGE)
    );

    /**
     * Caption-to-constant index filled once in the static block. It is immutable afterwards, so
     * lookups from concurrent requests need no synchronization.
     */
    private static final Map<String, CatalogPrivilegedAction> CAPTION_TO_ACTION;

    static {
        // This block runs only after every constant has been constructed, because Java initializes
        // enum constants before later static initializers. values() is therefore complete here.
        val builder = ImmutableMap
                .<String, CatalogPrivilegedAction>builder();
        for (val value : values()) {
            // Keys are the raw captions exactly as declared. They are all lowercase, which is what
            // the lowercasing in resolveByCaption depends on to find a match.
            builder.put(value.caption(), value);
        }
        // buildOrThrow throws IllegalArgumentException on a duplicate key. Adding a constant that
        // reuses an existing caption fails class initialization, which makes the whole enum
        // unusable at load time.
        CAPTION_TO_ACTION = builder.buildOrThrow();
    }

    /**
     * Lowercase external name, used both as the lookup key and as the action name inside
     * authorization exceptions.
     */
    private final String caption;
    /**
     * Empty for privilege grant, revoke, securable-grant listing and ownership grant. Otherwise it
     * is the securable kind the action is checked against.
     */
    private final Optional<SecurableType> securableType;
    /**
     * Built once per constant in the constructor and shared by every check of that action.
     */
    private final AuthorizationCheckExecutor executor;

    /**
     * Runs once per constant during enum class initialization, before the static block fills
     * CAPTION_TO_ACTION.
     */
    CatalogPrivilegedAction(String caption,
                                     Optional<SecurableType> securableType,
                                     AuthorizationCheckExecutorBuilder executorBuilder) {
        this.caption = caption;
        this.securableType = securableType;
        // Built last, after caption and securableType are assigned, so the builder receives a
        // constant whose two data fields are already set. The executor field itself is still unset
        // during this call.
        executor = executorBuilder.build(this);
    }

    public String caption() {
        return caption;
    }

    public Optional<SecurableType> getSecurableType() {
        return securableType;
    }

    public AuthorizationCheckExecutor executor() {
        return executor;
    }

    /**
     * Returns the exception without throwing it, leaving the throw to the caller. The action is
     * identified by its caption, not by the enum constant name.
     */
    public CatalogAuthorizationException createAuthorizationException(String principalName) {
        return new CatalogAuthorizationException(principalName, caption);
    }

    /**
     * Maps external text to an action, accepting any case and surrounding whitespace. It throws
     * CatalogBadRequestException instead of returning null, so callers get either a constant or a
     * bad-request error.
     */
    public static CatalogPrivilegedAction resolveByCaption(String caption) {
        if (caption != null) {
            // Locale.ROOT keeps lowercasing independent of the server's default locale. For
            // example, "  Catalog.Drop " becomes "catalog.drop" and resolves to
            // ACTION_CATALOG_DROP.
            caption = caption.trim().toLowerCase(Locale.ROOT);
        }
        // Null and whitespace-only input both end here, because trimming turns "   " into "".
        if (caption == null || caption.isEmpty()) {
            throw new CatalogBadRequestException("Privileged action name cannot be empty");
        }
        val result = CAPTION_TO_ACTION.get(caption);
        // Any normalized text that matches no caption lands here, including plausible names such
        // as view.modify.
        if (result == null) {
            // The message repeats the normalized caption, not the text the caller originally sent.
            throw new CatalogBadRequestException("Unknown privileged action: " + caption);
        }
        return result;
    }
}
