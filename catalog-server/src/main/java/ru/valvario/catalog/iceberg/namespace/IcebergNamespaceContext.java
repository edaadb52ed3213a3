/*
 * Carries a namespace's id, name and optional owner alongside its catalog context, and derives
 * from them an Iceberg namespace, a table identifier inside that namespace, and the securable used
 * for authorization checks.
 */
package ru.valvario.catalog.iceberg.namespace;

import java.util.Optional;
import java.util.UUID;

import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;

import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogContext;

import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_NAMESPACE;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_OBJECT;

public record IcebergNamespaceContext (
        IcebergCatalogContext catalogContext,
        UUID namespaceId,
        String namespaceName,
        Optional<UUID> ownerId)
{
    /**
     * The compact constructor normalizes the name, so icebergNamespace and icebergTable always
     * build identifiers from the normalized form.
     */
    public IcebergNamespaceContext
    {
        namespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
    }

    public Namespace icebergNamespace()
    {
        // Builds a single-level namespace from the whole name, so a dot inside the name is not
        // split into further levels.
        return Namespace.of(namespaceName);
    }

    public TableIdentifier icebergTable(String tableName)
    {
        // Table names follow object-name rules, not namespace rules.
        tableName = VALIDATION_OBJECT.normalizeObjectName(tableName);

        return TableIdentifier.of(namespaceName, tableName);
    }

    public NamespaceInternalSecurable toSecurable()
    {
        // Reuses the catalog item from the context's own securable and pairs it with this
        // namespace's id, owner and normalized name.
        return new NamespaceInternalSecurable(catalogContext.toSecurable().catalog(), new SecurableItem(namespaceId, ownerId, namespaceName));
    }
}
