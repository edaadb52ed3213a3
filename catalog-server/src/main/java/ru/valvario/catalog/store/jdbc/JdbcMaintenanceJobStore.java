/*
 * Stores scheduled maintenance jobs in one relational table through a JdbcAccessor, using
 * named-parameter SQL for insert, update, owner change, delete, single lookups and paged listing.
 * Detail reads inner-join each job to its compute engine, object group and two principal rows, so
 * a job missing any of those rows is left out of lookups and listings. Every detail read passes
 * rows through toInfo, which turns stored property strings back into maps and asks a
 * caller-supplied function for the next execution time. Each write reports success only when
 * exactly one row changed.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.maintenance.MaintenanceJobInfoEx;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogMaintenanceJobAlreadyExistsException;
import ru.valvario.catalog.spi.model.JobScheduleConfig;
import ru.valvario.catalog.spi.model.MaintenanceJobInfo;
import ru.valvario.catalog.spi.model.MaintenanceOperationConfig;
import ru.valvario.catalog.store.MaintenanceJobStore;
import ru.valvario.catalog.store.NestedStoreException;
import ru.valvario.catalog.store.StoreTracingInterceptor;

@StoreTracingInterceptor.Traceable
public class JdbcMaintenanceJobStore
        implements MaintenanceJobStore
{
    /**
     * ON CONFLICT DO NOTHING turns a uniqueness conflict into a skipped insert with an affected
     * count of 0 instead of an error, which createNewJobIfNotExists reads as "not created".
     */
    @Language("SQL")
    private static final String SQL_CREATE = """
            INSERT INTO metastore_maintenance_job (
                job_id,
                job_name,
                schedule_expression,
                schedule_timezone_id,
                description,
                owner_id,
                run_as_principal_id,
                operation_name,
                operation_parameters,
                operation_engine_id,
                target_object_group_id,
                engine_config)
            VALUES (
                :job_id,
                :job_name,
                :schedule_expression,
                :schedule_timezone_id,
                :description,
                :owner_id,
                :run_as_principal_id,
                :operation_name,
                :operation_parameters,
                :operation_engine_id,
                :target_object_group_id,
                :engine_config)
            ON CONFLICT DO NOTHING
            """;

    /**
     * Shared projection for every detail read; the aliases are the column names toInfo reads. The
     * principal table is joined twice (po for owner, pr for run-as) because the two ids can
     * differ. last_execution_at is a correlated MAX over this job's operations and is NULL when no
     * operation row exists.
     */
    @Language("SQL")
    private static final String SQL_SELECT_DETAILS = """
            SELECT
                job_id,
                job_name,
                schedule_expression,
                schedule_timezone_id,
                job.description description,
                operation_name,
                operation_parameters,
                engine_config,
                job.operation_engine_id operation_engine_id,
                ce.engine_name engine_name,
                ce.owner_id engine_owner_id,
                job.target_object_group_id target_object_group_id,
                og.group_name target_object_group_name,
                job.owner_id owner_id,
                po.principal_name owner_name,
                pr.principal_name run_as_name,
                run_as_principal_id,
                (SELECT MAX(started_at) FROM metastore_maintenance_operation op WHERE op.job_id = job.job_id) last_execution_at
            FROM metastore_maintenance_job job
                JOIN metastore_compute_engine ce ON job.operation_engine_id = ce.engine_id
                JOIN metastore_object_group og ON job.target_object_group_id = og.group_id
                JOIN metastore_principal po ON job.owner_id = po.principal_id
                JOIN metastore_principal pr ON job.run_as_principal_id = pr.principal_id
            """;

    /**
     * One WHERE clause is appended to the shared select, so the name lookup returns the same
     * columns as the id lookup and the list.
     */
    @Language("SQL")
    private static final String SQL_GET_BY_NAME = SQL_SELECT_DETAILS +
            " WHERE job_name = :job_name";

    @Language("SQL")
    private static final String SQL_GET_BY_ID = SQL_SELECT_DETAILS +
            " WHERE job_id = :job_id";

    /**
     * Reads the job table alone, without joins, so it can find a job id even when the detail
     * queries return nothing for that name.
     */
    @Language("SQL")
    private static final String SQL_GET_ID_BY_NAME = "SELECT job_id FROM metastore_maintenance_job WHERE job_name = :job_name";

    @Language("SQL")
    private static final String SQL_UPDATE = """
            UPDATE metastore_maintenance_job
            SET
                job_name = :job_name,
                schedule_expression = :schedule_expression,
                schedule_timezone_id = :schedule_timezone_id,
                target_object_group_id = :target_object_group_id,
                run_as_principal_id = :run_as_principal_id,
                description = :description
            WHERE job_id = :job_id
            """;

    @Language("SQL")
    private static final String SQL_UPDATE_OWNER = """
            UPDATE metastore_maintenance_job
            SET
                owner_id = :owner_id
            WHERE job_id = :job_id
            """;

    @Language("SQL")
    private static final String SQL_DELETE_BY_ID = """
            DELETE FROM metastore_maintenance_job
            WHERE job_id = :job_id
            """;

    /**
     * Has no WHERE clause, because filter conditions and paging are added by the ListQueryBuilder
     * built in the constructor.
     */
    @Language("SQL")
    private static final String SQL_LIST = SQL_SELECT_DETAILS;

    private final JdbcAccessor accessor;

    private final PageProcessorFactory<MaintenanceJobInfoEx> listPageProcessorFactory;

    @Inject
    public JdbcMaintenanceJobStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        // Pages are ordered by job_id, and the extractor reads that same id back from a mapped
        // row.
        ListQueryBuilder listQueryBuilder = ListQueryBuilder.createQueryBuilder(SQL_LIST,
                PageSort.sort(PageSort.uuidSort("job_id", MaintenanceJobInfoEx::id)));
        this.accessor = accessor;
        // The configured store maximum page size is passed to the factory shared by every list
        // call.
        this.listPageProcessorFactory = new PageProcessorFactory<>(listQueryBuilder,
                config.getStoreMaxPageSize());
    }

    @Override
    public Optional<UUID> createNewJobIfNotExists(String jobName, String scheduleExpression,
            String scheduleTimeZoneId, String description, UUID ownerId, UUID runAsId, String operationName,
            Map<String, String> operationParameters, String operationEngineName, UUID operationEngineId,
            Map<String, String> engineConfig, String targetObjectGroupName, UUID targetObjectGroupId)
    {
        // The id is generated here, before the insert, and is handed back only if the insert
        // actually added the row.
        UUID jobId = UUID.randomUUID();
        // Engine and object group are stored only by id; their names are read back later through
        // the joins in the detail select. Both maps are flattened with
        // JdbcUtils.propertiesToString and parsed again in toInfo.
        boolean created = accessor.execute(handle ->
                handle.createUpdate(SQL_CREATE)
                        .bind("job_id", jobId)
                        .bind("job_name", jobName)
                        .bind("schedule_expression", scheduleExpression)
                        .bind("schedule_timezone_id", scheduleTimeZoneId)
                        .bind("description", description)
                        .bind("owner_id", ownerId)
                        .bind("run_as_principal_id", runAsId)
                        .bind("operation_name", operationName)
                        .bind("operation_parameters", JdbcUtils.propertiesToString(operationParameters))
                        .bind("operation_engine_id", operationEngineId)
                        .bind("target_object_group_id", targetObjectGroupId)
                        .bind("engine_config", JdbcUtils.propertiesToString(engineConfig))
                        .execute() == 1);
        // For example, on a conflict execute returns 0, created is false and the caller gets
        // Optional.empty; otherwise it gets the new id.
        return Optional.ofNullable(created ? jobId : null);
    }

    @Override
    public boolean updateIfExists(UUID jobId, String jobName, String scheduleExpression, String scheduleTimeZoneId,
                                  String description, UUID runAsId, UUID targetObjectGroupId)
    {
        // An unknown jobId updates 0 rows and yields false without an exception; owner and
        // operation fields are left untouched here.
        return accessor.execute(handle -> {
            try {
                return handle.createUpdate(SQL_UPDATE)
                        .bind("job_id", jobId)
                        .bind("job_name", jobName)
                        .bind("schedule_expression", scheduleExpression)
                        .bind("schedule_timezone_id", scheduleTimeZoneId)
                        .bind("target_object_group_id", targetObjectGroupId)
                        .bind("run_as_principal_id", runAsId)
                        .bind("description", description)
                        .execute() == 1;
            }
            catch(Exception e) {
                // Any constraint violation the accessor recognizes, such as renaming onto a name
                // already in use, is reported as that job name already existing, wrapped in
                // NestedStoreException.
                if (accessor.isConstraintViolationException(e)) {
                    throw new NestedStoreException(new CatalogMaintenanceJobAlreadyExistsException(jobName));
                }
                else {
                    // Other failures propagate unchanged.
                    throw e;
                }
            }
        });
    }

    @Override
    public Optional<UUID> getJobId(String jobName)
    {
        // Maps only the id column, so the result is empty when no job has this name.
        return accessor.execute(handle ->
                handle.createQuery(SQL_GET_ID_BY_NAME)
                        .bind("job_name", jobName)
                        .map((rs, ctx) -> accessor.getUuid(rs, "job_id"))
                        .findOne());
    }

    @Override
    public Optional<MaintenanceJobInfoEx> info(String jobName, BiFunction<JobScheduleConfig, Long, Long> nextExecutionTime)
    {
        // Same mapping as the id lookup; empty when no row matches the name or when a joined row
        // is missing.
        return accessor.execute(handle ->
                handle.createQuery(SQL_GET_BY_NAME)
                        .bind("job_name", jobName)
                        .map((rs, ctx) -> toInfo(rs, nextExecutionTime))
                        .findOne());
    }

    @Override
    public Optional<MaintenanceJobInfoEx> info(UUID jobId, BiFunction<JobScheduleConfig, Long, Long> nextExecutionTime)
    {
        // The detail query by primary key; nextExecutionTime is called once for the matched row.
        return accessor.execute(handle ->
                handle.createQuery(SQL_GET_BY_ID)
                        .bind("job_id", jobId)
                        .map((rs, ctx) -> toInfo(rs, nextExecutionTime))
                        .findOne());
    }

    @Override
    public PageData<MaintenanceJobInfoEx> list(ResultPage page,
                                               Predicate<MaintenanceJobInfoEx> predicate,
                                               List<QueryCondition> conditions,
                                               BiFunction<JobScheduleConfig, Long, Long> nextExecutionTime)
    {
        // The page processor builds SQL_LIST with the given conditions, each row is mapped through
        // toInfo, the predicate then filters mapped rows in memory, and PageData::new assembles
        // the result.
        return listPageProcessorFactory.list(accessor, page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                rs -> toInfo(rs, nextExecutionTime), predicate, PageData::new);
    }

    @Override
    public boolean updateOwnerIfExists(UUID jobId, UUID ownerId)
    {
        // Changes only owner_id, separate from updateIfExists; false when no job has this id.
        return accessor.execute(handle ->
                handle.createUpdate(SQL_UPDATE_OWNER)
                        .bind("job_id", jobId)
                        .bind("owner_id", ownerId)
                        .execute() == 1);
    }

    @Override
    public boolean deleteJob(UUID jobId)
    {
        // Deletes only the job row itself; true only when exactly one row was removed.
        return accessor.execute(handle ->
                handle.createUpdate(SQL_DELETE_BY_ID)
                        .bind("job_id", jobId)
                        .execute() == 1);
    }

    private MaintenanceJobInfoEx toInfo(ResultSet rs, BiFunction<JobScheduleConfig, Long, Long> nextExecutionTime) throws SQLException
    {
        // The schedule is built first because the same object goes into the returned info and into
        // the next-execution-time call.
        JobScheduleConfig jobScheduleConfig = new JobScheduleConfig(rs.getString("schedule_expression"), rs.getString("schedule_timezone_id"));
        // last_execution_at is read as a nullable long, so a job that has never run passes null
        // both as its last execution and as the second argument of nextExecutionTime, which
        // therefore has to accept null.
        MaintenanceJobInfo info = new MaintenanceJobInfo(
                rs.getString("job_name"),
                new MaintenanceOperationConfig(
                        rs.getString("engine_name"),
                        JdbcUtils.stringToProperties(rs.getString("engine_config")),
                        rs.getString("operation_name"),
                        JdbcUtils.stringToProperties(rs.getString("operation_parameters"))),
                jobScheduleConfig,
                rs.getString("target_object_group_name"),
                rs.getString("owner_name"),
                rs.getString("run_as_name"),
                rs.getString("description"),
                accessor.getLongOrNull(rs, "last_execution_at"),
                nextExecutionTime.apply(jobScheduleConfig, accessor.getLongOrNull(rs, "last_execution_at")));
        // Engine owner id is the only id read as optional; the others are read as plain UUIDs from
        // columns that the inner joins and the job row supply.
        return new MaintenanceJobInfoEx(
                info,
                accessor.getUuid(rs, "job_id"),
                accessor.getUuid(rs, "target_object_group_id"),
                accessor.getUuid(rs, "operation_engine_id"),
                accessor.getOptionalUuid(rs, "engine_owner_id"),
                accessor.getUuid(rs, "owner_id"),
                accessor.getUuid(rs, "run_as_principal_id"));
    }
}
