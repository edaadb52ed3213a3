/*
 * Wraps a rule's model info with its policy, its engine, its pending state update and a bitmask of
 * supported object types.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleInfo;
import ru.valvario.catalog.store.MaintenancePolicyStore;

public record MaintenancePolicyRuleInfoEx(MaintenancePolicyRuleInfo info,
        UUID policyId,
        UUID engineId,
        int supportedObjectTypesMask,
        PendingRuleStateUpdate pendingStateUpdate) {

    public UUID id() {
        return info.getRuleId();
    }

    /**
     * Decodes the bitmask through the store on each call instead of keeping a set.
     */
    public Set<ValvaRioIcebergObjectType> supportedObjectTypes() {
        return MaintenancePolicyStore.typesFromMask(supportedObjectTypesMask);
    }
}
