/*
 * Stores privilege grants in database tables and reads them back, and looks up catalog entities by
 * name to get their ids and owner ids. All database work goes through Jdbi handles that the
 * injected JdbcAccessor passes to lambdas. Grant inserts and deletes run as prepared batches with
 * one part per privilege type. Each resolve method runs one lookup query and returns an empty
 * Optional when no row matches; tables, views and materialized views share one such query, told
 * apart by a type identifier and an mv flag. Grant listings build a WHERE condition as text and
 * put it into one large joined query, whose filled name columns are turned back into a Securable.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.common.base.Verify;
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
import ru.valvario.catalog.core.security.authorization.securable.EventListenerInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.JobInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.MaintenancePolicyInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.MetastoreInternalSecurable;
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

/**
 * Every store method passes its SQL to accessor.execute as a lambda over a Jdbi handle; the
 * accessor is the only instance state, and the SQL text lives in the constants at the bottom of
 * the class.
 */
@StoreTracingInterceptor.Traceable
public class JdbcPrivilegeStore
        implements PrivilegeStore {

    /**
     * Supplies Jdbi handles and the UUID column readers used by every row mapper; it is the only
     * field, so no state carries over between calls.
     */
    private final JdbcAccessor accessor;

    /**
     * Guice calls this constructor and supplies the accessor.
     */
    @Inject
    public JdbcPrivilegeStore(JdbcAccessor accessor) {
        this.accessor = accessor;
    }

    /**
     * Writes one metastore_privilege row per privilege type id, and all the rows share the
     * principal, securable id, owner and typed securable columns. Each empty Optional is written
     * as SQL NULL, so a row holds only the typed securable ids the caller gave; SQL_LIST_GRANTS
     * later joins on those columns to recover the securable's names.
     */
    @Override
    public boolean createPrivileges(
            UUID principalId,
            Set<UUID> privilegeTypeIds,
            UUID securableId,
            UUID ownerId,
            Optional<UUID> securablePrincipalId,
            Optional<UUID> securableFileSystemId,
            Optional<UUID> securableCatalogId,
            Optional<UUID> securableNamespaceId,
            Optional<UUID> securableObjectId,
            Optional<UUID> securableObjectGroupId,
            Optional<UUID> securableComputeEngineId,
            Optional<UUID> securableJobId,
            Optional<UUID> securableSecurityProviderId,
            Optional<UUID> securableEventListenerId,
            Optional<UUID> securableMaintenancePolicyId) {
        return accessor.execute(
                handle -> {
                    // The batch holds all the parts and runs them together in one execute call,
                    // not one statement per privilege type.
                    PreparedBatch batch = handle.prepareBatch(SQL_CREATE);

                    // Each pass binds the full parameter set and add() closes it as one batch
                    // part, so three type ids give three inserts that differ only in
                    // privilege_type_id.
                    for (UUID privilegeTypeId : privilegeTypeIds) {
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
                                .bind("securable_event_listener_id", securableEventListenerId.orElse(null))
                                .bind("securable_maintenance_policy_id", securableMaintenancePolicyId.orElse(null))
                                .add();
                    }

                    // SQL_CREATE ends in ON CONFLICT DO NOTHING, so a grant that already exists
                    // counts 0 rows. The result is true when at least one part inserted a row: for
                    // types {A, B} where A is already granted, the counts are [0, 1] and the
                    // result is true; granting only A again gives [0] and false.
                    int[] results = batch.execute();
                    return Arrays.stream(results).anyMatch(value -> value > 0);
                }
        );
    }

    /**
     * Removes the given privilege types for one principal on one securable, one DELETE part per
     * type id; each part matches on all three key columns.
     */
    @Override
    public boolean deletePrivileges(
            UUID principalId,
            Set<UUID> privilegeTypeIds,
            UUID securableId) {

        return accessor.execute(
                handle -> {
                    PreparedBatch batch = handle.prepareBatch(SQL_DELETE);

                    // Only privilege_type_id changes between parts; principal and securable are
                    // bound to the same values each time.
                    for (UUID privilegeTypeId : privilegeTypeIds) {
                        batch.bind("principal_id", principalId)
                                .bind("privilege_type_id", privilegeTypeId)
                                .bind("securable_id", securableId)
                                .add();
                    }

                    // A part counts 0 when the principal had no such privilege on the securable.
                    // The result is true if any requested grant existed and was removed, and false
                    // when none did.
                    int[] results = batch.execute();
                    return Arrays.stream(results).anyMatch(value -> value > 0);
                }
        );

    }

    /**
     * Deletes every grant row on the securable, whatever its principal or privilege type.
     */
    @Override
    public void deleteSecurablePrivileges(UUID securableId) {
        accessor.execute(
                handle -> {
                    // The affected row count is dropped, so callers can't tell whether any grants
                    // existed.
                    handle.createUpdate(SQL_DELETE_BY_SECURABLE)
                            .bind("securable_id", securableId)
                            .execute();
                    // The accessor's callback must return a value, so this lambda returns null.
                    return null;
                }
        );

    }

    /**
     * Lists every stored grant together with the grantee's principal name; the inner join leaves
     * out any grant whose principal_id has no metastore_principal row.
     */
    @Override
    public List<PrivilegeDetails> listAllPrivileges() {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_LIST)
                                .map(
                                        (rs, ctx) ->
                                                new PrivilegeDetails(
                                                        accessor.getUuid(rs, "principal_id"),
                                                        rs.getString("principal_name"),
                                                        accessor.getUuid(rs, "securable_id"),
                                                        accessor.getUuid(rs, "privilege_type_id")
                                                )
                                )
                                .list()
        );
    }

    /**
     * Reads the whole privilege type table as pairs of id and caption, with no filter.
     */
    @Override
    public List<PrivilegeTypeDetails> listAllPrivilegeTypes() {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_LIST_TYPES)
                                .map(
                                        (rs, ctx) ->
                                                new PrivilegeTypeDetails(
                                                        accessor.getUuid(rs, "privilege_type_id"),
                                                        rs.getString("caption")
                                                )
                                )
                                .list()
        );
    }

    /**
     * Looks up a principal by exact name. The item's name is the argument itself, not a column,
     * and the owner stays an Optional because getOptionalUuid reads it. Jdbi's findOne gives an
     * empty Optional when no row matches.
     */
    @Override
    public Optional<PrincipalInternalSecurable> resolvePrincipal(String principalName) {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_PRINCIPAL)
                                .bind("principal_name", principalName)
                                .map(
                                        (rs, ctx) ->
                                                new PrincipalInternalSecurable(
                                                        new SecurableItem(
                                                                accessor.getUuid(rs, "principal_id"),
                                                                accessor.getOptionalUuid(rs, "owner_id"),
                                                                principalName
                                                        )
                                                )
                                )
                                .findOne()
        );
    }

    /**
     * Same shape as resolvePrincipal, against metastore_file_system keyed by file_system_name.
     */
    @Override
    public Optional<FileSystemInternalSecurable> resolveFileSystem(String fileSystemName) {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_FILE_SYSTEM)
                                .bind("file_system_name", fileSystemName)
                                .map(
                                        (rs, ctx) ->
                                                new FileSystemInternalSecurable(
                                                        new SecurableItem(
                                                                accessor.getUuid(rs, "file_system_id"),
                                                                accessor.getOptionalUuid(rs, "owner_id"),
                                                                fileSystemName
                                                        )
                                                )
                                )
                                .findOne()
        );
    }

    /**
     * The ids are read through toCatalogItem, which is why SQL_RESOLVE_CATALOG aliases owner_id as
     * catalog_owner_id.
     */
    @Override
    public Optional<CatalogInternalSecurable> resolveCatalog(String catalogName) {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_CATALOG)
                                .bind("catalog_name", catalogName)
                                .map(
                                        (rs, ctx) ->
                                                new CatalogInternalSecurable(
                                                        toCatalogItem(catalogName, rs)
                                                )
                                )
                                .findOne()
        );
    }

    /**
     * Resolves the namespace and its parent catalog in one joined query, so the result carries the
     * ids and owners of both levels. A namespace name that exists only under some other catalog
     * gives an empty Optional.
     */
    @Override
    public Optional<NamespaceInternalSecurable> resolveNamespace(
            String catalogName,
            String namespaceName) {

        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_NAMESPACE)
                                .bind("catalog_name", catalogName)
                                .bind("namespace_name", namespaceName)
                                .map(
                                        (rs, ctx) ->
                                                new NamespaceInternalSecurable(
                                                        toCatalogItem(catalogName, rs),
                                                        toNamespaceItem(namespaceName, rs)
                                                )
                                )
                                .findOne()
        );
    }

    /**
     * Tables, views and materialized views are all rows of metastore_iceberg_table. These three
     * methods differ only in the SecurableType, which resolveObject turns into a table_type and mv
     * filter.
     */
    @Override
    public Optional<ObjectInternalSecurable> resolveTable(
            String catalogName,
            String namespaceName,
            String tableName) {

        return resolveObject(catalogName, namespaceName, tableName, SecurableType.SECURABLE_TYPE_TABLE);
    }

    /**
     * Same path as resolveTable, but the VIEW type makes the query match only rows stored as
     * views.
     */
    @Override
    public Optional<ObjectInternalSecurable> resolveView(
            String catalogName,
            String namespaceName,
            String viewName) {

        return resolveObject(catalogName, namespaceName, viewName, SecurableType.SECURABLE_TYPE_VIEW);
    }

    /**
     * Same path, but the query matches table-type rows whose mv flag is set.
     */
    @Override
    public Optional<ObjectInternalSecurable> resolveMaterializedView(
            String catalogName,
            String namespaceName,
            String materializedViewName) {

        return resolveObject(catalogName, namespaceName, materializedViewName, SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW);
    }

    /**
     * Unlike the principal or catalog lookups, the owner here is read with getUuid and wrapped in
     * Optional.of, so owner_id is treated as a required column, not an optional one.
     */
    @Override
    public Optional<SecurityProviderInternalSecurable> resolveSecurityProvider(String securityProviderName) {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_SECURITY_PROVIDER)
                                .bind("provider_name", securityProviderName)
                                .map(
                                        (rs, ctx) ->
                                                new SecurityProviderInternalSecurable(
                                                        new SecurableItem(
                                                                accessor.getUuid(rs, "provider_id"),
                                                                Optional.of(accessor.getUuid(rs, "owner_id")),
                                                                securityProviderName
                                                        )
                                                )
                                )
                                .findOne()
        );
    }

    /**
     * Same required-owner handling as resolveSecurityProvider, against metastore_event_listener
     * keyed by listener_name.
     */
    @Override
    public Optional<EventListenerInternalSecurable> resolveEventListener(String eventListenerName) {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_EVENT_LISTENER)
                                .bind("listener_name", eventListenerName)
                                .map(
                                        (rs, ctx) ->
                                                new EventListenerInternalSecurable(
                                                        new SecurableItem(
                                                                accessor.getUuid(rs, "listener_id"),
                                                                Optional.of(accessor.getUuid(rs, "owner_id")),
                                                                eventListenerName
                                                        )
                                                )
                                )
                                .findOne()
        );
    }

    /**
     * SQL_RESOLVE_MAINTENANCE_POLICY only matches rows whose deleted_at is NULL, so a policy whose
     * row is still there but marked deleted resolves to an empty Optional. The owner is read as
     * required.
     */
    @Override
    public Optional<MaintenancePolicyInternalSecurable> resolveMaintenancePolicy(String maintenancePolicyName) {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_MAINTENANCE_POLICY)
                                .bind("policy_name", maintenancePolicyName)
                                .map(
                                        (rs, ctx) ->
                                                new MaintenancePolicyInternalSecurable(
                                                        new SecurableItem(
                                                                accessor.getUuid(rs, "policy_id"),
                                                                Optional.of(accessor.getUuid(rs, "owner_id")),
                                                                maintenancePolicyName
                                                        )
                                                )
                                )
                                .findOne()
        );
    }

    /**
     * Shared by the table, view and materialized view lookups. The switch maps the securable type
     * onto the two stored columns, and toGrantInfo does the reverse mapping when it lists grants.
     */
    private Optional<ObjectInternalSecurable> resolveObject(
            String catalogName,
            String namespaceName,
            String objectName,
            SecurableType objectType) {

        IcebergTableType tableType;
        boolean mv;
        // Materialized views are stored with the same table type as plain tables and differ only
        // in mv, so TABLE maps to (TABLE, 0), VIEW to (VIEW, 0) and MATERIALIZED_VIEW to (TABLE,
        // 1). Any other SecurableType throws before a query runs.
        switch (objectType) {
            case SECURABLE_TYPE_TABLE -> {
                tableType = IcebergTableType.TABLE;
                mv = false;
            }
            case SECURABLE_TYPE_VIEW -> {
                tableType = IcebergTableType.VIEW;
                mv = false;
            }
            case SECURABLE_TYPE_MATERIALIZED_VIEW -> {
                tableType = IcebergTableType.TABLE;
                mv = true;
            }
            default -> throw new IllegalArgumentException("Unexpected securable type: " + objectType);
        }

        // table_type is bound as the enum's identifier and mv as the integer 1 or 0, so a lookup
        // for table orders won't match a view or materialized view of that name in the same
        // namespace. objectType is passed through unchanged, and the three helpers read the
        // aliased catalog, namespace and object columns of SQL_RESOLVE_OBJECT.
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_OBJECT)
                                .bind("catalog_name", catalogName)
                                .bind("namespace_name", namespaceName)
                                .bind("table_name", objectName)
                                .bind("table_type", tableType.identifier())
                                .bind("mv", mv ? 1 : 0)
                                .map(
                                        (rs, ctx) ->
                                                new ObjectInternalSecurable(
                                                        objectType,
                                                        toCatalogItem(catalogName, rs),
                                                        toNamespaceItem(namespaceName, rs),
                                                        toObjectItem(objectName, rs)
                                                )
                                )
                                .findOne()
        );
    }

    /**
     * Reads catalog_id and catalog_owner_id; the catalog, namespace and object queries all alias
     * their columns to these names so this one helper serves all three.
     */
    private SecurableItem toCatalogItem(String catalogName, ResultSet rs) throws SQLException {
        return new SecurableItem(
                accessor.getUuid(rs, "catalog_id"),
                accessor.getOptionalUuid(rs, "catalog_owner_id"),
                catalogName
        );
    }

    /**
     * Needs namespace_id and namespace_owner_id, which SQL_RESOLVE_NAMESPACE and
     * SQL_RESOLVE_OBJECT both select.
     */
    private SecurableItem toNamespaceItem(String namespaceName, ResultSet rs) throws SQLException {
        return new SecurableItem(
                accessor.getUuid(rs, "namespace_id"),
                accessor.getOptionalUuid(rs, "namespace_owner_id"),
                namespaceName
        );
    }

    /**
     * Needs object_id and object_owner_id, which only SQL_RESOLVE_OBJECT supplies, by aliasing
     * table_id and owner_id.
     */
    private SecurableItem toObjectItem(String objectName, ResultSet rs) throws SQLException {
        return new SecurableItem(
                accessor.getUuid(rs, "object_id"),
                accessor.getOptionalUuid(rs, "object_owner_id"),
                objectName
        );
    }

    /**
     * Same single-table lookup, keyed by group_name, with an optional owner.
     */
    @Override
    public Optional<ObjectGroupInternalSecurable> resolveObjectGroup(String objectGroupName) {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_OBJECT_GROUP)
                                .bind("group_name", objectGroupName)
                                .map(
                                        (rs, ctx) ->
                                                new ObjectGroupInternalSecurable(
                                                        new SecurableItem(
                                                                accessor.getUuid(rs, "group_id"),
                                                                accessor.getOptionalUuid(rs, "owner_id"),
                                                                objectGroupName
                                                        )
                                                )
                                )
                                .findOne()
        );
    }

    /**
     * Same single-table lookup against metastore_compute_engine, keyed by engine_name, with an
     * optional owner.
     */
    @Override
    public Optional<ComputeEngineInternalSecurable> resolveComputeEngine(String computeEngineName) {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_COMPUTE_ENGINE)
                                .bind("engine_name", computeEngineName)
                                .map(
                                        (rs, ctx) ->
                                                new ComputeEngineInternalSecurable(
                                                        new SecurableItem(
                                                                accessor.getUuid(rs, "engine_id"),
                                                                accessor.getOptionalUuid(rs, "owner_id"),
                                                                computeEngineName
                                                        )
                                                )
                                )
                                .findOne()
        );
    }

    /**
     * Finds a job by its name alone. The caller doesn't know the engine, so SQL_RESOLVE_JOB also
     * selects e.engine_name, and that column names the engine item.
     */
    @Override
    public Optional<JobInternalSecurable> resolveJob(String jobName) {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_JOB)
                                .bind("job_name", jobName)
                                .map(
                                        (rs, ctx) ->
                                                toJobSecurable(jobName, rs.getString("engine_name"), rs)
                                )
                                .findOne()
        );
    }

    /**
     * Here the caller names the engine, so the query filters on both names and the given engine
     * name is used directly for the engine item.
     */
    @Override
    public Optional<JobInternalSecurable> resolveJob(String computeEngineName, String jobName) {
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_RESOLVE_JOB_WITH_COMPUTE_ENGINE)
                                .bind("engine_name", computeEngineName)
                                .bind("job_name", jobName)
                                .map(
                                        (rs, ctx) ->
                                                toJobSecurable(jobName, computeEngineName, rs)
                                )
                                .findOne()
        );
    }

    /**
     * Builds the two-level securable, engine first and job second, from the engine_id,
     * engine_owner_id, job_id and job_owner_id aliases that both job queries select.
     */
    private JobInternalSecurable toJobSecurable(String jobName, String computeEngineName, ResultSet rs) throws SQLException {
        return new JobInternalSecurable(
                new SecurableItem(
                        accessor.getUuid(rs, "engine_id"),
                        accessor.getOptionalUuid(rs, "engine_owner_id"),
                        computeEngineName
                ),
                new SecurableItem(
                        accessor.getUuid(rs, "job_id"),
                        accessor.getOptionalUuid(rs, "job_owner_id"),
                        jobName
                )
        );
    }

    /**
     * Lists the grants held by any of the given principals. The ids are quoted and joined into an
     * IN list, so {u1, u2} becomes p.principal_id IN ('u1', 'u2').
     */
    @Override
    public List<PrivilegeGrantInfo> listPrincipalGrants(Set<UUID> principalIds) {
        // With an empty set the joiner would still print its prefix and suffix, giving
        // p.principal_id IN (), so Verify throws a VerifyException before any SQL is built.
        Verify.verify(!principalIds.isEmpty(), "Role IDs cannot be empty");

        StringJoiner principalIdJoiner = new StringJoiner(", ", "p.principal_id IN (", ")");
        for (UUID roleId : principalIds) {
            principalIdJoiner.add("'" + roleId + "'");
        }

        String condition = principalIdJoiner.toString();
        return listGrants(condition);
    }

    /**
     * Lists the grants on any of the given securables for any of the given privilege types. Both
     * sets must be non-empty, for the same reason as in listPrincipalGrants.
     */
    @Override
    public List<PrivilegeGrantInfo> listSecurableGrants(
            Set<UUID> securableIds,
            Set<CatalogPrivilege> privileges) {

        Verify.verify(!securableIds.isEmpty(), "Object IDs cannot be empty");
        Verify.verify(!privileges.isEmpty(), "Privileges cannot be empty");

        // Each id is wrapped in single quotes because the list is spliced into the SQL as text
        // rather than bound.
        StringJoiner securableIdJoiner = new StringJoiner(", ", "securable_id IN (", ")");
        for (UUID securableId : securableIds) {
            securableIdJoiner.add("'" + securableId + "'");
        }

        // Privilege types are matched by the value each CatalogPrivilege returns from id(), not by
        // caption.
        StringJoiner privilegeJoiner = new StringJoiner(", ", "privilege_type_id IN (", ")");
        for (CatalogPrivilege privilege : privileges) {
            privilegeJoiner.add("'" + privilege.id() + "'");
        }

        // Joining the two lists gives, for example, securable_id IN ('s1') AND privilege_type_id
        // IN ('t1', 't2'); each joiner's toString adds its own prefix and closing parenthesis.
        String condition = securableIdJoiner + " AND " + privilegeJoiner;
        return listGrants(condition);
    }

    /**
     * The condition text replaces the {condition} placeholder in SQL_LIST_GRANTS before the query
     * is created, so the query runs with no bound parameters; each caller builds the text from
     * quoted id values.
     */
    private List<PrivilegeGrantInfo> listGrants(String condition) {
        String sql = SQL_LIST_GRANTS.replace("{condition}", condition);

        return accessor.execute(
                handle ->
                        handle.createQuery(sql)
                                .map((rs, ctx) -> toGrantInfo(rs))
                                .list()
        );
    }

    /**
     * Rebuilds a Securable from whichever name columns the left joins filled, and skips each null
     * column. The blocks run in a fixed order, and the namespace, object and job blocks also set
     * parent names (catalog, namespace, compute engine), so when several columns are filled a
     * later block's parent names replace earlier ones.
     */
    private PrivilegeGrantInfo toGrantInfo(ResultSet rs) throws SQLException {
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

        // A namespace grant stores only the namespace id, so its catalog name comes from the s_n_c
        // join, not from securable_catalog_name.
        String namespaceName = rs.getString("securable_namespace_name");
        if (namespaceName != null) {
            String namespaceCatalogName = rs.getString("securable_namespace_catalog_name");

            securableBuilder.setCatalogName(namespaceCatalogName)
                    .setNamespaceName(namespaceName);
        }

        // An object grant gets its namespace and catalog names through the s_o_n and s_o_c joins,
        // walking up from the table row.
        String objectName = rs.getString("securable_object_name");
        if (objectName != null) {
            String objectNamespaceName = rs.getString("securable_object_namespace_name");
            String objectCatalogName = rs.getString("securable_object_catalog_name");

            securableBuilder.setCatalogName(objectCatalogName)
                    .setNamespaceName(objectNamespaceName);

            // Decodes the stored type the reverse way from resolveObject: TABLE with a non-zero mv
            // gives a materialized view, TABLE with mv 0 gives a table, and any other resolved
            // type gives a view.
            IcebergTableType objectType = IcebergTableType.resolve(rs.getInt("securable_object_type"));
            if (objectType == IcebergTableType.TABLE) {
                // mv is read as a number, so any non-zero value counts as a materialized view.
                boolean objectMv = rs.getShort("securable_object_mv") != 0;
                if (objectMv) {
                    securableBuilder.setMaterializedViewName(objectName);
                } else {
                    securableBuilder.setTableName(objectName);
                }
            } else {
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

        // A job grant also fills the compute engine field with the name of the engine the job runs
        // on, taken from the s_j_ce join.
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

        String eventListenerName = rs.getString("securable_event_listener_name");
        if (eventListenerName != null) {
            securableBuilder.setEventListenerName(eventListenerName);
        }

        String maintenancePolicyName = rs.getString("securable_maintenance_policy_name");
        if (maintenancePolicyName != null) {
            securableBuilder.setMaintenancePolicyName(maintenancePolicyName);
        }

        // The metastore has no typed securable column of its own; a grant on it is recognized only
        // by its securable_id being equal to MetastoreInternalSecurable.METASTORE_ID.
        boolean metastore = MetastoreInternalSecurable.METASTORE_ID.equals(accessor.getUuid(rs, "securable_id"));
        if (metastore) {
            securableBuilder.setMetastore(true);
        }

        // The grantee is the principal name from the inner join. The privilege is reported as the
        // caption of the CatalogPrivilege that resolveById finds for the stored type id.
        return PrivilegeGrantInfo.newBuilder()
                .setGranteeName(rs.getString("grantee_name"))
                .setPrivilege(CatalogPrivilege.resolveById(accessor.getUuid(rs, "privilege_type_id")).caption())
                .setSecurable(securableBuilder.build())
                .build();
    }

    /**
     * The named parameters match the bind calls in createPrivileges one for one. ON CONFLICT DO
     * NOTHING turns a conflicting insert into a zero-row result instead of an error, and
     * createPrivileges computes its boolean from those counts.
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
                securable_security_provider_id,
                securable_event_listener_id,
                securable_maintenance_policy_id)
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
                :securable_security_provider_id,
                :securable_event_listener_id,
                :securable_maintenance_policy_id)
            ON CONFLICT DO NOTHING
            """;

    /**
     * Removes one grant, identified by principal, privilege type and securable; deletePrivileges
     * runs it once per batch part.
     */
    @Language("SQL")
    public static final String SQL_DELETE = """
            DELETE FROM metastore_privilege
            WHERE principal_id = :principal_id AND privilege_type_id = :privilege_type_id AND securable_id = :securable_id
            """;

    /**
     * Matches on securable_id alone, so it clears the grants of every principal and privilege type
     * on that securable.
     */
    @Language("SQL")
    private static final String SQL_DELETE_BY_SECURABLE = """
            DELETE FROM metastore_privilege
            WHERE securable_id = :securable_id
            """;

    /**
     * Selects every grant with no filter; the inner join to metastore_principal supplies the
     * principal name for PrivilegeDetails.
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
     * Returns every privilege type row, mapped by listAllPrivilegeTypes into id and caption.
     */
    @Language("SQL")
    private static final String SQL_LIST_TYPES = """
            SELECT
                privilege_type_id,
                caption
            FROM metastore_privilege_type
            """;

    /**
     * owner_id is left unaliased here because resolvePrincipal reads it with getOptionalUuid under
     * that name.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_PRINCIPAL = """
            SELECT
                principal_id,
                owner_id
            FROM metastore_principal
            WHERE principal_name = :principal_name
            """;

    /**
     * Single-table lookup by file_system_name; it returns the id and owner columns read by
     * resolveFileSystem.
     */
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
     * Filtering on both names across the join means the namespace must belong to the named
     * catalog, so one namespace name can exist under several catalogs.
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
     * Aliases table_id and owner_id to object_id and object_owner_id for toObjectItem. table_type
     * and mv together pick a table, a view or a materialized view.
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

    /**
     * Single-table lookup by group_name, returning the id and owner read by resolveObjectGroup.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_OBJECT_GROUP = """
            SELECT
                group_id,
                owner_id
            FROM metastore_object_group
            WHERE group_name = :group_name
            """;

    /**
     * Single-table lookup by engine_name, returning the id and owner read by resolveComputeEngine.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_COMPUTE_ENGINE = """
            SELECT
                engine_id,
                owner_id
            FROM metastore_compute_engine
            WHERE engine_name = :engine_name
            """;

    /**
     * Links each job to its engine through operation_engine_id, and returns engine_name because
     * the caller gave only the job name.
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
     * Adds the engine name to the filter, so a job name given with a different engine yields no
     * row.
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

    /**
     * Lookup by provider_name; resolveSecurityProvider reads owner_id with getUuid.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_SECURITY_PROVIDER = """
            SELECT
                provider_id,
                owner_id
            FROM metastore_security_provider
            WHERE provider_name = :provider_name
            """;

    /**
     * Lookup by listener_name; resolveEventListener reads owner_id with getUuid.
     */
    @Language("SQL")
    private static final String SQL_RESOLVE_EVENT_LISTENER = """
            SELECT
                listener_id,
                owner_id
            FROM metastore_event_listener
            WHERE listener_name = :listener_name
            """;

    /**
     * Rows with a non-null deleted_at are left out, which is how resolveMaintenancePolicy skips
     * deleted policies.
     */
    private static final String SQL_RESOLVE_MAINTENANCE_POLICY = """
            SELECT
                policy_id,
                owner_id
            FROM metastore_maintenance_policy
            WHERE policy_name = :policy_name AND deleted_at IS NULL
            """;

    /**
     * Gives one row per grant: the inner join fixes the grantee, and each LEFT OUTER JOIN fills
     * its name columns only when its securable id is set, leaving the rest NULL for toGrantInfo to
     * skip. The s_n_c, s_o_n, s_o_c and s_j_ce joins walk up from a namespace, object or job to
     * its parents. {condition} is plain text that listGrants replaces, not a bind parameter.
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
                s_sp.provider_name securable_security_provider_name,
                s_el.listener_name securable_event_listener_name,
                s_mp.policy_name securable_maintenance_policy_name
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
                LEFT OUTER JOIN metastore_event_listener s_el ON g.securable_event_listener_id = s_el.listener_id
                LEFT OUTER JOIN metastore_maintenance_policy s_mp ON g.securable_maintenance_policy_id = s_mp.policy_id
            WHERE {condition}
            """;
}
