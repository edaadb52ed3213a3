package ru.valvario.catalog.iceberg.namespace;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Snapshot of one stored namespace, kept in the service's in-memory map.
 */
public record IcebergNamespaceDetails
(
        UUID namespaceId,
        String namespaceName,
        UUID catalogId,
        Optional<UUID> ownerId,
        Map<String, String> properties
)
{
}
