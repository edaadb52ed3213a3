package ru.valvario.catalog.iceberg.namespace;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.spi.model.IcebergNamespaceInfo;

/**
 * Pairs public namespace info with both owner ids for authorization filtering.
 */
public record IcebergNamespaceInfoEx (IcebergNamespaceInfo info,
                                      UUID id,
                                      Optional<UUID> catalogOwnerId,
                                      Optional<UUID> namespaceOwnerId)
{
}
