/*
 * Holds one namespace's id, name, catalog id, optional owner and properties, and turns them into a
 * namespace securable that pairs the catalog's securable item with this namespace's own item.
 */
package ru.valvario.catalog.iceberg.namespace;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogContext;

public record IcebergNamespaceDetails
(
        UUID namespaceId,
        String namespaceName,
        UUID catalogId,
        Optional<UUID> ownerId,
        Map<String, String> properties
)
{
    /**
     * The catalog item comes from the given context, which must be this namespace's catalog.
     */
    public NamespaceInternalSecurable toSecurable(IcebergCatalogContext catalogContext)
    {
        // The catalog item is taken from the context's securable, and the record's catalogId is
        // not read, so the context alone decides which catalog the namespace is paired with.
        return new NamespaceInternalSecurable(catalogContext.toSecurable().catalog(), new SecurableItem(namespaceId, ownerId, namespaceName));
    }
}
