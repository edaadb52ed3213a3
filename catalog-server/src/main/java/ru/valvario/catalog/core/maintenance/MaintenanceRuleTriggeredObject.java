/*
 * Records one object that a rule triggered on, with the evaluation time and its ids.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.Optional;
import java.util.UUID;

public record MaintenanceRuleTriggeredObject(
        long evaluatedAt,
        String catalogName,
        String namespaceName,
        String objectName,
        UUID objectId,
        Optional<UUID> evaluationId,
        UUID ruleId,
        UUID policyId) {

    /**
     * Keeps only the names and the object id; the time, evaluation, rule and policy ids are
     * dropped.
     */
    MaintenanceOperationObject toMaintenanceOperationObject() {
        return new MaintenanceOperationObject(catalogName, namespaceName, objectName, objectId);
    }
}
