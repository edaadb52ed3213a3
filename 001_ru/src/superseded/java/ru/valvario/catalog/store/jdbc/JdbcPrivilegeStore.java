/*
 * Stores and reads catalog privilege grants through Jdbi, with every database call made inside one
 * accessor.execute lambda that receives a handle. Grants are written and removed as batches, one
 * row per privilege type, and each call reports whether any row actually changed. The resolve
 * methods turn securable names into SecurableItem id/owner pairs; Jdbi's findOne gives an empty
 * Optional when no row matches and throws when more than one does. Grant listing builds a textual
 * WHERE fragment, splices it into SQL_LIST_GRANTS, and maps each joined row back into a named
 * Securable. UUID columns are always read through accessor.getUuid or accessor.getOptionalUuid.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import org.intellij.lang.annotations.Language;
import org.jdbi.v3.core.statement.PreparedBatch;

import ru.valvario.catalog.core.security.authorization.CatalogPrivilege;
import ru.valvario.catalog.core.security.authorization.PrivilegeDetails;
import ru.valvario.catalog.core.security.authorization.PrivilegeTypeDetails;
import ru.valvario.catalog.core.security.authorization.securable.CatalogInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ComputeEngineInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.JobInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectGroupInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;
import ru.valvario.catalog.iceberg.table.IcebergTableType;
import ru.valvario.catalog.spi.model.PrivilegeGrantInfo;
import ru.valvario.catalog.spi.model.Securable;
import ru.valvario.catalog.store.PrivilegeStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

import static com.google.common.base.Verify.verify;
import static ru.valvario.catalog.core.security.authorization.securable.MetastoreInternalSecurable.METASTORE_ID;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_TABLE;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_VIEW;

/**
 * Holds no state besides the accessor, so the methods do not depend on each other's call order.
 */
