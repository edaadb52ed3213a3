package ru.valvario.catalog.core.maintenance;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.ComputeEngineInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.spi.model.MaintenanceOperationInfo;

/**
 * Stored operation info plus the engine id, engine owner and operation owner ids used for authorization
 * checks.
 */
public record MaintenanceOperationInfoEx(
    MaintenanceOperationInfo info,
    UUID engineId,
    Optional<UUID> engineOwnerId,
    Optional<UUID> ownerId
) {
    /**
     * An operation is authorized through the engine it runs on.
     */
    public ComputeEngineInternalSecurable toEngineSecurable() {
        return new ComputeEngineInternalSecurable(
                new SecurableItem(engineId, engineOwnerId, info.getOperationConfig().getEngineName()));
    }
}
