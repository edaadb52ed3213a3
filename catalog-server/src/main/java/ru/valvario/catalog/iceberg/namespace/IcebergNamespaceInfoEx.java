/*
 * Converts a listed namespace into the two-level securable that authorization checks use, taking
 * ids and owners from the record and names from the wrapped info.
 */
package ru.valvario.catalog.iceberg.namespace;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.spi.model.IcebergNamespaceInfo;

/**
 * Pairs public namespace info with the catalog and namespace ids and both owner ids for
 * authorization filtering.
 */
public record IcebergNamespaceInfoEx (UUID catalogId,
                                      Optional<UUID> catalogOwnerId,
                                      UUID namespaceId,
                                      Optional<UUID> namespaceOwnerId,
                                      IcebergNamespaceInfo info)
{
    public NamespaceInternalSecurable toSecurable()
    {
        // Unlike the context-based variants in this package, the catalog item is built here from
        // the record's own fields rather than from a catalog context.
        return new NamespaceInternalSecurable(
                new SecurableItem(catalogId, catalogOwnerId, info.getCatalogName()),
                new SecurableItem(namespaceId, namespaceOwnerId, info.getNamespaceName()));
    }
}
