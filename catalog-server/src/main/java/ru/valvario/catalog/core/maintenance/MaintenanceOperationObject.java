package ru.valvario.catalog.core.maintenance;

import java.util.UUID;

import static java.util.Objects.requireNonNull;

/**
 * One Iceberg object a maintenance operation runs on, by its names and its id.
 */
public record MaintenanceOperationObject(
        String catalogName,
        String namespaceName,
        String objectName,
        UUID objectId)
{
    public MaintenanceOperationObject
    {
        requireNonNull(catalogName, "catalogName is null");
        requireNonNull(namespaceName, "namespaceName is null");
        requireNonNull(objectName, "objectName is null");
        requireNonNull(objectId, "objectId is null");
    }
}
