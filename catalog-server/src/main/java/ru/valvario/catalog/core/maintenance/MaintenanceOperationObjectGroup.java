package ru.valvario.catalog.core.maintenance;

import java.util.UUID;

import static java.util.Objects.requireNonNull;

/**
 * The object group a maintenance operation runs over, by its name and its id.
 */
public record MaintenanceOperationObjectGroup(
        String objectGroupName,
        UUID objectGroupId)
{
    public MaintenanceOperationObjectGroup
    {
        requireNonNull(objectGroupName, "objectGroupName is null");
        requireNonNull(objectGroupId, "objectGroupId is null");
    }
}
