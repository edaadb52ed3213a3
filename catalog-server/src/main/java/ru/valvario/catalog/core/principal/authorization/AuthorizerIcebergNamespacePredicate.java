/*
 * Tests an optional catalog id and namespace id, passed in that order, for namespace reads.
 */
package ru.valvario.catalog.core.principal.authorization;

import java.util.Optional;
import java.util.UUID;

@FunctionalInterface
public interface AuthorizerIcebergNamespacePredicate {

    boolean test(Optional<UUID> catalogId, Optional<UUID> namespaceId);

}
