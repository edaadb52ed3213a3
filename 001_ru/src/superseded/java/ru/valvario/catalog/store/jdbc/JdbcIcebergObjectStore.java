/*
 * Keeps Iceberg tables, views and materialized views in relational metastore tables through Jdbi,
 * along with the snapshot rows of materialized views and the plan and expiry rows of CTE tables.
 * Creation and metadata updates each run in one transaction, so the object row and its side rows
 * commit or roll back together. A metadata update is a compare-and-set on the stored metadata
 * location, and a rename turns a constraint violation into an already-exists error. Reads map the
 * joined catalog, namespace, table and owner columns into info records. Listings page through two
 * page processor factories sorted by table id, and CTE lookups match a plan by its hash string and
 * its full text.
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

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.iceberg.table.IcebergCteDetails;
import ru.valvario.catalog.iceberg.table.IcebergCteTableForReuseResponseEx;
import ru.valvario.catalog.iceberg.table.IcebergExpiredCteTable;
import ru.valvario.catalog.iceberg.table.IcebergMaterializedViewDetails;
import ru.valvario.catalog.iceberg.table.IcebergMaterializedViewForRewriteInfoEx;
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
 * Implements the object store over JDBC. Each method borrows a handle from the shared accessor for
 * that one call, and no per-call state is kept in fields; the two page processor factories are
 * built once in the constructor.
 */
