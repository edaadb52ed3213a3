/*
 * Tests an optional engine id and operation id together, so operation reads can be filtered.
 */
package ru.valvario.catalog.core.principal.authorization;

import java.util.Optional;
import java.util.UUID;

@FunctionalInterface
public interface AuthorizerComputeOperationReadPredicate {

    boolean test(Optional<UUID> computeEngineId, Optional<UUID> operationId);

}
