/*
 * Persists maintenance operations in the metastore_maintenance_operation table through Jdbi and
 * reads them back joined with engine, target, owner, job and policy names. An operation is
 * inserted by create or createFailed and later closed by completeActive or, in bulk, by
 * completeAllActive. A row counts as active while completed_at is null, a test used by the
 * completion updates, the active listing and the delete statement. When an operation carries a
 * policy rule, recording its failure or completion also updates the rule's per-object state in the
 * same transaction, and every read maps rows through toInfo.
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
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Update;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationInfoEx;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationPolicyContext;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.MaintenanceOperationConfig;
import ru.valvario.catalog.spi.model.MaintenanceOperationInfo;
import ru.valvario.catalog.store.MaintenanceOperationStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

import static ru.valvario.catalog.store.jdbc.JdbcUtils.propertiesToString;
import static ru.valvario.catalog.store.jdbc.JdbcUtils.stringToProperties;
import static ru.valvario.catalog.store.jdbc.JdbcUtils.stringToPropertiesOrNull;
import static ru.valvario.catalog.store.jdbc.PageSort.bigintSort;
import static ru.valvario.catalog.store.jdbc.PageSort.sort;
import static ru.valvario.catalog.store.jdbc.PageSort.uuidSort;
import static ru.valvario.catalog.store.jdbc.QueryCondition.sql;

@StoreTracingInterceptor.Traceable
public class JdbcMaintenanceOperationStore implements MaintenanceOperationStore {

    /**
     * Supplies Jdbi handles and the UUID and nullable-long column readers used when mapping rows.
     */
    private final JdbcAccessor accessor;
    /**
     * Built once in the constructor around SQL_LIST; listActive and list both page through it with
     * different conditions.
     */
    private final PageProcessorFactory<MaintenanceOperationInfoEx> listPageProcessorFactory;

    @Inject
    public JdbcMaintenanceOperationStore(JdbcAccessor accessor, CatalogStoreConfig config) {
        this.accessor = accessor;
        // Pages are ordered by started_at with operation_id as the tie-breaker, so rows with equal
        // start times still get a fixed order; each extractor reads the same value back from a
        // mapped row. The configured store maximum page size is handed to the factory as well.
        this.listPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(SQL_LIST,
                        sort(bigintSort("started_at", info -> info.info().getStartedAt()),
                                uuidSort("operation_id", info -> info.info().getOperationId()))),
                config.getStoreMaxPageSize());
    }

    @Override
    public boolean create(UUID engineId, UUID operationId, Optional<MaintenanceOperationPolicyContext> policyContext,
            String operationName, Map<String, String> operationParameters, Optional<UUID> jobId,
            Optional<UUID> targetObjectGroupId, Optional<UUID> targetObjectId, Map<String, String> engineConfig,
            UUID ownerId, long startedAt) {
        // Returns true only when exactly one row was inserted. With a policy context, the INSERT
        // ... SELECT yields zero rows, and so false, when the policy or its rule is deleted.
        // Without a policy context, the plain VALUES insert is used and no such check happens.
        return accessor.execute(handle ->
                bindCreate(handle.createUpdate(policyContext.isPresent() ? SQL_CREATE_POLICY_OPERATION : SQL_CREATE),
                        engineId, operationId, policyContext, operationName, operationParameters, jobId,
                        targetObjectGroupId, targetObjectId, engineConfig, ownerId, startedAt).execute() == 1);
    }

    /**
     * Binds every named parameter shared by SQL_CREATE and SQL_CREATE_POLICY_OPERATION. The three
     * policy columns become null when no context is given, and policy_evaluation_id is also null
     * when the context has no evaluation id. The context's objectId is not stored here; it is used
     * only for rule-state updates.
     */
    private Update bindCreate(Update update, UUID engineId, UUID operationId,
            Optional<MaintenanceOperationPolicyContext> policyContext, String operationName,
            Map<String, String> operationParameters, Optional<UUID> jobId,
            Optional<UUID> targetObjectGroupId, Optional<UUID> targetObjectId, Map<String, String> engineConfig,
            UUID ownerId, long startedAt) {
        return update
                .bind("engine_id", engineId)
                .bind("operation_id", operationId)
                .bind("operation_name", operationName)
                .bind("operation_parameters", propertiesToString(operationParameters))
                .bind("policy_id", policyContext.isPresent() ? policyContext.get().policyId() : null)
                .bind("policy_rule_id", policyContext.isPresent() ? policyContext.get().ruleId() : null)
                .bind("policy_evaluation_id", policyContext.isPresent() ? policyContext.get().evaluationId().orElse(null) : null)
                .bind("job_id", jobId.orElse(null))
                .bind("target_object_group_id", targetObjectGroupId.orElse(null))
                .bind("target_object_id", targetObjectId.orElse(null))
                .bind("engine_config", propertiesToString(engineConfig))
                .bind("owner_id", ownerId)
                .bind("started_at", startedAt);
    }

    @Override
    public void createFailed(String error, UUID engineId, UUID operationId,
            Optional<MaintenanceOperationPolicyContext> policyContext, String operationName,
            Map<String, String> operationParameters, Optional<UUID> jobId,
            Optional<UUID> targetObjectGroupId, Optional<UUID> targetObjectId, Map<String, String> engineConfig,
            UUID ownerId, long startedAt) {
        // Unlike create, a failed operation is always inserted with a plain VALUES insert, even
        // when its policy or rule has been deleted.
        accessor.useHandle(handle -> {
            if (policyContext.isPresent()) {
                // The failed row and the rule-state reset commit or roll back together, so a
                // failure in either leaves neither applied.
                handle.useTransaction(txHandle -> {
                    createFailed(txHandle, error, engineId, operationId, policyContext, operationName,
                            operationParameters, jobId, targetObjectGroupId, targetObjectId, engineConfig, ownerId, startedAt);
                    // The rule state is stamped with startedAt, because a failed operation ends at
                    // the moment it starts.
                    updateMaintenanceRuleState(txHandle, policyContext.get().ruleId(), policyContext.get().objectId(), startedAt);
                });
            } else {
                createFailed(handle, error, engineId, operationId, policyContext, operationName,
                        operationParameters, jobId, targetObjectGroupId, targetObjectId, engineConfig, ownerId, startedAt);
            }
        });
    }

    /**
     * Runs SQL_UPDATE_MAINTENANCE_RULE_STATE and ignores its row count. When the rule-object pair
     * is not currently triggered, nothing changes and no error is raised.
     */
    private void updateMaintenanceRuleState(Handle handle, UUID policyRuleId, UUID objectId, long time) {
        handle.createUpdate(SQL_UPDATE_MAINTENANCE_RULE_STATE)
                .bind("object_id", objectId)
                .bind("policy_rule_id", policyRuleId)
                .bind("executed_at", time)
                .execute();
    }

    /**
     * Binds the same parameters as bindCreate plus error. SQL_CREATE_FAILED reuses :started_at for
     * completed_at, so the row is never active.
     */
    private void createFailed(Handle handle, String error, UUID engineId, UUID operationId,
            Optional<MaintenanceOperationPolicyContext> policyContext, String operationName,
            Map<String, String> operationParameters, Optional<UUID> jobId,
            Optional<UUID> targetObjectGroupId, Optional<UUID> targetObjectId, Map<String, String> engineConfig,
            UUID ownerId, long startedAt) {
        handle.createUpdate(SQL_CREATE_FAILED)
                .bind("error", error)
                .bind("engine_id", engineId)
                .bind("operation_id", operationId)
                .bind("operation_name", operationName)
                .bind("operation_parameters", propertiesToString(operationParameters))
                .bind("policy_id", policyContext.isPresent() ? policyContext.get().policyId() : null)
                .bind("policy_rule_id", policyContext.isPresent() ? policyContext.get().ruleId() : null)
                .bind("policy_evaluation_id", policyContext.isPresent() ? policyContext.get().evaluationId().orElse(null) : null)
                .bind("job_id", jobId.orElse(null))
                .bind("target_object_group_id", targetObjectGroupId.orElse(null))
                .bind("target_object_id", targetObjectId.orElse(null))
                .bind("engine_config", propertiesToString(engineConfig))
                .bind("owner_id", ownerId)
                .bind("started_at", startedAt)
                .execute();
    }

    @Override
    public void completeActive(UUID operationId, Optional<MaintenanceOperationPolicyContext> policyContext, long completedAt,
            Optional<Map<String, String>> result, Optional<Map<String, String>> objectErrors, Optional<String> error) {
        // The rule-state update runs whether or not the operation was still active.
        // SQL_COMPLETE_ACTIVE may match zero rows while the rule state still resets if it is
        // triggered.
        accessor.useHandle(handle -> {
            if (policyContext.isPresent()) {
                // Both statements share one transaction, so the operation is never marked complete
                // without its rule state being updated, or the reverse.
                handle.useTransaction(txHandle -> {
                    updateMaintenanceRuleState(txHandle, policyContext.get().ruleId(), policyContext.get().objectId(), completedAt);
                    completeActive(txHandle, operationId, completedAt, result, objectErrors, error);
                });
            } else {
                completeActive(handle, operationId, completedAt, result, objectErrors, error);
            }
        });
    }

    /**
     * Empty result, objectErrors or error are written as null, overwriting whatever those columns
     * held. The completed_at IS NULL guard makes a second call for the same operation a no-op.
     */
    private void completeActive(Handle handle, UUID operationId, long completedAt,
            Optional<Map<String, String>> result, Optional<Map<String, String>> objectErrors, Optional<String> error) {
        handle.createUpdate(SQL_COMPLETE_ACTIVE)
                .bind("operation_id", operationId)
                .bind("completed_at", completedAt)
                .bind("result", result.map(JdbcUtils::propertiesToString).orElse(null))
                .bind("object_errors", objectErrors.map(JdbcUtils::propertiesToString).orElse(null))
                .bind("error", error.orElse(null))
                .execute();
    }

    /**
     * Closes every operation still active with the given error and time, and returns how many
     * active operations the initial query found. That count is not the sum of update counts, so an
     * operation completed concurrently between the read and its update is still counted.
     */
    @Override
    public int completeAllActive(long completedAt, String error) {
        return accessor.execute(handle -> {
            // The whole active set is read into a list before any update, so the updates do not
            // run while the query's result set is still being read.
            List<ActiveOperation> activeOperations = handle.createQuery(SQL_FIND_ALL_ACTIVE)
                    .map((rs, context) ->
                            new ActiveOperation(
                                    accessor.getUuid(rs, "operation_id"),
                                    accessor.getOptionalUuid(rs, "policy_rule_id"),
                                    accessor.getOptionalUuid(rs, "target_object_id")))
                    .list();
            for (ActiveOperation activeOperation : activeOperations) {
                // Operations created from a policy are completed in their own transaction together
                // with their rule-state update. Other operations are completed with a single
                // statement outside any explicit transaction.
                if (activeOperation.ruleId().isPresent()) {
                    UUID ruleId = activeOperation.ruleId().get();
                    // A policy operation is expected to have a target object. If target_object_id
                    // is null, orElseThrow raises NoSuchElementException, ending the loop and
                    // leaving later operations active, while earlier ones stay completed.
                    UUID objectId = activeOperation.objectId().orElseThrow();
                    handle.useTransaction(txHandle -> {
                        txHandle.createUpdate(SQL_COMPLETE_ACTIVE_WITH_ERROR)
                                .bind("operation_id", activeOperation.operationId())
                                .bind("error", error)
                                .bind("completed_at", completedAt)
                                .execute();
                        updateMaintenanceRuleState(txHandle, ruleId, objectId, completedAt);
                    });
                } else {
                    handle.createUpdate(SQL_COMPLETE_ACTIVE_WITH_ERROR)
                            .bind("operation_id", activeOperation.operationId())
                            .bind("error", error)
                            .bind("completed_at", completedAt)
                            .execute();
                }
            }
            return activeOperations.size();
        });
    }

    /**
     * Holds the three columns completeAllActive needs from SQL_FIND_ALL_ACTIVE; the rule and
     * object ids are empty when the columns are null.
     */
    record ActiveOperation(UUID operationId, Optional<UUID> ruleId, Optional<UUID> objectId) {
    }

    @Override
    public int deleteCompleted(long minCompletedAt) {
        // Returns the number of rows removed. The test is strict: with minCompletedAt 1000, a row
        // completed at 999 is deleted and one completed at 1000 is kept. Active rows have a null
        // completed_at, which never compares as less, so they are never deleted.
        return accessor.execute(handle ->
                handle.createUpdate(SQL_DELETE_COMPLETED)
                        .bind("completed_at", minCompletedAt)
                        .execute());
    }

    @Override
    public Optional<MaintenanceOperationInfoEx> info(UUID operationId) {
        // Jdbi's findOne gives an empty Optional when no row matches. The inner join on the
        // compute engine also hides an operation whose engine row is missing.
        return accessor.execute(handle ->
                handle.createQuery(SQL_INFO)
                        .bind("operation_id", operationId)
                        .map((rs, ctx) -> toInfo(rs))
                        .findOne());
    }

    @Override
    public PageData<MaintenanceOperationInfoEx> listActive(ResultPage page) {
        // The SQL condition restricts the page to active operations, and the always-true predicate
        // keeps every mapped row.
        return listPageProcessorFactory.list(accessor, page,
                (pageProcessor, handle) ->
                        pageProcessor.createQuery(handle, sql("completed_at IS NULL")),
                this::toInfo, info -> true, PageData::new);
    }

    @Override
    public PageData<MaintenanceOperationInfoEx> list(ResultPage page, Predicate<MaintenanceOperationInfoEx> predicate,
            List<QueryCondition> conditions) {
        // Caller-supplied SQL conditions narrow the query, while the predicate is handed to the
        // page processor alongside toInfo, so it is tested against mapped
        // MaintenanceOperationInfoEx values rather than raw columns.
        return listPageProcessorFactory.list(accessor, page,
                (pageProcessor, handle) ->
                        pageProcessor.createQuery(handle, conditions),
                this::toInfo, predicate, PageData::new);
    }

    /**
     * Maps one row of SQL_INFO or SQL_LIST, so both queries must keep selecting every column read
     * here under the same labels.
     */
    private MaintenanceOperationInfoEx toInfo(ResultSet rs) throws SQLException {
        // The engine's owner and the operation's owner are kept as raw ids beside the display
        // names in info, for callers that need ids rather than names.
        UUID engineId = accessor.getUuid(rs, "engine_id");
        Optional<UUID> engineOwnerId = accessor.getOptionalUuid(rs, "engine_owner_id");
        Optional<UUID> ownerId = accessor.getOptionalUuid(rs, "owner_id");
        // The target names come from left joins chained through the table. An operation with only
        // a group target, or whose table row is gone, has null catalog, namespace and object
        // names. Result and object errors stay null, not empty, when never set.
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
                rs.getString("job_name"),
                rs.getString("policy_name"),
                accessor.getOptionalUuid(rs, "policy_rule_id").orElse(null));
        return new MaintenanceOperationInfoEx(info, engineId, engineOwnerId, ownerId);
    }

    /**
     * Plain insert used by create when no policy context is given; it does no existence check on
     * any referenced row.
     */
    @Language("SQL")
    private static final String SQL_CREATE =
            """
            INSERT INTO metastore_maintenance_operation (
                engine_id,
                operation_id,
                operation_name,
                operation_parameters,
                policy_id,
                policy_rule_id,
                policy_evaluation_id,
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
                :policy_id,
                :policy_rule_id,
                :policy_evaluation_id,
                :job_id,
                :target_object_group_id,
                :target_object_id,
                :engine_config,
                :owner_id,
                :started_at)
            """;

    // Inserts nothing when the policy or its rule has been deleted
    @Language("SQL")
    private static final String SQL_CREATE_POLICY_OPERATION =
            """
            INSERT INTO metastore_maintenance_operation (
                engine_id,
                operation_id,
                operation_name,
                operation_parameters,
                policy_id,
                policy_rule_id,
                policy_evaluation_id,
                job_id,
                target_object_group_id,
                target_object_id,
                engine_config,
                owner_id,
                started_at)
            SELECT
                :engine_id,
                :operation_id,
                :operation_name,
                :operation_parameters,
                :policy_id,
                :policy_rule_id,
                :policy_evaluation_id,
                :job_id,
                :target_object_group_id,
                :target_object_id,
                :engine_config,
                :owner_id,
                :started_at
            FROM metastore_maintenance_policy p
                INNER JOIN metastore_maintenance_policy_rule r ON r.policy_id = p.policy_id
            WHERE p.policy_id = :policy_id
                AND p.deleted_at IS NULL
                AND r.policy_rule_id = :policy_rule_id
                AND r.deleted_at IS NULL
            """;

    // A failed operation is stored as already completed at its start time
    @Language("SQL")
    private static final String SQL_CREATE_FAILED =
            """
            INSERT INTO metastore_maintenance_operation (
                error,
                engine_id,
                operation_id,
                operation_name,
                operation_parameters,
                policy_id,
                policy_rule_id,
                policy_evaluation_id,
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
                :policy_id,
                :policy_rule_id,
                :policy_evaluation_id,
                :job_id,
                :target_object_group_id,
                :target_object_id,
                :engine_config,
                :owner_id,
                :started_at,
                :started_at)
            """;

    /**
     * Completes only a still-active row; the row count is ignored by the caller.
     */
    @Language("SQL")
    private static final String SQL_COMPLETE_ACTIVE =
            """
            UPDATE metastore_maintenance_operation
            SET
                completed_at = :completed_at,
                result = :result,
                object_errors = :object_errors,
                error = :error
            WHERE operation_id = :operation_id AND completed_at IS NULL
            """;

    /**
     * Selects only the columns completeAllActive needs to decide whether a rule-state update is
     * required.
     */
    @Language("SQL")
    private static final String SQL_FIND_ALL_ACTIVE =
            """
            SELECT operation_id, policy_rule_id, target_object_id
            FROM metastore_maintenance_operation
            WHERE completed_at IS NULL
            """;

    /**
     * Sets only completed_at and error, leaving result and object_errors as they were.
     */
    @Language("SQL")
    private static final String SQL_COMPLETE_ACTIVE_WITH_ERROR =
            """
            UPDATE metastore_maintenance_operation
            SET
                completed_at = :completed_at,
                error = :error
            WHERE operation_id = :operation_id AND completed_at IS NULL
            """;

    @Language("SQL")
    private static final String SQL_DELETE_COMPLETED =
            """
            DELETE FROM metastore_maintenance_operation
            WHERE completed_at < :completed_at
            """;

    /**
     * Same select and joins as SQL_LIST, filtered to one operation id. Only the compute-engine
     * join is inner, so missing group, table, owner, job or policy rows give null names rather
     * than dropping the row.
     */
    @Language("SQL")
    private static final String SQL_INFO =
            """
            SELECT
                e.owner_id engine_owner_id,
                e.engine_name engine_name,
                o.operation_id,
                o.operation_name,
                o.operation_parameters,
                e.engine_id,
                e.engine_name,
                policy.policy_name policy_name,
                job.job_name job_name,
                g.group_name target_object_group_name,
                c.catalog_name target_catalog_name,
                n.namespace_name target_namespace_name,
                t.table_name target_object_name,
                o.target_object_id,
                o.policy_rule_id policy_rule_id,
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
                LEFT JOIN metastore_maintenance_policy policy ON o.policy_id = policy.policy_id
            WHERE operation_id = :operation_id
            """;

    /**
     * Has no WHERE clause; the page processor appends the conditions and ordering passed by
     * listActive and list.
     */
    @Language("SQL")
    private static final String SQL_LIST =
            """
            SELECT
                e.owner_id engine_owner_id,
                e.engine_name engine_name,
                o.operation_id,
                o.operation_name,
                o.operation_parameters,
                e.engine_id,
                e.engine_name,
                policy.policy_name policy_name,
                job.job_name job_name,
                g.group_name target_object_group_name,
                c.catalog_name target_catalog_name,
                n.namespace_name target_namespace_name,
                t.table_name target_object_name,
                o.target_object_id,
                o.policy_rule_id policy_rule_id,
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
                LEFT JOIN metastore_maintenance_policy policy ON o.policy_id = policy.policy_id
            """;

    // Resets the trigger and snapshots the table counters at the time of the run
    @Language("SQL")
    private static final String SQL_UPDATE_MAINTENANCE_RULE_STATE =
            """
            UPDATE metastore_auto_maintenance_rule_object_state
            SET triggered = 0,
                (commit_count_at_last_run, bytes_added_at_last_run) = (
                    SELECT t.commit_count, t.bytes_added
                    FROM metastore_iceberg_table t
                    WHERE t.table_id = metastore_auto_maintenance_rule_object_state.object_id
                ),
                counters_updated_at = :executed_at,
                executed_at = :executed_at,
                execution_count = execution_count + 1
            WHERE object_id = :object_id AND policy_rule_id = :policy_rule_id
              AND triggered = 1
            """;
}