@StoreTracingInterceptor.Traceable
public class JdbcIcebergObjectStore
        implements IcebergObjectStore
{
    /**
     * Looks up one object by name inside a namespace. Because the namespace must also belong to
     * the given catalog id, a namespace of another catalog matches nothing. The left join keeps a
     * row whose owner has no principal record, leaving table_owner_name null.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_BY_NAME =
            """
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
     * Same columns as the lookup by name, keyed only by table_id, so the caller needs no catalog
     * or namespace; toInfo reads both result shapes alike.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_BY_ID =
            """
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
     * Has no WHERE clause; the list query builder appends the filters from prepareListConditions
     * and the table_id ordering used for paging. Its column list matches what toInfo reads.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_LIST =
            """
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
     * Reads only id, owner, location and mv flag. Because table_type is part of the filter, asking
     * for a TABLE never returns a row stored as a VIEW.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_DETAILS =
            """
                    SELECT
                        table_id,
                        owner_id,
                        metadata_location,
                        mv
                    FROM metastore_iceberg_table
                    WHERE namespace_id = :namespace_id AND table_name = :table_name AND table_type = :table_type
                    """;
    /**
     * Leaner join for the REST listing, with no owner name, type or metadata columns, since
     * toRestListEntry reads only ids, names and owner ids. The builder appends the filters and
     * ordering.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_LIST_REST =
            """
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
     * ON CONFLICT DO NOTHING turns a clash on any unique constraint into an update count of 0
     * instead of an error, which createIfNotExist reports as false.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_CREATE =
            """
                    INSERT INTO metastore_iceberg_table (
                        table_id,
                        table_name,
                        table_type,
                        owner_id,
                        namespace_id,
                        metadata_location,
                        mv)
                    VALUES (
                        :table_id,
                        :table_name,
                        :table_type,
                        :owner_id,
                        :namespace_id,
                        :metadata_location,
                        :mv)
                    ON CONFLICT DO NOTHING
                    """;
    /**
     * Compare-and-set: the row changes only if its current metadata_location still equals the
     * location the caller read, and that same value is then kept as previous_metadata_location.
     * For example, with stored location m1 and two writers both passing previous m1, the first
     * sets m2 and gets 1 row; the second then finds m2 and gets 0.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_UPDATE =
            """
                    UPDATE metastore_iceberg_table
                    SET
                        metadata_location = :metadata_location,
                        previous_metadata_location = :previous_metadata_location
                    WHERE table_id = :table_id AND table_name = :table_name AND table_type = :table_type AND namespace_id = :namespace_id AND metadata_location = :previous_metadata_location
                    """;
    /**
     * Changes the owner by id alone, with no name, type or namespace check.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_UPDATE_OWNER =
            """
                    UPDATE metastore_iceberg_table
                    SET owner_id = :owner_id
                    WHERE table_id = :table_id
                    """;
    /**
     * Moves and renames in one statement. The old name, type and namespace must still match, so a
     * row renamed or moved in the meantime gives 0 rows.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_RENAME =
            """
                    UPDATE metastore_iceberg_table
                    SET
                        namespace_id = :new_namespace_id,
                        table_name = :new_table_name
                    WHERE table_id = :table_id AND table_name = :table_name AND table_type = :table_type AND namespace_id = :namespace_id
                    """;
    /**
     * Deletes by id alone; only this table's row is touched.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_DELETE =
            """
                    DELETE FROM metastore_iceberg_table
                    WHERE table_id = :table_id
                    """;
    /**
     * Clears every stored snapshot row of a view, so the insert that follows on update leaves only
     * the new snapshot.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_MV_SNAPSHOT_DELETE =
            """
                    DELETE FROM metastore_iceberg_table_mv_snapshot
                    WHERE table_id = :table_id""";
    /**
     * One row per materialized view snapshot, holding its plan text.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_MV_SNAPSHOT_CREATE =
            """
                    INSERT INTO metastore_iceberg_table_mv_snapshot (
                        table_id,
                        snapshot_id,
                        plan)
                    VALUES (
                        :table_id,
                        :snapshot_id,
                        :plan)""";
    /**
     * One row per table that a snapshot reads; the rewrite lookup matches against these names.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_MV_SNAPSHOT_REFERENCED_TABLE_CREATE =
            """
                    INSERT INTO metastore_iceberg_table_mv_snapshot_referenced_table (
                        table_id,
                        snapshot_id,
                        referenced_table_name)
                    VALUES (
                        :table_id,
                        :snapshot_id,
                        :referenced_table_name)""";
    /**
     * Finds materialized views of one catalog whose snapshot references any of the given table
     * names. {referenced_table_names} is a text marker that listMaterializedViewsForRewrite
     * replaces with named parameters before the query is built. The EXISTS subquery yields one row
     * per snapshot row, however many of its referenced names match.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_MATERIALIZED_VIEWS_FOR_REWRITE =
            """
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
     * Stores the plan text, its hash string and the expiry for a CTE table. Plan and hash are both
     * null when the details carry no plan.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_CTE_CREATE =
            """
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
     * Overwrites plan, hash and expiry of the CTE row of the given table.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_CTE_UPDATE =
            """
                    UPDATE metastore_iceberg_table_cte
                    SET
                        canonical_plan = :canonical_plan,
                        canonical_plan_hash = :canonical_plan_hash,
                        expires_at = :expires_at
                    WHERE table_id = :table_id
                    """;
    /**
     * Finds a still-valid CTE table with the same plan. The hash narrows the match, and the full
     * plan comparison keeps two plans whose hashes collide apart. A stored null plan never
     * matches, since equality with null is not true in SQL.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_TABLE_CTE_FOR_REUSE =
            """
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
     * Lists the names of CTE tables whose expiry is at or before the given time. Both this query
     * and the reuse query are inclusive at the boundary, so a row expiring exactly at t is expired
     * at t and still reusable with a minimum of t.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_EXPIRED_CTE_TABLES =
            """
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
     * Runs each statement on a handle, reads UUID columns and recognises constraint violations.
     */
    private final JdbcAccessor accessor;

    /**
     * Pages the REST listing of plain tables or views, sorted by table_id.
     */
    private final PageProcessorFactory<IcebergObjectRestListResult.Entry> icebergTableListPageProcessorFactory;
    /**
     * Pages the API listing over the full info columns, also sorted by table_id.
     */
    private final PageProcessorFactory<IcebergObjectInfoEx> icebergTableListForApiPageProcessorFactory;

    /**
     * Both factories share the configured maximum page size and sort on the table_id UUID column,
     * with the mapped record's objectId as the matching accessor.
     */
    @Inject
    public JdbcIcebergObjectStore(JdbcAccessor accessor, CatalogStoreConfig storeConfig)
    {
        this.accessor = accessor;
        var maxPageSize = storeConfig.getStoreMaxPageSize();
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
    }

    /**
     * Inserts a new object with a fresh random id and, when given, its materialized view snapshot
     * and CTE row, all in one transaction. When the insert hits a conflict it returns false and
     * writes no side rows, and the generated id is dropped.
     */
    @Override
    public boolean createIfNotExist(
            UUID namespaceId,
            String tableName,
            IcebergTableType tableType,
            UUID ownerId,
            String metadataLocation,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails,
            Optional<IcebergCteDetails> cteDetails)
    {
        // The id is made before the transaction so the side rows can use it. It is new on each
        // call, so a retried call never reuses an id.
        final var tableId = UUID.randomUUID();

        // inTransaction commits when the callback returns and rolls back when it throws, so a
        // failing snapshot or CTE insert also undoes the table row.
        return accessor.execute(handle -> handle.inTransaction(txHandle -> {
            // mv is stored as 1 or 0 according to whether materialized view details are present;
            // toInfo, details and the list filters read it back the same way.
            var updateCount = txHandle.createUpdate(SQL_ICEBERG_TABLE_CREATE)
                    .bind("table_id", tableId)
                    .bind("table_name", tableName)
                    .bind("table_type", tableType.identifier())
                    .bind("owner_id", ownerId)
                    .bind("namespace_id", namespaceId)
                    .bind("metadata_location", metadataLocation)
                    .bind("mv", materializedViewDetails.isPresent() ? 1 : 0)
                    .execute();

            // A count of 0 means ON CONFLICT skipped the insert. Returning here stops snapshot and
            // CTE rows from being attached to an id that was never stored.
            if (updateCount == 0) {
                return false;
            }

            // false because a new object has no old snapshot rows to delete.
            if (materializedViewDetails.isPresent()) {
                updateIcebergMaterializedView(txHandle, tableId, materializedViewDetails.get(), false);
            }

            // false selects the INSERT, as no CTE row exists yet for the new id.
            if (cteDetails.isPresent()) {
                updateIcebergCte(txHandle, tableId, cteDetails.get(), false);
            }

            return true;
        }));
    }

    /**
     * Advances the metadata location of an existing object with a compare-and-set and, on success,
     * replaces its snapshot rows and updates its CTE row in the same transaction. False means no
     * row matched, for example because another writer advanced the location first or because the
     * name, type or namespace differ.
     */
    @Override
    public boolean updateIfExists(
            UUID namespaceId,
            UUID tableId,
            String tableName,
            IcebergTableType tableType,
            String metadataLocation,
            String previousMetadataLocation,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails,
            Optional<IcebergCteDetails> cteDetails)
    {
        return accessor.execute(handle -> handle.inTransaction(txHandle -> {
            var updateCount = txHandle.createUpdate(SQL_ICEBERG_TABLE_UPDATE)
                    .bind("table_id", tableId)
                    .bind("table_name", tableName)
                    .bind("table_type", tableType.identifier())
                    .bind("namespace_id", namespaceId)
                    .bind("metadata_location", metadataLocation)
                    .bind("previous_metadata_location", previousMetadataLocation)
                    .execute();

            // Any count other than exactly one leaves the side rows untouched and the transaction
            // commits with nothing changed.
            if (updateCount != 1) {
                return false;
            }

            if (materializedViewDetails.isPresent() || cteDetails.isPresent()) {
                if (materializedViewDetails.isPresent()) {
                    // true deletes all old snapshot rows first, so the view keeps only the
                    // snapshot just written, or none when the details carry no snapshot.
                    updateIcebergMaterializedView(txHandle, tableId, materializedViewDetails.get(), true);
                }
                if (cteDetails.isPresent()) {
                    // true issues an UPDATE on the existing CTE row instead of inserting one.
                    updateIcebergCte(txHandle, tableId, cteDetails.get(), true);
                }
            }

            return true;
        }));
    }

    /**
     * Writes a materialized view snapshot and its referenced table names on the caller's handle,
     * so the writes join the caller's transaction. With delete set, old snapshot rows are removed
     * first. Details without a snapshot write nothing beyond that delete.
     */
    private void updateIcebergMaterializedView(
            Handle handle,
            UUID tableId,
            IcebergMaterializedViewDetails mv,
            boolean delete)
    {
        if (delete) {
            handle.createUpdate(SQL_ICEBERG_TABLE_MV_SNAPSHOT_DELETE)
                    .bind("table_id", tableId)
                    .execute();
        }

        if (mv.snapshot().isPresent()) {
            var mvSnapshot = mv.snapshot().get();

            handle.createUpdate(SQL_ICEBERG_TABLE_MV_SNAPSHOT_CREATE)
                    .bind("table_id", tableId)
                    .bind("snapshot_id", mvSnapshot.snapshotId())
                    .bind("plan", mvSnapshot.plan())
                    .execute();

            // Skipped for an empty list, so no batch is prepared. Each referenced name becomes one
            // row keyed by table and snapshot id; with names a and b, two rows are added and sent
            // in one batch.
            if (!mvSnapshot.referencedTables().isEmpty()) {
                var batch = handle.prepareBatch(SQL_ICEBERG_TABLE_MV_SNAPSHOT_REFERENCED_TABLE_CREATE);

                for (var referencedTable : mvSnapshot.referencedTables()) {
                    batch.bind("table_id", tableId)
                            .bind("snapshot_id", mvSnapshot.snapshotId())
                            .bind("referenced_table_name", referencedTable)
                            .add();
                }

                batch.execute();
            }
        }
    }

    /**
     * Writes the CTE row on the caller's handle, with update choosing UPDATE over INSERT. An
     * absent plan is stored as a null plan with a null hash, and expiresAt is bound as given.
     */
    private void updateIcebergCte(Handle handle, UUID tableId, IcebergCteDetails cte, boolean update)
    {
        String canonicalPlan  = cte.canonicalPlan().orElse(null);
        // The hash is computed only for a present plan, because getCanonicalPlanHash calls
        // hashCode on it.
        String canonicalPlanHash = canonicalPlan != null ? getCanonicalPlanHash(canonicalPlan) : null;

        if (update) {
            handle.createUpdate(SQL_ICEBERG_TABLE_CTE_UPDATE)
                    .bind("table_id", tableId)
                    .bind("canonical_plan", canonicalPlan)
                    .bind("canonical_plan_hash", canonicalPlanHash)
                    .bind("expires_at", cte.expiresAt())
                    .execute();
        }
        else {
            handle.createUpdate(SQL_ICEBERG_TABLE_CTE_CREATE)
                    .bind("table_id", tableId)
                    .bind("canonical_plan", canonicalPlan)
                    .bind("canonical_plan_hash", canonicalPlanHash)
                    .bind("expires_at", cte.expiresAt())
                    .execute();
        }
    }

    /**
     * Moves or renames an object when its current name, type and namespace still match the source,
     * and returns true for exactly one changed row. It is a single statement with no explicit
     * transaction.
     */
    @Override
    public boolean renameIfExists(
            String catalogName,
            UUID sourceNamespaceId,
            String sourceTableName,
            UUID sourceTableId,
            String destinationNamespaceName,
            UUID destinationNamespaceId,
            String destinationTableName,
            IcebergTableType objectType)
    {
        try {
            return accessor.execute(handle -> {
                var updateCount = handle.createUpdate(SQL_ICEBERG_TABLE_RENAME)
                        .bind("table_id", sourceTableId)
                        .bind("table_name", sourceTableName)
                        .bind("table_type", objectType.identifier())
                        .bind("namespace_id", sourceNamespaceId)
                        .bind("new_namespace_id", destinationNamespaceId)
                        .bind("new_table_name", destinationTableName)
                        .execute();

                // Exactly one row means the source still matched; 0 means it was moved, renamed,
                // retyped or removed.
                return updateCount == 1;
            });
        }
        catch (Exception e) {
            // A constraint violation is reported as the destination name already existing, using
            // the destination namespace and table names; any other failure is rethrown unchanged.
            if (accessor.isConstraintViolationException(e)) {
                throw new IcebergObjectAlreadyExistsException(destinationNamespaceName, destinationTableName);
            }

            throw e;
        }
    }

    /**
     * Deletes only the object row by id, and returns true when exactly one row was removed and
     * false for an unknown id.
     */
    @Override
    public boolean deleteIfExists(UUID objectId)
    {
        return accessor.execute(handle -> {
            var updateCount = handle.createUpdate(SQL_ICEBERG_TABLE_DELETE)
                    .bind("table_id", objectId)
                    .execute();

            return updateCount == 1;
        });
    }

    /**
     * Looks up the id, owner, metadata location and mv flag of one object of a given type in a
     * namespace, and returns empty when none matches.
     */
    @Override
    public Optional<IcebergObjectDetails> details(UUID namespaceId, String tableName, IcebergTableType tableType)
    {
        // The mv column maps to false for 0 and to true for any other value.
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_ICEBERG_TABLE_DETAILS)
                    .bind("namespace_id", namespaceId)
                    .bind("table_name", tableName)
                    .bind("table_type", tableType.identifier())
                    .map((rs, ctx) -> new IcebergObjectDetails(
                            accessor.getUuid(rs, "table_id"),
                            accessor.getUuid(rs, "owner_id"),
                            rs.getString("metadata_location"),
                            rs.getShort("mv") != 0))
                    .findOne();
        });
    }

    /**
     * Pages over the plain tables or views of one namespace for the REST API. Materialized views
     * are left out by t.mv = 0 whatever type is asked for. Rows are mapped with toRestListEntry,
     * and the predicate is handed to the factory together with the mapper.
     */
    @Override
    public IcebergObjectRestListResult restList(
            UUID namespaceId,
            IcebergTableType type,
            ResultPage page,
            Predicate<IcebergObjectRestListResult.Entry> predicate)
    {
        // Conditions carry the t. prefix because the REST query joins three tables that share
        // column names.
        return icebergTableListPageProcessorFactory.list(
                accessor,
                page,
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

    /**
     * Builds one REST list entry from a row. The securable type comes from the requested type, not
     * from a column, which matches the rows because the query filters on that same type.
     */
    private IcebergObjectRestListResult.Entry toRestListEntry(IcebergTableType tableType, ResultSet rs)
            throws SQLException
    {
        // The switch has cases for TABLE and VIEW and no default, so it compiles only while those
        // are the enum's only constants.
        final SecurableType securableType = switch (tableType) {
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

    /**
     * Lists objects across catalogs for the API, optionally narrowed by catalog name, namespace
     * name and object type. Rows are mapped with toInfo and checked against the predicate inside
     * the factory, and the response keeps only each record's info part with the page tokens.
     */
    @Override
    public IcebergObjectListResponse list(
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<ValvaRioIcebergObjectType> objectType,
            ResultPage page,
            Predicate<IcebergObjectInfoEx> predicate)
    {
        var conditions = prepareListConditions(catalogName, namespaceName, objectType);

        return icebergTableListForApiPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                this::toInfo,
                predicate,
                (items, nextPageToken, prevPageToken) -> new IcebergObjectListResponse(
                        items.stream().map(IcebergObjectInfoEx::info).toList(),
                        nextPageToken,
                        prevPageToken));
    }

    /**
     * Turns the optional filters into equality conditions. Absent filters add nothing, so with no
     * filters at all every object in the store is listed. Materialized views are stored as tables
     * with mv 1, so TABLE also requires mv 0; for example, VALVARIO_MATERIALIZED_VIEW yields the
     * TABLE identifier plus mv = 1.
     */
    private List<QueryCondition> prepareListConditions(
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<ValvaRioIcebergObjectType> objectType)
    {
        List<QueryCondition> conditions = new ArrayList<>();

        if (catalogName.isPresent()) {
            conditions.add(QueryCondition.eq("catalog_name", catalogName.get(), "catalog_name"));
        }
        if (namespaceName.isPresent()) {
            conditions.add(QueryCondition.eq("namespace_name", namespaceName.get(), "namespace_name"));
        }
        if (objectType.isPresent()) {
            switch (objectType.get()) {
                case TABLE -> {
                    conditions.add(QueryCondition.eq("table_type", IcebergTableType.TABLE.identifier(), "table_type"));
                    conditions.add(QueryCondition.eq("mv", 0, "mv"));
                }
                case VIEW -> {
                    conditions.add(QueryCondition.eq("table_type", IcebergTableType.VIEW.identifier(), "table_type"));
                }
                case VALVARIO_MATERIALIZED_VIEW -> {
                    conditions.add(QueryCondition.eq("table_type", IcebergTableType.TABLE.identifier(), "table_type"));
                    conditions.add(QueryCondition.eq("mv", 1, "mv"));
                }
                // Reached for any other constant of the object type enum, and rejects the request
                // as a bad one.
                default -> throw new CatalogBadRequestException("Unsupported object type: " + objectType.get());
            }
        }

        return conditions;
    }

    /**
     * Finds one object by name within a namespace of a catalog, and returns empty when no row
     * matches.
     */
    @Override
    public Optional<IcebergObjectInfoEx> infoByName(UUID catalogId, UUID namespaceId, String objectName)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_ICEBERG_TABLE_BY_NAME)
                    .bind("catalog_id", catalogId)
                    .bind("namespace_id", namespaceId)
                    .bind("table_name", objectName)
                    .map((rs, ctx) -> toInfo(rs))
                    .findOne();
        });
    }

    /**
     * Finds one object by id alone, in any catalog.
     */
    @Override
    public Optional<IcebergObjectInfoEx> infoById(UUID objectId)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_ICEBERG_TABLE_BY_ID)
                    .bind("table_id", objectId)
                    .map((rs, ctx) -> toInfo(rs))
                    .findOne();
        });
    }

    /**
     * Maps a row of the full info queries into the API record plus the catalog, namespace and
     * object ids and their owners. Owner ids are read as optional because the owner columns may be
     * null, while the three ids are read as required.
     */
    private IcebergObjectInfoEx toInfo(ResultSet rs) throws SQLException
    {
        final var tableType = IcebergTableType.resolve(rs.getInt("table_type"));
        final var mv = rs.getShort("mv") != 0;

        // Only a TABLE row can be a materialized view: TABLE with mv 1 gives the materialized view
        // type, TABLE with mv 0 gives TABLE, and any other table type gives VIEW whatever mv
        // holds.
        final var type =
                tableType == IcebergTableType.TABLE
                        ? (mv ? ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW : ValvaRioIcebergObjectType.TABLE)
                        : ValvaRioIcebergObjectType.VIEW;

        // table_owner_name is null when the owner has no principal row, because of the left join.
        final var info = new IcebergObjectInfo(
                rs.getString("catalog_name"),
                rs.getString("namespace_name"),
                rs.getString("table_name"),
                type.caption(),
                rs.getString("table_owner_name"),
                rs.getString("metadata_location"),
                rs.getString("previous_metadata_location"));

        final var catalogId = accessor.getUuid(rs, "catalog_id");
        final var catalogOwnerId = accessor.getOptionalUuid(rs, "catalog_owner_id");
        final var namespaceId = accessor.getUuid(rs, "namespace_id");
        final var namespaceOwnerId = accessor.getOptionalUuid(rs, "namespace_owner_id");
        final var objectId = accessor.getUuid(rs, "table_id");
        final var objectOwnerId = accessor.getOptionalUuid(rs, "table_owner_id");

        return new IcebergObjectInfoEx(
                info,
                catalogId,
                catalogOwnerId,
                namespaceId,
                namespaceOwnerId,
                objectId,
                objectOwnerId);
    }

    /**
     * Returns the materialized views of a catalog whose stored snapshot references any of the
     * given table names. The predicate filters the results in memory after the query, and only the
     * info part of each result is kept.
     */
    @Override
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(
            UUID catalogId,
            Set<String> tableNames,
            Predicate<IcebergMaterializedViewForRewriteInfoEx> predicate)
    {
        // An empty set returns an empty response at once; otherwise the SQL would get an empty IN
        // list, which is not valid SQL.
        if (tableNames.isEmpty()) {
            return new IcebergMaterializedViewForRewriteListResponse(List.of());
        }

        // Builds one named placeholder per name; for three names the marker becomes :table_0,
        // :table_1, :table_2. Only the count matters here, and the values are bound further down.
        var referencedTablesCondition = new StringJoiner(", ");
        for (var i = 0; i < tableNames.size(); i++) {
            referencedTablesCondition.add(":table_" + i);
        }

        // Only the generated placeholder names enter the SQL text; the table names themselves go
        // in as bound values.
        final String sql = SQL_ICEBERG_MATERIALIZED_VIEWS_FOR_REWRITE.replace(
                "{referenced_table_names}",
                referencedTablesCondition.toString());

        List<IcebergMaterializedViewForRewriteInfoEx> items = accessor.execute(handle -> {
            var query = handle.createQuery(sql)
                    .bind("catalog_id", catalogId);

            // Binds in the set's iteration order with indexes from 0 to size minus 1, matching the
            // placeholders made above. Since all of them sit in one IN list, which name gets which
            // index does not matter.
            var i = 0;
            for (var tableName : tableNames) {
                query.bind("table_" + (i++), tableName);
            }

            // The snapshot id is read as a long and the plan as text, giving one result per view
            // and snapshot row.
            return query.map((rs, ctx) -> {
                var info = new IcebergMaterializedViewForRewriteInfo(
                        rs.getString("namespace_name"),
                        rs.getString("table_name"),
                        rs.getString("plan"),
                        rs.getLong("snapshot_id"));

                var namespaceId = accessor.getUuid(rs, "namespace_id");
                var namespaceOwnerId = accessor.getOptionalUuid(rs, "namespace_owner_id");

                var mvId = accessor.getUuid(rs, "table_id");
                var mvOwnerId = accessor.getOptionalUuid(rs, "table_owner_id");

                return new IcebergMaterializedViewForRewriteInfoEx(
                        info,
                        namespaceId,
                        namespaceOwnerId,
                        mvId,
                        mvOwnerId);
            }).list();
        });

        // The predicate sees the extended record with namespace and view ids and owners, but only
        // the info part is returned.
        return new IcebergMaterializedViewForRewriteListResponse(
                items.stream()
                        .filter(predicate)
                        .map(IcebergMaterializedViewForRewriteInfoEx::info)
                        .toList());
    }

    /**
     * Finds a CTE table of the catalog whose plan equals the given one and whose expiry is at or
     * after minExpiresAt. The plan must not be null, since its hash is computed here; the hash
     * string equals what updateIcebergCte stored for the same plan, as both use
     * getCanonicalPlanHash. The catalog id in the result is taken from the argument.
     */
    @Override
    public Optional<IcebergCteTableForReuseResponseEx> cteTableForReuse(
            UUID catalogId,
            String canonicalPlan,
            long minExpiresAt)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_ICEBERG_TABLE_CTE_FOR_REUSE)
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
                    .findOne();
        });
    }

    /**
     * Lists the catalog, namespace and table names of CTE tables in the catalog whose expiry is at
     * or before currentTime. currentTime is compared directly with the stored expires_at, so it
     * must use the same unit.
     */
    @Override
    public List<IcebergExpiredCteTable> expiredCteTables(UUID catalogId, long currentTime)
    {
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_ICEBERG_EXPIRED_CTE_TABLES)
                    .bind("catalog_id", catalogId)
                    .bind("current_time", currentTime)
                    .map((rs, ctx) -> new IcebergExpiredCteTable(
                            rs.getString("catalog_name"),
                            rs.getString("namespace_name"),
                            rs.getString("table_name")))
                    .list();
        });
    }

    /**
     * Sets a new owner by id, and returns true only when exactly one row changed, so an unknown id
     * gives false.
     */
    @Override
    public boolean updateOwnerIfExists(UUID objectId, UUID ownerId)
    {
        return accessor.execute(handle -> {
            return handle.createUpdate(SQL_ICEBERG_TABLE_UPDATE_OWNER)
                    .bind("table_id", objectId)
                    .bind("owner_id", ownerId)
                    .execute() == 1;
        });
    }

    /**
     * Hashes the plan as the decimal string of String.hashCode, so equal plans always give equal
     * hashes. For example, "a" hashes to 97 and is stored as "97", and a negative hash code keeps
     * its minus sign. Different plans can share a hash, which is why the reuse query also compares
     * the full plan.
     */
    private static String getCanonicalPlanHash(String canonicalPlan)
    {
        return Integer.valueOf(canonicalPlan.hashCode()).toString();
    }
}
