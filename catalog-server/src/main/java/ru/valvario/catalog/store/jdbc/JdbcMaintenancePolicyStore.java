/*
 * Stores maintenance policies and their rules in two tables through JDBI-style handles from a
 * shared JdbcAccessor. Policy and rule reads join in principal, object group and compute engine
 * names, and rows are mapped to the internal MaintenancePolicyInfoEx and
 * MaintenancePolicyRuleInfoEx types. Paged listings go through two PageProcessorFactory instances
 * built in the constructor. Deletion happens in two phases: soft deletes stamp deleted_at and null
 * out the reference columns, then cleanup methods count, find and hard-delete those rows. Policy
 * rows must outlive all of their rule rows before they qualify for hard removal.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import io.airlift.json.JsonCodec;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationInternalConfig;
import ru.valvario.catalog.core.maintenance.MaintenancePolicyInfoEx;
import ru.valvario.catalog.core.maintenance.MaintenancePolicyRuleInfoEx;
import ru.valvario.catalog.core.maintenance.PendingRuleStateUpdate;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogMaintenancePolicyAlreadyExistException;
import ru.valvario.catalog.spi.model.MaintenanceOperationConfig;
import ru.valvario.catalog.spi.model.MaintenancePolicyInfo;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleBaselineMode;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleInfo;
import ru.valvario.catalog.spi.model.MaintenancePolicyWindow;
import ru.valvario.catalog.spi.model.MaintenanceTrigger;
import ru.valvario.catalog.spi.model.MaintenanceTriggerGuard;
import ru.valvario.catalog.store.MaintenancePolicyStore;
import ru.valvario.catalog.store.NestedStoreException;

import static io.airlift.json.JsonCodec.jsonCodec;
import static ru.valvario.catalog.store.MaintenancePolicyStore.baselineModeFromInt;
import static ru.valvario.catalog.store.MaintenancePolicyStore.baselineModeToInt;
import static ru.valvario.catalog.store.MaintenancePolicyStore.typesToMask;
import static ru.valvario.catalog.store.jdbc.JdbcUtils.propertiesToString;
import static ru.valvario.catalog.store.jdbc.JdbcUtils.stringToPropertiesOrNull;
import static ru.valvario.catalog.store.jdbc.PageSort.sort;
import static ru.valvario.catalog.store.jdbc.PageSort.uuidSort;
import static ru.valvario.catalog.store.jdbc.QueryCondition.sql;

/**
 * Holds no mutable state beyond the accessor and the two page factories fixed at construction, and
 * keeps all SQL as static text.
 */
