/*
 * Stores, per table and maintenance rule, the counters seen at the last evaluation and a triggered
 * flag, and records each evaluation in a log table. Candidate searches return untriggered tables
 * whose growth or elapsed time passes at least one of the rule's guards. updateEvaluated then
 * writes a log row and upserts the state, and findTriggered lists triggered rows with no open
 * operation, oldest evaluation first. Baseline, reset, reinitialize and clear-triggered writes
 * first check that the rule row still carries the caller's pending_state_update_id, and do nothing
 * otherwise; clearPendingStateUpdate removes that id only if it still matches. Log reads join the
 * operation an evaluation started and filter it through the caller's predicates.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.common.base.Verify;
import com.google.inject.Inject;

import io.airlift.json.JsonCodec;
import io.airlift.log.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.maintenance.MaintenanceRuleCandidateObject;
import ru.valvario.catalog.core.maintenance.MaintenanceRuleTriggeredObject;
import ru.valvario.catalog.core.security.authorization.AuthorizerObjectType;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerComputeEnginePredicate;
import ru.valvario.catalog.core.security.authorization.securable.ComputeEngineInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.iceberg.table.IcebergObjectExtendedDetails;
import ru.valvario.catalog.iceberg.table.IcebergTableType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.MaintenanceOperationConfig;
import ru.valvario.catalog.spi.model.MaintenanceOperationInfo;
import ru.valvario.catalog.spi.model.MaintenancePolicyEvaluationLogItem;
import ru.valvario.catalog.spi.model.MaintenanceTrigger;
import ru.valvario.catalog.spi.model.MaintenanceTriggerEvaluationResult;
import ru.valvario.catalog.spi.model.MaintenanceTriggerEvaluationTraceEntry;
import ru.valvario.catalog.spi.model.MaintenanceTriggerGuard;
import ru.valvario.catalog.spi.model.ObjectGroupObjectInfo;
import ru.valvario.catalog.store.MaintenanceRuleStateStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

import static ru.valvario.catalog.store.jdbc.QueryCondition.eq;
import static ru.valvario.catalog.store.jdbc.QueryCondition.in;
import static ru.valvario.catalog.store.jdbc.QueryCondition.sql;

@StoreTracingInterceptor.Traceable
public class JdbcMaintenanceRuleStateStore
        implements MaintenanceRuleStateStore
{
    private static final Logger log = Logger.get(JdbcMaintenanceRuleStateStore.class);

    /**
     * Serializes the evaluation trace into one JSON text column; updateEvaluated writes it and
     * toEvaluationLogEntry reads it back.
     */
    private static final JsonCodec<List<MaintenanceTriggerEvaluationTraceEntry>> TRACE_CODEC =
            JsonCodec.listJsonCodec(MaintenanceTriggerEvaluationTraceEntry.class);

    /**
     * Base query for rule candidates; it has no WHERE of its own, because the page processor built
     * in the constructor appends the conditions. The LEFT JOIN keeps tables that have no state row
     * yet for the rule, whose s.* columns then come back NULL. Its :rule_id is bound only by the
     * guard condition's bind method.
     */
    @Language("SQL")
    private static final String SQL_FIND_RULE_CANDIDATES = """
            SELECT t.table_id,
                 t.table_name,
                 t.owner_id AS table_owner_id,
                 t.table_type,
                 t.commit_count,
                 t.bytes_added,
                 t.mv,
                 t.metadata_location,
                 t.updated_at,
                 n.namespace_id,
                 n.namespace_name,
                 n.owner_id AS namespace_owner_id,
                 c.catalog_id,
                 c.catalog_name,
                 c.owner_id AS catalog_owner_id,
                 s.commit_count_at_last_run,
                 s.bytes_added_at_last_run,
                 s.counters_updated_at
            FROM metastore_iceberg_table t
                INNER JOIN metastore_iceberg_namespace n
                    ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c
                    ON n.catalog_id = c.catalog_id
                LEFT JOIN metastore_auto_maintenance_rule_object_state s
                    ON s.object_id = t.table_id AND s.policy_rule_id = :rule_id
            """;

    /**
     * Looks a table up by its three names without joining rule state, so no result carries
     * last-run counters.
     */
    @Language("SQL")
    private static final String SQL_CANDIDATE_FOR_TRIGGER_TEST = """
            SELECT t.table_id,
                 t.table_name,
                 t.owner_id AS table_owner_id,
                 t.table_type,
                 t.commit_count,
                 t.bytes_added,
                 t.mv,
                 t.metadata_location,
                 t.updated_at,
                 n.namespace_id,
                 n.namespace_name,
                 n.owner_id AS namespace_owner_id,
                 c.catalog_id,
                 c.catalog_name,
                 c.owner_id AS catalog_owner_id
            FROM metastore_iceberg_table t
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
            WHERE c.catalog_name = :catalog_name
                AND n.namespace_name = :namespace_name
                AND t.table_name = :object_name
            """;

    /**
     * Upsert keyed by (object_id, policy_rule_id). A first evaluation inserts evaluation_count 1,
     * and later ones add one to the stored count, so a row created by a baseline insert with count
     * 0 reads 1 after its first evaluation. Both counters_updated_at and evaluated_at take the
     * evaluation completion time.
     */
    @Language("SQL")
    private static final String SQL_UPDATE_EVALUATED = """
            INSERT INTO metastore_auto_maintenance_rule_object_state (
                object_id,
                policy_rule_id,
                commit_count_at_last_run,
                bytes_added_at_last_run,
                triggered,
                last_evaluation_id,
                evaluated_at,
                counters_updated_at,
                evaluation_count)
            VALUES (
                :object_id,
                :policy_rule_id,
                :commit_count_at_last_run,
                :bytes_added_at_last_run,
                :triggered,
                :last_evaluation_id,
                :evaluated_at,
                :evaluated_at,
                1)
            ON CONFLICT (object_id, policy_rule_id) DO UPDATE
            SET commit_count_at_last_run = :commit_count_at_last_run,
                bytes_added_at_last_run = :bytes_added_at_last_run,
                triggered = :triggered,
                last_evaluation_id = :last_evaluation_id,
                counters_updated_at = :evaluated_at,
                evaluated_at = :evaluated_at,
                evaluation_count = metastore_auto_maintenance_rule_object_state.evaluation_count + 1
            """;

    /**
     * Prefix only: callers append a join or WHERE clause, the object-type filter and ON CONFLICT
     * DO NOTHING. New rows copy the table's current counters as the last-run values, with
     * triggered 0 and evaluation_count 0, so guards measure growth from the baseline time onward.
     */
    @Language("SQL")
    private static final String SQL_INITIALIZE_BASELINE_BULK = """
        INSERT INTO metastore_auto_maintenance_rule_object_state (
            object_id,
            policy_rule_id,
            commit_count_at_last_run,
            bytes_added_at_last_run,
            triggered,
            evaluated_at,
            counters_updated_at,
            evaluation_count)
        SELECT t.table_id, :rule_id, t.commit_count, t.bytes_added, 0, :current_time, :current_time, 0
        FROM metastore_iceberg_table t
        """;

    /**
     * Nulls the last-run counters of every state row of the rule. guardCondition reads NULL
     * counters as 0 and a NULL counters_updated_at as enough time elapsed, so after this each
     * table meets every guard of the rule at its next candidate search.
     */
    @Language("SQL")
    private static final String SQL_RESET_EVALUATION_STATE = """
            UPDATE metastore_auto_maintenance_rule_object_state
            SET commit_count_at_last_run = NULL,
                bytes_added_at_last_run = NULL,
                counters_updated_at = NULL
            WHERE policy_rule_id = :rule_id
            """;

    /**
     * Same as the reset above, and also lowers the triggered flag so the rows become candidates
     * again instead of staying queued.
     */
    @Language("SQL")
    private static final String SQL_RESET_EVALUATION_STATE_CLEAR_TRIGGERED = """
            UPDATE metastore_auto_maintenance_rule_object_state
            SET commit_count_at_last_run = NULL,
                bytes_added_at_last_run = NULL,
                counters_updated_at = NULL,
                triggered = 0
            WHERE policy_rule_id = :rule_id
            """;

    /**
     * Copies each table's current counters into the rule's state rows, matched on object_id, so
     * guards start counting again from currentTime; the variant below additionally sets triggered
     * to 0.
     */
    @Language("SQL")
    private static final String SQL_REINITIALIZE_EVALUATION_STATE = """
            UPDATE metastore_auto_maintenance_rule_object_state
            SET commit_count_at_last_run = t.commit_count,
                bytes_added_at_last_run = t.bytes_added,
                counters_updated_at = :current_time
            FROM metastore_iceberg_table t
            WHERE policy_rule_id = :rule_id AND t.table_id = object_id
            """;

    @Language("SQL")
    private static final String SQL_REINITIALIZE_EVALUATION_STATE_CLEAR_TRIGGERED = """
            UPDATE metastore_auto_maintenance_rule_object_state
            SET commit_count_at_last_run = t.commit_count,
                bytes_added_at_last_run = t.bytes_added,
                counters_updated_at = :current_time,
                triggered = 0
            FROM metastore_iceberg_table t
            WHERE policy_rule_id = :rule_id AND t.table_id = object_id
            """;

    /**
     * Lowers only flags that are raised, leaving counters and timestamps as they are.
     */
    @Language("SQL")
    private static final String SQL_CLEAR_PENDING_TRIGGERED = """
            UPDATE metastore_auto_maintenance_rule_object_state
            SET triggered = 0
            WHERE policy_rule_id = :rule_id AND triggered = 1
            """;

    /**
     * Compare-and-clear: the rule row is updated only while its pending_state_update_id still
     * equals the caller's, so a different id stored on the row is left in place.
     */
    @Language("SQL")
    private static final String SQL_CLEAR_PENDING_STATE_UPDATE = """
            UPDATE metastore_maintenance_policy_rule
            SET pending_state_action = 0,
                pending_clear_triggered = 0,
                pending_state_update_id = NULL
            WHERE policy_rule_id = :rule_id AND pending_state_update_id = :pending_state_update_id
            """;

    /**
     * Returns a row only while the rule still carries the given pending id;
     * checkPendingStateUpdate treats any returned row as a match.
     */
    @Language("SQL")
    private static final String SQL_CHECK_PENDING_STATE_UPDATE = """
            SELECT 1 FROM metastore_maintenance_policy_rule
            WHERE policy_rule_id = :rule_id AND pending_state_update_id = :pending_state_update_id
            """;

    /**
     * Triggered-state listing; conditions and ordering are added by the page processor. The INNER
     * JOIN on the rule drops rows of rules with deleted_at set. The LEFT JOIN finds an operation
     * for the same rule and object that has not completed, so a NULL o.operation_id means none is
     * running.
     */
    @Language("SQL")
    private static final String SQL_FIND_TRIGGERED = """
            SELECT
                s.last_evaluation_id,
                s.evaluated_at,
                s.object_id,
                s.policy_rule_id,
                r.policy_id,
                c.catalog_name,
                n.namespace_name,
                t.table_name object_name
            FROM metastore_auto_maintenance_rule_object_state s
                INNER JOIN metastore_maintenance_policy_rule r ON s.policy_rule_id = r.policy_rule_id AND r.deleted_at IS NULL
                INNER JOIN metastore_iceberg_table t ON s.object_id = t.table_id
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                LEFT JOIN metastore_maintenance_operation o
                    ON (o.policy_rule_id = s.policy_rule_id AND o.target_object_id = s.object_id AND o.completed_at IS NULL)
            """;

    /**
     * One row per evaluation; evaluation_id is generated in updateEvaluated and also stored as the
     * state row's last_evaluation_id.
     */
    @Language("SQL")
    private static final String SQL_INSERT_EVALUATION_LOG = """
            INSERT INTO metastore_maintenance_policy_evaluation_log (
                evaluation_id,
                object_id,
                policy_rule_id,
                policy_id,
                triggered,
                started_at,
                completed_at,
                condition,
                guard_commits_added,
                guard_bytes_added,
                guard_time_elapsed,
                actual_commits_added,
                actual_bytes_added,
                actual_time_elapsed,
                evaluation_error,
                evaluation_trace)
            VALUES (
                :evaluation_id,
                :object_id,
                :policy_rule_id,
                :policy_id,
                :triggered,
                :started_at,
                :completed_at,
                :condition,
                :guard_commits_added,
                :guard_bytes_added,
                :guard_time_elapsed,
                :actual_commits_added,
                :actual_bytes_added,
                :actual_time_elapsed,
                :evaluation_error,
                :evaluation_trace)
            """;

    /**
     * Evaluation log listing joined to the catalog, namespace and table path for authorization.
     * Through the LEFT JOINs it also reaches the operation started by the evaluation, its engine
     * and the owner's name; the op_* columns are NULL when there is no such operation. Conditions
     * and ordering come from the page processor.
     */
    @Language("SQL")
    private static final String SQL_LIST_EVALUATION_LOG = """
            SELECT
                el.evaluation_id,
                el.policy_rule_id,
                el.triggered,
                el.started_at,
                el.completed_at,
                el.condition,
                el.evaluation_error,
                el.evaluation_trace,
                el.guard_commits_added,
                el.guard_bytes_added,
                el.guard_time_elapsed,
                el.actual_commits_added,
                el.actual_bytes_added,
                el.actual_time_elapsed,
                mp.policy_name,
                t.table_id,
                t.table_name,
                t.table_type,
                t.mv,
                t.owner_id AS table_owner_id,
                n.namespace_id,
                n.namespace_name,
                n.owner_id AS namespace_owner_id,
                c.catalog_id,
                c.catalog_name,
                c.owner_id AS catalog_owner_id,
                mo.operation_id AS op_operation_id,
                mo.operation_name AS op_operation_name,
                mo.operation_parameters AS op_operation_parameters,
                e.engine_name AS op_engine_name,
                mo.engine_config AS op_engine_config,
                mo.owner_id op_owner_id,
                p.principal_name op_owner_name,
                mo.started_at AS op_started_at,
                mo.completed_at AS op_completed_at,
                mo.result AS op_result,
                mo.object_errors AS op_object_errors,
                mo.error AS op_error,
                e.engine_id AS op_engine_id,
                e.owner_id AS op_engine_owner_id
            FROM metastore_maintenance_policy_evaluation_log el
                INNER JOIN metastore_maintenance_policy mp ON el.policy_id = mp.policy_id
                INNER JOIN metastore_iceberg_table t ON el.object_id = t.table_id
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                LEFT JOIN metastore_maintenance_operation mo ON mo.policy_evaluation_id = el.evaluation_id
                LEFT JOIN metastore_compute_engine e ON mo.engine_id = e.engine_id
                LEFT JOIN metastore_principal p ON mo.owner_id = p.principal_id
            """;

    /**
     * Same column list as the listing above, restricted to one evaluation_id, so
     * toEvaluationLogEntry maps rows of both queries.
     */
    @Language("SQL")
    private static final String SQL_GET_EVALUATION_LOG_ITEM = """
            SELECT
                el.evaluation_id,
                el.policy_rule_id,
                el.triggered,
                el.started_at,
                el.completed_at,
                el.condition,
                el.evaluation_error,
                el.evaluation_trace,
                el.guard_commits_added,
                el.guard_bytes_added,
                el.guard_time_elapsed,
                el.actual_commits_added,
                el.actual_bytes_added,
                el.actual_time_elapsed,
                mp.policy_name,
                t.table_id,
                t.table_name,
                t.table_type,
                t.mv,
                t.owner_id AS table_owner_id,
                n.namespace_id,
                n.namespace_name,
                n.owner_id AS namespace_owner_id,
                c.catalog_id,
                c.catalog_name,
                c.owner_id AS catalog_owner_id,
                mo.operation_id AS op_operation_id,
                mo.operation_name AS op_operation_name,
                mo.operation_parameters AS op_operation_parameters,
                e.engine_name AS op_engine_name,
                mo.engine_config AS op_engine_config,
                mo.owner_id op_owner_id,
                p.principal_name op_owner_name,
                mo.started_at AS op_started_at,
                mo.completed_at AS op_completed_at,
                mo.result AS op_result,
                mo.object_errors AS op_object_errors,
                mo.error AS op_error,
                e.engine_id AS op_engine_id,
                e.owner_id AS op_engine_owner_id
            FROM metastore_maintenance_policy_evaluation_log el
                INNER JOIN metastore_maintenance_policy mp ON el.policy_id = mp.policy_id
                INNER JOIN metastore_iceberg_table t ON el.object_id = t.table_id
                INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                LEFT JOIN metastore_maintenance_operation mo ON mo.policy_evaluation_id = el.evaluation_id
                LEFT JOIN metastore_compute_engine e ON mo.engine_id = e.engine_id
                LEFT JOIN metastore_principal p ON mo.owner_id = p.principal_id
            WHERE el.evaluation_id = :evaluation_id""";

    /**
     * Counts queued work: triggered rows of rules without deleted_at that have no open operation.
     * Unlike findTriggered, it applies no policy filter and ignores the pending-state flags.
     */
    @Language("SQL")
    private static final String SQL_COUNT_TRIGGERED = """
            SELECT COUNT(*)
            FROM metastore_auto_maintenance_rule_object_state s
                INNER JOIN metastore_maintenance_policy_rule r ON s.policy_rule_id = r.policy_rule_id AND r.deleted_at IS NULL
                LEFT JOIN metastore_maintenance_operation o
                    ON (o.policy_rule_id = s.policy_rule_id AND o.target_object_id = s.object_id AND o.completed_at IS NULL)
            WHERE s.triggered = 1 AND o.operation_id IS NULL
            """;

    /**
     * Same filter as the count; MIN yields a single NULL row when nothing is queued.
     */
    @Language("SQL")
    private static final String SQL_OLDEST_QUEUED_TRIGGERED_TIMESTAMP = """
            SELECT MIN(s.evaluated_at)
            FROM metastore_auto_maintenance_rule_object_state s
                INNER JOIN metastore_maintenance_policy_rule r ON s.policy_rule_id = r.policy_rule_id AND r.deleted_at IS NULL
                LEFT JOIN metastore_maintenance_operation o
                    ON (o.policy_rule_id = s.policy_rule_id AND o.target_object_id = s.object_id AND o.completed_at IS NULL)
            WHERE s.triggered = 1 AND o.operation_id IS NULL
            """;

    /**
     * Supplies the JDBI handles and the column helpers, constraint-violation check and
     * batch-delete SQL used below.
     */
    private final JdbcAccessor accessor;

    /**
     * Each factory pairs a base query with its sort keys and the configured page-size cap; each
     * sort column is paired with a getter that reads the same value from a mapped row.
     */
    private final PageProcessorFactory<MaintenanceRuleCandidateObject> candidatesPageProcessorFactory;
    private final PageProcessorFactory<MaintenanceRuleTriggeredObject> triggeredPageProcessorFactory;
    private final PageProcessorFactory<EvaluationLogEntry> evaluationLogPageProcessorFactory;

    @Inject
    public JdbcMaintenanceRuleStateStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;

        // Candidates are ordered by table id alone. The state join matches at most one row per
        // table, since (object_id, policy_rule_id) is the conflict key of the upserts.
        this.candidatesPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(SQL_FIND_RULE_CANDIDATES,
                        PageSort.sort(PageSort.uuidSort("t.table_id", MaintenanceRuleCandidateObject::objectId))),
                config.getStoreMaxPageSize());
        // Oldest evaluations come first; object id and rule id give rows evaluated at the same
        // moment a fixed order.
        this.triggeredPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(SQL_FIND_TRIGGERED,
                        PageSort.sortAsc(
                                PageSort.bigintSort("s.evaluated_at", MaintenanceRuleTriggeredObject::evaluatedAt),
                                PageSort.uuidSort("s.object_id", MaintenanceRuleTriggeredObject::objectId),
                                PageSort.uuidSort("s.policy_rule_id", MaintenanceRuleTriggeredObject::ruleId))),
                config.getStoreMaxPageSize());
        // The log is ordered by completion time, with the evaluation id breaking ties;
        // EvaluationLogEntry keeps both values next to the mapped item for these getters.
        this.evaluationLogPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(SQL_LIST_EVALUATION_LOG,
                        PageSort.sort(
                                PageSort.bigintSort("el.completed_at", EvaluationLogEntry::completedAt),
                                PageSort.uuidSort("el.evaluation_id", EvaluationLogEntry::evaluationId))),
                config.getStoreMaxPageSize());
    }

    @Override
    public int countQueuedTriggered()
    {
        // Returns the single COUNT(*) value, which is 0 when nothing is queued.
        return accessor.execute(handle -> handle.createQuery(SQL_COUNT_TRIGGERED)
                .map((rs, ctx) -> rs.getInt(1))
                .one());
    }

    @Override
    public OptionalLong oldestQueuedTriggeredTimestamp()
    {
        return accessor.execute(handle -> {
            Long value = handle.createQuery(SQL_OLDEST_QUEUED_TRIGGERED_TIMESTAMP)
                    .map((rs, ctx) -> {
                        // getLong returns 0 for SQL NULL, so wasNull is what tells an empty queue
                        // apart from a stored timestamp of 0.
                        long v = rs.getLong(1);
                        return rs.wasNull() ? null : v;
                    })
                    .one();
            return value != null ? OptionalLong.of(value) : OptionalLong.empty();
        });
    }

    @Override
    public PageData<MaintenanceRuleCandidateObject> findCandidatesForCatalog(
            CandidatesSearchParams searchParams,
            UUID catalogId,
            ResultPage page)
    {
        // The three candidate searches differ only in the first condition; here it scopes the
        // search to a catalog through the namespace's catalog_id. The COALESCE keeps tables that
        // have no state row for the rule and skips ones already triggered. guardCondition must
        // stay in the list, because it is the only condition that binds the :rule_id used by the
        // base query's join.
        List<QueryCondition> conditions = List.of(
                eq("n.catalog_id", catalogId, "catalog_id"),
                sql("(COALESCE(s.triggered, 0) = 0)"),
                objectTypeCondition(searchParams.supportedObjectTypes()),
                guardCondition(searchParams.ruleId(), searchParams.guard(), searchParams.currentTime()));

        // Each row becomes a candidate stamped with the search's policy and rule ids, and
        // searchParams.predicate() is passed as the row filter next to the mapper.
        return candidatesPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                rs -> toCandidateObject(rs, searchParams.policyId(), searchParams.ruleId()),
                searchParams.predicate(),
                PageData::new);
    }

    @Override
    public PageData<MaintenanceRuleCandidateObject> findCandidatesForNamespace(
            CandidatesSearchParams searchParams,
            UUID namespaceId,
            ResultPage page)
    {
        // Same as the catalog search, scoped by the table's own namespace_id.
        List<QueryCondition> conditions = List.of(
                eq("t.namespace_id", namespaceId, "namespace_id"),
                sql("(COALESCE(s.triggered, 0) = 0)"),
                objectTypeCondition(searchParams.supportedObjectTypes()),
                guardCondition(searchParams.ruleId(), searchParams.guard(), searchParams.currentTime()));

        return candidatesPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                rs -> toCandidateObject(rs, searchParams.policyId(), searchParams.ruleId()),
                searchParams.predicate(),
                PageData::new);
    }

    @Override
    public PageData<MaintenanceRuleCandidateObject> findCandidatesForObjects(
            CandidatesSearchParams searchParams,
            Collection<UUID> objectIds,
            ResultPage page)
    {
        // Same as the catalog search, scoped to the listed table ids.
        List<QueryCondition> conditions = List.of(
                in("t.table_id", objectIds, "object_ids"),
                sql("(COALESCE(s.triggered, 0) = 0)"),
                objectTypeCondition(searchParams.supportedObjectTypes()),
                guardCondition(searchParams.ruleId(), searchParams.guard(), searchParams.currentTime()));

        return candidatesPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                rs -> toCandidateObject(rs, searchParams.policyId(), searchParams.ruleId()),
                searchParams.predicate(),
                PageData::new);
    }

    @Override
    public Optional<MaintenanceRuleCandidateObject> candidateForTriggerTest(
            String catalogName,
            String namespaceName,
            String objectName)
    {
        // findFirst yields an empty Optional when no table matches all three names; the policy,
        // rule and last-run fields of a result are null.
        return accessor.execute(handle ->
                handle.createQuery(SQL_CANDIDATE_FOR_TRIGGER_TEST)
                        .bind("catalog_name", catalogName)
                        .bind("namespace_name", namespaceName)
                        .bind("object_name", objectName)
                        .map((rs, ctx) -> toCandidateObjectForTriggerTest(rs))
                        .findFirst());
    }

    @Override
    public void updateEvaluated(
            String condition,
            MaintenanceRuleCandidateObject candidate,
            MaintenanceTriggerGuard guard,
            MaintenanceTriggerEvaluationResult evaluationResult)
    {
        // Null and empty trace lists are both stored as NULL, and toEvaluationLogEntry turns NULL
        // back into an empty list, so both read back the same way.
        String evaluationTrace = (evaluationResult.getTraceEntries() != null && !evaluationResult.getTraceEntries().isEmpty())
                ? TRACE_CODEC.toJson(evaluationResult.getTraceEntries())
                : null;

        accessor.useHandle(handle -> {
            // Generated before either write, so the log row and the state row's last_evaluation_id
            // carry the same id.
            UUID evaluationId = UUID.randomUUID();

            // Deltas since the last run, stored in the log next to the guard thresholds. Example:
            // a current commit count of 15 with 10 at the last run records 5; with no last-run
            // value all 15 count, matching the COALESCE to 0 in guardCondition. With no last-run
            // time the elapsed time is recorded as 0.
            long commitsAdded = candidate.lastRunCommitCount() != null
                    ? candidate.currentCommitCount() - candidate.lastRunCommitCount()
                    : candidate.currentCommitCount();
            long bytesAdded = candidate.lastRunBytesWritten() != null
                    ? candidate.currentBytesAdded() - candidate.lastRunBytesWritten()
                    : candidate.currentBytesAdded();
            long timeElapsed = candidate.lastRunAt() != null
                    ? evaluationResult.getStartedAt() - candidate.lastRunAt()
                    : 0;

            // The log insert runs before the state upsert, whose last_evaluation_id points at it.
            // The upsert stores the candidate's current counters as the new last-run values, so
            // the next guard check measures from this evaluation. If either statement raises a
            // constraint violation, the exception is logged at debug and the method returns
            // normally; any other exception is rethrown.
            try {
                // insert evaluation log entry
                handle.createUpdate(SQL_INSERT_EVALUATION_LOG)
                        .bind("evaluation_id", evaluationId)
                        .bind("object_id", candidate.objectId())
                        .bind("policy_rule_id", candidate.ruleId())
                        .bind("policy_id", candidate.policyId())
                        .bind("triggered", evaluationResult.getTriggered() ? 1 : 0)
                        .bind("started_at", evaluationResult.getStartedAt())
                        .bind("completed_at", evaluationResult.getCompletedAt())
                        .bind("guard_commits_added", guard.getCommitsAdded())
                        .bind("guard_bytes_added", guard.getBytesAdded())
                        .bind("guard_time_elapsed", guard.getTimeElapsed())
                        .bind("actual_commits_added", commitsAdded)
                        .bind("actual_bytes_added", bytesAdded)
                        .bind("actual_time_elapsed", timeElapsed)
                        .bind("condition", condition)
                        .bind("evaluation_error", evaluationResult.getError())
                        .bind("evaluation_trace", evaluationTrace)
                        .execute();

                // update evaluation state
                handle.createUpdate(SQL_UPDATE_EVALUATED)
                        .bind("object_id", candidate.objectId())
                        .bind("policy_rule_id", candidate.ruleId())
                        .bind("commit_count_at_last_run", candidate.currentCommitCount())
                        .bind("bytes_added_at_last_run", candidate.currentBytesAdded())
                        .bind("triggered", evaluationResult.getTriggered() ? 1 : 0)
                        .bind("last_evaluation_id", evaluationId)
                        .bind("evaluated_at", evaluationResult.getCompletedAt())
                        .execute();
            }
            catch (Exception e) {
                // The accessor decides what counts as a constraint violation; everything else
                // reaches the caller unchanged.
                if (!accessor.isConstraintViolationException(e)) {
                    throw e;
                }
                log.debug(e, "Failed to update maintenance rule state for rule %s, object %s", candidate.ruleId(), candidate.objectId());
            }
        });
    }

    @Override
    public PageData<MaintenanceRuleTriggeredObject> findTriggered(ResultPage page, Set<UUID> policyIds)
    {
        // An empty policy set fails with VerifyException before any query runs.
        Verify.verify(!policyIds.isEmpty());

        // A row is listed when it is triggered, has no running operation for the same rule and
        // object, and its rule has neither a pending state action nor a pending clear; the IN
        // condition limits it to the caller's policies.
        List<QueryCondition> conditions = List.of(
                sql("s.triggered = 1"),
                sql("o.operation_id IS NULL"),
                sql("r.pending_state_action = 0"),
                sql("r.pending_clear_triggered = 0"),
                in("r.policy_id", policyIds, "policy_ids"));

        // Every mapped row is kept, since the filter always returns true.
        return triggeredPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                this::toTriggeredObject,
                rule -> true,
                PageData::new);
    }

    @Override
    public PageData<MaintenancePolicyEvaluationLogItem> listEvaluationLog(
            Set<UUID> policyRuleIds,
            ResultPage page,
            Predicate<ObjectInternalSecurable> objectListPredicate,
            AuthorizerComputeEnginePredicate operationListPredicate)
    {
        // An empty rule set fails with VerifyException instead of running a query with an empty IN
        // list.
        Verify.verify(!policyRuleIds.isEmpty());
        QueryCondition condition = in("el.policy_rule_id", policyRuleIds, "policy_rule_ids");
        // Rows are mapped with the operation predicate applied, then filtered by
        // objectListPredicate on each entry's securable, and finally reduced to the log items. The
        // wrapper entries exist only for sorting and this filter.
        return evaluationLogPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, condition),
                rs -> toEvaluationLogEntry(operationListPredicate, rs),
                entry -> objectListPredicate.test(entry.securable()),
                (list, pageToken, prevPageToken) -> new PageData<>(
                        list.stream().map(EvaluationLogEntry::item).toList(),
                        pageToken,
                        prevPageToken));
    }

    @Override
    public PageData<MaintenancePolicyEvaluationLogItem> listIcebergObjectEvaluationLog(
            UUID objectId,
            Optional<UUID> policyRuleId,
            ResultPage page,
            Predicate<ObjectInternalSecurable> objectListPredicate,
            AuthorizerComputeEnginePredicate operationListPredicate)
    {
        // Without a rule id, the object's log under every rule is listed.
        QueryCondition objectCondition = eq("el.object_id", objectId, "object_id");
        List<QueryCondition> conditions = policyRuleId
                .map(ruleId -> List.of(objectCondition,
                        eq("el.policy_rule_id", ruleId, "policy_rule_id")))
                .orElse(List.of(objectCondition));
        return evaluationLogPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                rs -> toEvaluationLogEntry(operationListPredicate, rs),
                entry -> objectListPredicate.test(entry.securable()),
                (list, pageToken, prevPageToken) -> new PageData<>(
                        list.stream().map(EvaluationLogEntry::item).toList(),
                        pageToken,
                        prevPageToken));
    }

    @Override
    public Optional<MaintenancePolicyEvaluationLogItem> getEvaluationLogItem(
            UUID evaluationId,
            Consumer<ObjectInternalSecurable> authorizer,
            AuthorizerComputeEnginePredicate operationListPredicate)
    {
        // findFirst returns empty for an unknown id, and then the authorizer is never called.
        Optional<EvaluationLogEntry> entry = accessor.execute(handle -> {
            return handle.createQuery(SQL_GET_EVALUATION_LOG_ITEM)
                    .bind("evaluation_id", evaluationId)
                    .map((rs, ctx) -> toEvaluationLogEntry(operationListPredicate, rs))
                    .findFirst();
        });
        if (entry.isEmpty()) {
            return Optional.empty();
        }
        EvaluationLogEntry e = entry.get();
        // The authorizer runs before the item is returned; an exception it throws propagates, and
        // the item is not returned.
        authorizer.accept(e.securable());
        return Optional.of(e.item());
    }

    @Override
    public void initializeBaselineForCatalog(UUID ruleId, UUID catalogId, Set<ValvaRioIcebergObjectType> supportedObjectTypes, long currentTime, UUID pendingStateUpdateId)
    {
        // Catalog scope needs the namespace join because catalog_id lives on the namespace. The
        // base SQL ends with a newline, so the appended text starts a new clause. Example: for
        // TABLE alone, the type filter adds "(t.table_type = 0 AND t.mv = 0)".
        String sql = SQL_INITIALIZE_BASELINE_BULK +
                "INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id " +
                "WHERE n.catalog_id = :catalog_id AND " + objectTypeConditionSql(supportedObjectTypes) +
                " ON CONFLICT (object_id, policy_rule_id) DO NOTHING";

        accessor.useHandle(handle -> {
            // If the rule no longer carries this pending id, the method returns without inserting.
            // DO NOTHING leaves any existing state row of the rule as it is.
            if (!checkPendingStateUpdate(handle, ruleId, pendingStateUpdateId)) {
                return;
            }

            handle.createUpdate(sql)
                    .bind("rule_id", ruleId)
                    .bind("current_time", currentTime)
                    .bind("catalog_id", catalogId)
                    .execute();
        });
    }

    @Override
    public void initializeBaselineForNamespace(UUID ruleId, UUID namespaceId, Set<ValvaRioIcebergObjectType> supportedObjectTypes, long currentTime, UUID pendingStateUpdateId)
    {
        // Same as the catalog variant, filtered directly on the table's namespace_id, so no join
        // is needed.
        String sql = SQL_INITIALIZE_BASELINE_BULK +
                "WHERE t.namespace_id = :namespace_id AND " + objectTypeConditionSql(supportedObjectTypes) +
                " ON CONFLICT (object_id, policy_rule_id) DO NOTHING";

        accessor.useHandle(handle -> {
            if (!checkPendingStateUpdate(handle, ruleId, pendingStateUpdateId)) {
                return;
            }

            handle.createUpdate(sql)
                    .bind("rule_id", ruleId)
                    .bind("current_time", currentTime)
                    .bind("namespace_id", namespaceId)
                    .execute();
        });
    }

    @Override
    public void initializeBaselineForObjects(UUID ruleId, Collection<UUID> objectIds, Set<ValvaRioIcebergObjectType> supportedObjectTypes, long currentTime, Optional<UUID> pendingStateUpdateId)
    {
        // Returns before building an IN list with no entries.
        if (objectIds.isEmpty()) {
            return;
        }

        String sql = SQL_INITIALIZE_BASELINE_BULK +
                "WHERE t.table_id IN (<object_ids>) AND " + objectTypeConditionSql(supportedObjectTypes) +
                " ON CONFLICT (object_id, policy_rule_id) DO NOTHING";

        accessor.useHandle(handle -> {
            // With no pending id the insert runs without a check; with one, it runs only while the
            // rule still carries that id.
            if (pendingStateUpdateId.isPresent() && !checkPendingStateUpdate(handle, ruleId, pendingStateUpdateId.get())) {
                return;
            }

            // The ids are bound as a list that fills the <object_ids> placeholder in the IN
            // clause.
            handle.createUpdate(sql)
                    .bindList("object_ids", List.copyOf(objectIds))
                    .bind("rule_id", ruleId)
                    .bind("current_time", currentTime)
                    .execute();
        });
    }

    @Override
    public boolean resetEvaluationState(UUID policyRuleId, boolean clearTriggered, UUID pendingStateUpdateId)
    {
        // clearTriggered picks the statement that also lowers the triggered flags.
        String sql = clearTriggered ? SQL_RESET_EVALUATION_STATE_CLEAR_TRIGGERED : SQL_RESET_EVALUATION_STATE;

        // Returns false without writing when the pending id no longer matches, and true after the
        // update, whatever number of rows it touched.
        return accessor.execute(handle -> {
            if (!checkPendingStateUpdate(handle, policyRuleId, pendingStateUpdateId)) {
                return false;
            }

            handle.createUpdate(sql)
                    .bind("rule_id", policyRuleId)
                    .execute();
            return true;
        });
    }

    @Override
    public boolean reinitializeEvaluationState(UUID policyRuleId, long currentTime, boolean clearTriggered, UUID pendingStateUpdateId)
    {
        // clearTriggered picks the statement that also lowers the triggered flags; currentTime
        // becomes the new counters_updated_at.
        String sql = clearTriggered ? SQL_REINITIALIZE_EVALUATION_STATE_CLEAR_TRIGGERED : SQL_REINITIALIZE_EVALUATION_STATE;

        // Same pending-id check and return values as resetEvaluationState.
        return accessor.execute(handle -> {
            if (!checkPendingStateUpdate(handle, policyRuleId, pendingStateUpdateId)) {
                return false;
            }

            handle.createUpdate(sql)
                    .bind("rule_id", policyRuleId)
                    .bind("current_time", currentTime)
                    .execute();
            return true;
        });
    }

    @Override
    public boolean clearPendingTriggered(UUID policyRuleId, UUID pendingStateUpdateId)
    {
        return accessor.execute(handle -> {
            // Returns true whenever the pending id matched, even when no flag was raised.
            if (checkPendingStateUpdate(handle, policyRuleId, pendingStateUpdateId)) {
                handle.createUpdate(SQL_CLEAR_PENDING_TRIGGERED)
                        .bind("rule_id", policyRuleId)
                        .execute();
                return true;
            }
            return false;
        });
    }

    @Override
    public boolean clearPendingStateUpdate(UUID policyRuleId, UUID pendingStateUpdateId)
    {
        // Runs the compare-and-clear on its own handle and reports whether the id was removed.
        return accessor.execute(handle -> clearPendingStateUpdate(handle, policyRuleId, pendingStateUpdateId));
    }

    @Override
    public int deleteOldEvaluationLog(long minCompletedAt, int batchSize)
    {
        // The delete SQL text comes from the accessor; this method binds the cutoff and batch_size
        // and returns the affected row count that execute reports.
        return accessor.execute(handle -> handle.createUpdate(accessor.deleteBatchSql(
                        "metastore_maintenance_policy_evaluation_log",
                        "completed_at < :min_completed_at"))
                .bind("min_completed_at", minCompletedAt)
                .bind("batch_size", batchSize)
                .execute());
    }

    @Override
    public int deleteRuleStateBatch(UUID ruleId, int batchSize)
    {
        // Same batch shape for a rule's state rows, which the candidate searches and findTriggered
        // read.
        return accessor.execute(handle -> handle.createUpdate(accessor.deleteBatchSql(
                        "metastore_auto_maintenance_rule_object_state",
                        "policy_rule_id = :rule_id"))
                .bind("rule_id", ruleId)
                .bind("batch_size", batchSize)
                .execute());
    }

    @Override
    public int deleteRuleEvaluationLogBatch(UUID ruleId, int batchSize)
    {
        // Same batch shape for the log rows of one rule.
        return accessor.execute(handle -> handle.createUpdate(accessor.deleteBatchSql(
                        "metastore_maintenance_policy_evaluation_log",
                        "policy_rule_id = :rule_id"))
                .bind("rule_id", ruleId)
                .bind("batch_size", batchSize)
                .execute());
    }

    private boolean clearPendingStateUpdate(Handle handle, UUID policyRuleId, UUID pendingStateUpdateId)
    {
        // True only when exactly one rule row matched both the rule id and the pending id; false
        // when the id was already cleared or replaced.
        return handle.createUpdate(SQL_CLEAR_PENDING_STATE_UPDATE)
                .bind("rule_id", policyRuleId)
                .bind("pending_state_update_id", pendingStateUpdateId)
                .execute() == 1;
    }

    private boolean checkPendingStateUpdate(Handle handle, UUID policyRuleId, UUID pendingStateUpdateId)
    {
        // Maps the SELECT 1 row to Integer and reports only whether it exists.
        return handle.createQuery(SQL_CHECK_PENDING_STATE_UPDATE)
                .bind("rule_id", policyRuleId)
                .bind("pending_state_update_id", pendingStateUpdateId)
                .mapTo(Integer.class)
                .findOne().isPresent();
    }

    private static QueryCondition objectTypeCondition(Set<ValvaRioIcebergObjectType> supportedTypes)
    {
        // Wraps the fragment as a condition that binds no parameters.
        return sql(objectTypeConditionSql(supportedTypes));
    }

    /**
     * Type filter shared by candidate searches and baseline inserts: every branch requires
     * table_type = 0, and the mv column splits that set. A set that holds neither TABLE nor
     * VALVARIO_MATERIALIZED_VIEW throws IllegalStateException.
     */
    private static String objectTypeConditionSql(Set<ValvaRioIcebergObjectType> supportedTypes)
    {
        boolean supportsTable = supportedTypes.contains(ValvaRioIcebergObjectType.TABLE);
        boolean supportsMv = supportedTypes.contains(ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW);

        if (supportsTable && supportsMv) {
            // With both types accepted, the mv column is not tested.
            return "(t.table_type = 0)";
        }
        else if (supportsTable) {
            return "(t.table_type = 0 AND t.mv = 0)";
        }
        else if (supportsMv) {
            return "(t.table_type = 0 AND t.mv != 0)";
        }
        else {
            throw new IllegalStateException("Invalid supported types: " + supportedTypes);
        }
    }

    /**
     * Builds an OR of the guards the rule sets, so one met threshold is enough. Example: commits
     * 10 and time 3600 give "((t.commit_count - COALESCE(s.commit_count_at_last_run, 0)) >=
     * :guard_commits_added OR (s.counters_updated_at IS NULL OR (:current_time -
     * s.counters_updated_at) >= :guard_time_elapsed))". A table with no state row passes the time
     * guard and measures its commits from 0.
     */
    private static QueryCondition guardCondition(UUID ruleId, MaintenanceTriggerGuard guard, long currentTime)
    {
        return new QueryCondition()
        {
            @Override
            public String sql()
            {
                // first tracks whether an OR separator is needed; empty records whether any guard
                // was emitted.
                var sql = new StringBuilder("(");
                boolean first = true;
                boolean empty = true;

                if (guard.getCommitsAdded() != null) {
                    // Each guard that is set must be positive, or VerifyException is thrown.
                    Verify.verify(guard.getCommitsAdded() > 0);
                    sql.append("(t.commit_count - COALESCE(s.commit_count_at_last_run, 0)) >= :guard_commits_added");
                    first = false;
                    empty = false;
                }

                if (guard.getBytesAdded() != null) {
                    Verify.verify(guard.getBytesAdded() > 0);
                    if (!first) {
                        sql.append(" OR ");
                    }
                    sql.append("(t.bytes_added - COALESCE(s.bytes_added_at_last_run, 0)) >= :guard_bytes_added");
                    first = false;
                    empty = false;
                }

                if (guard.getTimeElapsed() != null) {
                    Verify.verify(guard.getTimeElapsed() > 0);
                    if (!first) {
                        sql.append(" OR ");
                    }
                    // A NULL counters_updated_at, from a missing state row or after a reset,
                    // counts as enough time elapsed.
                    sql.append("(s.counters_updated_at IS NULL OR (:current_time - s.counters_updated_at) >= :guard_time_elapsed)");
                    empty = false;
                }

                // A guard with no thresholds fails here instead of producing "()".
                Verify.verify(!empty);

                sql.append(")");

                return sql.toString();
            }

            @Override
            public void bind(Query query)
            {
                // rule_id is bound here although sql() does not use it, because it feeds the LEFT
                // JOIN of the candidate base query. Every other parameter is bound only when sql()
                // emitted its term.
                query.bind("rule_id", ruleId);
                if (guard.getCommitsAdded() != null) {
                    query.bind("guard_commits_added", guard.getCommitsAdded());
                }
                if (guard.getBytesAdded() != null) {
                    query.bind("guard_bytes_added", guard.getBytesAdded());
                }
                if (guard.getTimeElapsed() != null) {
                    query.bind("guard_time_elapsed", guard.getTimeElapsed());
                    query.bind("current_time", currentTime);
                }
            }
        };
    }

    /**
     * The three last-run values come from the LEFT JOIN and stay null when the table has no state
     * row for the rule.
     */
    private MaintenanceRuleCandidateObject toCandidateObject(ResultSet rs, UUID policyId, UUID ruleId)
            throws SQLException
    {
        return new MaintenanceRuleCandidateObject(
                accessor.getUuid(rs, "catalog_id"),
                rs.getString("catalog_name"),
                accessor.getOptionalUuid(rs, "catalog_owner_id"),
                accessor.getUuid(rs, "namespace_id"),
                rs.getString("namespace_name"),
                accessor.getOptionalUuid(rs, "namespace_owner_id"),
                candidateObjectDetails(rs),
                policyId,
                ruleId,
                rs.getLong("updated_at"),
                rs.getLong("commit_count"),
                rs.getLong("bytes_added"),
                accessor.getLongOrNull(rs, "commit_count_at_last_run"),
                accessor.getLongOrNull(rs, "bytes_added_at_last_run"),
                accessor.getLongOrNull(rs, "counters_updated_at"));
    }

    /**
     * Trigger-test rows carry no policy, rule or last-run values, since that query does not join
     * rule state.
     */
    private MaintenanceRuleCandidateObject toCandidateObjectForTriggerTest(ResultSet rs)
            throws SQLException
    {
        return new MaintenanceRuleCandidateObject(
                accessor.getUuid(rs, "catalog_id"),
                rs.getString("catalog_name"),
                accessor.getOptionalUuid(rs, "catalog_owner_id"),
                accessor.getUuid(rs, "namespace_id"),
                rs.getString("namespace_name"),
                accessor.getOptionalUuid(rs, "namespace_owner_id"),
                candidateObjectDetails(rs),
                null,
                null,
                rs.getLong("updated_at"),
                rs.getLong("commit_count"),
                rs.getLong("bytes_added"),
                null,
                null,
                null);
    }

    /**
     * The object type comes from table_type and the mv flag: a TABLE whose mv is non-zero is a
     * materialized view.
     */
    private IcebergObjectExtendedDetails candidateObjectDetails(ResultSet rs)
            throws SQLException
    {
        IcebergTableType tableType = IcebergTableType.resolve(rs.getInt("table_type"));
        boolean mv = rs.getShort("mv") != 0;
        AuthorizerObjectType objectType = switch (tableType) {
            case TABLE -> mv ? AuthorizerObjectType.MATERIALIZED_VIEW : AuthorizerObjectType.TABLE;
            case VIEW -> AuthorizerObjectType.VIEW;
        };
        return new IcebergObjectExtendedDetails(
                accessor.getUuid(rs, "table_id"),
                accessor.getOptionalUuid(rs, "table_owner_id"),
                rs.getString("table_name"),
                objectType,
                rs.getString("metadata_location"));
    }

    /**
     * last_evaluation_id is optional because baseline inserts create state rows without one.
     */
    private MaintenanceRuleTriggeredObject toTriggeredObject(ResultSet rs)
            throws SQLException
    {
        return new MaintenanceRuleTriggeredObject(
                rs.getLong("evaluated_at"),
                rs.getString("catalog_name"),
                rs.getString("namespace_name"),
                rs.getString("object_name"),
                accessor.getUuid(rs, "object_id"),
                accessor.getOptionalUuid(rs, "last_evaluation_id"),
                accessor.getUuid(rs, "policy_rule_id"),
                accessor.getUuid(rs, "policy_id"));
    }

    private EvaluationLogEntry toEvaluationLogEntry(AuthorizerComputeEnginePredicate operationListPredicate, ResultSet rs)
            throws SQLException
    {
        UUID evaluationId = accessor.getUuid(rs, "evaluation_id");

        // NULL or empty text maps to an empty list.
        String traceJson = rs.getString("evaluation_trace");
        List<MaintenanceTriggerEvaluationTraceEntry> traceEntries =
                (traceJson != null && !traceJson.isEmpty())
                        ? TRACE_CODEC.fromJson(traceJson)
                        : List.of();

        // triggered is written as 0 or 1, and any non-zero value reads back as true.
        MaintenanceTriggerEvaluationResult result = new MaintenanceTriggerEvaluationResult(
                rs.getLong("started_at"),
                rs.getLong("completed_at"),
                rs.getShort("triggered") != 0,
                rs.getString("evaluation_error"),
                traceEntries);

        // Null guard columns come back as null thresholds, mirroring guards that were not set.
        MaintenanceTriggerGuard guard = new MaintenanceTriggerGuard(
                accessor.getLongOrNull(rs, "guard_commits_added"),
                accessor.getLongOrNull(rs, "guard_bytes_added"),
                accessor.getLongOrNull(rs, "guard_time_elapsed"));

        MaintenanceTrigger trigger = new MaintenanceTrigger(guard, rs.getString("condition"));

        IcebergTableType tableType = IcebergTableType.resolve(rs.getInt("table_type"));
        boolean mv = rs.getShort("mv") != 0;
        AuthorizerObjectType authorizerObjectType = switch (tableType) {
            case TABLE -> mv ? AuthorizerObjectType.MATERIALIZED_VIEW : AuthorizerObjectType.TABLE;
            case VIEW -> AuthorizerObjectType.VIEW;
        };

        // The caption of the matching object type goes into the displayed object info.
        String objectType = switch (authorizerObjectType) {
            case TABLE -> ValvaRioIcebergObjectType.TABLE.caption();
            case VIEW -> ValvaRioIcebergObjectType.VIEW.caption();
            case MATERIALIZED_VIEW -> ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW.caption();
        };
        String catalogName = rs.getString("catalog_name");
        String namespaceName = rs.getString("namespace_name");
        String tableName = rs.getString("table_name");
        ObjectGroupObjectInfo objectInfo = new ObjectGroupObjectInfo(catalogName, namespaceName, tableName, objectType);

        // op_operation_id is present only when the evaluation started an operation.
        Optional<UUID> opOperationId = accessor.getOptionalUuid(rs, "op_operation_id");
        MaintenanceOperationInfo triggeredOperation = null;
        boolean triggeredOperationHidden = false;
        if (opOperationId.isPresent()) {
            String engineName = rs.getString("op_engine_name");
            ComputeEngineInternalSecurable engineSecurable = new ComputeEngineInternalSecurable(new SecurableItem(
                    accessor.getUuid(rs, "op_engine_id"),
                    accessor.getOptionalUuid(rs, "op_engine_owner_id"),
                    engineName));
            // When the engine passes the predicate, full operation details are returned. Otherwise
            // the operation stays null and triggeredOperationHidden is set, so callers can tell a
            // hidden operation from none. With no operation at all, both stay null and false.
            if (operationListPredicate.test(engineSecurable)) {
                triggeredOperation = new MaintenanceOperationInfo(
                        opOperationId.get(),
                        new MaintenanceOperationConfig(
                                engineName,
                                JdbcUtils.stringToProperties(rs.getString("op_engine_config")),
                                rs.getString("op_operation_name"),
                                JdbcUtils.stringToProperties(rs.getString("op_operation_parameters"))),
                        null,
                        catalogName,
                        namespaceName,
                        tableName,
                        rs.getString("op_owner_name"),
                        rs.getLong("op_started_at"),
                        accessor.getLongOrNull(rs, "op_completed_at"),
                        JdbcUtils.stringToPropertiesOrNull(rs.getString("op_result")),
                        JdbcUtils.stringToPropertiesOrNull(rs.getString("op_object_errors")),
                        rs.getString("op_error"),
                        null,
                        rs.getString("policy_name"),
                        accessor.getUuid(rs, "policy_rule_id"));
            } else {
                triggeredOperationHidden = true;
            }
        }

        MaintenancePolicyEvaluationLogItem logItem = new MaintenancePolicyEvaluationLogItem(
                accessor.getUuid(rs, "evaluation_id"),
                rs.getString("policy_name"),
                accessor.getUuid(rs, "policy_rule_id"),
                objectInfo,
                result,
                trigger,
                rs.getLong("actual_commits_added"),
                rs.getLong("actual_bytes_added"),
                rs.getLong("actual_time_elapsed"),
                triggeredOperation,
                triggeredOperationHidden);

        // Built from the catalog, namespace and table ids and owners; the object predicate in
        // listings and the authorizer in getEvaluationLogItem check it.
        ObjectInternalSecurable securable = new ObjectInternalSecurable(
                authorizerObjectType.securableType(),
                new SecurableItem(
                        accessor.getUuid(rs, "catalog_id"),
                        accessor.getOptionalUuid(rs, "catalog_owner_id"),
                        catalogName),
                new SecurableItem(
                        accessor.getUuid(rs, "namespace_id"),
                        accessor.getOptionalUuid(rs, "namespace_owner_id"),
                        namespaceName),
                new SecurableItem(
                        accessor.getUuid(rs, "table_id"),
                        accessor.getOptionalUuid(rs, "table_owner_id"),
                        tableName));

        // completedAt and evaluationId feed the sort getters of the log page processor.
        return new EvaluationLogEntry(evaluationId, result.getCompletedAt(), logItem, securable);
    }

    /**
     * Pairs a log item with its sort keys and securable; only the item leaves this class.
     */
    private record EvaluationLogEntry(
            UUID evaluationId,
            long completedAt,
            MaintenancePolicyEvaluationLogItem item,
            ObjectInternalSecurable securable)
    {}
}
