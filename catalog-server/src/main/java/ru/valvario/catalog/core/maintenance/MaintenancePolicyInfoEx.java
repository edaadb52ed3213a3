/*
 * Pairs a policy's model info with its ids and builds the securable form that authorization checks
 * take.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.MaintenancePolicyInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.spi.model.MaintenancePolicyInfo;

public record MaintenancePolicyInfoEx(MaintenancePolicyInfo info,
        UUID id,
        UUID ownerId,
        UUID runAsPrincipalId,
        UUID objectGroupId) {
    /**
     * A null owner id becomes an empty Optional, and the securable's name comes from info, so info
     * must not be null.
     */
    public MaintenancePolicyInternalSecurable toSecurable() {
        return new MaintenancePolicyInternalSecurable(
                new SecurableItem(
                        id,
                        Optional.ofNullable(ownerId),
                        info.getPolicyName()));
    }
}
