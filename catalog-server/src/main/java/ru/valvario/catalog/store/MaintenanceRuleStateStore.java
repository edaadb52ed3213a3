/*
 * Declares storage for the per-object evaluation state of maintenance policy rules. It finds
 * candidate objects at catalog, namespace or object-list scope, and records trigger evaluation
 * results. It lists triggered objects and the evaluation log under authorization filters. It also
 * seeds baselines, resets or clears state tied to a pending state update id, and deletes state and
 * log in batches.
 */
package ru.valvario.catalog.store;

import java.util.Collection;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.maintenance.MaintenanceRuleCandidateObject;
import ru.valvario.catalog.core.maintenance.MaintenanceRuleTriggeredObject;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerComputeEnginePredicate;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.MaintenancePolicyEvaluationLogItem;
import ru.valvario.catalog.spi.model.MaintenanceTriggerEvaluationResult;
import ru.valvario.catalog.spi.model.MaintenanceTriggerGuard;

public interface MaintenanceRuleStateStore
{
    /**
     * The three finders share one CandidatesSearchParams and differ only in scope: a catalog id, a
     * namespace id, or a collection of object ids.
     */
    PageData<MaintenanceRuleCandidateObject> findCandidatesForCatalog(
            CandidatesSearchParams params,
            UUID catalogId,
            ResultPage pageParams);

    PageData<MaintenanceRuleCandidateObject> findCandidatesForNamespace(
            CandidatesSearchParams params,
            UUID namespaceId,
            ResultPage pageParams);

    PageData<MaintenanceRuleCandidateObject> findCandidatesForObjects(
            CandidatesSearchParams params,
            Collection<UUID> objectIds,
            ResultPage pageParams);

    /**
     * Unlike the finders, this resolves one candidate from catalog, namespace and object names
     * instead of ids.
     */
    Optional<MaintenanceRuleCandidateObject> candidateForTriggerTest(
            String catalogName,
            String namespaceName,
            String objectName);

    void updateEvaluated(
            String condition,
            MaintenanceRuleCandidateObject candidate,
            MaintenanceTriggerGuard guard,
            MaintenanceTriggerEvaluationResult evaluationResult);

    PageData<MaintenanceRuleTriggeredObject> findTriggered(ResultPage pageParams, Set<UUID> policyIds);

    /**
     * The single-item lookup hands securables to a consumer, while the list methods below take a
     * predicate. Both also take a compute engine predicate.
     */
    Optional<MaintenancePolicyEvaluationLogItem> getEvaluationLogItem(UUID evaluationLogItemId, Consumer<ObjectInternalSecurable> securableConsumer, AuthorizerComputeEnginePredicate predicate);

    PageData<MaintenancePolicyEvaluationLogItem> listEvaluationLog(Set<UUID> policyRuleIds, ResultPage pageParams, Predicate<ObjectInternalSecurable> securableFilterPredicate, AuthorizerComputeEnginePredicate authorizerComputeEnginePredicate);

    PageData<MaintenancePolicyEvaluationLogItem> listIcebergObjectEvaluationLog(UUID objectId, Optional<UUID> ruleId, ResultPage pageParams, Predicate<ObjectInternalSecurable> securableFilterPredicate, AuthorizerComputeEnginePredicate authorizerComputeEnginePredicate);

    void initializeBaselineForCatalog(UUID ruleId, UUID catalogId, Set<ValvaRioIcebergObjectType> supportedObjectTypes, long currentTime, UUID pendingStateUpdateId);

    void initializeBaselineForNamespace(UUID ruleId, UUID namespaceId, Set<ValvaRioIcebergObjectType> supportedObjectTypes, long currentTime, UUID pendingStateUpdateId);

    /**
     * Only the object-list variant allows an absent pendingStateUpdateId. The catalog and namespace
     * variants require one.
     */
    void initializeBaselineForObjects(UUID ruleId, Collection<UUID> objectIds, Set<ValvaRioIcebergObjectType> supportedObjectTypes, long currentTime, Optional<UUID> pendingStateUpdateId);

    /**
     * Both take the pending state update id and a clearTriggered flag, and
     * reinitializeEvaluationState also takes the current time.
     */
    boolean resetEvaluationState(UUID policyRuleId, boolean clearTriggered, UUID pendingStateUpdateId);

    boolean reinitializeEvaluationState(UUID policyRuleId, long currentTime, boolean clearTriggered, UUID pendingStateUpdateId);

    boolean clearPendingTriggered(UUID ruleId, UUID pendingStateUpdateId);

    boolean clearPendingStateUpdate(UUID ruleId, UUID pendingStateUpdateId);

    /**
     * Each deletion takes a batch size and returns an int. This one is limited by a deleteBefore
     * time, and the other two by rule id.
     */
    int deleteOldEvaluationLog(long deleteBefore, int batchSize);

    int deleteRuleStateBatch(UUID ruleId, int batchSize);

    int deleteRuleEvaluationLogBatch(UUID ruleId, int batchSize);

    int countQueuedTriggered();

    OptionalLong oldestQueuedTriggeredTimestamp();

    /**
     * Bundles the inputs shared by the three candidate finders: policy and rule ids, trigger
     * guard, supported object types, current time and a candidate predicate.
     */
    record CandidatesSearchParams(
            UUID policyId,
            UUID ruleId,
            MaintenanceTriggerGuard guard,
            Set<ValvaRioIcebergObjectType> supportedObjectTypes,
            long currentTime,
            Predicate<MaintenanceRuleCandidateObject> predicate)
    {}
}
