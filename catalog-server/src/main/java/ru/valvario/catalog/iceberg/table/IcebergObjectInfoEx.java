/*
 * Extends object info with catalog, namespace and object ids and their optional owner ids, so the
 * object can be turned into a full three-level securable for authorization.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.model.IcebergObjectInfo;

public record IcebergObjectInfoEx(
        IcebergObjectInfo info,
        UUID catalogId,
        Optional<UUID> catalogOwnerId,
        UUID namespaceId,
        Optional<UUID> namespaceOwnerId,
        UUID objectId,
        Optional<UUID> objectOwnerId
) {
    public ObjectInternalSecurable toSecurable() {
        // The info's object type string is parsed, and an unrecognized value raises an internal
        // server error instead of falling back to a default; for example
        // VALVARIO_MATERIALIZED_VIEW maps to SECURABLE_TYPE_MATERIALIZED_VIEW.
        SecurableType securableType = switch (ValvaRioIcebergObjectType.parse(info.getObjectType()).orElseThrow(() -> new CatalogInternalServerErrorException("Unknown object type: " + info.getObjectType()))) {
            case TABLE -> SecurableType.SECURABLE_TYPE_TABLE;
            case VIEW -> SecurableType.SECURABLE_TYPE_VIEW;
            case VALVARIO_MATERIALIZED_VIEW -> SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW;
        };

        // The names come from info, while the ids and owners come from this record.
        return new ObjectInternalSecurable(
                securableType,
                new SecurableItem(catalogId, catalogOwnerId, info.getCatalogName()),
                new SecurableItem(namespaceId, namespaceOwnerId, info.getNamespaceName()),
                new SecurableItem(objectId, objectOwnerId, info.getObjectName())
        );
    }
}
