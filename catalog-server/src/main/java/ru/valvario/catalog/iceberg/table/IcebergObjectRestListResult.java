/*
 * Holds a list of object entries plus a token string; each entry carries catalog, namespace and
 * object ids, names, optional owners and a securable type.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;

public record IcebergObjectRestListResult(List<IcebergObjectRestListResult.Entry> objects, String token) {
    public record Entry(
            UUID catalogId,
            String catalogName,
            Optional<UUID> catalogOwnerId,
            UUID namespaceId,
            String namespaceName,
            Optional<UUID> namespaceOwnerId,
            UUID objectId,
            String objectName,
            Optional<UUID> objectOwnerId,
            SecurableType objectType
    ) {
        /**
         * Everything needed is already in the entry, so no context argument is required, and
         * objectType is used as it stands.
         */
        public ObjectInternalSecurable toSecurable() {
            return new ObjectInternalSecurable(
                    objectType,
                    new SecurableItem(catalogId, catalogOwnerId, catalogName),
                    new SecurableItem(namespaceId, namespaceOwnerId, namespaceName),
                    new SecurableItem(objectId, objectOwnerId, objectName)
            );
        }
    }
}
