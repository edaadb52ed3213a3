/*
 * Describes one object that belongs to an object group: its namespace, the object itself with
 * optional owners, and its Iceberg object type. The record can be turned into an authorization
 * securable for permission checks, or into a caller-facing info record.
 */
package ru.valvario.catalog.core.objectgroup;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.CatalogInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.model.ObjectGroupObjectInfo;

public record ObjectGroupObjectDetails(
        UUID namespaceId,
        String namespaceName,
        Optional<UUID> namespaceOwnerId,
        UUID objectId,
        String objectName,
        Optional<UUID> objectOwnerId,
        ValvaRioIcebergObjectType objectType
) {

    public ObjectInternalSecurable toSecurable(CatalogInternalSecurable catalogSecurable) {
        // A switch expression with no default compiles only when its cases cover every constant of
        // the enum, so adding a new object type needs a case here.
        SecurableType securableType = switch (objectType) {
            case TABLE -> SecurableType.SECURABLE_TYPE_TABLE;
            case VIEW -> SecurableType.SECURABLE_TYPE_VIEW;
            case VALVARIO_MATERIALIZED_VIEW -> SecurableType.SECURABLE_TYPE_MATERIALIZED_VIEW;
        };

        // The namespace and the object each become a securable item of id, optional owner and
        // name, under the given catalog.
        return new ObjectInternalSecurable(
                securableType,
                catalogSecurable.catalog(),
                new SecurableItem(namespaceId, namespaceOwnerId, namespaceName),
                new SecurableItem(objectId, objectOwnerId, objectName));
    }

    /**
     * The record holds no catalog, so the caller supplies its name, and the type is shown by its
     * caption.
     */
    public ObjectGroupObjectInfo toInfo(String catalogName) {
        return new ObjectGroupObjectInfo(
                catalogName,
                namespaceName,
                objectName,
                objectType.caption());
    }
}
