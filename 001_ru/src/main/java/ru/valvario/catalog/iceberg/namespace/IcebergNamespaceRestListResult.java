package ru.valvario.catalog.iceberg.namespace;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * A null token means no next-page token is sent.
 */
public record IcebergNamespaceRestListResult (List<Entry> namespaces, String token)
{
    public record Entry(UUID id, String name, Optional<UUID> catalogOwnerId, Optional<UUID> namespaceOwnerId)
    {
    }
}
