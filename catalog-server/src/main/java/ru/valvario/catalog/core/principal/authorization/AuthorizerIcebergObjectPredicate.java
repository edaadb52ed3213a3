/*
 * Tests an optional catalog, namespace and object id, passed in that order, for object reads.
 */
package ru.valvario.catalog.core.principal.authorization;

import java.util.Optional;
import java.util.UUID;

@FunctionalInterface
public interface AuthorizerIcebergObjectPredicate {

    boolean test(Optional<UUID> catalogId, Optional<UUID> namespaceId, Optional<UUID> objectId);

}
