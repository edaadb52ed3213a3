/*
 * Describes an object in a namespace by id, optional owner, name, authorizer type and metadata
 * location, and converts it into a securable.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.AuthorizerObjectType;
import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;

public record IcebergObjectExtendedDetails(
        UUID objectId,
        Optional<UUID> objectOwnerId,
        String objectName,
        AuthorizerObjectType objectType,
        String metadataLocation
) {
    /**
     * The catalog and namespace items are taken from the given namespace securable, and the
     * securable type comes from objectType.
     */
    public ObjectInternalSecurable toSecurable(NamespaceInternalSecurable namespace) {
        return new ObjectInternalSecurable(
                objectType.securableType(),
                namespace.catalog(),
                namespace.namespace(),
                new SecurableItem(objectId, objectOwnerId, objectName)
        );
    }
}
