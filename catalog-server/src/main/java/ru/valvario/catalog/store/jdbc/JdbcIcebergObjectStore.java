/*
 * Persists Iceberg tables, views and materialized views as rows of metastore_iceberg_table through
 * Jdbi. Side tables hold materialized-view snapshots, the tables those snapshots reference, and
 * CTE tables keyed by a canonical plan. Writes go through the injected JdbcAccessor, and create
 * and update run in one transaction so the main row and its materialized-view or CTE rows change
 * together. An update only succeeds while the stored metadata location still equals the caller's
 * previous one. Reads map joined catalog, namespace and table columns into info records, where the
 * stored table type plus the mv flag decide whether an object is reported as a table, view or
 * materialized view. Paged listing and search go through three page processor factories built once
 * in the constructor.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.PreparedBatch;
import org.jdbi.v3.core.statement.Query;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.iceberg.table.IcebergCteDetails;
import ru.valvario.catalog.iceberg.table.IcebergCteTableForReuseResponseEx;
import ru.valvario.catalog.iceberg.table.IcebergExpiredCteTable;
import ru.valvario.catalog.iceberg.table.IcebergMaterializedViewDetails;
import ru.valvario.catalog.iceberg.table.IcebergMaterializedViewForRewriteInfoEx;
import ru.valvario.catalog.iceberg.table.IcebergMaterializedViewSnapshotDetails;
import ru.valvario.catalog.iceberg.table.IcebergObjectDetails;
import ru.valvario.catalog.iceberg.table.IcebergObjectInfoEx;
import ru.valvario.catalog.iceberg.table.IcebergObjectRestListResult;
import ru.valvario.catalog.iceberg.table.IcebergTableType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectAlreadyExistsException;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteInfo;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectInfo;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;
import ru.valvario.catalog.store.IcebergObjectStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

/**
 * Implements IcebergObjectStore with SQL over the metastore_* tables, and the annotation marks the
 * class for StoreTracingInterceptor.
 */
