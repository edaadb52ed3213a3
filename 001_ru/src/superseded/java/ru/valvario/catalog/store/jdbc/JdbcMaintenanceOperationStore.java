/*
 * Records maintenance operations in the metastore_maintenance_operation table and reads them back
 * with display names. A row is written when an operation starts, or already finished if it failed
 * at once, and is updated when the operation completes. Rows whose completed_at is NULL count as
 * active: completeActive, completeAllActive and listActive act only on those rows. Old completed
 * rows are purged by completion time. Every statement runs through the shared accessor, and both
 * the single-row lookup and the paged lists turn each result row into the same
 * MaintenanceOperationInfoEx through toInfo.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationInfoEx;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.MaintenanceOperationConfig;
import ru.valvario.catalog.spi.model.MaintenanceOperationInfo;
import ru.valvario.catalog.store.MaintenanceOperationStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

import static ru.valvario.catalog.store.jdbc.JdbcUtils.propertiesToString;
import static ru.valvario.catalog.store.jdbc.JdbcUtils.stringToProperties;
import static ru.valvario.catalog.store.jdbc.JdbcUtils.stringToPropertiesOrNull;
import static ru.valvario.catalog.store.jdbc.PageSort.sort;

@StoreTracingInterceptor.Traceable
public class JdbcMaintenanceOperationStore
        implements MaintenanceOperationStore
{
    /**
     * Leaves completed_at, result, object_errors and error out of the column list, so they take
     * the table's defaults. completeActive later fills them in, but only for a row whose
     * completed_at is NULL.
     */
    @Language("SQL")
    private static final String SQL_CREATE = """
            INSERT INTO metastore_maintenance_operation (
                engine_id,
                operation_id,
                operation_name,
                operation_parameters,
                job_id,
                target_object_group_id,
                target_object_id,
                engine_config,
                owner_id,
                started_at)
            VALUES (
                :engine_id,
                :operation_id,
                :operation_name,
                :operation_parameters,
                :job_id,
                :target_object_group_id,
                :target_object_id,
                :engine_config,
                :owner_id,
                :started_at)
            """;

    /**
     * Binds :started_at to both started_at and completed_at, so the row is complete from the
     * moment it is written. For example, startedAt 1000 stores started_at = completed_at = 1000,
     * and the row never matches completeActive, completeAllActive or the listActive filter.
     */
    @Language("SQL")
    private static final String SQL_CREATE_FAILED = """
            INSERT INTO metastore_maintenance_operation (
                error,
                engine_id,
                operation_id,
                operation_name,
                operation_parameters,
                job_id,
                target_object_group_id,
                target_object_id,
                engine_config,
                owner_id,
                started_at,
                completed_at)
            VALUES (
                :error,
                :engine_id,
                :operation_id,
                :operation_name,
                :operation_parameters,
                :job_id,
                :target_object_group_id,
                :target_object_id,
                :engine_config,
                :owner_id,
                :started_at,
                :started_at)
            """;

    /**
     * The completed_at IS NULL guard means only the first completion of an operation takes effect.
     * A second call for the same id, or a call for a row created by createFailed, updates zero
     * rows.
     */
    @Language("SQL")
    private static final String SQL_COMPLETE_ACTIVE = """
            UPDATE metastore_maintenance_operation
            SET
                completed_at = :completed_at,
                result = :result,
                object_errors = :object_errors,
                error = :error
            WHERE operation_id = :operation_id AND completed_at IS NULL
            """;

    /**
     * Closes every row that is still active, giving them all the same completion time and error.
     * Unlike SQL_COMPLETE_ACTIVE it does not touch result or object_errors.
     */
    @Language("SQL")
    private static final String SQL_COMPLETE_ALL_ACTIVE = """
            UPDATE metastore_maintenance_operation
            SET
                completed_at = :completed_at,
                error = :error
            WHERE completed_at IS NULL
            """;

    /**
     * The comparison is strict. With a cutoff of 5000, a row completed at 4999 is deleted and a
     * row completed at 5000 is kept. An active row has a NULL completed_at, and comparing NULL is
     * never true, so active rows are never deleted.
     */
    @Language("SQL")
    private static final String SQL_DELETE_COMPLETED = """
            DELETE FROM metastore_maintenance_operation
            WHERE completed_at < :completed_at
            """;

    /**
     * The INNER JOIN to metastore_compute_engine drops an operation whose engine row is missing,
     * so info then returns empty. The LEFT JOINs leave a name NULL when its group, table,
     * principal or job row is absent. Namespace and catalog are reached only through the table, so
     * both are NULL when there is no target table. The column aliases here are the labels toInfo
     * reads.
     */
    @Language("SQL")
    private static final String SQL_INFO = """
            SELECT
                e.owner_id engine_owner_id,
                e.engine_name engine_name,
                o.operation_id,
                o.operation_name,
                o.operation_parameters,
                e.engine_id,
                e.engine_name,
                job.job_name job_name,
                g.group_name target_object_group_name,
                c.catalog_name target_catalog_name,
                n.namespace_name target_namespace_name,
                t.table_name target_object_name,
                o.target_object_id,
                o.engine_config,
                o.owner_id,
                p.principal_name owner_name,
                o.started_at,
                o.completed_at,
                o.result,
                o.object_errors,
                o.error
            FROM metastore_maintenance_operation o
                INNER JOIN metastore_compute_engine e ON o.engine_id = e.engine_id
                LEFT JOIN metastore_object_group g ON o.target_object_group_id = g.group_id
                LEFT JOIN metastore_iceberg_table t ON o.target_object_id = t.table_id
                LEFT JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                LEFT JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                LEFT JOIN metastore_principal p ON o.owner_id = p.principal_id
                LEFT JOIN metastore_maintenance_job job ON o.job_id = job.job_id
            WHERE operation_id = :operation_id
            """;

    /**
     * Uses the same select list and joins as SQL_INFO but has no WHERE clause. Filtering comes
     * from the QueryCondition values that listActive and list hand to the page processor.
     */
    @Language("SQL")
    private static final String SQL_LIST = """
            SELECT
                e.owner_id engine_owner_id,
                e.engine_name engine_name,
                o.operation_id,
                o.operation_name,
                o.operation_parameters,
                e.engine_id,
                e.engine_name,
                job_name,
                g.group_name target_object_group_name,
                c.catalog_name target_catalog_name,
                n.namespace_name target_namespace_name,
                t.table_name target_object_name,
                o.target_object_id,
                o.engine_config,
                o.owner_id,
                p.principal_name owner_name,
                o.started_at,
                o.completed_at,
                o.result,
                o.object_errors,
                o.error
            FROM metastore_maintenance_operation o
                INNER JOIN metastore_compute_engine e ON o.engine_id = e.engine_id
                LEFT JOIN metastore_object_group g ON o.target_object_group_id = g.group_id
                LEFT JOIN metastore_iceberg_table t ON o.target_object_id = t.table_id
                LEFT JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                LEFT JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                LEFT JOIN metastore_principal p ON o.owner_id = p.principal_id
                LEFT JOIN metastore_maintenance_job job ON o.job_id = job.job_id
            """;

    /**
     * Runs every statement through execute and also reads the UUID and nullable long columns
     * inside toInfo.
     */
    private final JdbcAccessor accessor;
    /**
     * Built once in the constructor and shared by listActive and list, so both use the same base
     * query, sort order and page-size setting.
     */
    private final PageProcessorFactory<MaintenanceOperationInfoEx> listPageProcessorFactory;

    @Inject
    public JdbcMaintenanceOperationStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;
        // Sorts by started_at and then by operation_id, so operations that started at the same
        // instant still get a fixed order. Each sort key is paired with a lambda that reads the
        // same value from a mapped item. The configured store max page size is passed to the
        // factory.
        this.listPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(SQL_LIST, sort(
                        PageSort.bigintSort("started_at", it -> it.info().getStartedAt()),
                        PageSort.uuidSort("operation_id", it -> it.info().getOperationId()))),
                config.getStoreMaxPageSize());
    }

    /**
     * An empty jobId, targetObjectGroupId or targetObjectId is bound as SQL NULL, and with a NULL
     * id the matching LEFT JOIN in the read queries finds no name. Both maps are stored as strings
     * through propertiesToString, and toInfo reads them back with stringToProperties.
     */
    @Override
    public void create(
            UUID engineId,
            UUID operationId,
            String operationName,
            Map<String, String> operationParameters,
            Optional<UUID> jobId,
            Optional<UUID> targetObjectGroupId,
            Optional<UUID> targetObjectId,
            Map<String, String> engineConfig,
            UUID ownerId,
            long startedAt)
    {
        accessor.execute(
                handle -> handle.createUpdate(SQL_CREATE)
                        .bind("engine_id", engineId)
                        .bind("operation_id", operationId)
                        .bind("operation_name", operationName)
                        .bind("operation_parameters", propertiesToString(operationParameters))
                        .bind("job_id", jobId.orElse(null))
                        .bind("target_object_group_id", targetObjectGroupId.orElse(null))
                        .bind("target_object_id", targetObjectId.orElse(null))
                        .bind("engine_config", propertiesToString(engineConfig))
                        .bind("owner_id", ownerId)
                        .bind("started_at", startedAt)
                        .execute());
    }

    /**
     * Binds the same values as create plus the error. The single started_at value fills both time
     * columns of SQL_CREATE_FAILED.
     */
    @Override
    public void createFailed(
            String error,
            UUID engineId,
            UUID operationId,
            String operationName,
            Map<String, String> operationParameters,
            Optional<UUID> jobId,
            Optional<UUID> targetObjectGroupId,
            Optional<UUID> targetObjectId,
            Map<String, String> engineConfig,
            UUID ownerId,
            long startedAt)
    {
        accessor.execute(
                handle -> handle.createUpdate(SQL_CREATE_FAILED)
                        .bind("error", error)
                        .bind("engine_id", engineId)
                        .bind("operation_id", operationId)
                        .bind("operation_name", operationName)
                        .bind("operation_parameters", propertiesToString(operationParameters))
                        .bind("job_id", jobId.orElse(null))
                        .bind("target_object_group_id", targetObjectGroupId.orElse(null))
                        .bind("target_object_id", targetObjectId.orElse(null))
                        .bind("engine_config", propertiesToString(engineConfig))
                        .bind("owner_id", ownerId)
                        .bind("started_at", startedAt)
                        .execute());
    }

    /**
     * An empty Optional is bound as NULL and overwrites the column. The method returns nothing, so
     * a caller cannot tell whether a row matched or the operation was already complete.
     */
    @Override
    public void completeActive(
            UUID operationId,
            long completedAt,
            Optional<Map<String, String>> result,
            Optional<Map<String, String>> objectErrors,
            Optional<String> error)
    {
        accessor.execute(
                handle -> handle.createUpdate(SQL_COMPLETE_ACTIVE)
                        .bind("operation_id", operationId)
                        .bind("completed_at", completedAt)
                        .bind("result", result.map(JdbcUtils::propertiesToString).orElse(null))
                        .bind("object_errors", objectErrors.map(JdbcUtils::propertiesToString).orElse(null))
                        .bind("error", error.orElse(null))
                        .execute());
    }

    /**
     * Returns the number of rows the update changed. For example, with three active operations it
     * closes all three and returns 3, and a second call returns 0.
     */
    @Override
    public int completeAllActive(long completedAt, String error)
    {
        return accessor.execute(
                handle -> handle.createUpdate(SQL_COMPLETE_ALL_ACTIVE)
                        .bind("completed_at", completedAt)
                        .bind("error", error)
                        .execute());
    }

    /**
     * Returns the number of rows deleted. Active rows are never counted, because of the strict
     * comparison on a NULL completed_at in SQL_DELETE_COMPLETED.
     */
    @Override
    public int deleteCompleted(long minCompletedAt)
    {
        return accessor.execute(
                handle -> handle.createUpdate(SQL_DELETE_COMPLETED)
                        .bind("completed_at", minCompletedAt)
                        .execute());
    }

    /**
     * The result is empty when no row has this id. It is also empty when the row exists but its
     * engine row does not, because of the INNER JOIN in SQL_INFO.
     */
    @Override
    public Optional<MaintenanceOperationInfoEx> info(UUID operationId)
    {
        return accessor.execute(
                handle -> handle.createQuery(SQL_INFO)
                        .bind("operation_id", operationId)
                        .map((rs, ctx) -> toInfo(rs))
                        .findOne());
    }

    /**
     * Builds one item from the current row by column label, so it works for both SQL_INFO and the
     * paged SQL_LIST query. The three ids go into the outer wrapper, and the names and details go
     * into MaintenanceOperationInfo.
     */
    private MaintenanceOperationInfoEx toInfo(ResultSet rs)
            throws SQLException
    {
        // engine_id comes from the INNER JOIN, so it is read as a required UUID. Both owner ids
        // are read as Optional because their columns may be NULL.
        UUID engineId = accessor.getUuid(rs, "engine_id");
        Optional<UUID> engineOwnerId = accessor.getOptionalUuid(rs, "engine_owner_id");
        Optional<UUID> ownerId = accessor.getOptionalUuid(rs, "owner_id");
        // completed_at goes through getLongOrNull so an active row keeps a null rather than the 0
        // that ResultSet.getLong returns for NULL. started_at uses getLong directly. result and
        // object_errors use stringToPropertiesOrNull because they stay NULL until completion.
        // engine_config and operation_parameters are always written by both create methods, so
        // they use stringToProperties.
        MaintenanceOperationInfo info = new MaintenanceOperationInfo(
                accessor.getUuid(rs, "operation_id"),
                new MaintenanceOperationConfig(
                        rs.getString("engine_name"),
                        stringToProperties(rs.getString("engine_config")),
                        rs.getString("operation_name"),
                        stringToProperties(rs.getString("operation_parameters"))),
                rs.getString("target_object_group_name"),
                rs.getString("target_catalog_name"),
                rs.getString("target_namespace_name"),
                rs.getString("target_object_name"),
                rs.getString("owner_name"),
                rs.getLong("started_at"),
                accessor.getLongOrNull(rs, "completed_at"),
                stringToPropertiesOrNull(rs.getString("result")),
                stringToPropertiesOrNull(rs.getString("object_errors")),
                rs.getString("error"),
                rs.getString("job_name"));
        // Keeps the engine, engine owner and operation owner ids next to the display info, which
        // holds only names.
        return new MaintenanceOperationInfoEx(
                info,
                engineId,
                engineOwnerId,
                ownerId);
    }

    /**
     * The active filter runs in SQL as completed_at IS NULL, and the Java predicate accepts every
     * item. Rows from createFailed or completed rows never show up here.
     */
    @Override
    public PageData<MaintenanceOperationInfoEx> listActive(ResultPage page)
    {
        return listPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(
                        handle,
                        QueryCondition.sql("completed_at IS NULL")),
                this::toInfo,
                it -> true,
                PageData::new);
    }

    /**
     * The caller's conditions narrow the SQL query. The predicate is then applied to each item
     * after toInfo has mapped it, alongside the same sort and page settings as listActive.
     */
    @Override
    public PageData<MaintenanceOperationInfoEx> list(
            ResultPage page,
            Predicate<MaintenanceOperationInfoEx> predicate,
            List<QueryCondition> conditions)
    {
        return listPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(
                        handle,
                        conditions),
                this::toInfo,
                predicate,
                PageData::new);
    }
}
