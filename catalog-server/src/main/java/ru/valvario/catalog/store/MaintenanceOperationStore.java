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
     * Filter keys accepted when listing operations, mapped to query fields. Map.of makes the map
     * immutable and would reject a duplicate key at class initialization.
     */
    Map<String, QueryCondition.Field> OPERATION_LIST_FILTER_FIELDS = Map.of(
            "job_name", new QueryCondition.Field(QueryCondition.MAINTENANCE_JOB_NAME),
            "policy_name", new QueryCondition.Field(QueryCondition.MAINTENANCE_POLICY_NAME));

    boolean create(
            UUID operationId,
            UUID policyId,
            Optional<MaintenanceOperationPolicyContext> policyContext,
            String jobName,
            Map<String, String> parameters,
            Optional<UUID> ruleId,
            Optional<UUID> objectId,
            Optional<UUID> groupId,
            Map<String, String> metadata,
            UUID ownerId,
            long triggeredAt);

    /**
     * Unlike create, this records an operation that has already failed, takes an extra
     * operationType, and returns nothing.
     */
    void createFailed(
            String operationType,
            UUID operationId,
            UUID policyId,
            Optional<MaintenanceOperationPolicyContext> policyContext,
            String jobName,
            Map<String, String> parameters,
            Optional<UUID> ruleId,
            Optional<UUID> objectId,
            Optional<UUID> groupId,
            Map<String, String> metadata,
            UUID ownerId,
            long triggeredAt);

    void completeActive(
            UUID operationId,
            Optional<MaintenanceOperationPolicyContext> policyContext,
            long completedAt,
            Optional<Map<String, String>> result,
            Optional<Map<String, String>> metrics,
            Optional<String> errorMessage);

    /**
     * Every still-active operation gets the same completion time and error text.
     */
    int completeAllActive(long completedAt, String error);

    int deleteCompleted(long olderThan);

    Optional<MaintenanceOperationInfoEx> info(UUID operationId);

    PageData<MaintenanceOperationInfoEx> listActive(ResultPage pageParams);

    /**
     * Takes both a per-item predicate and query conditions, so a filter can be expressed in either
     * form.
     */
    PageData<MaintenanceOperationInfoEx> list(
            ResultPage pageParams,
            Predicate<MaintenanceOperationInfoEx> filter,
            List<QueryCondition> conditions);
}
