/*
 * Tests an object group's read access given the catalog and group owner IDs.
 */
package ru.valvario.catalog.core.principal.authorization;

import java.util.Optional;
import java.util.UUID;

@FunctionalInterface
public interface AuthorizerObjectGroupPredicate {

    boolean test(Optional<UUID> catalogOwnerId, Optional<UUID> objectGroupOwnerId);
}
