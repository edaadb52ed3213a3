/*
 * Holds a list of namespace entries together with a token string. Each entry builds its namespace
 * securable from its own ids and owners plus the id and name of the listing catalog's context.
 */
package ru.valvario.catalog.iceberg.namespace;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogContext;

public record IcebergNamespaceRestListResult (List<Entry> namespaces, String token)
{
    /**
     * Both owners are kept per entry because the catalog item is assembled here, not copied from
     * the context's securable.
     */
    public record Entry(UUID id, String name, Optional<UUID> catalogOwnerId, Optional<UUID> namespaceOwnerId)
    {
        /**
         * The catalog id and name come from the context of the listed catalog; the owners come
         * from the entry.
         */
        public NamespaceInternalSecurable toSecurable(IcebergCatalogContext catalogContext)
        {
            // Only catalogId and catalogName are read from the context; an empty catalogOwnerId
            // stays empty in the catalog item.
            return new NamespaceInternalSecurable(
                    new SecurableItem(catalogContext.catalogId(), catalogOwnerId, catalogContext.catalogName()),
                    new SecurableItem(id, namespaceOwnerId, name));
        }
    }
}