@StoreTracingInterceptor.Traceable
public class JdbcIcebergObjectStore
        implements IcebergObjectStore {

    /**
     * The catalog_id test goes through the namespace join, so a namespace from another catalog
     * finds nothing. The LEFT OUTER JOIN on principals keeps the row when the owner has no
     * principal entry, leaving table_owner_name null. No table_type filter is applied, so any kind
     * of object with that name can match.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_BY_NAME = """
            SELECT
                c.catalog_id,
                c.catalog_name,
                c.owner_id catalog_owner_id,
                n.namespace_id,
                n.namespace_name,
                n.owner_id namespace_owner_id,
                t.table_id table_id,
                t.table_name table_name,
                t.owner_id table_owner_id,
                p.principal_name table_owner_name,
                t.table_type table_type,
                t.mv,
                t.metadata_location,
                t.previous_metadata_location
            FROM metastore_iceberg_table t
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                LEFT OUTER JOIN metastore_principal p ON t.owner_id = p.principal_id
            WHERE n.catalog_id = :catalog_id AND t.table_name = :table_name AND t.namespace_id = :namespace_id
            """;

    /**
     * Same column set as the by-name query so toInfo can map both, keyed only by table_id.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_BY_ID = """
            SELECT
                c.catalog_id,
                c.catalog_name,
                c.owner_id catalog_owner_id,
                n.namespace_id,
                n.namespace_name,
                n.owner_id namespace_owner_id,
                t.table_id table_id,
                t.table_name table_name,
                t.owner_id table_owner_id,
                p.principal_name table_owner_name,
                t.table_type table_type,
                t.mv,
                t.metadata_location,
                t.previous_metadata_location
            FROM metastore_iceberg_table t
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                LEFT OUTER JOIN metastore_principal p ON t.owner_id = p.principal_id
            WHERE t.table_id = :table_id
            """;

    /**
     * Shares the column list with the two lookups so toInfo maps its rows as well. It has no WHERE
     * clause of its own: list and search add their conditions and ordering through
     * ListQueryBuilder.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_LIST = """
            SELECT
                c.catalog_id,
                c.catalog_name,
                c.owner_id catalog_owner_id,
                n.namespace_id,
                n.namespace_name,
                n.owner_id namespace_owner_id,
                t.table_id table_id,
                t.table_name table_name,
                t.owner_id table_owner_id,
                p.principal_name table_owner_name,
                t.table_type table_type,
                t.mv,
                t.metadata_location,
                t.previous_metadata_location
            FROM metastore_iceberg_table t
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                LEFT OUTER JOIN metastore_principal p ON t.owner_id = p.principal_id
            """;

    /**
     * Reads only id, owner, current metadata location and the mv flag, matched by namespace, name
     * and type together.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_DETAILS = """
            SELECT
                table_id,
                owner_id,
                metadata_location,
                mv
            FROM metastore_iceberg_table
            WHERE namespace_id = :namespace_id AND table_name = :table_name AND table_type = :table_type
            """;

    /**
     * Leaner listing for the REST path, with no owner name, type, mv flag or metadata locations,
     * because toRestListEntry takes the type from the caller rather than from the row.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_LIST_REST = """
            SELECT
                c.catalog_id catalog_id,
                c.catalog_name catalog_name,
                c.owner_id catalog_owner_id,
                n.namespace_id namespace_id,
                n.namespace_name namespace_name,
                n.owner_id namespace_owner_id,
                t.table_id table_id,
                t.table_name table_name,
                t.owner_id table_owner_id
            FROM metastore_iceberg_table t
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
            """;

    /**
     * ON CONFLICT DO NOTHING turns a conflicting insert into a no-op with update count 0 instead
     * of an error, which createIfNotExist reports as false.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_CREATE = """
            INSERT INTO metastore_iceberg_table (
                table_id,
                table_name,
                table_type,
                owner_id,
                namespace_id,
                metadata_location,
                updated_at,
                mv)
            VALUES (
                :table_id,
                :table_name,
                :table_type,
                :owner_id,
                :namespace_id,
                :metadata_location,
                :updated_at,
                :mv)
            ON CONFLICT DO NOTHING
            """;

    /**
     * Compare-and-swap commit: the row changes only if its current metadata_location equals the
     * caller's previous location, and that previous value is then stored in
     * previous_metadata_location. Example: stored m2, and the caller sends previous m2 and new m3.
     * One row then holds m3 and m2, commit_count rises by one and bytes_added grows. A second
     * caller still sending previous m2 now matches zero rows.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_UPDATE = """
            UPDATE metastore_iceberg_table
            SET
                metadata_location = :metadata_location,
                previous_metadata_location = :previous_metadata_location,
                updated_at = :updated_at,
                commit_count = commit_count + 1,
                bytes_added = bytes_added + :bytes_added
            WHERE table_id = :table_id AND table_name = :table_name AND table_type = :table_type AND namespace_id = :namespace_id AND metadata_location = :previous_metadata_location
            """;

    private static final @Language("SQL") String SQL_ICEBERG_TABLE_UPDATE_OWNER = """
            UPDATE metastore_iceberg_table
            SET owner_id = :owner_id
            WHERE table_id = :table_id
            """;

    /**
     * Applies only when id, current name, type and namespace all still match, so a stale request
     * changes nothing. The object may also move to another namespace.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_RENAME = """
            UPDATE metastore_iceberg_table
            SET
                namespace_id = :new_namespace_id,
                table_name = :new_table_name
            WHERE table_id = :table_id AND table_name = :table_name AND table_type = :table_type AND namespace_id = :namespace_id
            """;

    /**
     * Removes only the main row; this statement leaves the snapshot, referenced-table and CTE
     * tables alone.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_DELETE = """
            DELETE FROM metastore_iceberg_table
            WHERE table_id = :table_id
            """;

    /**
     * Clears every snapshot row of one materialized view so an update can write its new snapshot
     * in their place.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_MV_SNAPSHOT_DELETE = """
            DELETE FROM metastore_iceberg_table_mv_snapshot
            WHERE table_id = :table_id""";

    private static final @Language("SQL") String SQL_ICEBERG_TABLE_MV_SNAPSHOT_CREATE = """
            INSERT INTO metastore_iceberg_table_mv_snapshot (
                table_id,
                snapshot_id,
                plan)
            VALUES (
                :table_id,
                :snapshot_id,
                :plan)""";

    /**
     * One row per table a snapshot reads; listMaterializedViewsForRewrite matches requested names
     * against these rows.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_MV_SNAPSHOT_REFERENCED_TABLE_CREATE = """
            INSERT INTO metastore_iceberg_table_mv_snapshot_referenced_table (
                table_id,
                snapshot_id,
                referenced_table_name)
            VALUES (
                :table_id,
                :snapshot_id,
                :referenced_table_name)""";

    /**
     * {referenced_table_names} is not a bind parameter but a text marker, replaced by a generated
     * list of named parameters before the query is created. Only mv = 1 rows in the given catalog
     * that reference at least one requested name come back, one row per snapshot row of the view.
     */
    private static final @Language("SQL") String SQL_ICEBERG_MATERIALIZED_VIEWS_FOR_REWRITE = """
            SELECT
                n.namespace_id,
                n.namespace_name,
                n.owner_id namespace_owner_id,
                t.table_id,
                t.table_name,
                t.owner_id table_owner_id,
                mv_s.plan,
                mv_s.snapshot_id
            FROM metastore_iceberg_table t
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                INNER JOIN metastore_iceberg_table_mv_snapshot mv_s ON t.table_id = mv_s.table_id
            WHERE
                c.catalog_id = :catalog_id AND t.mv = 1 AND EXISTS (
                    SELECT mv_srt.table_id
                    FROM metastore_iceberg_table_mv_snapshot_referenced_table mv_srt
                    WHERE mv_srt.table_id = mv_s.table_id AND mv_srt.referenced_table_name IN ({referenced_table_names})
                )
            """;

    /**
     * canonical_plan_hash holds the decimal String.hashCode of canonical_plan, computed by
     * getCanonicalPlanHash in updateIcebergCte.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_CTE_CREATE = """
            INSERT INTO metastore_iceberg_table_cte (
                table_id,
                canonical_plan,
                canonical_plan_hash,
                expires_at)
            VALUES (
                :table_id,
                :canonical_plan,
                :canonical_plan_hash,
                :expires_at)
            """;

    /**
     * Rewrites a table's CTE row in place; plan and hash are null when the details carry no plan.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_CTE_UPDATE = """
            UPDATE metastore_iceberg_table_cte
            SET
                canonical_plan = :canonical_plan,
                canonical_plan_hash = :canonical_plan_hash,
                expires_at = :expires_at
            WHERE table_id = :table_id
            """;

    /**
     * The hash comparison narrows candidates and the full plan comparison rules out hash
     * collisions. The expiry test is inclusive, so an entry expiring exactly at min_expires_at is
     * still offered.
     */
    private static final @Language("SQL") String SQL_ICEBERG_TABLE_CTE_FOR_REUSE = """
            SELECT
                c.catalog_name catalog_name,
                c.owner_id catalog_owner_id,
                n.namespace_id namespace_id,
                n.namespace_name namespace_name,
                n.owner_id namespace_owner_id,
                t.table_id table_id,
                t.table_name table_name,
                t.owner_id table_owner_id
            FROM metastore_iceberg_table t
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                INNER JOIN metastore_iceberg_table_cte cte ON t.table_id = cte.table_id
            WHERE c.catalog_id = :catalog_id AND cte.expires_at >= :min_expires_at AND cte.canonical_plan_hash = :canonical_plan_hash AND cte.canonical_plan = :canonical_plan
            """;

    /**
     * The expiry test is inclusive: an entry expiring at 100 counts as expired at time 100, while
     * cteTableForReuse with a minimum of 100 would still return it.
     */
    private static final @Language("SQL") String SQL_ICEBERG_EXPIRED_CTE_TABLES = """
            SELECT
                c.catalog_name,
                n.namespace_name,
                t.table_name
            FROM metastore_iceberg_table t
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                INNER JOIN metastore_iceberg_table_cte cte ON t.table_id = cte.table_id
            WHERE c.catalog_id = :catalog_id AND cte.expires_at <= :current_time
            """;

    /**
     * Supplies Jdbi handles to each callback, reads UUID columns, and tells whether an exception
     * is a constraint violation.
     */
    private final JdbcAccessor accessor;
    /**
     * Backs restList, ordering rows by table_id.
     */
    private final PageProcessorFactory<IcebergObjectRestListResult.Entry> icebergTableListPageProcessorFactory;
    /**
     * Backs list: same base query as search, but ordered by table_id.
     */
    private final PageProcessorFactory<IcebergObjectInfoEx> icebergTableListForApiPageProcessorFactory;
    /**
     * Backs search, ordering rows ascending by catalog, namespace and table name.
     */
    private final PageProcessorFactory<IcebergObjectInfoEx> icebergTableSearchPageProcessorFactory;

    @Inject
    public JdbcIcebergObjectStore(JdbcAccessor accessor, CatalogStoreConfig config) {
        this.accessor = accessor;

        // The same configured maximum page size bounds all three factories.
        int maxPageSize = config.getStoreMaxPageSize();

        // Each sort pairs a SQL column with a getter reading the same value from a mapped item, so
        // the column and the getter have to change together.
        this.icebergTableListPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(
                        SQL_ICEBERG_TABLE_LIST_REST,
                        PageSort.sort(PageSort.uuidSort("table_id", IcebergObjectRestListResult.Entry::objectId))),
                maxPageSize);

        this.icebergTableListForApiPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(
                        SQL_ICEBERG_TABLE_LIST,
                        PageSort.sort(PageSort.uuidSort("table_id", IcebergObjectInfoEx::objectId))),
                maxPageSize);

        // Same full query as the API listing, but sorted by names rather than id, so results come
        // out grouped by catalog and then namespace.
        this.icebergTableSearchPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(
                        SQL_ICEBERG_TABLE_LIST,
                        PageSort.sortAsc(
                                PageSort.varcharSort("catalog_name", r -> r.info().getCatalogName()),
                                PageSort.varcharSort("namespace_name", r -> r.info().getNamespaceName()),
                                PageSort.varcharSort("table_name", r -> r.info().getObjectName()))),
                maxPageSize);
    }

    @Override
    public boolean createIfNotExist(UUID namespaceId, String tableName, IcebergTableType tableType, UUID ownerId, String metadataLocation, long currentTime, Optional<IcebergMaterializedViewDetails> materializedViewDetails, Optional<IcebergCteDetails> cteDetails) {
        // Generated before the transaction so the same id keys the main row and any
        // materialized-view or CTE rows inserted with it.
        UUID tableId = UUID.randomUUID();

        return accessor.execute(handle -> {
            // inTransaction commits when the callback returns and rolls back if it throws, so a
            // failing side-table insert also undoes the main insert.
            return handle.inTransaction((txHandle) -> {
                var updateCount = txHandle
                        .createUpdate(SQL_ICEBERG_TABLE_CREATE)
                        .bind("table_id", tableId)
                        .bind("table_name", tableName)
                        .bind("table_type", tableType.identifier())
                        .bind("owner_id", ownerId)
                        .bind("namespace_id", namespaceId)
                        .bind("metadata_location", metadataLocation)
                        .bind("mv", materializedViewDetails.isPresent() ? 1 : 0)
                        .bind("updated_at", currentTime)
                        .execute();
                // Zero rows means the conflict clause skipped the insert. Returning here keeps
                // side rows from being written under an id that has no main row.
                if (updateCount == 0) {
                    return false;
                }

                if (materializedViewDetails.isPresent()) {
                    // false skips the delete step, since a freshly generated id has no snapshot
                    // rows yet.
                    updateIcebergMaterializedView(txHandle, tableId, materializedViewDetails.get(), false);
                }
                if (cteDetails.isPresent()) {
                    // false selects the INSERT path, since a new table has no CTE row to update.
                    updateIcebergCte(txHandle, tableId, cteDetails.get(), false);
                }

                return true;
            });
        });
    }

    @Override
    public boolean updateIfExists(UUID namespaceId, UUID tableId, String tableName, IcebergTableType tableType, String metadataLocation, String previousMetadataLocation, long currentTime, long bytesAdded, Optional<IcebergMaterializedViewDetails> materializedViewDetails, Optional<IcebergCteDetails> cteDetails) {
        return accessor.execute(handle -> {
            return handle.inTransaction((txHandle) -> {
                // Beyond the location check, the WHERE clause also needs id, name, type and
                // namespace to match, so a renamed or moved object fails the commit too.
                var updateCount = txHandle
                        .createUpdate(SQL_ICEBERG_TABLE_UPDATE)
                        .bind("table_id", tableId)
                        .bind("table_name", tableName)
                        .bind("table_type", tableType.identifier())
                        .bind("namespace_id", namespaceId)
                        .bind("metadata_location", metadataLocation)
                        .bind("previous_metadata_location", previousMetadataLocation)
                        .bind("updated_at", currentTime)
                        .bind("bytes_added", bytesAdded)
                        .execute();
                // Any count other than one, including zero after a concurrent commit, returns
                // false before the side tables are touched.
                if (updateCount != 1) {
                    return false;
                }

                if (materializedViewDetails.isPresent() || cteDetails.isPresent()) {
                    if (materializedViewDetails.isPresent()) {
                        // true replaces the view's snapshot rows instead of adding to them.
                        updateIcebergMaterializedView(txHandle, tableId, materializedViewDetails.get(), true);
                    }
                    if (cteDetails.isPresent()) {
                        // true selects the UPDATE path, which rewrites the existing CTE row for
                        // this id.
                        updateIcebergCte(txHandle, tableId, cteDetails.get(), true);
                    }
                }

                return true;
            });
        });
    }

    /**
     * Writes a view's snapshot and its referenced table names, first clearing old snapshot rows
     * when delete is set. When the details carry no snapshot nothing is inserted. After an update
     * the view then has no snapshot row, and the inner join in the rewrite query no longer returns
     * it.
     */
    private void updateIcebergMaterializedView(Handle handle, UUID tableId, IcebergMaterializedViewDetails mv, boolean delete) {
        if (delete) {
            handle.createUpdate(SQL_ICEBERG_TABLE_MV_SNAPSHOT_DELETE)
                    .bind("table_id", tableId)
                    .execute();
        }

        if (mv.snapshot().isPresent()) {
            IcebergMaterializedViewSnapshotDetails mvSnapshot = mv.snapshot().get();

            handle.createUpdate(SQL_ICEBERG_TABLE_MV_SNAPSHOT_CREATE)
                    .bind("table_id", tableId)
                    .bind("snapshot_id", mvSnapshot.snapshotId())
                    .bind("plan", mvSnapshot.plan())
                    .execute();

            // An empty referenced set skips the batch, so no batch is prepared or executed.
            if (!mvSnapshot.referencedTables().isEmpty()) {
                PreparedBatch batch = handle.prepareBatch(SQL_ICEBERG_TABLE_MV_SNAPSHOT_REFERENCED_TABLE_CREATE);
                // Each add() closes one parameter set. Three names give three rows in one batch
                // execution, all with the same table and snapshot id.
                for (String referencedTable : mvSnapshot.referencedTables()) {
                    batch = batch
                            .bind("table_id", tableId)
                            .bind("snapshot_id", mvSnapshot.snapshotId())
                            .bind("referenced_table_name", referencedTable)
                            .add();
                }
                batch.execute();
            }
        }
    }

    /**
     * Chooses INSERT or UPDATE by the update flag and binds the same four values either way. When
     * the plan is absent, plan and hash are both stored as null. A SQL equality test against null
     * is never true, so such a row never matches the reuse query.
     */
    private void updateIcebergCte(Handle handle, UUID tableId, IcebergCteDetails cte, boolean update) {
        String canonicalPlan = cte.canonicalPlan().orElse(null);
        String canonicalPlanHash = canonicalPlan != null
                ? getCanonicalPlanHash(canonicalPlan)
                : null;
        if (update) {
            handle.createUpdate(SQL_ICEBERG_TABLE_CTE_UPDATE)
                    .bind("table_id", tableId)
                    .bind("canonical_plan", canonicalPlan)
                    .bind("canonical_plan_hash", canonicalPlanHash)
                    .bind("expires_at", cte.expiresAt())
                    .execute();
        } else {
            handle.createUpdate(SQL_ICEBERG_TABLE_CTE_CREATE)
                    .bind("table_id", tableId)
                    .bind("canonical_plan", canonicalPlan)
                    .bind("canonical_plan_hash", canonicalPlanHash)
                    .bind("expires_at", cte.expiresAt())
                    .execute();
        }
    }

    @Override
    public boolean renameIfExists(
            String catalogName,
            UUID sourceNamespaceId,
            String sourceTableName,
            UUID sourceTableId,
            String destinationNamespaceName,
            UUID destinationNamespaceId,
            String destinationTableName,
            IcebergTableType objectType) {
        try {
            return accessor.execute(handle -> {
                final int updateCount = handle.createUpdate(SQL_ICEBERG_TABLE_RENAME)
                        .bind("table_id", sourceTableId)
                        .bind("table_name", sourceTableName)
                        .bind("table_type", objectType.identifier())
                        .bind("namespace_id", sourceNamespaceId)
                        .bind("new_namespace_id", destinationNamespaceId)
                        .bind("new_table_name", destinationTableName)
                        .execute();
                // Exactly one changed row means the rename happened; zero means the source no
                // longer matched.
                return updateCount == 1;
            });
        } catch (Exception e) {
            // A constraint violation is reported as the destination name already existing; any
            // other exception is rethrown unchanged.
            if (accessor.isConstraintViolationException(e)) {
                throw new IcebergObjectAlreadyExistsException(destinationNamespaceName, destinationTableName);
            }
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // body throws only unchecked exceptions.
            throw e;
        }
    }

    @Override
    public boolean deleteIfExists(UUID objectId) {
        // Deletes by id alone; true only when a row was removed, so a second call for the same id
        // returns false.
        return accessor.execute(handle -> {
            final int updateCount = handle.createUpdate(SQL_ICEBERG_TABLE_DELETE)
                    .bind("table_id", objectId)
                    .execute();
            return updateCount == 1;
        });
    }

    @Override
    public Optional<IcebergObjectDetails> details(UUID namespaceId, String tableName, IcebergTableType tableType) {
        // findOne yields empty for no row and throws if more than one row matches. Any non-zero mv
        // value counts as a materialized view.
        return accessor.execute(handle ->
                handle.createQuery(SQL_ICEBERG_TABLE_DETAILS)
                        .bind("namespace_id", namespaceId)
                        .bind("table_name", tableName)
                        .bind("table_type", tableType.identifier())
                        .map((rs, ctx) -> new IcebergObjectDetails(
                                accessor.getUuid(rs, "table_id"),
                                accessor.getUuid(rs, "owner_id"),
                                rs.getString("metadata_location"),
                                rs.getShort("mv") != 0))
                        .findOne());
    }

    @Override
    public IcebergObjectRestListResult restList(UUID namespaceId, IcebergTableType type, ResultPage page, Predicate<IcebergObjectRestListResult.Entry> predicate) {
        // The fixed t.mv = 0 condition leaves materialized views out, so this listing returns only
        // plain tables or views of the requested type in one namespace.
        return icebergTableListPageProcessorFactory.list(accessor, page,
                (pageProcessor, handle) -> pageProcessor.createQuery(
                        handle,
                        List.of(
                                QueryCondition.eq("t.namespace_id", namespaceId),
                                QueryCondition.eq("t.table_type", type.identifier()),
                                QueryCondition.sql("t.mv = 0"))),
                rs -> toRestListEntry(type, rs),
                predicate,
                IcebergObjectRestListResult::new);
    }

    private IcebergObjectRestListResult.Entry toRestListEntry(IcebergTableType tableType, ResultSet rs) throws SQLException {
        // The switch expression has no default, so it compiles only while it covers every
        // IcebergTableType constant; a new constant needs a case here.
        SecurableType securableType = switch (tableType) {
            case TABLE -> SecurableType.SECURABLE_TYPE_TABLE;
            case VIEW -> SecurableType.SECURABLE_TYPE_VIEW;
        };

        return new IcebergObjectRestListResult.Entry(
                accessor.getUuid(rs, "catalog_id"),
                rs.getString("catalog_name"),
                accessor.getOptionalUuid(rs, "catalog_owner_id"),
                accessor.getUuid(rs, "namespace_id"),
                rs.getString("namespace_name"),
                accessor.getOptionalUuid(rs, "namespace_owner_id"),
                accessor.getUuid(rs, "table_id"),
                rs.getString("table_name"),
                accessor.getOptionalUuid(rs, "table_owner_id"),
                securableType);
    }

    @Override
    public IcebergObjectListResponse list(Optional<String> catalogName, Optional<String> namespaceName, Optional<ValvaRioIcebergObjectType> objectType, ResultPage page, Predicate<IcebergObjectInfoEx> predicate) {
        List<QueryCondition> conditions = prepareListConditions(catalogName, namespaceName, objectType);
        return icebergTableListForApiPageProcessorFactory.list(accessor, page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                this::toInfo,
                predicate,
                (items, nextPageToken, prevPageToken) -> new IcebergObjectListResponse(
                        items.stream().map(IcebergObjectInfoEx::info).toList(),
                        nextPageToken,
                        prevPageToken));
    }

    private List<QueryCondition> prepareListConditions(
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<ValvaRioIcebergObjectType> objectType) {
        List<QueryCondition> conditions = new ArrayList<>();
        // Exact-match filters; an absent name adds no condition, so objects from all catalogs or
        // namespaces are listed.
        if (catalogName.isPresent()) {
            conditions.add(QueryCondition.eq("catalog_name", catalogName.get(), "catalog_name"));
        }
        if (namespaceName.isPresent()) {
            conditions.add(QueryCondition.eq("namespace_name", namespaceName.get(), "namespace_name"));
        }
        appendObjectTypeConditions(conditions, objectType);

        return conditions;
    }

    /**
     * An empty type adds no filter, so every kind of object is listed. TABLE and
     * VALVARIO_MATERIALIZED_VIEW share table_type TABLE and differ only by the mv flag, while
     * VIEW ignores the flag. Any other type is rejected as a bad request.
     */
    private static void appendObjectTypeConditions(List<QueryCondition> conditions, Optional<ValvaRioIcebergObjectType> objectType) {
        if (objectType.isEmpty()) {
            return;
        }
        switch (objectType.get()) {
            case TABLE -> {
                conditions.add(QueryCondition.eq("table_type", IcebergTableType.TABLE.identifier(), "table_type"));
                conditions.add(QueryCondition.eq("mv", 0, "mv"));
            }
            case VIEW -> conditions.add(QueryCondition.eq("table_type", IcebergTableType.VIEW.identifier(), "table_type"));
            case VALVARIO_MATERIALIZED_VIEW -> {
                conditions.add(QueryCondition.eq("table_type", IcebergTableType.TABLE.identifier(), "table_type"));
                conditions.add(QueryCondition.eq("mv", 1, "mv"));
            }
            default -> throw new CatalogBadRequestException("Unsupported object type: " + objectType.get());
        }
    }

    @Override
    public IcebergObjectListResponse search(Optional<String> catalogSegment, Optional<String> namespaceSegment, Optional<String> objectNameSegment, Optional<ValvaRioIcebergObjectType> objectType, ResultPage page, Predicate<IcebergObjectInfoEx> predicate) {
        List<QueryCondition> conditions = new ArrayList<>();
        if (catalogSegment.isPresent()) {
            conditions.add(QueryCondition.like("catalog_name", catalogSegment.get(), "catalog_name_pattern"));
        }
        if (namespaceSegment.isPresent()) {
            conditions.add(QueryCondition.like("namespace_name", namespaceSegment.get(), "namespace_name_pattern"));
        }
        if (objectNameSegment.isPresent()) {
            conditions.add(QueryCondition.like("table_name", objectNameSegment.get(), "table_name_pattern"));
        }
        appendObjectTypeConditions(conditions, objectType);

        return icebergTableSearchPageProcessorFactory.list(accessor, page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                this::toInfo,
                predicate,
                (items, nextPageToken, prevPageToken) -> new IcebergObjectListResponse(
                        items.stream().map(IcebergObjectInfoEx::info).toList(),
                        nextPageToken,
                        prevPageToken));
    }

    @Override
    public Optional<IcebergObjectInfoEx> infoByName(UUID catalogId, UUID namespaceId, String objectName) {
        return accessor.execute(handle ->
                handle.createQuery(SQL_ICEBERG_TABLE_BY_NAME)
                        .bind("catalog_id", catalogId)
                        .bind("namespace_id", namespaceId)
                        .bind("table_name", objectName)
                        .map((rs, ctx) -> toInfo(rs))
                        .findOne());
    }

    @Override
    public Optional<IcebergObjectInfoEx> infoById(UUID objectId) {
        // Lookup by id alone; empty when the id is unknown.
        return accessor.execute(handle ->
                handle.createQuery(SQL_ICEBERG_TABLE_BY_ID)
                        .bind("table_id", objectId)
                        .map((rs, ctx) -> toInfo(rs))
                        .findOne());
    }

    /**
     * Derives the reported kind from two columns. table_type TABLE with mv 1 gives
     * VALVARIO_MATERIALIZED_VIEW, TABLE with mv 0 gives TABLE, and any other stored type gives
     * VIEW. Needs every column of the shared table query, so it cannot map rows of the leaner REST
     * list query.
     */
    private IcebergObjectInfoEx toInfo(ResultSet rs) throws SQLException {
        IcebergTableType tableType = IcebergTableType.resolve(rs.getInt("table_type"));
        boolean mv = rs.getShort("mv") != 0;
        ValvaRioIcebergObjectType type = tableType == IcebergTableType.TABLE
                ? mv ? ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW : ValvaRioIcebergObjectType.TABLE
                : ValvaRioIcebergObjectType.VIEW;

        IcebergObjectInfo info = new IcebergObjectInfo(
                rs.getString("catalog_name"),
                rs.getString("namespace_name"),
                rs.getString("table_name"),
                type.caption(),
                rs.getString("table_owner_name"),
                rs.getString("metadata_location"),
                rs.getString("previous_metadata_location"));

        UUID catalogId = accessor.getUuid(rs, "catalog_id");
        // Owner ids are read as optional since owner columns may be null, while catalog, namespace
        // and table ids are read as required.
        Optional<UUID> catalogOwnerId = accessor.getOptionalUuid(rs, "catalog_owner_id");
        UUID namespaceId = accessor.getUuid(rs, "namespace_id");
        Optional<UUID> namespaceOwnerId = accessor.getOptionalUuid(rs, "namespace_owner_id");
        UUID objectId = accessor.getUuid(rs, "table_id");
        Optional<UUID> objectOwnerId = accessor.getOptionalUuid(rs, "table_owner_id");

        return new IcebergObjectInfoEx(
                info,
                catalogId,
                catalogOwnerId,
                namespaceId,
                namespaceOwnerId,
                objectId,
                objectOwnerId);
    }

    @Override
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(
            UUID catalogId,
            Set<String> tableNames,
            Predicate<IcebergMaterializedViewForRewriteInfoEx> predicate) {
        // An IN list with no members is not valid SQL, so an empty set returns an empty response
        // before any query is built.
        if (tableNames.isEmpty()) {
            return new IcebergMaterializedViewForRewriteListResponse(List.of());
        }
        // One named parameter per referenced table in the IN list
        StringJoiner referencedTablesCondition = new StringJoiner(", ");
        // Example: three names produce ":table_0, :table_1, :table_2".
        for (int num = 0; num < tableNames.size(); num++) {
            referencedTablesCondition.add(":table_" + num);
        }
        String sql = SQL_ICEBERG_MATERIALIZED_VIEWS_FOR_REWRITE.replace("{referenced_table_names}", referencedTablesCondition.toString());
        List<IcebergMaterializedViewForRewriteInfoEx> items = accessor.execute(handle -> {
            Query query = handle.createQuery(sql).bind("catalog_id", catalogId);
            int num = 0;
            // Same counter scheme over the set's iteration order, so each placeholder gets exactly
            // one name; names are bound as parameters, never spliced into the SQL text.
            for (String tableName : tableNames) {
                query.bind("table_" + num++, tableName);
            }
            return query
                    .map((rs, ctx) -> {
                        // A view with several snapshot rows yields one item per snapshot.
                        var info = new IcebergMaterializedViewForRewriteInfo(
                                rs.getString("namespace_name"),
                                rs.getString("table_name"),
                                rs.getString("plan"),
                                rs.getLong("snapshot_id"));
                        UUID namespaceId = accessor.getUuid(rs, "namespace_id");
                        Optional<UUID> namespaceOwnerId = accessor.getOptionalUuid(rs, "namespace_owner_id");
                        UUID mvId = accessor.getUuid(rs, "table_id");
                        Optional<UUID> mvOwnerId = accessor.getOptionalUuid(rs, "table_owner_id");
                        return new IcebergMaterializedViewForRewriteInfoEx(
                                info,
                                namespaceId,
                                namespaceOwnerId,
                                mvId,
                                mvOwnerId);
                    })
                    .list();
        });

        // The predicate sees namespace and view ids, but the response keeps only the info part.
        return new IcebergMaterializedViewForRewriteListResponse(
                items.stream()
                        .filter(predicate)
                        .map(IcebergMaterializedViewForRewriteInfoEx::info)
                        .toList());
    }

    @Override
    public Optional<IcebergCteTableForReuseResponseEx> cteTableForReuse(UUID catalogId, String canonicalPlan, long minExpiresAt) {
        // Jdbi's findFirst yields empty for no rows and the first row otherwise. Two live CTE
        // tables with the same plan in one catalog therefore still yield one of them.
        return accessor.execute(handle ->
                handle.createQuery(SQL_ICEBERG_TABLE_CTE_FOR_REUSE)
                        .bind("catalog_id", catalogId)
                        .bind("canonical_plan_hash", getCanonicalPlanHash(canonicalPlan))
                        .bind("canonical_plan", canonicalPlan)
                        .bind("min_expires_at", minExpiresAt)
                        .map((rs, ctx) -> new IcebergCteTableForReuseResponseEx(
                                catalogId,
                                rs.getString("catalog_name"),
                                accessor.getOptionalUuid(rs, "catalog_owner_id"),
                                accessor.getUuid(rs, "namespace_id"),
                                rs.getString("namespace_name"),
                                accessor.getOptionalUuid(rs, "namespace_owner_id"),
                                accessor.getUuid(rs, "table_id"),
                                rs.getString("table_name"),
                                accessor.getOptionalUuid(rs, "table_owner_id")))
                        .findFirst());
    }

    @Override
    public List<IcebergExpiredCteTable> expiredCteTables(UUID catalogId, long currentTime) {
        return accessor.execute(handle ->
                handle.createQuery(SQL_ICEBERG_EXPIRED_CTE_TABLES)
                        .bind("catalog_id", catalogId)
                        .bind("current_time", currentTime)
                        .map((rs, ctx) -> new IcebergExpiredCteTable(
                                rs.getString("catalog_name"),
                                rs.getString("namespace_name"),
                                rs.getString("table_name")))
                        .list());
    }

    @Override
    public boolean updateOwnerIfExists(UUID objectId, UUID ownerId) {
        return accessor.execute(handle ->
                handle.createUpdate(SQL_ICEBERG_TABLE_UPDATE_OWNER)
                        .bind("table_id", objectId)
                        .bind("owner_id", ownerId)
                        .execute() == 1);
    }

    /**
     * Decimal text of String.hashCode, which can be negative and can collide; for example "a"
     * gives "97". A collision only yields a candidate that the full plan comparison then rejects.
     * Changing this function affects only newly written rows, so earlier CTE rows would stop
     * matching.
     */
    private static String getCanonicalPlanHash(String canonicalPlan) {
        return Integer.valueOf(canonicalPlan.hashCode()).toString();
    }
}
