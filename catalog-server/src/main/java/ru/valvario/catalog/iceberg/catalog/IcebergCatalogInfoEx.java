/*
 * Pairs the catalog info model with the catalog's id and optional owner, so it can be turned into
 * a securable.
 */
package ru.valvario.catalog.iceberg.catalog;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.CatalogInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.spi.model.IcebergCatalogInfo;

public record IcebergCatalogInfoEx(IcebergCatalogInfo info, UUID catalogId, Optional<UUID> ownerId) {
    /**
     * The name comes from the wrapped info, while the id and owner come from this record.
     */
    public CatalogInternalSecurable toSecurable() {
        return new CatalogInternalSecurable(new SecurableItem(catalogId, ownerId, info.getCatalogName()));
    }
}
