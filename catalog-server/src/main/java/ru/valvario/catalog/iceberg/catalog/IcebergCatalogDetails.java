/*
 * Holds a catalog's stored details: id, name, optional owner, description, file system id with its
 * optional root location, and free-form properties.
 */
package ru.valvario.catalog.iceberg.catalog;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.CatalogInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;

public record IcebergCatalogDetails(
        UUID catalogId,
        String catalogName,
        Optional<UUID> ownerId,
        String description,
        UUID fileSystemId,
        Optional<String> fileSystemLocation,
        Map<String, String> properties) {

    /**
     * Builds the securable from the id, owner and name only, matching the securable built from the
     * catalog context.
     */
    public CatalogInternalSecurable toSecurable() {
        return new CatalogInternalSecurable(new SecurableItem(catalogId, ownerId, catalogName));
    }
}
