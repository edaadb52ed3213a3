/*
 * A single-method test on an optional compute-engine id, returned by
 * computeEngineReadMetadataPredicate.
 */
package ru.valvario.catalog.core.principal.authorization;

import java.util.Optional;
import java.util.UUID;

@FunctionalInterface
public interface AuthorizerComputeEnginePredicate {

    boolean test(Optional<UUID> computeEngineId);

}
