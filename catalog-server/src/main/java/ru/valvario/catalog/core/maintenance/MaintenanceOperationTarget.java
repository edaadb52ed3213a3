package ru.valvario.catalog.core.maintenance;

import java.util.Optional;

import static java.util.Objects.requireNonNull;

/**
 * What a maintenance operation runs on: either an object group or a single object.
 */
public record MaintenanceOperationTarget(
        Optional<MaintenanceOperationObjectGroup> objectGroup,
        Optional<MaintenanceOperationObject> object)
{
    public MaintenanceOperationTarget
    {
        requireNonNull(objectGroup, "objectGroup is null");
        requireNonNull(object, "object is null");
    }
}