public class JdbcMaintenancePolicyStore
    implements MaintenancePolicyStore
{
    /**
     * Converts the execution window to and from the JSON text kept in the execution_window column;
     * only windowToJson and windowFromJson use it.
     */
    private static final JsonCodec<MaintenancePolicyWindow> WINDOW_CODEC =
        jsonCodec(MaintenancePolicyWindow.class);

    /**
     * ON CONFLICT DO NOTHING makes a conflicting insert affect zero rows instead of throwing,
     * which createPolicyIfNotExists reads as "not created".
     */
    @Language("SQL")
    private static final String SQL_CREATE =
        "INSERT INTO metastore_maintenance_policy (\n" +
            "    policy_id,\n" +
            "    policy_name,\n" +
            "    description,\n" +
            "    owner_id,\n" +
            "    run_as_principal_id,\n" +
            "    active,\n" +
            "    execution_window,\n" +
            "    object_group_id)\n" +
            "VALUES (\n" +
            "    :policy_id,\n" +
            "    :policy_name,\n" +
            "    :description,\n" +
            "    :owner_id,\n" +
            "    :run_as_principal_id,\n" +
            "    :active,\n" +
            "    :execution_window,\n" +
            "    :object_group_id)\n" +
            "ON CONFLICT DO NOTHING\n";

    /**
     * Leaves owner_id and object_group_id untouched, and the deleted_at IS NULL guard makes a
     * soft-deleted policy match zero rows.
     */
    @Language("SQL")
    private static final String SQL_UPDATE =
        "UPDATE metastore_maintenance_policy\n" +
            "SET\n" +
            "    policy_name = :policy_name,\n" +
            "    description = :description,\n" +
            "    active = :active,\n" +
            "    execution_window = :execution_window,\n" +
            "    run_as_principal_id = :run_as_principal_id\n" +
            "WHERE policy_id = :policy_id AND deleted_at IS NULL\n";

    /**
     * The inner joins on both principals drop any policy whose owner_id or run_as_principal_id is
     * null or unmatched, so soft-deleted policies, which have both nulled, never appear here. The
     * object group is a LEFT JOIN, so object_group_name is null when a policy has no group, and
     * rules_count counts only rules that are not soft-deleted.
     */
    @Language("SQL")
    private static final String SQL_SELECT_DETAILS =
        "SELECT\n" +
            "    policy.policy_id policy_id,\n" +
            "    policy.policy_name policy_name,\n" +
            "    policy.description description,\n" +
            "    policy.owner_id owner_id,\n" +
            "    po.principal_name owner_name,\n" +
            "    policy.run_as_principal_id run_as_principal_id,\n" +
            "    pr.principal_name run_as_name,\n" +
            "    policy.active active,\n" +
            "    policy.execution_window execution_window,\n" +
            "    policy.object_group_id object_group_id,\n" +
            "    og.group_name object_group_name,\n" +
            "    (SELECT COUNT(*) FROM metastore_maintenance_policy_rule r WHERE r.policy_id = policy.policy_id AND r.deleted_at IS NULL) rules_count\n" +
            "FROM metastore_maintenance_policy policy\n" +
            "    JOIN metastore_principal po ON policy.owner_id = po.principal_id\n" +
            "    JOIN metastore_principal pr ON policy.run_as_principal_id = pr.principal_id\n" +
            "    LEFT JOIN metastore_object_group og ON policy.object_group_id = og.group_id\n";

    /**
     * The leading space keeps the appended WHERE apart from the last join line; findOne expects at
     * most one live policy with the name.
     */
    @Language("SQL")
    private static final String SQL_GET_BY_NAME =
        SQL_SELECT_DETAILS +
            " WHERE policy.deleted_at IS NULL AND policy_name = :policy_name";

    /**
     * Carries no WHERE clause; the list query builder adds conditions such as the deleted_at
     * filter from listPolicies.
     */
    @Language("SQL")
    private static final String SQL_LIST =
        SQL_SELECT_DETAILS;

    /**
     * Sets only owner_id and matches by policy_id alone.
     */
    @Language("SQL")
    private static final String SQL_UPDATE_OWNER =
        "UPDATE metastore_maintenance_policy\n" +
            "SET\n" +
            "    owner_id = :owner_id\n" +
            "WHERE policy_id = :policy_id\n";

    /**
     * The three pending_* columns hold a PendingRuleStateUpdate flattened into an action value, a
     * 0/1 clear flag and a nullable update id.
     */
    @Language("SQL")
    private static final String SQL_ADD_RULE =
        "INSERT INTO metastore_maintenance_policy_rule (\n" +
            "    policy_rule_id,\n" +
            "    policy_id,\n" +
            "    operation_name,\n" +
            "    operation_parameters,\n" +
            "    operation_engine_id,\n" +
            "    engine_config,\n" +
            "    guard_commits_added,\n" +
            "    guard_bytes_added,\n" +
            "    guard_time_elapsed,\n" +
            "    condition,\n" +
            "    supported_object_types,\n" +
            "    baseline_mode,\n" +
            "    pending_state_action,\n" +
            "    pending_clear_triggered,\n" +
            "    pending_state_update_id)\n" +
            "VALUES (\n" +
            "    :policy_rule_id,\n" +
            "    :policy_id,\n" +
            "    :operation_name,\n" +
            "    :operation_parameters,\n" +
            "    :operation_engine_id,\n" +
            "    :engine_config,\n" +
            "    :guard_commits_added,\n" +
            "    :guard_bytes_added,\n" +
            "    :guard_time_elapsed,\n" +
            "    :condition,\n" +
            "    :supported_object_types,\n" +
            "    :baseline_mode,\n" +
            "    :pending_state_action,\n" +
            "    :pending_clear_triggered,\n" +
            "    :pending_state_update_id)\n";

    /**
     * Matching on both policy_id and policy_rule_id means a rule id paired with another policy's
     * id updates nothing.
     */
    @Language("SQL")
    private static final String SQL_UPDATE_RULE =
        "UPDATE metastore_maintenance_policy_rule\n" +
            "SET operation_name = :operation_name,\n" +
            "    operation_parameters = :operation_parameters,\n" +
            "    operation_engine_id = :operation_engine_id,\n" +
            "    engine_config = :engine_config,\n" +
            "    guard_commits_added = :guard_commits_added,\n" +
            "    guard_bytes_added = :guard_bytes_added,\n" +
            "    guard_time_elapsed = :guard_time_elapsed,\n" +
            "    condition = :condition,\n" +
            "    supported_object_types = :supported_object_types,\n" +
            "    baseline_mode = :baseline_mode,\n" +
            "    pending_state_action = :pending_state_action,\n" +
            "    pending_clear_triggered = :pending_clear_triggered,\n" +
            "    pending_state_update_id = :pending_state_update_id\n" +
            "WHERE policy_id = :policy_id AND policy_rule_id = :policy_rule_id AND deleted_at IS NULL\n";

    /**
     * Nulling owner, run-as principal and object group takes the row out of SQL_SELECT_DETAILS
     * through its inner joins, and the deleted_at guard makes a second soft delete match zero
     * rows.
     */
    @Language("SQL")
    private static final String SQL_SOFT_DELETE_POLICY =
        "UPDATE metastore_maintenance_policy\n" +
            "SET deleted_at = :deleted_at, owner_id = NULL, run_as_principal_id = NULL, object_group_id = NULL\n" +
            "WHERE policy_id = :policy_id AND deleted_at IS NULL\n";

    /**
     * Soft-deletes every live rule of one policy; clearing operation_engine_id also removes these
     * rules from the inner join in SQL_LIST_RULES.
     */
    @Language("SQL")
    private static final String SQL_SOFT_DELETE_POLICY_RULES =
        "UPDATE metastore_maintenance_policy_rule\n" +
            "SET deleted_at = :deleted_at, operation_engine_id = NULL\n" +
            "WHERE policy_id = :policy_id AND deleted_at IS NULL\n";

    /**
     * Same effect as the policy-wide rule soft delete, limited to one rule of the given policy.
     */
    @Language("SQL")
    private static final String SQL_SOFT_DELETE_RULE =
        "UPDATE metastore_maintenance_policy_rule\n" +
            "SET deleted_at = :deleted_at, operation_engine_id = NULL\n" +
            "WHERE policy_id = :policy_id AND policy_rule_id = :policy_rule_id AND deleted_at IS NULL\n";

    /**
     * A deleted policy qualifies only when no rule rows of any state remain for it, so its rules
     * must be hard-deleted before the policy shows up here.
     */
    @Language("SQL")
    private static final String SQL_FIND_DELETED_POLICY_IDS_FOR_HARD_REMOVE =
        "SELECT policy_id FROM metastore_maintenance_policy p\n" +
            "WHERE p.deleted_at IS NOT NULL\n" +
            "  AND NOT EXISTS (SELECT 1 FROM metastore_maintenance_policy_rule r WHERE r.policy_id = p.policy_id)\n";

    /**
     * Counts soft-deleted policies still waiting for hard removal.
     */
    @Language("SQL")
    private static final String SQL_COUNT_DELETED_POLICIES =
        "SELECT COUNT(*) FROM metastore_maintenance_policy WHERE deleted_at IS NOT NULL\n";

    /**
     * Counts soft-deleted rules still waiting for hard removal.
     */
    @Language("SQL")
    private static final String SQL_COUNT_DELETED_RULES =
        "SELECT COUNT(*) FROM metastore_maintenance_policy_rule WHERE deleted_at IS NOT NULL\n";

    /**
     * Each branch yields one row holding that table's earliest deleted_at, or NULL when it has
     * none, and the outer MIN skips NULLs. Example: policies give 100 and rules give NULL, so the
     * result is 100; when both are NULL the result is NULL.
     */
    @Language("SQL")
    private static final String SQL_OLDEST_PENDING_DELETION =
        "SELECT MIN(min_deleted_at) FROM (\n" +
            "    SELECT MIN(deleted_at) AS min_deleted_at FROM metastore_maintenance_policy WHERE deleted_at IS NOT NULL\n" +
            "    UNION ALL\n" +
            "    SELECT MIN(deleted_at) AS min_deleted_at FROM metastore_maintenance_policy_rule WHERE deleted_at IS NOT NULL\n" +
            ") t\n";

    /**
     * Returns soft-deleted rules of every policy, whether or not their policy is itself deleted.
     */
    @Language("SQL")
    private static final String SQL_FIND_DELETED_RULE_IDS =
        "SELECT policy_rule_id FROM metastore_maintenance_policy_rule WHERE deleted_at IS NOT NULL\n";

    /**
     * Removes the row by id whatever its deleted_at value.
     */
    @Language("SQL")
    private static final String SQL_HARD_DELETE_POLICY =
        "DELETE FROM metastore_maintenance_policy WHERE policy_id = :policy_id\n";

    /**
     * Removes the rule row by id whatever its deleted_at value.
     */
    @Language("SQL")
    private static final String SQL_HARD_DELETE_RULE =
        "DELETE FROM metastore_maintenance_policy_rule WHERE policy_rule_id = :policy_rule_id\n";

    /**
     * The inner join on the compute engine drops rules whose operation_engine_id is null, which
     * includes soft-deleted rules. The trailing newline lets callers append a WHERE clause
     * directly.
     */
    @Language("SQL")
    private static final String SQL_LIST_RULES =
        "SELECT\n" +
            "    rule.policy_rule_id policy_rule_id,\n" +
            "    rule.policy_id policy_id,\n" +
            "    rule.operation_name operation_name,\n" +
            "    rule.operation_parameters operation_parameters,\n" +
            "    rule.engine_config engine_config,\n" +
            "    rule.guard_commits_added guard_commits_added,\n" +
            "    rule.guard_bytes_added guard_bytes_added,\n" +
            "    rule.guard_time_elapsed guard_time_elapsed,\n" +
            "    rule.condition condition,\n" +
            "    rule.supported_object_types supported_object_types,\n" +
            "    rule.baseline_mode baseline_mode,\n" +
            "    rule.pending_state_action pending_state_action,\n" +
            "    rule.pending_clear_triggered pending_clear_triggered,\n" +
            "    rule.pending_state_update_id pending_state_update_id,\n" +
            "    ce.engine_name engine_name,\n" +
            "    ce.engine_id engine_id\n" +
            "FROM metastore_maintenance_policy_rule rule\n" +
            "    JOIN metastore_compute_engine ce ON rule.operation_engine_id = ce.engine_id\n";

    /**
     * Supplies handles, transactions, UUID and nullable-long readers, and the constraint-violation
     * check used by every method.
     */
    private final JdbcAccessor accessor;

    /**
     * Builds paged policy queries sorted by policy_id.
     */
    private final PageProcessorFactory<MaintenancePolicyInfoEx> listPageProcessorFactory;
    /**
     * Builds paged rule queries sorted by rule.policy_rule_id.
     */
    private final PageProcessorFactory<MaintenancePolicyRuleInfoEx> listRulesPageProcessorFactory;

    /**
     * Both factories wrap a base SELECT with a UUID sort on the id column, paired with the
     * accessor that reads the same id from a mapped row, and cap page size at the configured store
     * maximum.
     */
    @Inject
    public JdbcMaintenancePolicyStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;

        this.listPageProcessorFactory =
            new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(
                        SQL_LIST,
                        sort(uuidSort("policy_id", MaintenancePolicyInfoEx::id))),
                config.getStoreMaxPageSize());

        this.listRulesPageProcessorFactory =
            new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(
                        SQL_LIST_RULES,
                        sort(uuidSort("rule.policy_rule_id", MaintenancePolicyRuleInfoEx::id))),
                config.getStoreMaxPageSize());
    }

    /**
     * Returns empty when no live policy has this name, including when its owner or run-as
     * principal row is missing.
     */
    @Override
    public Optional<MaintenancePolicyInfoEx> policyInfo(String policyName)
    {
        return accessor.execute(handle -> handle.createQuery(SQL_GET_BY_NAME)
            .bind("policy_name", policyName)
            .map((rs, ctx) -> toInfo(rs))
            .findOne()
        );
    }

    /**
     * Conditions go into SQL, while the predicate and the toInfo mapper are handed to the page
     * processor along with the page request.
     */
    @Override
    public PageData<MaintenancePolicyInfoEx> listPolicies(ResultPage page, Predicate<MaintenancePolicyInfoEx> predicate)
    {
        // Excludes soft-deleted policies explicitly rather than relying only on the nulled join
        // columns.
        QueryCondition notDeleted = sql("policy.deleted_at IS NULL");
        return listPageProcessorFactory.list(
            accessor,
            page,
            (pageProcessor, handle) -> pageProcessor.createQuery(handle, notDeleted),
            this::toInfo,
            predicate,
            PageData::new);
    }

    /**
     * Returns the generated id only when the insert wrote a row; an insert skipped by ON CONFLICT
     * yields empty.
     */
    @Override
    public Optional<UUID> createPolicyIfNotExists(
        String policyName,
        String description,
        boolean active,
        MaintenancePolicyWindow window,
        UUID ownerId,
        UUID runAsPrincipalId,
        UUID objectGroupId)
    {
        // The id is generated here, not by the database, so the same value can be returned after
        // the insert.
        final UUID policyId = UUID.randomUUID();

        // The active flag is stored as a short 1 or 0, and a null window is stored as SQL NULL.
        boolean created = accessor.execute(handle ->
            handle.createUpdate(SQL_CREATE)
                .bind("policy_id", policyId)
                .bind("policy_name", policyName)
                .bind("owner_id", ownerId)
                .bind("run_as_principal_id", runAsPrincipalId)
                .bind("active", (short) (active ? 1 : 0))
                .bind("description", description)
                .bind("execution_window", windowToJson(window))
                .bind("object_group_id", objectGroupId)
                .execute() == 1
        );

        // Yields empty when the insert affected zero rows.
        return Optional.ofNullable(created ? policyId : null);
    }

    /**
     * Returns false when the policy does not exist or is soft-deleted. A constraint violation
     * raised by the update becomes a CatalogMaintenancePolicyAlreadyExistException for the new
     * name, wrapped in NestedStoreException; other exceptions propagate unchanged.
     */
    @Override
    public boolean updatePolicyIfExists(UUID policyId, String policyName, String description, boolean active, MaintenancePolicyWindow window, UUID runAsPrincipalId)
    {
        return accessor.execute(handle -> {
            try {
                return (handle.createUpdate(SQL_UPDATE)
                    .bind("policy_id", policyId)
                    .bind("policy_name", policyName)
                    .bind("description", description)
                    .bind("active", (short) (active ? 1 : 0))
                    .bind("execution_window", windowToJson(window))
                    .bind("run_as_principal_id", runAsPrincipalId)
                    .execute() == 1);
            }
            catch (Exception e) {
                // Only constraint violations are translated; the check is delegated to the
                // accessor.
                if (accessor.isConstraintViolationException(e)) {
                    throw new NestedStoreException(new CatalogMaintenancePolicyAlreadyExistException(policyName));
                }
                throw e;
            }
        });
    }

    /**
     * True only when exactly one row with this id was updated.
     */
    @Override
    public boolean updateOwnerIfExists(UUID policyId, UUID ownerId)
    {
        return accessor.execute(handle -> handle.createUpdate(SQL_UPDATE_OWNER)
            .bind("policy_id", policyId)
            .bind("owner_id", ownerId)
            .execute() == 1
        );
    }

    /**
     * Inserts one rule under the policy and returns the id generated for it. The row count is not
     * checked, and a failing insert propagates its exception. The engine id comes from the
     * internal config, while names, parameters and engine config are serialized to strings, the
     * object types to a mask and the baseline mode to an int.
     */
    @Override
    public UUID addRule(
        UUID policyId,
        MaintenanceOperationInternalConfig operationConfig,
        MaintenanceTriggerGuard triggerGuard,
        String triggerCondition,
        Set<ValvaRioIcebergObjectType> supportedObjectTypes,
        MaintenancePolicyRuleBaselineMode baselineMode,
        PendingRuleStateUpdate pendingStateUpdate)
    {
        // Generated before the insert so it can be returned afterwards.
        UUID policyRuleId = UUID.randomUUID();

        // Binds the pending update as action value, clear flag 1/0 and the update id or null when
        // it is absent.
        accessor.useHandle(handle -> {
            handle.createUpdate(SQL_ADD_RULE)
                .bind("policy_rule_id", policyRuleId)
                .bind("policy_id", policyId)
                .bind("operation_name", operationConfig.config().getOperationName())
                .bind("operation_parameters", propertiesToString(operationConfig.config().getParameters()))
                .bind("operation_engine_id", operationConfig.engineId())
                .bind("engine_config", propertiesToString(operationConfig.config().getEngineConfig()))
                .bind("guard_commits_added", triggerGuard.getCommitsAdded())
                .bind("guard_bytes_added", triggerGuard.getBytesAdded())
                .bind("guard_time_elapsed", triggerGuard.getTimeElapsed())
                .bind("condition", triggerCondition)
                .bind("supported_object_types", typesToMask(supportedObjectTypes))
                .bind("baseline_mode", baselineModeToInt(baselineMode))
                .bind("pending_state_action", pendingStateUpdate.action().value())
                .bind("pending_clear_triggered", pendingStateUpdate.clearTriggered() ? 1 : 0)
                .bind("pending_state_update_id", pendingStateUpdate.updateId().orElse(null))
                .execute();
        });

        return policyRuleId;
    }

    /**
     * Binds exactly the same columns as addRule and returns true only when one live rule of this
     * policy was rewritten.
     */
    @Override
    public boolean updateRuleIfExists(
        UUID policyId,
        UUID policyRuleId,
        MaintenanceOperationInternalConfig operationConfig,
        MaintenanceTriggerGuard triggerGuard,
        String triggerCondition,
        Set<ValvaRioIcebergObjectType> supportedObjectTypes,
        MaintenancePolicyRuleBaselineMode baselineMode,
        PendingRuleStateUpdate pendingStateUpdate)
    {
        return accessor.execute(handle ->
            handle.createUpdate(SQL_UPDATE_RULE)
                .bind("policy_id", policyId)
                .bind("policy_rule_id", policyRuleId)
                .bind("operation_name", operationConfig.config().getOperationName())
                .bind("operation_parameters", propertiesToString(operationConfig.config().getParameters()))
                .bind("operation_engine_id", operationConfig.engineId())
                .bind("engine_config", propertiesToString(operationConfig.config().getEngineConfig()))
                .bind("guard_commits_added", triggerGuard.getCommitsAdded())
                .bind("guard_bytes_added", triggerGuard.getBytesAdded())
                .bind("guard_time_elapsed", triggerGuard.getTimeElapsed())
                .bind("condition", triggerCondition)
                .bind("supported_object_types", typesToMask(supportedObjectTypes))
                .bind("baseline_mode", baselineModeToInt(baselineMode))
                .bind("pending_state_action", pendingStateUpdate.action().value())
                .bind("pending_clear_triggered", pendingStateUpdate.clearTriggered() ? 1 : 0)
                .bind("pending_state_update_id", pendingStateUpdate.updateId().orElse(null))
                .execute() == 1

        );
    }

    /**
     * Runs both updates in one transaction so a policy and its rules share one deletedAt value.
     * Returns false, leaving rules untouched, when the policy is missing or already soft-deleted.
     */
    @Override
    public boolean softDeletePolicyWithRules(UUID policyId, long deletedAt)
    {
        return accessor.execute(handle ->
            handle.inTransaction(txHandle -> {
                // The policy update decides the outcome; zero rows means nothing else is changed.
                boolean deleted = txHandle.createUpdate(SQL_SOFT_DELETE_POLICY)
                    .bind("policy_id", policyId)
                    .bind("deleted_at", deletedAt)
                    .execute() == 1;
                // Rules are soft-deleted only after the policy row was, and any count, including
                // zero, is accepted.
                if (deleted) {
                    txHandle.createUpdate(SQL_SOFT_DELETE_POLICY_RULES)
                        .bind("policy_id", policyId)
                        .bind("deleted_at", deletedAt)
                        .execute();
                }
                // Reports only the policy update; the number of rules deleted is not returned.
                return deleted;
            })
        );
    }

    /**
     * True when exactly one live rule with this id under this policy was soft-deleted.
     */
    @Override
    public boolean softDeleteRuleIfExists(UUID policyId, UUID ruleId, long deletedAt)
    {
        return accessor.execute(handle ->
            handle.createUpdate(SQL_SOFT_DELETE_RULE)
                .bind("policy_id", policyId)
                .bind("policy_rule_id", ruleId)
                .bind("deleted_at", deletedAt)
                .execute() == 1
        );
    }

    /**
     * Lists soft-deleted policies that no longer have any rule rows, so they can be hard-deleted
     * without leftover rules.
     */
    @Override
    public List<UUID> deletedPolicyIdsForHardRemove()
    {
        return accessor.execute(handle ->
            handle.createQuery(SQL_FIND_DELETED_POLICY_IDS_FOR_HARD_REMOVE)
                .map((rs, ctx) -> accessor.getUuid(rs, "policy_id"))
                .list()
        );
    }

    /**
     * COUNT(*) always returns exactly one row, so one() does not fail on an empty table.
     */
    @Override
    public int countDeletedPolicies()
    {
        return accessor.execute(handle ->
            handle.createQuery(SQL_COUNT_DELETED_POLICIES)
                .map((rs, ctx) -> rs.getInt(1))
                .one());
    }

    /**
     * Same single-row COUNT pattern as countDeletedPolicies, over the rule table.
     */
    @Override
    public int countDeletedRules()
    {
        return accessor.execute(handle ->
            handle.createQuery(SQL_COUNT_DELETED_RULES)
                .map((rs, ctx) -> rs.getInt(1))
                .one());
    }

    /**
     * Gives the earliest deleted_at across soft-deleted policies and rules, or empty when neither
     * table has any.
     */
    @Override
    public OptionalLong oldestPendingDeletionTimestamp()
    {
        return accessor.execute(handle -> {
            // getLong returns 0 for SQL NULL, so wasNull separates "no pending deletions" from a
            // real timestamp of 0.
            Long result = handle.createQuery(SQL_OLDEST_PENDING_DELETION)
                .map((rs, ctx) -> { long v = rs.getLong(1); return rs.wasNull() ? null : v; })
                .one();
            // The null mapped from an all-NULL result becomes OptionalLong.empty().
            return result != null ? OptionalLong.of(result) : OptionalLong.empty();
        });
    }

    /**
     * Lists every soft-deleted rule id for hard removal.
     */
    @Override
    public List<UUID> findDeletedRuleIds()
    {
        return accessor.execute(handle ->
            handle.createQuery(SQL_FIND_DELETED_RULE_IDS)
                .map((rs, ctx) -> accessor.getUuid(rs, "policy_rule_id"))
                .list()
        );
    }

    /**
     * Delegates to hardDelete; true unless the database rejects the delete with a constraint
     * violation.
     */
    @Override
    public boolean hardDeletePolicy(UUID policyId)
    {
        return hardDelete(SQL_HARD_DELETE_POLICY, "policy_id", policyId);
    }

    /**
     * Delegates to hardDelete with the rule id column.
     */
    @Override
    public boolean hardDeleteRule(UUID ruleId)
    {
        return hardDelete(SQL_HARD_DELETE_RULE, "policy_rule_id", ruleId);
    }

    /**
     * Returns true after any delete that does not throw, even one matching zero rows, because the
     * row count is not checked. A constraint violation returns false instead of throwing, and
     * other runtime exceptions propagate.
     */
    private boolean hardDelete(String sql, String idParam, UUID id)
    {
        try {
            accessor.useHandle(handle -> {
                handle.createUpdate(sql)
                    .bind(idParam, id)
                    .execute();
            });
            return true;
        }
        catch (RuntimeException e) {
            if (accessor.isConstraintViolationException(e)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Appends the filter to SQL_LIST_RULES, so a rule is found only when it is live, belongs to
     * this policy and still joins to a compute engine.
     */
    @Override
    public Optional<MaintenancePolicyRuleInfoEx> policyRuleInfo(UUID policyId, UUID ruleId)
    {
        return accessor.execute(handle ->
            handle.createQuery(
                    SQL_LIST_RULES +
                        "WHERE rule.policy_id = :policy_id\n" +
                        "    AND rule.policy_rule_id = :policy_rule_id\n" +
                        "    AND rule.deleted_at IS NULL\n")
                .bind("policy_id", policyId)
                .bind("policy_rule_id", ruleId)
                .map((rs, ctx) -> toRuleInfo(rs))
                .findOne()
        );
    }

    /**
     * Both conditions are passed as SQL, and the predicate accepts every mapped row.
     */
    @Override
    public PageData<MaintenancePolicyRuleInfoEx> listPolicyRules(UUID policyId, ResultPage page)
    {
        // Restricts the page to one policy's live rules.
        List<QueryCondition> conditions = List.of(
            QueryCondition.eq("rule.policy_id", policyId),
            sql("rule.deleted_at IS NULL"));
        return listRulesPageProcessorFactory.list(
            accessor,
            page,
            (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
            this::toRuleInfo,
            rule -> true,
            PageData::new);
    }

    /**
     * Pages through live rules of all policies whose stored pending action or clear flag is
     * nonzero.
     */
    @Override
    public PageData<MaintenancePolicyRuleInfoEx> listPolicyRulesWithPendingStateUpdate(ResultPage page)
    {
        // Matches either part of the stored pending state being set.
        List<QueryCondition> conditions = List.of(
            sql("(rule.pending_state_action != 0 OR rule.pending_clear_triggered != 0)"),
            sql("rule.deleted_at IS NULL"));
        return listRulesPageProcessorFactory.list(
            accessor,
            page,
            (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
            this::toRuleInfo,
            rule -> true,
            PageData::new);
    }

    /**
     * Splits one joined row into the public info, carrying names and counts, and the internal
     * wrapper, carrying the ids. Group name and id are null for a policy without a group.
     */
    private MaintenancePolicyInfoEx toInfo(ResultSet rs)
        throws SQLException
    {
        // rules_count comes from the correlated subquery and so excludes soft-deleted rules.
        MaintenancePolicyInfo info = new MaintenancePolicyInfo(
            rs.getString("policy_name"),
            rs.getString("object_group_name"),
            rs.getString("owner_name"),
            rs.getString("run_as_name"),
            rs.getString("description"),
            rs.getBoolean("active"),
            rs.getInt("rules_count"),
            windowFromJson(rs.getString("execution_window")));

        // Ids are read through the accessor rather than straight from the ResultSet.
        return new MaintenancePolicyInfoEx(
            info,
            accessor.getUuid(rs, "policy_id"),
            accessor.getUuid(rs, "owner_id"),
            accessor.getUuid(rs, "run_as_principal_id"),
            accessor.getUuid(rs, "object_group_id"));
    }

    /**
     * Rebuilds the operation config, trigger, baseline mode and pending state from one joined rule
     * row.
     */
    private MaintenancePolicyRuleInfoEx toRuleInfo(ResultSet rs)
        throws SQLException
    {
        // Uses the engine name from the join, not the stored engine id, and turns the stored
        // property strings back into maps or null.
        MaintenanceOperationConfig operationConfig = new MaintenanceOperationConfig(
            rs.getString("engine_name"),
            stringToPropertiesOrNull(rs.getString("engine_config")),
            rs.getString("operation_name"),
            stringToPropertiesOrNull(rs.getString("operation_parameters")));

        // Guard values are read as nullable longs, so an unset guard stays null instead of
        // becoming 0.
        MaintenanceTriggerGuard guard = new MaintenanceTriggerGuard(
            accessor.getLongOrNull(rs, "guard_commits_added"),
            accessor.getLongOrNull(rs, "guard_bytes_added"),
            accessor.getLongOrNull(rs, "guard_time_elapsed"));

        MaintenanceTrigger trigger = new MaintenanceTrigger(guard, rs.getString("condition"));

        // Converts the stored int with the same mapping used by baselineModeToInt on write.
        MaintenancePolicyRuleBaselineMode baselineMode = baselineModeFromInt(rs.getInt("baseline_mode"));

        // Converts the stored action value back through PendingRuleStateUpdate.Action.fromValue.
        PendingRuleStateUpdate.Action pendingAction = PendingRuleStateUpdate.Action.fromValue(rs.getInt("pending_state_action"));
        // Read as a short and treated as set for any nonzero value, matching the 1/0 written on
        // insert and update.
        boolean pendingClearTriggered = rs.getShort("pending_clear_triggered") != 0;
        Optional<UUID> pendingStateUpdateId = accessor.getOptionalUuid(rs, "pending_state_update_id");

        // With action NONE and no clear flag, the stored update id is ignored and none() is used.
        // Any other combination needs an id, and orElseThrow throws when the column is null.
        // Example: NONE with the clear flag set gives of(NONE, true, id).
        PendingRuleStateUpdate pendingStateUpdate =
            (pendingAction == PendingRuleStateUpdate.Action.NONE && !pendingClearTriggered)
                ? PendingRuleStateUpdate.none()
                : PendingRuleStateUpdate.of(pendingAction, pendingClearTriggered, pendingStateUpdateId.orElseThrow());

        // engine_id comes from the compute engine row, and the object-type mask is passed on as
        // the raw stored int.
        return new MaintenancePolicyRuleInfoEx(
            new MaintenancePolicyRuleInfo(
                accessor.getUuid(rs, "policy_rule_id"),
                operationConfig,
                trigger,
                baselineMode),
            accessor.getUuid(rs, "policy_id"),
            accessor.getUuid(rs, "engine_id"),
            rs.getInt("supported_object_types"),
            pendingStateUpdate);
    }

    /**
     * A null window maps to null, so the column stays SQL NULL.
     */
    private static String windowToJson(MaintenancePolicyWindow window)
    {
        if (window == null) {
            return null;
        }
        return WINDOW_CODEC.toJson(window);
    }

    /**
     * A NULL column gives a null window instead of a parse attempt.
     */
    private static MaintenancePolicyWindow windowFromJson(String windowJson)
    {
        if (windowJson == null) {
            return null;
        }
        return WINDOW_CODEC.fromJson(windowJson);
    }
}
