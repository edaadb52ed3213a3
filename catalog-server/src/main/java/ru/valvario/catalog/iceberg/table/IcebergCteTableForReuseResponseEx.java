/*
 * Reusable CTE table together with the ids, names and optional owners of its catalog, namespace
 * and table, which can be turned into a securable for authorization.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;

public record IcebergCteTableForReuseResponseEx(
        UUID catalogId,
        String catalogName,
        Optional<UUID> catalogOwnerId,

        UUID namespaceId,
        String namespaceName,
        Optional<UUID> namespaceOwnerId,

        UUID tableId,
        String tableName,
        Optional<UUID> tableOwnerId)
{
    /**
     * Builds a three-level table securable in catalog, namespace, table order; each level carries
     * its id, optional owner and name.
     */
    public ObjectInternalSecurable toSecurable()
    {
        return new ObjectInternalSecurable(
                SecurableType.SECURABLE_TYPE_TABLE,
                new SecurableItem(catalogId, catalogOwnerId, catalogName),
                new SecurableItem(namespaceId, namespaceOwnerId, namespaceName),
                new SecurableItem(tableId, tableOwnerId, tableName));
    }
}