@StoreTracingInterceptor.Traceable
public class JdbcPrivilegeStore
        implements PrivilegeStore
{
    /**
     * The securable_* columns are filled only for the kinds the caller passes; the others are
     * bound as NULL. ON CONFLICT DO NOTHING turns a row that clashes with an existing key into a
     * zero update count rather than an error, and createPrivileges relies on that count.
     */
    @Language("SQL")
    private static final String SQL_CREATE = """
            INSERT INTO metastore_privilege (
                principal_id,
                privilege_type_id,
                securable_id,
                owner_id,
                securable_principal_id,
                securable_file_system_id,
                securable_catalog_id,
                securable_namespace_id,
                securable_object_id,
                securable_object_group_id,
                securable_compute_engine_id,
                securable_job_id,
                securable_security_provider_id)
            VALUES (
                :principal_id,
                :privilege_type_id,
                :securable_id,
                :owner_id,
                :securable_principal_id,
                :securable_file_system_id,
                :securable_catalog_id,
                :securable_namespace_id,
                :securable_object_id,
                :securable_object_group_id,
                :securable_compute_engine_id,
                :securable_job_id,
                :securable_security_provider_id)
            ON CONFLICT DO NOTHING
            """;

    /**
     * Removes the single row for one principal, privilege type and securable; deletePrivileges
     * runs it once per privilege type.
     */
    @Language("SQL")
    public static final String SQL_DELETE = """
            DELETE FROM metastore_privilege
            WHERE principal_id = :principal_id AND privilege_type_id = :privilege_type_id AND securable_id = :securable_id
            """;

    /**
     * The inner join drops any privilege row whose principal_id has no match in
     * metastore_principal.
     */
    @Language("SQL")
    private static final String SQL_LIST = """
            SELECT
                privilege.principal_id,
                principal.principal_name,
                privilege.securable_id,
                privilege.privilege_type_id
            FROM metastore_privilege privilege
                INNER JOIN metastore_principal principal ON privilege.principal_id = principal.principal_id
            """;

    /**
     * Unfiltered, so every privilege type row is returned with its caption.
     */
    @Language("SQL")
    private static final String SQL_LIST_TYPES = """
            SELECT
                privilege_type_id,
                caption
            FROM metastore_privilege_type
            """;

    /**
     * Looks up by name only and returns the id and the owner, which may be NULL and is read as
     * optional.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_PRINCIPAL = """
            SELECT
                principal_id,
                owner_id
            FROM metastore_principal
            WHERE principal_name = :principal_name
            """;

    @Language("SQL")
    private static final String SQL_RESOLVE_FILE_SYSTEM = """
            SELECT
                file_system_id,
                owner_id
            FROM metastore_file_system
            WHERE file_system_name = :file_system_name
            """;

    /**
     * owner_id is aliased to catalog_owner_id so toCatalogItem can read the same column name here
     * as in the namespace and object queries.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_CATALOG = """
            SELECT
                catalog_id,
                owner_id catalog_owner_id
            FROM metastore_catalog
            WHERE catalog_name = :catalog_name
            """;

    /**
     * The namespace matches only under the named catalog. The owner aliases let toCatalogItem and
     * toNamespaceItem read this row.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_NAMESPACE = """
            SELECT
                c.catalog_id,
                c.owner_id catalog_owner_id,
                n.namespace_id,
                n.owner_id namespace_owner_id
            FROM metastore_iceberg_namespace n
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
            WHERE c.catalog_name = :catalog_name AND n.namespace_name = :namespace_name
            """;

    /**
     * table_type and mv are both filtered, so a table, a view and a materialized view that share a
     * name are told apart. table_id is aliased to object_id for toObjectItem.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_OBJECT = """
            SELECT
                c.catalog_id,
                c.owner_id catalog_owner_id,
                n.namespace_id,
                n.owner_id namespace_owner_id,
                t.table_id object_id,
                t.owner_id object_owner_id
            FROM metastore_iceberg_table t
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
            WHERE catalog_name = :catalog_name AND namespace_name = :namespace_name AND table_name = :table_name AND table_type = :table_type AND mv = :mv
            """;

    @Language("SQL")
    private static final String SQL_RESOLVE_OBJECT_GROUP = """
            SELECT
                group_id,
                owner_id
            FROM metastore_object_group
            WHERE group_name = :group_name
            """;

    @Language("SQL")
    private static final String SQL_RESOLVE_COMPUTE_ENGINE = """
            SELECT
                engine_id,
                owner_id
            FROM metastore_compute_engine
            WHERE engine_name = :engine_name
            """;

    /**
     * Matches by job name alone, so engine_name is also selected for the caller, which has not
     * supplied it. The inner join means a job with no matching engine row is not found.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_JOB = """
            SELECT
                e.engine_id,
                e.engine_name,
                e.owner_id engine_owner_id,
                j.job_id,
                j.owner_id job_owner_id
            FROM metastore_maintenance_job j
                JOIN metastore_compute_engine e ON j.operation_engine_id = e.engine_id
            WHERE j.job_name = :job_name
            """;

    /**
     * Same as SQL_RESOLVE_JOB but limited to the named engine; engine_name is not selected because
     * the caller already holds it.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_JOB_WITH_COMPUTE_ENGINE = """
            SELECT
                e.engine_id,
                e.owner_id engine_owner_id,
                j.job_id,
                j.owner_id job_owner_id
            FROM metastore_maintenance_job j
                JOIN metastore_compute_engine e ON j.operation_engine_id = e.engine_id
            WHERE j.job_name = :job_name AND e.engine_name = :engine_name
            """;

    @Language("SQL")
    private static final String SQL_RESOLVE_SECURITY_PROVIDER = """
            SELECT
                provider_id,
                owner_id
            FROM metastore_security_provider
            WHERE provider_name = :provider_name
            """;

    /**
     * Left-joins every securable-kind table so that, for a row, only the kinds whose id column is
     * set yield a name. Namespaces and objects join back up to their namespace and catalog, and
     * jobs to their engine, to supply parent names. {condition} is plain text replaced by
     * listGrants, not a bind parameter.
     */
    @Language("SQL")
    private static final String SQL_LIST_GRANTS = """
            SELECT
                p.principal_name grantee_name,
                g.securable_id,
                g.privilege_type_id,
                s_p.principal_name securable_principal_name,
                s_fs.file_system_name securable_file_system_name,
                s_c.catalog_name securable_catalog_name,
                s_n.namespace_name securable_namespace_name,
                s_n_c.catalog_name securable_namespace_catalog_name,
                s_o.table_name securable_object_name,
                s_o_n.namespace_name securable_object_namespace_name,
                s_o_c.catalog_name securable_object_catalog_name,
                s_o.table_type securable_object_type,
                s_o.mv securable_object_mv,
                s_og.group_name securable_object_group_name,
                s_ce.engine_name securable_compute_engine_name,
                s_j.job_name securable_job_name,
                s_j_ce.engine_name securable_job_compute_engine_name,
                s_sp.provider_name securable_security_provider_name
            FROM metastore_privilege g
                INNER JOIN metastore_principal p ON g.principal_id = p.principal_id
                LEFT OUTER JOIN metastore_principal s_p ON g.securable_principal_id = s_p.principal_id
                LEFT OUTER JOIN metastore_file_system s_fs ON g.securable_file_system_id = s_fs.file_system_id
                LEFT OUTER JOIN metastore_catalog s_c ON g.securable_catalog_id = s_c.catalog_id
                LEFT OUTER JOIN metastore_iceberg_namespace s_n ON g.securable_namespace_id = s_n.namespace_id
                LEFT OUTER JOIN metastore_catalog s_n_c ON s_n.catalog_id = s_n_c.catalog_id
                LEFT OUTER JOIN metastore_iceberg_table s_o ON g.securable_object_id = s_o.table_id
                LEFT OUTER JOIN metastore_iceberg_namespace s_o_n ON s_o.namespace_id = s_o_n.namespace_id
                LEFT OUTER JOIN metastore_catalog s_o_c ON s_o_n.catalog_id = s_o_c.catalog_id
                LEFT OUTER JOIN metastore_object_group s_og ON g.securable_object_group_id = s_og.group_id
                LEFT OUTER JOIN metastore_compute_engine s_ce ON g.securable_compute_engine_id = s_ce.engine_id
                LEFT OUTER JOIN metastore_maintenance_job s_j ON g.securable_job_id = s_j.job_id
                LEFT OUTER JOIN metastore_compute_engine s_j_ce ON s_j.operation_engine_id = s_j_ce.engine_id
                LEFT OUTER JOIN metastore_security_provider s_sp ON g.securable_security_provider_id = s_sp.provider_id
            WHERE {condition}
            """;

    private final JdbcAccessor accessor;

    @Inject
    public JdbcPrivilegeStore(JdbcAccessor accessor)
    {
        this.accessor = accessor;
    }

    /**
     * Adds one insert per privilege type, all sharing the same principal, securable, owner and
     * securable-kind ids. Returns true when at least one insert added a row. Example: types {A, B}
     * with A already granted gives counts [0, 1] and returns true; if both already exist, [0, 0]
     * returns false.
     */
    @Override
    public boolean createPrivileges(
            UUID principalId, Set<UUID> privilegeTypeIds, UUID securableId, UUID ownerId, Optional<UUID> securablePrincipalId, Optional<UUID> securableFileSystemId,
            Optional<UUID> securableCatalogId, Optional<UUID> securableNamespaceId, Optional<UUID> securableObjectId, Optional<UUID> securableObjectGroupId,
            Optional<UUID> securableComputeEngineId, Optional<UUID> securableJobId, Optional<UUID> securableSecurityProviderId)
    {
        return accessor.execute(handle -> {
            // Prepared once, then filled with one set of bindings per privilege type.
            PreparedBatch batch = handle.prepareBatch(SQL_CREATE);
            for (UUID privilegeTypeId : privilegeTypeIds) {
                // Each add() records the current bindings as one batch entry; orElse(null) writes
                // an absent securable kind as SQL NULL.
                batch.bind("principal_id", principalId)
                        .bind("privilege_type_id", privilegeTypeId)
                        .bind("securable_id", securableId)
                        .bind("owner_id", ownerId)
                        .bind("securable_principal_id", securablePrincipalId.orElse(null))
                        .bind("securable_file_system_id", securableFileSystemId.orElse(null))
                        .bind("securable_catalog_id", securableCatalogId.orElse(null))
                        .bind("securable_namespace_id", securableNamespaceId.orElse(null))
                        .bind("securable_object_id", securableObjectId.orElse(null))
                        .bind("securable_object_group_id", securableObjectGroupId.orElse(null))
                        .bind("securable_compute_engine_id", securableComputeEngineId.orElse(null))
                        .bind("securable_job_id", securableJobId.orElse(null))
                        .bind("securable_security_provider_id", securableSecurityProviderId.orElse(null))
                        .add();
            }
            // Holds one update count per batch entry, in the order the entries were added.
            int[] results = batch.execute();
            return Arrays.stream(results).anyMatch(value -> value > 0);
        });
    }

    /**
     * Deletes one row per privilege type for the given principal and securable. Returns true when
     * any row was removed. Example: types {A, B} where only B is granted gives [0, 1] and true;
     * where neither is granted, false.
     */
    @Override
    public boolean deletePrivileges(UUID principalId, Set<UUID> privilegeTypeIds, UUID securableId)
    {
        return accessor.execute(handle -> {
            PreparedBatch batch = handle.prepareBatch(SQL_DELETE);
            for (UUID privilegeTypeId : privilegeTypeIds) {
                batch.bind("principal_id", principalId)
                        .bind("privilege_type_id", privilegeTypeId)
                        .bind("securable_id", securableId)
                        .add();
            }
            int[] results = batch.execute();
            return Arrays.stream(results).anyMatch(value -> value > 0);
        });
    }

    /**
     * Maps each principal-joined privilege row to its principal id and name, securable id and
     * privilege type id.
     */
    @Override
    public List<PrivilegeDetails> listAllPrivileges()
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_LIST)
                    .map((rs, ctx) -> new PrivilegeDetails(
                            accessor.getUuid(rs, "principal_id"),
                            rs.getString("principal_name"),
                            accessor.getUuid(rs, "securable_id"),
                            accessor.getUuid(rs, "privilege_type_id"))).list();
        });
    }

    /**
     * Maps each privilege type row to its id and caption.
     */
    @Override
    public List<PrivilegeTypeDetails> listAllPrivilegeTypes()
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_LIST_TYPES)
                    .map((rs, ctx) -> new PrivilegeTypeDetails(
                            accessor.getUuid(rs, "privilege_type_id"),
                            rs.getString("caption"))).list();
        });
    }

    /**
     * The name passed in is stored in the SecurableItem as given, not read back from the row.
     */
    @Override
    public Optional<PrincipalInternalSecurable> resolvePrincipal(String principalName)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_RESOLVE_PRINCIPAL).bind("principal_name", principalName)
                    .map((rs, ctx) -> new PrincipalInternalSecurable(new SecurableItem(accessor.getUuid(rs, "principal_id"), accessor.getOptionalUuid(rs, "owner_id"), principalName)))
                    .findOne();
        });
    }

    /**
     * Same pattern as resolvePrincipal, against metastore_file_system.
     */
    @Override
    public Optional<FileSystemInternalSecurable> resolveFileSystem(String fileSystemName)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_RESOLVE_FILE_SYSTEM).bind("file_system_name", fileSystemName)
                    .map((rs, ctx) -> new FileSystemInternalSecurable(new SecurableItem(accessor.getUuid(rs, "file_system_id"), accessor.getOptionalUuid(rs, "owner_id"), fileSystemName)))
                    .findOne();
        });
    }

    /**
     * Uses toCatalogItem, which needs the catalog_owner_id alias from SQL_RESOLVE_CATALOG.
     */
    @Override
    public Optional<CatalogInternalSecurable> resolveCatalog(String catalogName)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_RESOLVE_CATALOG).bind("catalog_name", catalogName)
                    .map((rs, ctx) -> new CatalogInternalSecurable(toCatalogItem(catalogName, rs)))
                    .findOne();
        });
    }

    /**
     * One row yields both the catalog item and the namespace item, each named by the arguments.
     */
    @Override
    public Optional<NamespaceInternalSecurable> resolveNamespace(String catalogName, String namespaceName)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_RESOLVE_NAMESPACE).bind("catalog_name", catalogName).bind("namespace_name", namespaceName)
                    .map((rs, ctx) -> new NamespaceInternalSecurable(
                            toCatalogItem(catalogName, rs),
                            toNamespaceItem(namespaceName, rs))).findOne();
        });
    }

    /**
     * Delegates to resolveObject, which maps SECURABLE_TYPE_TABLE to a TABLE row with mv 0.
     */
    @Override
    public Optional<ObjectInternalSecurable> resolveTable(String catalogName, String namespaceName, String tableName)
    {
        return resolveObject(catalogName, namespaceName, tableName, SECURABLE_TYPE_TABLE);
    }

    /**
     * Delegates to resolveObject, which maps SECURABLE_TYPE_VIEW to a VIEW row with mv 0.
     */
    @Override
    public Optional<ObjectInternalSecurable> resolveView(String catalogName, String namespaceName, String viewName)
    {
        return resolveObject(catalogName, namespaceName, viewName, SECURABLE_TYPE_VIEW);
    }

    /**
     * Delegates to resolveObject, which maps SECURABLE_TYPE_MATERIALIZED_VIEW to a TABLE row with
     * mv 1.
     */
    @Override
    public Optional<ObjectInternalSecurable> resolveMaterializedView(String catalogName, String namespaceName, String materializedViewName)
    {
        return resolveObject(catalogName, namespaceName, materializedViewName, SECURABLE_TYPE_MATERIALIZED_VIEW);
    }

    @Override
    public Optional<SecurityProviderInternalSecurable> resolveSecurityProvider(String securityProviderName)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_RESOLVE_SECURITY_PROVIDER).bind("provider_name", securityProviderName)
                    .map((rs, ctx) -> new SecurityProviderInternalSecurable(new SecurableItem(accessor.getUuid(rs, "provider_id"), accessor.getOptionalUuid(rs, "owner_id"), securityProviderName)))
                    .findOne();
        });
    }

    /**
     * Translates the securable type into a stored table type and mv flag: TABLE gives (TABLE,
     * false), VIEW gives (VIEW, false) and MATERIALIZED_VIEW gives (TABLE, true). Any other type
     * throws IllegalArgumentException before any query runs. The returned securable keeps the
     * original objectType.
     */
    private Optional<ObjectInternalSecurable> resolveObject(String catalogName, String namespaceName, String objectName, SecurableType objectType)
    {
        // Materialized views are stored as tables with the mv flag set
        IcebergTableType type;
        switch (objectType) {
            case SECURABLE_TYPE_TABLE, SECURABLE_TYPE_MATERIALIZED_VIEW -> type = IcebergTableType.TABLE;
            case SECURABLE_TYPE_VIEW -> type = IcebergTableType.VIEW;
            default -> throw new IllegalArgumentException("Unexpected securable type: " + objectType);
        }
        // The lambda below reads these copies.
        IcebergTableType tableType = type;
        boolean materializedView;
        switch (objectType) {
            case SECURABLE_TYPE_TABLE, SECURABLE_TYPE_VIEW -> materializedView = false;
            case SECURABLE_TYPE_MATERIALIZED_VIEW -> materializedView = true;
            default -> throw new IllegalArgumentException("Unexpected securable type: " + objectType);
        }
        boolean mv = materializedView;

        // mv is bound as 1 or 0, the numeric form toGrantInfo reads back with getShort; table_type
        // is bound through identifier().
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_RESOLVE_OBJECT)
                    .bind("catalog_name", catalogName)
                    .bind("namespace_name", namespaceName)
                    .bind("table_name", objectName)
                    .bind("table_type", tableType.identifier())
                    .bind("mv", (mv ? 1 : 0))
                    .map((rs, ctx) -> new ObjectInternalSecurable(
                            objectType,
                            toCatalogItem(catalogName, rs),
                            toNamespaceItem(namespaceName, rs),
                            toObjectItem(objectName, rs))).findOne();
        });
    }

    /**
     * Reads the aliased catalog columns, so it works only on rows from queries that select
     * catalog_id and catalog_owner_id; the name comes from the caller.
     */
    private SecurableItem toCatalogItem(String catalogName, ResultSet rs)
            throws SQLException
    {
        return new SecurableItem(accessor.getUuid(rs, "catalog_id"), accessor.getOptionalUuid(rs, "catalog_owner_id"), catalogName);
    }

    /**
     * Needs namespace_id and namespace_owner_id in the row; used by the namespace and object
     * resolvers.
     */
    private SecurableItem toNamespaceItem(String namespaceName, ResultSet rs)
            throws SQLException
    {
        return new SecurableItem(accessor.getUuid(rs, "namespace_id"), accessor.getOptionalUuid(rs, "namespace_owner_id"), namespaceName);
    }

    /**
     * Needs the object_id and object_owner_id aliases that SQL_RESOLVE_OBJECT provides.
     */
    private SecurableItem toObjectItem(String objectName, ResultSet rs)
            throws SQLException
    {
        return new SecurableItem(accessor.getUuid(rs, "object_id"), accessor.getOptionalUuid(rs, "object_owner_id"), objectName);
    }

    /**
     * Same pattern as resolvePrincipal, against metastore_object_group.
     */
    @Override
    public Optional<ObjectGroupInternalSecurable> resolveObjectGroup(String objectGroupName)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_RESOLVE_OBJECT_GROUP).bind("group_name", objectGroupName)
                    .map((rs, ctx) -> new ObjectGroupInternalSecurable(new SecurableItem(accessor.getUuid(rs, "group_id"), accessor.getOptionalUuid(rs, "owner_id"), objectGroupName)))
                    .findOne();
        });
    }

    /**
     * Same pattern as resolvePrincipal, against metastore_compute_engine.
     */
    @Override
    public Optional<ComputeEngineInternalSecurable> resolveComputeEngine(String computeEngineName)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_RESOLVE_COMPUTE_ENGINE).bind("engine_name", computeEngineName)
                    .map((rs, ctx) -> new ComputeEngineInternalSecurable(new SecurableItem(accessor.getUuid(rs, "engine_id"), accessor.getOptionalUuid(rs, "owner_id"), computeEngineName)))
                    .findOne();
        });
    }

    /**
     * The engine name comes from the row because the caller supplies only the job name. If jobs
     * with this name exist under several engines, findOne throws instead of choosing one.
     */
    @Override
    public Optional<JobInternalSecurable> resolveJob(String jobName)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_RESOLVE_JOB).bind("job_name", jobName)
                    .map((rs, ctx) -> toJobSecurable(jobName, rs.getString("engine_name"), rs))
                    .findOne();
        });
    }

    /**
     * The engine name is taken from the argument; the query has already matched it, so it equals
     * the stored name.
     */
    @Override
    public Optional<JobInternalSecurable> resolveJob(String computeEngineName, String jobName)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_RESOLVE_JOB_WITH_COMPUTE_ENGINE).bind("engine_name", computeEngineName).bind("job_name", jobName)
                    .map((rs, ctx) -> toJobSecurable(jobName, computeEngineName, rs))
                    .findOne();
        });
    }

    /**
     * Builds the engine item first and the job item second, reading the engine_owner_id and
     * job_owner_id aliases that both job queries select.
     */
    private JobInternalSecurable toJobSecurable(String jobName, String computeEngineName, ResultSet rs)
            throws SQLException
    {
        return new JobInternalSecurable(
                new SecurableItem(accessor.getUuid(rs, "engine_id"), accessor.getOptionalUuid(rs, "engine_owner_id"), computeEngineName),
                new SecurableItem(accessor.getUuid(rs, "job_id"), accessor.getOptionalUuid(rs, "job_owner_id"), jobName));
    }

    /**
     * An empty set is refused by verify with a VerifyException, since it would produce an empty IN
     * list. Each UUID is quoted by its toString; example: ids {X, Y} give "p.principal_id IN ('X',
     * 'Y')".
     */
    @Override
    public List<PrivilegeGrantInfo> listPrincipalGrants(Set<UUID> principalIds)
    {
        verify(!principalIds.isEmpty(), "Role IDs cannot be empty");
        StringJoiner principalIdJoiner = new StringJoiner(", ", "p.principal_id IN (", ")");
        for (UUID roleId : principalIds) {
            principalIdJoiner.add("'" + roleId + "'");
        }

        String condition = principalIdJoiner.toString();
        return listGrants(condition);
    }

    /**
     * Both sets must be non-empty. Example: securables {S} and privileges {P} give "securable_id
     * IN ('S') AND privilege_type_id IN ('<id of P>')", where each privilege contributes its id(),
     * not its caption.
     */
    @Override
    public List<PrivilegeGrantInfo> listSecurableGrants(Set<UUID> securableIds, Set<CatalogPrivilege> privileges)
    {
        verify(!securableIds.isEmpty(), "Object IDs cannot be empty");
        verify(!privileges.isEmpty(), "Privileges cannot be empty");
        StringJoiner securableIdJoiner = new StringJoiner(", ", "securable_id IN (", ")");
        for (UUID securableId : securableIds) {
            securableIdJoiner.add("'" + securableId + "'");
        }

        StringJoiner privilegeJoiner = new StringJoiner(", ", "privilege_type_id IN (", ")");
        for (CatalogPrivilege privilege : privileges) {
            privilegeJoiner.add("'" + privilege.id() + "'");
        }

        // Concatenating the joiners uses their toString, which adds the prefix and the closing
        // parenthesis.
        String condition = securableIdJoiner + " AND " + privilegeJoiner;
        return listGrants(condition);
    }

    /**
     * The condition is substituted before execute, so every caller's filter becomes part of the
     * SQL text itself.
     */
    private List<PrivilegeGrantInfo> listGrants(String condition)
    {
        String sql = SQL_LIST_GRANTS.replace("{condition}", condition);
        return accessor.execute(handle -> {
            return handle.createQuery(sql).map((rs, ctx) -> toGrantInfo(rs)).list();
        });
    }

    /**
     * Fills the Securable only from the name columns that are non-null, in a fixed order. The
     * namespace and object branches set the catalog name again from their own parent joins, and
     * the job branch sets the compute engine name from the job's engine. The metastore flag comes
     * from the securable id, and the privilege is reported by its caption.
     */
    private PrivilegeGrantInfo toGrantInfo(ResultSet rs)
            throws SQLException
    {
        Securable.Builder securableBuilder = Securable.newBuilder();
        String principalName = rs.getString("securable_principal_name");
        if (principalName != null) {
            securableBuilder.setPrincipalName(principalName);
        }

        String fileSystemName = rs.getString("securable_file_system_name");
        if (fileSystemName != null) {
            securableBuilder.setFileSystemName(fileSystemName);
        }

        String catalogName = rs.getString("securable_catalog_name");
        if (catalogName != null) {
            securableBuilder.setCatalogName(catalogName);
        }

        // The catalog name comes from the namespace's own catalog join, replacing any value set
        // from securable_catalog_name.
        String namespaceName = rs.getString("securable_namespace_name");
        if (namespaceName != null) {
            String namespaceCatalogName = rs.getString("securable_namespace_catalog_name");
            securableBuilder
                    .setCatalogName(namespaceCatalogName)
                    .setNamespaceName(namespaceName);
        }

        // Example: type TABLE with mv 1 sets the materialized view name; TABLE with mv 0 sets the
        // table name; any other type sets the view name. The catalog and namespace names come from
        // the object's parent joins.
        String objectName = rs.getString("securable_object_name");
        if (objectName != null) {
            String objectNamespaceName = rs.getString("securable_object_namespace_name");
            String objectCatalogName = rs.getString("securable_object_catalog_name");
            securableBuilder
                    .setCatalogName(objectCatalogName)
                    .setNamespaceName(objectNamespaceName);

            // The stored integer type is converted back through IcebergTableType.resolve.
            IcebergTableType objectType = IcebergTableType.resolve(rs.getInt("securable_object_type"));
            if (objectType == IcebergTableType.TABLE) {
                boolean objectMv = rs.getShort("securable_object_mv") != 0;

                if (objectMv) {
                    securableBuilder.setMaterializedViewName(objectName);
                }
                else {
                    securableBuilder.setTableName(objectName);
                }
            }
            else {
                securableBuilder.setViewName(objectName);
            }
        }

        String objectGroupName = rs.getString("securable_object_group_name");
        if (objectGroupName != null) {
            securableBuilder.setObjectGroupName(objectGroupName);
        }

        String computeEngineName = rs.getString("securable_compute_engine_name");
        if (computeEngineName != null) {
            securableBuilder.setComputeEngineName(computeEngineName);
        }

        // A job sets both its own name and its engine's name, taken from the join through
        // operation_engine_id.
        String jobName = rs.getString("securable_job_name");
        if (jobName != null) {
            String jobComputeEngineName = rs.getString("securable_job_compute_engine_name");
            securableBuilder.setComputeEngineName(jobComputeEngineName)
                    .setJobName(jobName);
        }

        String securityProviderName = rs.getString("securable_security_provider_name");
        if (securityProviderName != null) {
            securableBuilder.setSecurityProviderName(securityProviderName);
        }

        // The metastore has no securable_* column of its own, so it is recognised only by matching
        // securable_id against METASTORE_ID.
        boolean metastore = METASTORE_ID.equals(accessor.getUuid(rs, "securable_id"));
        if (metastore) {
            securableBuilder.setMetastore(true);
        }

        // The grantee name comes from the inner-joined principal, and the privilege type id is
        // mapped to its caption through CatalogPrivilege.resolveById.
        return PrivilegeGrantInfo.newBuilder()
                .setGranteeName(rs.getString("grantee_name"))
                .setPrivilege(CatalogPrivilege.resolveById(accessor.getUuid(rs, "privilege_type_id")).caption())
                .setSecurable(securableBuilder.build())
                .build();
    }
}
