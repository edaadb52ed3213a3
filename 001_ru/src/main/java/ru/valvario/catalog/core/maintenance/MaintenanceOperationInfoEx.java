package ru.valvario.catalog.core.maintenance;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.spi.model.MaintenanceOperationInfo;

/**
 * Stored operation info plus the engine owner and operation owner ids used for authorization
 * checks.
 */
public record MaintenanceOperationInfoEx(
    MaintenanceOperationInfo info,
    Optional<UUID> engineOwnerId,
    Optional<UUID> ownerId
) {
}
