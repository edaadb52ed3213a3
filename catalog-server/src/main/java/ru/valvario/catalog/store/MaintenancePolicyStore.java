/*
 * Declares storage for maintenance policies and their rules. It covers soft deletion with a
 * timestamp, separate hard removal, and rules that carry a pending rule state update. Static
 * helpers turn the baseline mode into an int code and back, and pack a set of object types into a
 * bit mask and back. The two halves of each pair must stay in step.
 */
package ru.valvario.catalog.store;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationInternalConfig;
import ru.valvario.catalog.core.maintenance.MaintenancePolicyInfoEx;
import ru.valvario.catalog.core.maintenance.MaintenancePolicyRuleInfoEx;
import ru.valvario.catalog.core.maintenance.PendingRuleStateUpdate;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleBaselineMode;
import ru.valvario.catalog.spi.model.MaintenancePolicyWindow;
import ru.valvario.catalog.spi.model.MaintenanceTriggerGuard;

public interface MaintenancePolicyStore
{
    /**
     * The two baseline codes must stay distinct, because both conversion switches below branch on
     * them.
     */
    int BASELINE_MODE_CATCH_UP_VALUE = 0;
    int BASELINE_MODE_GOING_FORWARD_VALUE = 1;

    /**
     * Each type has one bit, so a set packs into an int by OR: TABLE plus VIEW gives 1 | 4 = 5.
     * Only these three types can be encoded.
     */
    Map<ValvaRioIcebergObjectType, Integer> typeMasks = Map.of(
            ValvaRioIcebergObjectType.TABLE, 1,
            ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW, 2,
            ValvaRioIcebergObjectType.VIEW, 4);

    static MaintenancePolicyRuleBaselineMode baselineModeFromInt(int value)
    {
        // Any code other than 0 or 1 throws IllegalArgumentException, and the message calls it a
        // first evaluation mode.
        return switch (value) {
            case MaintenancePolicyStore.BASELINE_MODE_CATCH_UP_VALUE -> MaintenancePolicyRuleBaselineMode.CATCH_UP;
            case MaintenancePolicyStore.BASELINE_MODE_GOING_FORWARD_VALUE -> MaintenancePolicyRuleBaselineMode.GOING_FORWARD;
            default -> throw new IllegalArgumentException("Unknown first evaluation mode: " + value);
        };
    }

    static int baselineModeToInt(MaintenancePolicyRuleBaselineMode mode)
    {
        // The switch expression lists every enum constant without a default. Adding a mode
        // therefore fails compilation until a code is assigned here and in baselineModeFromInt.
        return switch (mode) {
            case MaintenancePolicyRuleBaselineMode.CATCH_UP -> MaintenancePolicyStore.BASELINE_MODE_CATCH_UP_VALUE;
            case MaintenancePolicyRuleBaselineMode.GOING_FORWARD -> MaintenancePolicyStore.BASELINE_MODE_GOING_FORWARD_VALUE;
        };
    }

    static int typesToMask(Set<ValvaRioIcebergObjectType> types)
    {
        // An empty set gives 0, and a type with no entry in typeMasks throws. Example: {TABLE,
        // VALVARIO_MATERIALIZED_VIEW} gives 1 | 2 = 3.
        int result = 0;
        for (ValvaRioIcebergObjectType type : types) {
            Integer mask = typeMasks.get(type);
            if (mask == null) {
                throw new IllegalArgumentException("Unsupported object type: " + type);
            }
            result |= mask;
        }
        return result;
    }

    static Set<ValvaRioIcebergObjectType> typesFromMask(int mask)
    {
        EnumSet<ValvaRioIcebergObjectType> result = EnumSet.noneOf(ValvaRioIcebergObjectType.class);
        // Tests only the known bits, so bits outside 1, 2 and 4 are ignored and 0 yields an empty
        // set. Example: 6 gives VALVARIO_MATERIALIZED_VIEW and VIEW.
        for (var e : typeMasks.entrySet()) {
            if ((mask & e.getValue()) != 0) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    Optional<MaintenancePolicyInfoEx> policyInfo(String name);

    default PageData<MaintenancePolicyInfoEx> listPolicies(ResultPage pageParams)
    {
        // The same listing with a filter that accepts every policy.
        return listPolicies(pageParams, p -> true);
    }

    PageData<MaintenancePolicyInfoEx> listPolicies(
            ResultPage pageParams,
            Predicate<MaintenancePolicyInfoEx> filter);

    Optional<UUID> createPolicyIfNotExists(
            String policyName,
            String description,
            boolean active,
            MaintenancePolicyWindow window,
            UUID ownerId,
            UUID runAsPrincipalId,
            UUID objectGroupId);

    boolean updatePolicyIfExists(
            UUID policyId,
            String policyName,
            String description,
            boolean active,
            MaintenancePolicyWindow window,
            UUID runAsPrincipalId);

    boolean updateOwnerIfExists(UUID policyId, UUID ownerId);

    /**
     * Soft deletion takes a deletedAt time, while the hard delete methods below take only an id.
     */
    boolean softDeletePolicyWithRules(UUID policyId, long deletedAt);

    boolean softDeleteRuleIfExists(UUID policyId, UUID ruleId, long deletedAt);

    List<UUID> deletedPolicyIdsForHardRemove();

    int countDeletedPolicies();

    int countDeletedRules();

    OptionalLong oldestPendingDeletionTimestamp();

    List<UUID> findDeletedRuleIds();

    boolean hardDeletePolicy(UUID policyId);

    boolean hardDeleteRule(UUID ruleId);

    /**
     * Object types and first evaluation mode arrive as a set and an enum, the forms that
     * typesToMask and baselineModeToInt accept.
     */
    UUID addRule(
            UUID policyId,
            MaintenanceOperationInternalConfig operationConfig,
            MaintenanceTriggerGuard triggerGuard,
            String triggerCondition,
            Set<ValvaRioIcebergObjectType> supportedObjectTypes,
            MaintenancePolicyRuleBaselineMode firstEvaluationMode,
            PendingRuleStateUpdate pendingRuleStateUpdate);

    boolean updateRuleIfExists(
            UUID policyId,
            UUID ruleId,
            MaintenanceOperationInternalConfig operationConfig,
            MaintenanceTriggerGuard triggerGuard,
            String triggerCondition,
            Set<ValvaRioIcebergObjectType> supportedObjectTypes,
            MaintenancePolicyRuleBaselineMode firstEvaluationMode,
            PendingRuleStateUpdate pendingRuleStateUpdate);

    Optional<MaintenancePolicyRuleInfoEx> policyRuleInfo(UUID policyId, UUID ruleId);

    PageData<MaintenancePolicyRuleInfoEx> listPolicyRules(UUID policyId, ResultPage pageParams);

    PageData<MaintenancePolicyRuleInfoEx> listPolicyRulesWithPendingStateUpdate(ResultPage pageParams);
}
