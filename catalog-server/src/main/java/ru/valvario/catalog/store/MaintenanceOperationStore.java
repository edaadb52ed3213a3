/*
 * Declares storage for maintenance operation records. Operations can be created as started or as
 * already failed, completed one at a time or all active ones at once, purged once completed and
 * old, and read singly or in pages. List filter keys map to query fields through
 * OPERATION_LIST_FILTER_FIELDS.
 */
package ru.valvario.catalog.store;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationInfoEx;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationPolicyContext;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.store.jdbc.QueryCondition;

public interface MaintenanceOperationStore
{
    /**
     * Only job_name and policy_name are recognised as list filter keys. Map.of makes this mapping
     * immutable and rejects null keys or values.
     */
    Map<String, QueryCondition.Field> OPERATION_LIST_FILTER_FIELDS = Map.of(
            "job_name", new QueryCondition.Field(QueryCondition.MAINTENANCE_JOB_NAME),
            "policy_name", new QueryCondition.Field(QueryCondition.MAINTENANCE_POLICY_NAME));

    boolean create(
            UUID engineId,
            UUID operationId,
            Optional<MaintenanceOperationPolicyContext> policyContext,
            String operationName,
            Map<String, String> operationParameters,
            Optional<UUID> jobId,
            Optional<UUID> targetObjectGroupId,
            Optional<UUID> targetObjectId,
            Map<String, String> engineConfig,
            UUID ownerId,
            long startedAt);

    /**
     * Unlike create, this records an operation that has already failed, takes an extra
     * error message, and returns nothing.
     */
    void createFailed(
            String error,
            UUID engineId,
            UUID operationId,
            Optional<MaintenanceOperationPolicyContext> policyContext,
            String operationName,
            Map<String, String> operationParameters,
            Optional<UUID> jobId,
            Optional<UUID> targetObjectGroupId,
            Optional<UUID> targetObjectId,
            Map<String, String> engineConfig,
            UUID ownerId,
            long startedAt);

    /**
     * Result, per-object errors and error message are each optional, so callers pass only what the
     * operation produced.
     */
    void completeActive(
            UUID operationId,
            Optional<MaintenanceOperationPolicyContext> policyContext,
            long completedAt,
            Optional<Map<String, String>> result,
            Optional<Map<String, String>> objectErrors,
            Optional<String> errorMessage);

    /**
     * Takes one completion time and one error text for all active operations at once, and returns
     * an int.
     */
    int completeAllActive(long completedAt, String error);

    int deleteCompleted(long olderThan);

    Optional<MaintenanceOperationInfoEx> info(UUID operationId);

    PageData<MaintenanceOperationInfoEx> listActive(ResultPage pageParams);

    /**
     * Narrows results in two ways: conditions built from the filter fields above, and a predicate
     * over each MaintenanceOperationInfoEx.
     */
    PageData<MaintenanceOperationInfoEx> list(
            ResultPage pageParams,
            Predicate<MaintenanceOperationInfoEx> filter,
            List<QueryCondition> conditions);
}
