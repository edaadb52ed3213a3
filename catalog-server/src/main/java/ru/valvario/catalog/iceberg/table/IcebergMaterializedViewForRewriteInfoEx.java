/*
 * Pairs materialized view rewrite info with the ids and optional owner ids of its namespace and
 * view, and turns them into a materialized-view securable for authorization checks.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.CatalogInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteInfo;

public record IcebergMaterializedViewForRewriteInfoEx(
        IcebergMaterializedViewForRewriteInfo info,
        UUID namespaceId,
        Optional<UUID> namespaceOwnerId,
        UUID mvId,
        Optional<UUID> mvOwnerId
) {
    /**
     * The catalog item is reused from the given catalog securable, while the namespace and view
     * items combine this record's ids and owners with the names held in info.
     */
    public ObjectInternalSecurable toSecurable(CatalogInternalSecurable catalogSecurable) {
        return new ObjectInternalSecurable(
                SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW,
                catalogSecurable.catalog(),
                new SecurableItem(namespaceId, namespaceOwnerId, info.getNamespaceName()),
                new SecurableItem(mvId, mvOwnerId, info.getMaterializedViewName())
        );
    }
}
