/*
 * Target object id with its optional owner.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.Optional;
import java.util.UUID;

public record IcebergCatalogTarget(
        UUID objectId,
        Optional<UUID> ownerId)
{
}
