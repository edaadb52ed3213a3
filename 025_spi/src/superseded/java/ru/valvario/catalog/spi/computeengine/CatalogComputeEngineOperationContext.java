package ru.valvario.catalog.spi.computeengine;

import java.util.Map;
import java.util.UUID;

/**
 * An operation context to be passed to the compute engine while creating an operation.
 *
 * @param operationId unique operation identifier
 * @param engineConfig engine configuration
 */
public record CatalogComputeEngineOperationContext(
        UUID operationId,
        Map<String, String> engineConfig
) {
}
