/*
 * Links an operation to its policy, rule and object, plus an optional evaluation id.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.Optional;
import java.util.UUID;

public record MaintenanceOperationPolicyContext(
        UUID policyId,
        UUID ruleId,
        Optional<UUID> evaluationId,
        UUID objectId) {
}
